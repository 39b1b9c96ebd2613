/*
 * Feeds SMSBroadcastReceiver a server-alert SMS and checks the outcome. It starts a
 * BackgroundSync, or first asks the user when the profile feature ConfirmAutoSync is on, or does
 * nothing when the subscription flag is off. Each receive interrupts the test thread beforehand so
 * the receiver's wait ends at once, and checks that the interrupt was used up.
 */
package com.norrezo.monrepertoire.handler;

import static com.norrezo.monrepertoire.SyncTestSupport.logIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.norrezo.monrepertoire.ScreenConfirmServerPush;
import com.norrezo.monrepertoire.SyncTestSupport;
import com.norrezo.monrepertoire.services.BackgroundSync;
import com.norrezo.monrepertoire.util.PCBStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Server alert SMS: the background sync it starts, at once or after the user agreed. */
@RunWith(RobolectricTestRunner.class)
public class SMSBroadcastReceiverTest {

	private Application app;

	@Before
	public void setUp() {
		app = SyncTestSupport.reset();
		logIn("secret");
		PCBStatistics.init(app); // its first commit would take the interrupt below
	}

	/** Delivered directly: Robolectric finds no manifest receiver for the ordered broadcast. */
	private void receiveServerAlert() {
		Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:2009"));
		// the receiver sleeps 3 s before going on; an interrupt ends that sleep at once
		Thread.currentThread().interrupt();
		new SMSBroadcastReceiver().onReceive(app, sms);
		// Thread.interrupted also clears the flag, so a flag the receiver left set fails here
		// instead of leaking into the next step.
		assertFalse(Thread.interrupted());
	}

	private void assertServerAlertSync(Intent sync) {
		assertEquals(BackgroundSync.class.getName(), sync.getComponent().getClassName());
		// The trigger type and the isSas flag are the values this path puts on the sync intent.
		assertEquals(4, sync.getIntExtra("type_of_trigger", -1));
		assertTrue(sync.getBooleanExtra("isSas", false));
		// the first try at once, then the SyncAutoRetry delays of settings.xml
		assertArrayEquals(new int[] { 0, 60, 300 }, sync.getIntArrayExtra("backgroundsync_delay_second"));
	}

	private void answer(int button) {
		// Building the activity shows its dialog. The latest dialog's button is clicked, and the
		// looper is idled so the work the click posts runs.
		Robolectric.buildActivity(ScreenConfirmServerPush.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverAlertStartsABackgroundSyncOrAsksFirst() {
		// the profile does not want to be asked
		app.getSharedPreferences("feature_Default", 0).edit().putBoolean("ConfirmAutoSync", false).commit();
		receiveServerAlert();
		// With confirmation off, the sync service starts directly and no activity is needed.
		assertServerAlertSync(shadowOf(app).getNextStartedService());

		// ConfirmAutoSync on by default (settings.xml): the user is asked
		app.getSharedPreferences("feature_Default", 0).edit().clear().commit();
		receiveServerAlert();
		assertEquals(ScreenConfirmServerPush.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Until the user answers, no sync service starts.
		assertNull(shadowOf(app).getNextStartedService());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Declining starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		// Each answer builds a new ScreenConfirmServerPush; accepting starts the same sync as the
		// direct case.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertServerAlertSync(shadowOf(app).getNextStartedService());

		// not subscribed: ignored
		app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", false).commit();
		receiveServerAlert();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
