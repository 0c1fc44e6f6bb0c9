/*
 * Opens each dialog without blocking, as a child of a fresh parent shell, and drives it with
 * TestFixture's helpers. It covers storing the usage-condition acceptance in the
 * configuration-scope node, the demo information, the licence text and the install and uninstall
 * lists. It also covers the download dialog's file, progress and error report, using a local
 * HttpServer.
 */
package ch.syvator.application.imp.dialog;

import static org.junit.Assert.*;

import ch.syvator.application.imp.TestFixture;

import com.ibm.icu.text.SimpleDateFormat;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

public class DialogsTest {
	private Shell parent;
	
	@Before
	public void setUp() throws Exception{
		TestFixture.reset();
		parent = new Shell(TestFixture.display);
	}
	
	@After
	public void tearDown(){
		parent.dispose();
	}
	
	/**
	 * setBlockOnOpen(false) makes open return at once instead of running a modal loop, so the test
	 * can press buttons itself.
	 */
	private static Shell open(Window w){
		w.setBlockOnOpen(false);
		w.open();
		return w.getShell();
	}
	
	/**
	 * The browser loads its page later, so the test waits for a closing h2 tag.
	 */
	private static String page(Shell shell){
		Browser b = (Browser) TestFixture.controls(shell).stream().filter(c -> c instanceof Browser).findFirst().get();
		TestFixture.waitUntil(() -> b.getText().contains("</h2>"));
		return b.getText();
	}
	
	/**
	 * Collects the texts of labels, text fields and styled text in widget-tree order. Table rows
	 * add their first-column text.
	 */
	private static List<String> texts(Shell shell){
		List<String> t = new ArrayList<>();
		for (Control c : TestFixture.controls(shell)) {
			if (c instanceof Label || c instanceof Text || c instanceof StyledText) {
				t.add(c instanceof Label ? ((Label) c).getText() : c instanceof Text ? ((Text) c).getText() : ((StyledText) c).getText());
			} else if (c instanceof Table) {
				for (TableItem i : ((Table) c).getItems()) {
					t.add(i.getText());
				}
			}
		}
		return t;
	}
	
