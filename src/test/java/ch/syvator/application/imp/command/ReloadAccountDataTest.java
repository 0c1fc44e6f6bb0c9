/*
 * Runs the ReloadAccountData command on a fresh fixture and waits for its load to finish. It then
 * checks what SyvatorUserData holds: the MIS user, and the main contact as the account view's
 * converters show it. With a wrong API key it checks the error status instead.
 */
package ch.syvator.application.imp.command;

import static org.junit.Assert.*;

import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.Contact;
import at.medevit.redmine.rest.model.User;

import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.TestFixture;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.model.SyvatorUserData;
import ch.syvator.application.imp.view.converter.NewlineToCommaConverter;
import ch.syvator.application.imp.view.converter.StringListToCommaStringConverter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class ReloadAccountDataTest {
	
	@Before
	public void setUp() throws Exception{
		TestFixture.reset();
	}
	
	private void reload(){
		new ReloadAccountData().execute(null);
		// execute must raise the loading flag before it returns. waitUntil then pumps the event
		// loop until the load clears the flag.
		assertTrue((Boolean) SyvatorUserData.getCurrentlyLoading().getValue());
		TestFixture.waitUntil(() -> !(Boolean) SyvatorUserData.getCurrentlyLoading().getValue());
	}
	
	@Test
	public void loadsUserAndMainContactAsTheViewShowsThem(){
		// An error set beforehand must be cleared by a successful reload.
		SyvatorUserData.setErrorStatus(new Exception());
		reload();
		assertFalse(SyvatorUserData.isErrorOnLoading());
		User user = (User) SyvatorUserData.getMisUser().getValue();
		assertEquals("praxis.muster Hans Muster hans.muster@praxis-muster.example", user.getLogin()
			+ " " + user.getFirstname() + " " + user.getLastname() + " " + user.getMail());
		Contact contact = (Contact) SyvatorUserData.getMisMainContact().getValue();
		assertEquals("Praxis Dr. Muster", contact.getFirst_name());
		assertEquals("Bahnhofstrasse 1, 8000 Zürich, Schweiz",
			new NewlineToCommaConverter().convert(contact.getAddress().getFull_address()));
		assertEquals("044 123 45 67, 079 765 43 21",
			new StringListToCommaStringConverter().convert(contact.getPhones()));
	}
	
	@Test
	public void setsTheErrorStatusOnABadApiKey() throws Exception{
		// Clearing MisConnector's cached instance makes the reload build a new connector, which
		// reads the changed key. The finally block clears it again, so later tests do not reuse
		// the connector built with the wrong key.
		Field instance = MisConnector.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SyvatorDesk.getSyvatorUserLicense(getClass()).getOwnerData().setMisApiKey("falsch");
		try {
			reload();
			assertTrue(SyvatorUserData.isErrorOnLoading());
			assertTrue(SyvatorUserData.getErrorStatus() instanceof RedmineMessageException);
		} finally {
			instance.set(null, null);
		}
	}
}
