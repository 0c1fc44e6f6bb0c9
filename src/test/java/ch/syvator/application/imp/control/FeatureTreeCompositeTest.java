/*
 * Checks FeatureTreeComposite against the fixture's sample licence: categories and features with
 * their check states, price, licence text, bullet and update columns, and the text filter. It also
 * checks a composite that is closed before its repository job ends, and the cancel dialog that
 * unchecking a trial brings. Each test starts from a fresh fixture, and tearDown disposes the
 * shell.
 */
package ch.syvator.application.imp.control;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import ch.elexis.core.ui.icons.Images;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.licenses.LicenseType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FeatureTreeCompositeTest {
	private Shell shell;
	private FeatureTreeComposite tc;
	
	@Before
	public void setUp() throws Exception{
		reset();
	}
	
	@After
	public void tearDown(){
		shell.dispose();
	}
	
	/**
	 * A job fills the tree later. The test waits for the first root item, then expands everything
	 * so the feature items exist.
	 */
	private Tree open(){
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		tc = new FeatureTreeComposite(shell, SWT.NONE);
		Tree tree = tc.getViewer().getTree();
		waitUntil(() -> tree.getItemCount() > 0);
		tc.getViewer().expandAll();
		return tree;
	}
	
	/**
	 * Encodes each item as its text plus "+" for checked, "~" for checked and grayed, and "-" for
	 * unchecked, with children in brackets. For example, "Labor~[Docbox- Laboranbindung+ ]" is a
	 * grayed category with one of its two features checked.
	 */
	private static String items(TreeItem[] items){
		String s = "";
		for (TreeItem i : items) {
			s += i.getText() + (i.getChecked() ? i.getGrayed() ? "~" : "+" : "-")
				+ (i.getItemCount() > 0 ? "[" + items(i.getItems()) + "]" : "") + " ";
		}
		return s;
	}
	
	/**
	 * Looks only at the second level, the features under each category; returns null when none
	 * matches.
	 */
	private static TreeItem item(Tree tree, String name){
		for (TreeItem c : tree.getItems()) {
			for (TreeItem f : c.getItems()) {
				if (f.getText().equals(name)) {
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * The date a number of days from now, keeping the time of day; negative numbers go back.
	 */
	private static GregorianCalendar in(int days){
		GregorianCalendar c = new GregorianCalendar();
		c.add(GregorianCalendar.DAY_OF_MONTH, days);
		return c;
	}
	
	@Test
	public void showsServicesWithStateLicencePriceAndFilter(){
		// A cancelled agenda licence ending in 30 days joins the tarmed and labor licences from
		// reset.
		license(AGENDA, LicenseType.CANCELLED, in(30));
		Tree tree = open();
		// Only tarmed and labor are checked. The cancelled agenda stays unchecked, so Praxis shows
		// "-" while the other two categories are grayed.
		assertEquals("Abrechnung~[MediPort Anbindung- Tarmed Abrechnung+ ] "
			+ "Labor~[Docbox- Laboranbindung+ ] Praxis-[Agenda- ] ", items(tree.getItems()));
		TreeItem tarmed = item(tree, "Tarmed Abrechnung"), labor = item(tree, "Laboranbindung"),
				agenda = item(tree, "Agenda");
		// The price column fills in after the tree, so the test waits for it.
		waitUntil(() -> "240.00 CHF".equals(tarmed.getText(1)));
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		// Column 2 shows the end date in the default locale's short date format.
		assertEquals("(Test bis " + df.format(in(14).getTime()) + ")", labor.getText(2));
		assertEquals("(Gek\u00fcndigt per " + df.format(in(30).getTime()) + ")", agenda.getText(2));
		assertEquals("", tarmed.getText(2));
		// Licensed tarmed and cancelled agenda get a green bullet and the trial a yellow one;
		// MediPort, which has no licence, gets none.
		assertSame(Images.IMG_BULLET_GREEN.getImage(), tarmed.getImage(2));
		assertSame(Images.IMG_BULLET_YELLOW.getImage(), labor.getImage(2));
		assertSame(Images.IMG_BULLET_GREEN.getImage(), agenda.getImage(2));
		assertNull(item(tree, "MediPort Anbindung").getImage(2));
		// Column 3 shows the update arrow for tarmed, and none for labor.
		assertSame(Images.IMG_ARROWUP.getImage(), tarmed.getImage(3));
		assertNull(labor.getImage(3));
		// Setting the filter text fires its modify listeners, and the filtered tree is checked
		// right after without waiting.
		for (Control c : controls(tc)) {
			if (c instanceof Text) {
				((Text) c).setText("tarm");
			}
		}
		assertEquals("Abrechnung~[Tarmed Abrechnung+ ] ", items(tree.getItems()));
	}
	
	@Test
	public void expiredLicenceShowsNoBulletAndTheUpdateArrowOnlyInItsColumn(){
		// Index 0 is tarmed because reset adds that licence first.
		SyvatorDesk.getSyvatorUserLicense(null).getLicense().get(0).setLicenseType(LicenseType.EXPIRED);
		TreeItem tarmed = item(open(), "Tarmed Abrechnung");
		assertNull(tarmed.getImage(2));
		assertSame(Images.IMG_ARROWUP.getImage(), tarmed.getImage(3));
	}
	
	@Test
	public void closedBeforeTheRepositoryIsReadLeavesTheTreeAlone(){
		IStatus[] result = new IStatus[1];
		// Keeps the result of the composite's job named "Updating Repository".
		IJobChangeListener done = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event){
				if ("Updating Repository".equals(event.getJob().getName())) {
					result[0] = event.getResult();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(done);
		shell = new Shell(display);
		new FeatureTreeComposite(shell, SWT.NONE);
		// The shell is disposed right after the composite is built, before the job can finish.
		shell.dispose();
		waitUntil(() -> result[0] != null);
		// Runs what the job queued for the UI, now against a disposed tree. The test passes only
		// if the job ended OK and nothing was thrown.
		while (display.readAndDispatch()) {
			// runs what the job left for the tree
		}
		Job.getJobManager().removeJobChangeListener(done);
		assertTrue(result[0].toString(), result[0].isOK());
	}
	
	@Test
	public void uncheckingATrialCancelsItPerYesterday(){
		Tree tree = open();
		TreeItem labor = item(tree, "Laboranbindung");
		// answer must be armed before the event, because the dialog opens modally inside
		// notifyListeners and blocks until a timer presses OK.
		List<String> texts = answer("Abonnement k\u00fcndigen", "OK");
		// setChecked fires no event, so a CHECK selection event is built and sent by hand.
		labor.setChecked(false);
		Event e = new Event();
		e.detail = SWT.CHECK;
		e.item = labor;
		tree.notifyListeners(SWT.Selection, e);
		// The dialog's labels name yesterday as the cancel date, in dd.MM.yyyy.
		assertTrue(texts.toString(),
			texts.toString().contains(new SimpleDateFormat("dd.MM.yyyy").format(in(-1).getTime())));
		assertEquals("CANCELLED", mis.abostatus(LABOR));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(in(-1).getTime()), mis.dueDate(LABOR));
		// The item ends up checked again after the cancellation.
		assertTrue(labor.getChecked());
	}
}
