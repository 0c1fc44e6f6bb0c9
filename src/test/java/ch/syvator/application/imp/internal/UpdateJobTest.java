/*
 * Runs UpdateJob three times in sequence against the fixture. The first run lifts TARMED to 1.1.0,
 * the second finds nothing left to update, and the third runs against an unreachable branch. The
 * dialogs each run shows are read through answer().
 */
package ch.syvator.application.imp.internal;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class UpdateJobTest {
	
	@Before
	public void setUp() throws Exception{
		reset();
	}
	
	@Test
	public void updatesThenReportsNoUpdatesAndErrors(){
		assertTrue(new UpdateJob(null, true).run(null).isOK());
		assertEquals("1.1.0", provisioner.getInstalledFeature(
			provisioner.getFeatureInAllAvailableFeatures(TARMED)).getVersion().toString());
		List<String> texts = answer("Keine Aktualisierungen", "OK");
		new UpdateJob(null, true).run(null);
		// The dialog may appear only after run returns, so the test waits for the list to fill.
		waitUntil(() -> !texts.isEmpty());
		assertTrue(texts.toString(), texts.contains("Keine Aktualisierungen verf\u00fcgbar"));
		provisioner.setUpdateBranch("nosuchbranch");
		List<String> error = answer("Update Error", "OK");
		new UpdateJob(null, false).run(null);
		waitUntil(() -> !error.isEmpty());
		assertTrue(error.toString(), error.toString().contains("not reachable"));
	}
}
