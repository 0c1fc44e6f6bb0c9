/*
 * Runs InstallFeaturesJob through InstallJobRunnableWithProgress with a no-op monitor. It then
 * checks the installed features and the subscription status the fixture's MIS keeps. Features are
 * looked up by id among all available features. Every run must end with Status.OK_STATUS, even
 * when an install fails, because the failure is shown in a dialog instead.
 */
package ch.syvator.application.imp.internal;

import static ch.syvator.application.imp.TestFixture.*;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

import ch.syvator.application.imp.runnable.InstallJobRunnableWithProgress;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.Before;
import org.junit.Test;

public class InstallFeaturesJobTest {
	
	@Before
	public void setUp() throws Exception{
		reset();
	}
	
	private static IInstallableUnit iu(String id){
		return provisioner.getFeatureInAllAvailableFeatures(id);
	}
	
	private static void run(InstallFeaturesJob job) throws Exception{
		InstallJobRunnableWithProgress r = new InstallJobRunnableWithProgress(job);
		r.run(new NullProgressMonitor());
		assertSame(Status.OK_STATUS, r.getResult());
	}
	
	@Test
	public void subscribesInstallsAndUninstalls() throws Exception{
		// The first list is installed and the second uninstalled: MEDIPORT ends up installed with
		// a TRIAL subscription, and LABOR is removed.
		run(new InstallFeaturesJob(singletonList(iu(MEDIPORT)), singletonList(iu(LABOR))));
		assertEquals("TRIAL", mis.abostatus(MEDIPORT));
		assertNotNull(provisioner.getInstalledFeature(iu(MEDIPORT)));
		assertNull(provisioner.getInstalledFeature(iu(LABOR)));
	}
	
	@Test
	public void reportsAFailedInstallButNotAnAlreadyInstalledOne() throws Exception{
		// Collects the texts that answer() records for dialogs titled "Install Error"; the list
		// stays empty while no such dialog appears.
		List<String> texts = answer("Install Error", "OK");
		// TARMED with licence creation turned off is expected to produce no error dialog.
		InstallFeaturesJob job = new InstallFeaturesJob(singletonList(iu(TARMED)), null);
		job.setCreateLicenses(false);
		run(job);
		boolean[] done = new boolean[1];
		// Queued on the display thread behind anything the job queued there. Once it has run, an
		// error dialog from the job would already have been shown, so an empty list really means
		// no report was made.
		display.asyncExec(() -> done[0] = true);
		waitUntil(() -> done[0]);
		assertTrue(texts.toString(), texts.isEmpty());
		run(new InstallFeaturesJob(singletonList(iu(DOCBOX)), null));
		waitUntil(() -> !texts.isEmpty());
		assertTrue(texts.toString(), texts.toString().contains("expired"));
		assertNull(provisioner.getInstalledFeature(iu(DOCBOX)));
		assertEquals("EXPIRED", mis.abostatus(DOCBOX));
	}
}
