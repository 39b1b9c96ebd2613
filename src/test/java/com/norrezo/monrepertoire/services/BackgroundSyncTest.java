/*
 * Tests the background sync path in two steps. BackgroundSyncThread takes a delay list and a retry
 * index, checks terms, battery, roaming and a running sync, and then posts a notification,
 * schedules a timer, or starts BackgroundSync. BackgroundSync runs the sync and, on failure,
 * starts BackgroundSyncThread again with the retry index raised by one. Each test begins from
 * SyncTestSupport.reset with a logged-in profile. tearDown cancels the static timer so a delay
 * scheduled in one test cannot start a service during the next.
 */
package com.norrezo.monrepertoire.services;

import static com.norrezo.monrepertoire.SyncTestSupport.await;
import static com.norrezo.monrepertoire.SyncTestSupport.logIn;
import static com.norrezo.monrepertoire.SyncTestSupport.setNetwork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.norrezo.monrepertoire.R;
import com.norrezo.monrepertoire.ScreenSync;
import com.norrezo.monrepertoire.SyncTestSupport;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.util.BackgroundSyncThread;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Background syncs: BackgroundSyncThread's precautions and delays, BackgroundSync's retries. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

	/**
	 * Delays in seconds, chosen by the retry index. The first entry is 0, so a first try starts
	 * without waiting.
	 */
	private static final int[] DELAYS = { 0, 60 };
	private Application app;
	private NotificationManager nm;
	private SyncProfile profile;

	@Before
	public void setUp() {
		app = SyncTestSupport.reset();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The second test later changes this profile's password to make a sync fail.
		profile = logIn("secret");
	}

	@After
	public void tearDown() {
		BackgroundSyncThread.cancelTimer();
	}

	/** Started as DataChangeListener does; returns what the command started. */
	private Intent startThread(int[] delays, int retry) {
		// start only queues the service intent. The queued command is then taken from the shadow
		// and run by hand, and whatever that run starts in turn is the result. Null means the
		// thread dropped the command or put it on a timer.
		BackgroundSyncThread.start(app, 3, true, delays, retry, 2, -1);
		// getNextStartedService also removes the intent from the queue, so later checks see only
		// newer starts.
		Intent command = shadowOf(app).getNextStartedService();
		Robolectric.buildService(BackgroundSyncThread.class, command).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedService();
	}

	private String notificationText() {
		Notification n = shadowOf(nm).getNotification(BackgroundSyncThread.AUTO_SYNC_PROMOTION_NOTIF_ID);
		// Cancelling every notification after the read means each call reports only what the
		// latest start posted. Null text means nothing was posted.
		nm.cancelAll();
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	private void setPrefs(String f, String key, boolean value) {
		// commit, not apply, so the value is written before the service reads it.
		app.getSharedPreferences(f, 0).edit().putBoolean(key, value).commit();
	}

	@Test
	public void backgroundSyncStartsOnlyWhenThePrecautionsAllow() throws Exception {
		setPrefs("O3SISLauncherPrefs", "hassub", false);
		SyncTestSupport.setBattery(5);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		// terms first (even with a low battery), then the battery, then roaming
		assertNull(startThread(DELAYS, 0));
		assertEquals(app.getString(R.string.notification_auto_sync_text), notificationText());
		setPrefs("O3SISLauncherPrefs", "hassub", true);
		assertNull(startThread(DELAYS, 0));
		// With terms accepted but the battery low, nothing is posted and nothing starts.
		assertNull(notificationText());
		SyncTestSupport.setBattery(80);
		assertNull(startThread(DELAYS, 0));
		assertEquals(app.getString(R.string.conf_roaming_question), notificationText());
		// roaming, off by default for the profile: no notification either
		setPrefs("feature_Default", "SyncOnRoaming", false);
		// With SyncOnRoaming off for the profile, roaming still blocks the sync but posts no
		// question.
		assertNull(startThread(DELAYS, 0));
		assertNull(notificationText());
		// on wifi, roaming does not matter
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Intent sync = startThread(DELAYS, 0);
		assertEquals(BackgroundSync.class.getName(), sync.getComponent().getClassName());
		// The delays and the retry index reach BackgroundSync unchanged.
		assertArrayEquals(new int[] { 0, 60 }, sync.getIntArrayExtra("backgroundsync_delay_second"));
		assertEquals(0, sync.getIntExtra("try_again", -1));

		// the retry index picks the delay: {60, 0} at 1 starts at once, {0, 1} at 1 after a second
		assertNotNull(startThread(new int[] { 60, 0 }, 1));
		assertNull(startThread(new int[] { 0, 1 }, 1));
		assertNotNull(BackgroundSyncThread.timer);
		// Polls until the timer's start arrives; that intent still carries try_again 1.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("try_again", -1));

		// a running sync drops the command
		Syncher.getInstance().setSynchronizing(true);
		assertNull(startThread(new int[] { 0 }, 0));
	}

	private void runBackgroundSync(int retry) throws InterruptedException {
		// The intent BackgroundSyncThread would send, with trigger 3 and type 2 matching
		// startThread's arguments.
		Intent intent = new Intent(app, BackgroundSync.class).putExtra("backgroundsync_delay_second", new int[] { 0, 60 })
				.putExtra("try_again", retry).putExtra("trigger", 3).putExtra("type", 2);
		ServiceController<BackgroundSync> service = Robolectric.buildService(BackgroundSync.class, intent).create().startCommand(0, 1);
		// The sync runs off the main thread. The service stopping itself marks the end of a run.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void failedBackgroundSyncIsRetriedWithTheNextDelayThenStops() throws Exception {
		runBackgroundSync(0);
		// With the right password, status 0 and no retry started.
		assertEquals(0, ScreenSync.getCurrentSyncStatus());
		assertNull(shadowOf(app).getNextStartedService());

		profile.setPassword("wrong");
		// A failed run at retry 0 restarts BackgroundSyncThread with retry 1 and the same delay
		// list.
		runBackgroundSync(0);
		Intent retry = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundSyncThread.class.getName(), retry.getComponent().getClassName());
		assertEquals(1, retry.getIntExtra(BackgroundSyncThread.NO_OF_AUTO_RETRY, -1));
		assertArrayEquals(new int[] { 0, 60 }, retry.getIntArrayExtra(BackgroundSyncThread.DELAY_SECOND));

		// Retry 1 is the last index of {0, 60}, so another failure gives status 1, starts nothing,
		// and leaves the synchronizing flag cleared.
		runBackgroundSync(1);
		assertEquals(1, ScreenSync.getCurrentSyncStatus());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(Syncher.getInstance().isSynchronizing());
	}
}
