/*
 * Builds ServiceAboView on throwaway shells. It checks that the apply button and the feature tree
 * are enabled only when CoreHub.acl holds the plugin's rights and a user licence is set. It also
 * checks that clearing the update-on-exit check box stores false in the plugin preferences.
 * CoreHub.acl is replaced after each test because ACLContribution grants rights on that shared
 * static instance.
 */
package ch.syvator.application.imp.view;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import ch.elexis.core.data.activator.CoreHub;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.internal.ACLContribution;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceAboViewTest {
	
	@Before
	public void setUp() throws Exception{
		reset();
	}
	
	@After
	public void tearDown(){
		CoreHub.acl = new CoreHub.UserAccessControl();
	}
	
	/**
	 * Returns the apply and tree states as one string, such as "true/false". It reads them only
	 * after the tree has items, and disposes the shell before returning.
	 */
	private static String enabled(){
		Shell shell = new Shell(display);
		new ServiceAboView().createPartControl(shell);
		Tree tree = null;
		Button apply = null;
		for (Control c : controls(shell)) {
			if (c instanceof Tree) {
				tree = (Tree) c;
			} else if (c instanceof Button && "Anwenden".equals(((Button) c).getText())) {
				apply = (Button) c;
			}
		}
		// An effectively final copy so the lambda can capture it, since tree is reassigned inside
		// the loop.
		Tree t = tree;
		waitUntil(() -> t.getItemCount() > 0);
		String enabled = apply.getEnabled() + "/" + t.getEnabled();
		shell.dispose();
		return enabled;
	}
	
	@Test
	public void applyAndTreeNeedTheRightAndALicence(){
		assertEquals("false/false", enabled());
		new ACLContribution().initializeDefaults(CoreHub.acl);
		assertEquals("true/true", enabled());
		// With the rights still granted, removing the user licence alone disables both controls
		// again.
		SyvatorDesk.setSyvatorUserLicense(null);
		assertEquals("false/false", enabled());
	}
	
	@Test
	public void updatesOnExitCheckBoxStoresItsPreference(){
		Shell shell = new Shell(display);
		new ServiceAboView().createPartControl(shell);
		for (Control c : controls(shell)) {
			if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
				((Button) c).setSelection(false);
				// setSelection sends no Selection event in SWT, so the listener that stores the
				// preference is triggered by hand.
				c.notifyListeners(SWT.Selection, null);
			} else if (c instanceof Tree) {
				// Waits for the tree to fill before the shell is disposed.
				waitUntil(() -> ((Tree) c).getItemCount() > 0);
			}
		}
		shell.dispose();
		// The default of true means the assertion passes only if false was actually stored.
		assertFalse(InstanceScope.INSTANCE.getNode("ch.syvator.application.imp").getBoolean("updateOnShutdown", true));
	}
}
