/*
 * Checks MisConnector's reads against the fixture's MIS data and how ProvisioningComponent.bind
 * chooses the update branch. With the system property provisioning.UpdateRepository set to master,
 * bind selects master. With neither the property nor a custom field set, it selects release. With
 * the project field "Distributed Version Override" set to beta, it selects beta. The property is
 * cleared in finally so it cannot leak into the later binds.
 */
package ch.syvator.application.imp.mis;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;

import org.junit.Before;
import org.junit.Test;

public class MisConnectorTest {
	
	@Before
	public void setUp() throws Exception{
		reset();
	}
	
	@Test
	public void readsProjectPricesAndCustomFields() throws Exception{
		MisConnector mc = MisConnector.getInstance();
		assertEquals(Integer.valueOf(1), mc.getProjectForCurrentUser().getId());
		assertEquals(240.0, mc.getPriceForProductByCode(TARMED), 0);
		// DOCBOX is expected to give -1 instead of a price or an exception.
		assertEquals(-1, mc.getPriceForProductByCode(DOCBOX), 0);
		assertEquals("extra", mc.queryCustomFieldProperty("15"));
		// Removes the project id from the current user licence, after which
		// getProjectForCurrentUser must throw IllegalArgumentException.
		SyvatorDesk.getSyvatorUserLicense(getClass()).getOwnerData().setProjectId(null);
		try {
			mc.getProjectForCurrentUser();
			fail();
		} catch (IllegalArgumentException e) {
			// no project in the licence
		}
	}
	
	@Test
	public void bindSetsTheUpdateBranch(){
		System.setProperty("provisioning.UpdateRepository", "master");
		try {
			new ProvisioningComponent().bind(provisioner);
		} finally {
			System.clearProperty("provisioning.UpdateRepository");
		}
		assertEquals("master", provisioner.getUpdateBranch());
		new ProvisioningComponent().bind(provisioner);
		assertEquals("release", provisioner.getUpdateBranch());
		mis.setProjectCustomField("Distributed Version Override", "beta");
		new ProvisioningComponent().bind(provisioner);
		assertEquals("beta", provisioner.getUpdateBranch());
	}
}
