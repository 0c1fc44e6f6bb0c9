package ch.syvator.application.imp;

import static org.junit.Assert.assertTrue;

import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.licenses.License;
import ch.syvator.licenses.LicenseType;
import ch.syvator.licenses.SyvatorLicense;
import ch.syvator.stub.mis.MisServer;
import ch.syvator.stub.provisioning.StubProvisioner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.datatype.DatatypeFactory;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * What the tests share, set up as the program joins it: the MIS stand-in with its sample data
 * (on a free port, as mis.Url), the provisioner stand-in bound through ProvisioningComponent, a
 * display with its data-binding realm, and a licence set by the test's own call.
 */
public final class TestFixture {
	public static final String API_KEY = "0123456789abcdef0123456789abcdef";
	public static final String PROJECT = "praxis-muster";
	public static final String TARMED = "ch.syvator.tarmed.feature.feature.group";
	public static final String MEDIPORT = "ch.syvator.mediport.feature.feature.group";
	public static final String LABOR = "ch.syvator.labor.feature.feature.group";
	public static final String AGENDA = "ch.syvator.agenda.feature.feature.group";
	public static final String DOCBOX = "ch.syvator.docbox.feature.feature.group";
	
	public static MisServer mis;
	public static StubProvisioner provisioner;
	public static Display display;
	
	private TestFixture(){}
	
	/**
	 * Sample data anew: a fresh MIS (a new MisConnector for it), a fresh instance area and provisioner, the
	 * sample licence (tarmed licensed until 31 Dec, labor on trial for 14 days).
	 */
	public static void reset() throws IOException{
		// The display and the default data-binding realm are set once per JVM and shared by all
		// tests. Observables created outside a realm runnable need this default.
		if (display == null) {
			display = Display.getDefault();
			DefaultRealm.set(DisplayRealm.getRealm(display));
		}
		if (mis != null) {
			mis.stop();
		}
		// a new port each time: a Browser's WebKit processes may hold the old one
		mis = MisServer.start(0, new File("../stubs/data/mis.xml"));
		// The URL changes with each new port. Clearing the cached connector makes the next use
		// build one for the new URL.
		MisConnector.MIS_LOCATION = mis.getUrl();
		try {
			Field instance = MisConnector.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("mis.Url", mis.getUrl());
		// A fresh instance area on every reset, so nothing a previous test stored carries over.
		System.setProperty("osgi.instance.area",
			Files.createTempDirectory("instance").toUri().toString());
		// Replaces whatever licence the previous test left behind. The one the desk then hands
		// back is the one filled in below.
		SyvatorDesk.setSyvatorUserLicense(new SyvatorLicense());
		SyvatorLicense license = SyvatorDesk.getSyvatorUserLicense(TestFixture.class);
		license.setOwnerData(new SyvatorLicense.OwnerData());
		license.getOwnerData().setMisApiKey(API_KEY);
		license.getOwnerData().setProjectId(PROJECT);
		// 31 December of the current year at the current time of day. On 31 December this is
		// today.
		GregorianCalendar endOfYear = new GregorianCalendar();
		endOfYear.set(GregorianCalendar.MONTH, 11);
		endOfYear.set(GregorianCalendar.DAY_OF_MONTH, 31);
		// The order is relied on: tarmed is added first, so tests reach it as getLicense().get(0).
		license(TARMED, LicenseType.LICENSED, endOfYear);
		// Fourteen days from now. Tree tests expect this date in the "Test bis" column.
		GregorianCalendar trialEnd = new GregorianCalendar();
		trialEnd.add(GregorianCalendar.DAY_OF_MONTH, 14);
		license(LABOR, LicenseType.TRIAL, trialEnd);
		provisioner = new StubProvisioner();
		new ProvisioningComponent().bind(provisioner);
	}
	
	/** Adds a feature licence to the licence the test holds. */
	public static License license(String id, LicenseType type, GregorianCalendar end){
		License license = new License();
		license.setId(id);
		license.setLicenseType(type);
		try {
			// newInstance throws a checked configuration exception, which is rethrown unchecked.
			license.setEndOfLicense(DatatypeFactory.newInstance().newXMLGregorianCalendar(end));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Appends to the current licence list. Ids are not checked for duplicates.
		SyvatorDesk.getSyvatorUserLicense(TestFixture.class).getLicense().add(license);
		return license;
	}
	
	/** Runs the event loop until the condition holds; fails after 20 s. */
	public static void waitUntil(BooleanSupplier condition){
		// Must run on the display thread. The condition is checked before the timeout, so one that
		// already holds returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeps only when no event is pending, so queued UI work runs without delay and an
			// idle loop does not spin.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and keeps waiting. Only the timeout ends the
					// loop.
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	/** The open shell with that title, waited for. */
	public static Shell shell(String title){
		// A one-element array lets the lambda pass out the shell it found.
		Shell[] found = new Shell[1];
		waitUntil(() -> (found[0] = find(title)) != null);
		return found[0];
	}
	
	private static Shell find(String title){
		for (Shell shell : display.getShells()) {
			// Disposed and hidden shells are skipped. Among several matches, the first in
			// getShells order wins.
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}
	
	/**
	 * Answers the next dialog with that title, which may run its own modal loop, by pressing the
	 * button; the list gets the texts of its labels.
	 */
	public static List<String> answer(String title, String button){
		List<String> texts = new ArrayList<>();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			Shell shell = find(title);
			if (shell == null) {
				display.timerExec(50, poll[0]);
				return;
			}
			// Labels are read before the button is pressed, since pressing may close and dispose
			// the shell.
			for (Control control : controls(shell)) {
				if (control instanceof Label) {
					texts.add(((Label) control).getText());
				}
			}
			press(shell, button);
		};
		display.timerExec(50, poll[0]);
		return texts;
	}
	
	/** Presses the button with that text in the shell. */
	public static void press(Shell shell, String button){
		for (Control control : controls(shell)) {
			if (control instanceof Button
				&& button.equals(((Button) control).getText().replace("&", ""))) {
				// Only the button's own Selection listeners run, with a null event. There is no
				// real click and no focus change.
				control.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError("no button " + button + " in " + shell.getText());
	}
	
	/** The controls of the composite and of all below it. */
	public static List<Control> controls(Composite composite){
		List<Control> all = new ArrayList<>();
		for (Control control : composite.getChildren()) {
			all.add(control);
			if (control instanceof Composite) {
				all.addAll(controls((Composite) control));
			}
		}
		return all;
	}
	
	/**
	 * Realm.setDefault is protected, so only a subclass can call it. This class exists for that
	 * alone.
	 */
	private static abstract class DefaultRealm extends Realm {
		static void set(Realm realm){
			setDefault(realm);
		}
	}
}
