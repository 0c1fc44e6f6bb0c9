/*
 * Checks what ShutdownWorkbenchListener.preShutdown does to the installed features. The outcome
 * depends on the update-on-shutdown preference, on whether the update branch is reachable, and on
 * the user's rights. setUp gives MEDIPORT a licence that runs far into the future and opens a
 * shell. tearDown removes the preference and replaces CoreHub.acl with a fresh instance, because
 * both are shared state that later tests would otherwise inherit.
 */
package ch.syvator.application.imp.internal;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import ch.elexis.core.data.activator.CoreHub;
import ch.syvator.licenses.LicenseType;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShutdownWorkbenchListenerTest {
	private IEclipsePreferences pref = InstanceScope.INSTANCE.getNode(Constants.PLUGIN_ID);
	private Shell shell;
	
	@Before
	public void setUp() throws Exception{
		reset();
		// Month 0 is January in GregorianCalendar.
		license(MEDIPORT, LicenseType.LICENSED, new GregorianCalendar(2999, 0, 1));
		shell = new Shell(display);
		shell.open();
	}
	
	@After
	public void tearDown(){
		shell.dispose();
		pref.remove(Constants.PREFERENCE_BOOL_UPDATE_ON_SHUTDOWN);
		CoreHub.acl = new CoreHub.UserAccessControl();
	}
	
	private static String installed(){
		Map<String, String> m = new TreeMap<>();
		for (IInstallableUnit iu : provisioner.getInstalledFeatures()) {
			// Shortens ids for comparison by stripping a leading ch.syvator. and a trailing
			// .feature.feature.group, so ch.syvator.labor.feature.feature.group becomes labor. The
			// TreeMap sorts the keys, which makes the resulting string independent of the
			// provisioner's order.
			m.put(iu.getId().replaceAll("^ch\\.syvator\\.|\\.feature\\.feature\\.group$", ""),
				iu.getVersion().toString());
		}
		return m.toString();
	}
	
	@Test
	public void updatesAndUninstallsUnlicensedOnlyWhenReachable(){
		pref.putBoolean(Constants.PREFERENCE_BOOL_UPDATE_ON_SHUTDOWN, true);
		provisioner.setUpdateBranch("nosuchbranch");
		String before = installed();
		// The return value is not checked on an unreachable branch; the test only checks that
		// nothing was installed or removed.
		new ShutdownWorkbenchListener().preShutdown(null, false);
		assertEquals(before, installed());
		provisioner.setUpdateBranch("release");
		assertTrue(new ShutdownWorkbenchListener().preShutdown(null, false));
		// After the update, only tarmed at 1.1.0 and labor at 2.0.0 remain installed.
		assertEquals("{labor=2.0.0, tarmed=1.1.0}", installed());
	}
	
	@Test
	public void installsLicensedWithTheRightWithoutUpdate(){
		pref.putBoolean(Constants.PREFERENCE_BOOL_UPDATE_ON_SHUTDOWN, false);
		// Grants the rights the plugin contributes to CoreHub.acl. With them, the licensed
		// MEDIPORT is installed at shutdown even though updates are turned off.
		new ACLContribution().initializeDefaults(CoreHub.acl);
		new ShutdownWorkbenchListener().preShutdown(null, false);
		assertEquals("{labor=2.0.0, mediport=1.0.0, tarmed=1.0.0}", installed());
	}
}
