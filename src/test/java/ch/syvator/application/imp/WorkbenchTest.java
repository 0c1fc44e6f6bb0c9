package ch.syvator.application.imp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class WorkbenchTest {
	
	/** The real program, with WorkbenchProbe at start level 3: start-up, account view, shutdown. */
	@Test
	public void showsTheAccountAndUpdatesOnShutdown() throws Exception{
		// Order matters: start-up, then the probe's line, then the licence refusal and the update,
		// install and uninstall messages.
		expect(run(false), "APPLICATION STARTUP COMPLETE", "PROBE user=praxis.muster|org=Praxis Dr. "
			+ "Muster|address=Bahnhofstrasse 1, 8000 Zürich, Schweiz|phones=044 123 45 67, 079 765 43 21|extra=true|closed=ok",
			"Licence server refused", "Update [" + TestFixture.TARMED + "] 1.0.0 -> 1.1.0",
			"Install [" + TestFixture.MEDIPORT + "] 1.0.0", "Uninstall [" + TestFixture.TARMED + "]");
	}
	
	/** In the demo: the demo information at start, and more than 10 patients bring the demo-limit dialog. */
	@Test
	public void demoShowsItsInformationAndThePatientLimit() throws Exception{
		expect(run(true), "APPLICATION STARTUP COMPLETE", "PROBE demoInfo=true|demoLimit=true");
	}
	
	/**
	 * Each search starts where the previous text was found, so the texts must appear in this
	 * order. For example, if the first text is found at 10, the next one is searched from 10
	 * onward.
	 */
	private static void expect(String out, String... expected){
		int at = 0;
		for (String text : expected) {
			at = out.indexOf(text, at);
			assertTrue(text + " missing in " + out, at >= 0);
		}
	}
	
	private static String run(boolean demo) throws Exception{
		TestFixture.reset();
		File run = new File("target/workbench-test").getAbsoluteFile(), probe = new File(run, "probe");
		// Removes the previous run's install, configuration and workspace.
		FileUtils.deleteDirectory(run);
		String pkg = "ch/syvator/application/imp/";
		// The name filter also copies nested classes compiled as WorkbenchProbe$....class.
		for (File f : new File("target/test-classes/" + pkg).listFiles((d, n) -> n.startsWith("WorkbenchProbe"))) {
			FileUtils.copyFileToDirectory(f, new File(probe, pkg));
		}
		// The manifest's Require-Bundle and Import-Package list what the probe's code needs.
		// Anything else in the program is reached through other class loaders.
		FileUtils.writeStringToFile(new File(probe, "META-INF/MANIFEST.MF"), "Bundle-ManifestVersion: 2\n"
			+ "Bundle-SymbolicName: test.probe\nBundle-Activator: ch.syvator.application.imp.WorkbenchProbe\n"
			+ "Require-Bundle: org.eclipse.ui, org.eclipse.equinox.p2.metadata\nImport-Package: org.osgi.framework,"
			+ " org.osgi.service.event, javax.xml.datatype, ch.syvator.application, ch.syvator.application.provisioning,"
			+ " ch.syvator.licenses, ch.elexis.data\n", "UTF-8");
		String bundles = "eclipse.application=ch.syvator.application.app\nosgi.bundles.defaultStartLevel=4\n"
			+ "osgi.startLevel=6\nosgi.bundles=reference:file:" + probe + "/@3:start,reference:file:"
			+ new File("../stubs/target/host-stubs-1.0.0-SNAPSHOT.jar").getCanonicalPath() + ",reference:file:"
			+ new File("target/classes").getAbsolutePath() + "/", launcher = null;
		for (File jar : new File("target/bundles").getAbsoluteFile().listFiles()) {
			String n = jar.getName();
			// The framework jar is not added to osgi.bundles. A symbolic link under plugins/ in
			// the install lets the launcher find it.
			if (n.matches("org.eclipse.osgi-\\d.*")) {
				File link = new File(run, "plugins/org.eclipse.osgi_3.15.300.jar");
				link.getParentFile().mkdirs();
				Files.createSymbolicLink(link.toPath(), jar.toPath());
			} else if (n.startsWith("org.eclipse.equinox.launcher-")) {
				// The launcher jar is the one the JVM is run with, through -jar.
				launcher = jar.getPath();
			} else {
				// SCR, equinox.common, equinox.event and the resource locator start at level 2,
				// ahead of the probe at 3, which registers an EventHandler service. core.runtime
				// starts at the default level, and the rest are only installed.
				bundles += ",reference:file:" + jar
					+ (n.matches("(org.apache.felix.scr|org.eclipse.equinox.(common|event)|osgi-resource-locator)-.*")
						? "@2:start" : n.startsWith("org.eclipse.core.runtime-") ? "@start" : "");
			}
		}
		FileUtils.writeStringToFile(new File(run, "configuration/config.ini"), bundles + "\n", "UTF-8");
		File log = new File(run, "output.log");
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
			"-Dprobe.demo=" + demo, "-Dmis.Url=" + TestFixture.mis.getUrl(), "-jar", launcher, "-install", run.getPath(),
			"-configuration", run + "/configuration", "-data", run + "/workspace", "-consoleLog")
				.redirectErrorStream(true).redirectOutput(log).start();
		// 150 s leaves room for the probe's 90 s or 30 s of polling plus start-up and shutdown.
		boolean ended = program.waitFor(150, TimeUnit.SECONDS);
		// Leftover processes are killed in every case before the assertion.
		program.descendants().forEach(ProcessHandle::destroyForcibly);
		program.destroyForcibly();
		assertTrue("the program did not end: " + log, ended);
		return FileUtils.readFileToString(log, "UTF-8");
	}
}
