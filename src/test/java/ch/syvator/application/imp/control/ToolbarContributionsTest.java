/*
 * Checks two toolbar contributions and the StateSourceProvider values that go with them. The demo
 * badge is empty while a licence is set and shows an image without one. The update-branch label is
 * red and names the MIS URL on master, and it is hidden on release.
 */
package ch.syvator.application.imp.control;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.internal.StateSourceProvider;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ToolbarContributionsTest {
	private Shell shell;
	
	@Before
	public void setUp() throws Exception{
		reset();
		shell = new Shell(display);
	}
	
	@After
	public void tearDown(){
		shell.dispose();
	}
	
	private static Map<String, String> state(){
		return new StateSourceProvider().getCurrentState();
	}
	
	@Test
	public void demoBadgeAndStateOnlyInTheDemo(){
		DemoInfoControlContribution badge = new DemoInfoControlContribution();
		// reset sets a licence, so there is no demo: the badge composite has no children and the
		// state is "false".
		assertEquals(0, ((Composite) badge.createControl(shell)).getChildren().length);
		assertEquals("false", state().get(StateSourceProvider.STATE_IS_DEMO_VERSION));
		// Without a licence the program counts as the demo.
		SyvatorDesk.setSyvatorUserLicense(null);
		Control[] c = ((Composite) new DemoInfoControlContribution().createControl(shell)).getChildren();
		assertNotNull(((Label) c[0]).getImage());
		assertEquals("true", state().get(StateSourceProvider.STATE_IS_DEMO_VERSION));
	}
	
	@Test
	public void updateBranchLabelRedForMaster(){
		UpdateSiteInfoControlContribution info = new UpdateSiteInfoControlContribution();
		Composite parent = new Composite(shell, SWT.NONE);
		provisioner.setUpdateBranch("master");
		Composite c = (Composite) info.createControl(parent);
		Label label = (Label) c.getChildren()[0];
		assertTrue(c.getVisible());
		assertEquals(" MASTER @ " + mis.getUrl(), label.getText());
		assertEquals(display.getSystemColor(SWT.COLOR_RED), label.getBackground());
		assertEquals("master", state().get(StateSourceProvider.STATE_UPDATE_SITE_INFO));
		provisioner.setUpdateBranch("release");
		// A second createControl returns the same composite, now hidden; the state follows the
		// branch.
		assertSame(c, info.createControl(parent));
		assertFalse(c.getVisible());
		assertEquals("release", state().get(StateSourceProvider.STATE_UPDATE_SITE_INFO));
	}
}
