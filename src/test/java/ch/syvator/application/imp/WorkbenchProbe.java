/*
 * Runs inside the launched program as a bundle activator. On start it subscribes to the workbench
 * start-up-complete event and prepares one of two cases, chosen by the system property probe.demo.
 * In the demo case it creates 11 patients and sets no licence. Otherwise it installs a licence
 * with a licensed MEDIPORT feature and a LABOR trial. When the event comes, a background thread
 * polls the UI through syncExec every 100 ms and prints one "PROBE ..." line to standard output
 * for WorkbenchTest. It then ends the program: the demo case halts the JVM, and the other case
 * closes the workbench.
 */
package ch.syvator.application.imp;

import ch.elexis.data.Patient;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.provisioning.IProvisioner;
import ch.syvator.licenses.License;
import ch.syvator.licenses.LicenseType;
import ch.syvator.licenses.SyvatorLicense;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import javax.xml.datatype.DatatypeFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * WorkbenchTest's bundle: sets the licence, reads and closes the account view, closes the workbench; with
 * probe.demo, in the demo, adds 11 patients and waits for the demo-limit dialog.
 */
public class WorkbenchProbe implements BundleActivator, EventHandler {
	
	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
	 * case.
	 */
	private static final boolean DEMO = Boolean.getBoolean("probe.demo");
	
	public void start(BundleContext context) throws Exception{
		context.registerService(EventHandler.class, this, new Hashtable<>(Map.of(
			EventConstants.EVENT_TOPIC, "org/eclipse/e4/ui/LifeCycle/appStartupComplete")));
		if (DEMO) {
			// Eleven patients take the count past 10.
			for (int i = 0; i < 11; i++) {
				new Patient("Muster", "Nr. " + i);
			}
			// In the demo no licence is set, so the rest of start is skipped.
			return;
		}
		SyvatorLicense license = new SyvatorLicense();
		license.setOwnerData(new SyvatorLicense.OwnerData());
		license.getOwnerData().setMisApiKey(TestFixture.API_KEY);
		license.getOwnerData().setProjectId(TestFixture.PROJECT);
		license.getLicense().add(license(TestFixture.MEDIPORT, LicenseType.LICENSED));
		license.getLicense().add(license(TestFixture.LABOR, LicenseType.TRIAL));
		// The licence is handed over only after both feature licences are in its list.
		SyvatorDesk.setSyvatorUserLicense(license);
	}
	
	private static License license(String id, LicenseType type) throws Exception{
		License license = new License();
		license.setId(id);
		license.setLicenseType(type);
		// LocalDate.toString gives the ISO date form, for example 14 days ahead as yyyy-MM-dd,
		// which newXMLGregorianCalendar(String) parses as a lexical XML date.
		license.setEndOfLicense(DatatypeFactory.newInstance()
			.newXMLGregorianCalendar(LocalDate.now().plusDays(14).toString()));
		return license;
	}
	
	public void stop(BundleContext context){}
	
	public void handleEvent(Event event){
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The polling runs on its own thread because it sleeps between checks. On the UI thread it
		// would block the display, so no dialog or view could appear. Each check is handed to the
		// UI thread through syncExec.
		new Thread(DEMO ? () -> {
			String[] line = {""};
			// Polls for up to 90 s, pausing 100 ms (100,000,000 ns) between checks, until the
			// demo-limit shell is open; the last line is printed either way.
			for (long end = System.currentTimeMillis() + 90000; !line[0].contains("demoLimit=true")
				&& System.currentTimeMillis() < end; LockSupport.parkNanos(100000000)) {
				display.syncExec(() -> line[0] = "PROBE demoInfo=" + open(display, "DemoVersionInformationDialog")
					+ "|demoLimit=" + open(display, "Syvator Demo Version"));
			}
			System.out.println(line[0]);
			// halt ends the JVM at once, without shutdown hooks, while the demo dialogs may still
			// be open.
			Runtime.getRuntime().halt(0);
		} : () -> {
			String[] line = {""};
			// The pattern needs a non-empty user label and a line that ends in "true", which is
			// the extra flag. After 30 s the last line is used anyway, even if it holds an
			// exception text.
			for (long end = System.currentTimeMillis() + 30000; !line[0].matches("PROBE user=[^|]+.*true")
				&& System.currentTimeMillis() < end; LockSupport.parkNanos(100000000)) {
				display.syncExec(() -> line[0] = read());
			}
			// The view is closed only after its labels have been read, and the result is appended
			// as closed=....
			display.syncExec(() -> line[0] += "|closed=" + closeAccountView());
			System.out.println(line[0]);
			// asyncExec lets this thread print and finish without waiting for the workbench
			// shutdown.
			display.asyncExec(() -> PlatformUI.getWorkbench().close());
		}).start();
	}
	
	/** Whether a shell with that title, or of a dialog of that class, is open. */
	private static boolean open(Display display, String name){
		for (Shell shell : display.getShells()) {
			// A JFace Window stores itself as its shell's data, so the class's simple name
			// identifies a dialog whose shell has no matching title.
			Object dialog = shell.getData();
			if (name.equals(shell.getText())
				|| (dialog != null && name.equals(dialog.getClass().getSimpleName()))) {
				return true;
			}
		}
		return false;
	}
	
	private static String read(){
		try {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("ch.syvator.application.imp.view.AccountDetailsView");
			// The probe bundle imports only ch.syvator.application, its provisioning package and
			// the other listed packages. ProvisioningComponent is therefore loaded through the
			// view's own class loader, and its static getProvisioner is called by reflection.
			IProvisioner provisioner = (IProvisioner) view.getClass().getClassLoader()
				.loadClass("ch.syvator.application.imp.provisioning.ProvisioningComponent")
				.getMethod("getProvisioner").invoke(null);
			// Builds user=...|org=...|address=...|phones=...|extra=bool. The extra flag is true
			// when any available category has the id category.extra.
			return "PROBE user=" + text(view, "lblUSERNAME") + "|org=" + text(view, "lblORGANISATIONNAME")
				+ "|address=" + text(view, "lblADDRESS") + "|phones=" + text(view, "lblTELEPHONE")
				+ "|extra=" + provisioner.getAvailableCategories().stream()
					.anyMatch(c -> c.getId().equals("category.extra"));
		} catch (Exception e) {
			// Any failure becomes the line, for example a NullPointerException while the view is
			// not yet open, so the loop keeps polling.
			return "PROBE " + e;
		}
	}
	
	/** Closes the account view, then loads again: what the view left behind must not touch it. */
	private static String closeAccountView(){
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IViewPart view = page.findView("ch.syvator.application.imp.view.AccountDetailsView");
			page.hideView(view);
			// SyvatorUserData is reached through the view's class loader for the same import
			// reason. Setting the flag to true and then false fires any listeners the hidden view
			// left registered.
			Method loading = view.getClass().getClassLoader().loadClass(
				"ch.syvator.application.imp.model.SyvatorUserData").getMethod("setCurrentlyLoading", boolean.class);
			loading.invoke(null, true);
			loading.invoke(null, false);
			return "ok";
		} catch (Exception e) {
			// Reflection wraps what setCurrentlyLoading threw in an InvocationTargetException;
			// getCause returns that, and gives "null" for other exceptions that have no cause.
			return String.valueOf(e.getCause());
		}
	}
	
	private static String text(Object view, String field) throws Exception{
		// getDeclaredField sees only fields of the view's own class, not inherited ones;
		// setAccessible opens private fields.
		Field label = view.getClass().getDeclaredField(field);
		label.setAccessible(true);
		return ((Label) label.get(view)).getText();
	}
}