	@Test
	public void usageConditionsAgreeStoresTheAcceptanceDeclineNothing() throws Exception{
		Preferences pref = ConfigurationScope.INSTANCE.getNode("SyvatorDesk");
		// The node is cleared first, so earlier runs don't count and the decline can be shown to
		// store nothing.
		pref.clear();
		UsageConditionAcceptanceDialog d = new UsageConditionAcceptanceDialog(parent);
		assertTrue(page(open(d)).contains("Nutzungsbedingungen"));
		TestFixture.press(d.getShell(), "Ablehnen");
		assertEquals(Window.CANCEL, d.getReturnCode());
		assertEquals(0, pref.keys().length);
		// A new dialog is needed because the declined one is closed.
		open(d = new UsageConditionAcceptanceDialog(parent));
		TestFixture.press(d.getShell(), "Akzeptieren");
		assertTrue(pref.getBoolean("usageConditionAccepted", false));
		// The date is stored in ICU SimpleDateFormat's default pattern and parsed back with the
		// same pattern; it must lie within 2 minutes of now.
		long date = new SimpleDateFormat().parse(pref.get("usageConditionAcceptanceDate", "")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - date) < 120000);
	}
	
	@Test
	public void demoInformationShowsItsPageAndOkCloses(){
		DemoVersionInformationDialog d = new DemoVersionInformationDialog(parent);
		assertTrue(page(open(d)).contains("Demo-Version"));
		TestFixture.press(d.getShell(), "OK");
		// Pressing OK closes the dialog, so it no longer has a shell.
		assertNull(d.getShell());
		assertEquals(Window.OK, d.getReturnCode());
	}
	
	@Test
	public void licenseDialogShowsTitleMessageAndReadOnlyText(){
		Shell s = open(new ShowLicenseDialog(parent, "Lizenz", "Bitte lesen", "Lizenztext"));
		assertTrue(texts(s).containsAll(Arrays.asList("Lizenz", "Bitte lesen", "Lizenztext")));
		StyledText t = (StyledText) TestFixture.controls(s).stream().filter(c -> c instanceof StyledText).findFirst().get();
		assertFalse(t.getEditable());
	}
	
	@Test
	public void confirmInstallListsOnlyTheNonEmptyListsByName(){
		IInstallableUnit medi = TestFixture.provisioner.getFeatureInAllAvailableFeatures(TestFixture.MEDIPORT),
			agenda = TestFixture.provisioner.getFeatureInAllAvailableFeatures(TestFixture.AGENDA),
			labor = TestFixture.provisioner.getFeatureInAllAvailableFeatures(TestFixture.LABOR);
		// MediPort and agenda are to be installed and labor uninstalled.
		ConfirmInstallTitleAreaDialog d = new ConfirmInstallTitleAreaDialog(parent, Arrays.asList(medi, agenda), Arrays.asList(labor));
		List<String> t = texts(open(d));
		List<String> both = Arrays.asList("Installieren der Features", "MediPort Anbindung", "Agenda", "Deinstallieren der Features", "Laboranbindung");
		// The five texts must be consecutive, starting at the install heading: heading, two names,
		// the uninstall heading, one name.
		assertEquals(both, t.subList(t.indexOf(both.get(0)), t.indexOf(both.get(0)) + 5));
		TestFixture.press(d.getShell(), "OK");
		assertEquals(Window.OK, d.getReturnCode());
		assertEquals(Window.OK, d.getResult());
		// A null install list leaves out the install heading, and an empty uninstall list leaves
		// out its heading.
		d = new ConfirmInstallTitleAreaDialog(parent, null, Arrays.asList(labor));
		t = texts(open(d));
		assertFalse(t.contains("Installieren der Features"));
		assertTrue(t.containsAll(Arrays.asList("Deinstallieren der Features", "Laboranbindung")));
		// The last dialog stays open; disposing the parent in tearDown disposes it too.
		TestFixture.press(d.getShell(), "Cancel");
		d = new ConfirmInstallTitleAreaDialog(parent, Arrays.asList(medi), new ArrayList<>());
		t = texts(open(d));
		assertFalse(t.contains("Deinstallieren der Features"));
		assertTrue(t.containsAll(Arrays.asList("Installieren der Features", "MediPort Anbindung")));
	}
	
	@Test
	public void downloadsWithProgressAndReportsAMissingUrl() throws Exception{
		// 5000 random bytes with a fixed seed, so the data is the same on every run.
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/demo.zip", x -> {
			// The response declares its length, which the progress check expects as the task
			// total.
			x.sendResponseHeaders(200, data.length);
			x.getResponseBody().write(data);
			x.close();
		});
		server.start();
		PrintStream err = System.err;
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			File file = File.createTempFile("download", ".zip");
			int[] progress = new int[2];
			// The wrapper records the task total and adds up the worked units. run(true, false)
			// runs the download on a separate thread without a cancel button and returns true on
			// success.
			assertTrue(new DownloadProgressMonitorDialog(parent, file, new URL(base + "/demo.zip"), "Lade") {
				@Override
				public IProgressMonitor getProgressMonitor(){
					return new ProgressMonitorWrapper(super.getProgressMonitor()) {
						@Override
						public void beginTask(String name, int total){
							progress[0] = total;
							super.beginTask(name, total);
						}
						
						@Override
						public void internalWorked(double work){
							progress[1] += work;
							super.internalWorked(work);
						}
					};
				}
			}.run(true, false));
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
			// Progress reports may reach the monitor after run returns, so the test waits until
			// they add up to 5000.
			TestFixture.waitUntil(() -> progress[1] == data.length);
			assertEquals(data.length, progress[0]);
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// Standard error is captured, because the failed download's exception shows up there.
			System.setErr(new PrintStream(log, true));
			// The file is deleted first, so that its absence after the failed run shows no file
			// was left behind.
			file.delete();
			// The server has no /fehlt.zip context, so it answers 404 and HttpURLConnection throws
			// FileNotFoundException.
			assertFalse(new DownloadProgressMonitorDialog(parent, file, new URL(base + "/fehlt.zip"), "Lade").run(true, false));
			assertFalse(file.exists());
			assertTrue(log.toString().contains("FileNotFoundException"));
		} finally {
			// Standard error is restored and the server stopped, even when an assertion fails.
			System.setErr(err);
			server.stop(0);
		}
	}
}
