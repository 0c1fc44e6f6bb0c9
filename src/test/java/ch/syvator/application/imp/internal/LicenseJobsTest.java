/*
 * Runs CreateLicenseJob and RemoveLicenseJob directly with a null monitor. It reads back the
 * subscription status and due date that the fixture's MIS holds for each feature. The outcome for
 * each feature depends on the status it has after reset(): new, licensed, expired, cancelled or
 * trial.
 */
package ch.syvator.application.imp.internal;

import static ch.syvator.application.imp.TestFixture.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.eclipse.core.runtime.IStatus;
import org.junit.Before;
import org.junit.Test;

public class LicenseJobsTest {
	/**
	 * Expected due date of a licensed subscription: the 31st of December of the year the test
	 * runs, in yyyy-MM-dd form.
	 */
	private final String endOfYear = new GregorianCalendar().get(GregorianCalendar.YEAR) + "-12-31";
	
	@Before
	public void setUp() throws Exception{
		reset();
	}
	
	@Test
	public void subscribesNewRenewsCancelledRefusesExpired(){
		assertTrue(new CreateLicenseJob(MEDIPORT).run(null).isOK());
		assertEquals("TRIAL", mis.abostatus(MEDIPORT));
		assertTrue(new CreateLicenseJob(AGENDA).run(null).isOK());
		assertEquals("LICENSED", mis.abostatus(AGENDA));
		assertEquals(endOfYear, mis.dueDate(AGENDA));
		// An expired subscription is refused with ERROR severity and keeps its EXPIRED status.
		assertEquals(IStatus.ERROR, new CreateLicenseJob(DOCBOX).run(null).getSeverity());
		assertEquals("EXPIRED", mis.abostatus(DOCBOX));
		mis.setAbostatus(TARMED, "CANCELLED"); // in the licence: the MIS is left alone
		assertTrue(new CreateLicenseJob(TARMED).run(null).isOK());
		assertEquals("CANCELLED", mis.abostatus(TARMED));
	}
	
	@Test
	public void cancelsTrialYesterdayAndLicensedAtEndOfYear(){
		// A cancelled trial is due on the day before the run, formatted the same way the MIS
		// stores it.
		GregorianCalendar yesterday = new GregorianCalendar();
		yesterday.add(GregorianCalendar.DAY_OF_MONTH, -1);
		assertTrue(new RemoveLicenseJob(LABOR).run(null).isOK());
		assertEquals("CANCELLED", mis.abostatus(LABOR));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), mis.dueDate(LABOR));
		assertTrue(new RemoveLicenseJob(TARMED).run(null).isOK());
		assertEquals("CANCELLED", mis.abostatus(TARMED));
		assertEquals(endOfYear, mis.dueDate(TARMED));
		try {
			// For a feature id the MIS has no issue for, run throws IllegalStateException instead
			// of returning a status.
			new RemoveLicenseJob("ch.syvator.unbekannt.feature.group").run(null);
			fail();
		} catch (IllegalStateException e) {
			// no issue for it
		}
	}
}
