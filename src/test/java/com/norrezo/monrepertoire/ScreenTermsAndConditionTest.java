/*
 * Checks the terms screen: accepting records a statistics action on the stub server and starts
 * login, only a successful login result moves on to the main screen, and declining just closes.
 * The statistics counter is compared as a delta because the stub server keeps counting across
 * tests.
 */
package com.norrezo.monrepertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norrezo.monrepertoire.util.PCBStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTermsAndConditionTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
	}

	@Test
	public void acceptRecordsAndLeadsThroughLoginToMain() throws Exception {
		StubServer.ensureStarted();
		int checked = StubServer.statCount("mobileapp/tnc/checked");
		ScreenTermsAndCondition terms = Robolectric.buildActivity(ScreenTermsAndCondition.class).setup().get();

		terms.findViewById(R.id.btnAccept).performClick();
		Intent login = shadowOf(terms).getNextStartedActivity();
		assertEquals(ScreenRegistrationLogin.class.getName(), login.getComponent().getClassName());
		// forceSend pushes the queued action now; the loop then polls up to 200 times at 50 ms for
		// the counter to move.
		PCBStatistics.getInstance(terms).forceSend();
		for (int i = 0; i < 200 && StubServer.statCount("mobileapp/tnc/checked") == checked; i++) {
			Thread.sleep(50);
		}
		assertEquals(checked + 1, StubServer.statCount("mobileapp/tnc/checked"));

		// Login left without success: the terms stay.
		shadowOf(terms).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertFalse(terms.isFinishing());
		assertNull(shadowOf(terms).getNextStartedActivity());

		// RESULT_OK for the same login intent forwards to main and finishes the terms screen.
		shadowOf(terms).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(ScreenMain.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void declineCloses() {
		ScreenTermsAndCondition terms = Robolectric.buildActivity(ScreenTermsAndCondition.class).setup().get();
		// Declining starts no other screen at all.
		terms.findViewById(R.id.btnDecline).performClick();
		assertTrue(terms.isFinishing());
		assertNull(shadowOf(terms).getNextStartedActivity());
	}
}
