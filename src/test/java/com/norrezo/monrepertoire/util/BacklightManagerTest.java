/*
 * Tests BacklightListener, a service that registers a screen-on receiver and, on each screen-on,
 * may post notification 23565255 for a user on manual sync. The single test walks the profile's
 * last sync end and the launcher preferences through each case. screenOnReminder broadcasts, runs
 * the main looper and reports which component the notification opens.
 */
package com.norrezo.monrepertoire.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.norrezo.monrepertoire.ScreenMain;
import com.norrezo.monrepertoire.SyncTestSupport;
import com.norrezo.monrepertoire.TestSupport;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.services.BackgroundSync;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BacklightManagerTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the intent saved in the notification's PendingIntent, or null when nothing was
	 * posted. Every notification is cancelled after the read so the next call sees only the
	 * newest.
	 */
	private Intent screenOnReminder() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The receiver is delivered through the main looper, so idling it runs the receiver before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(23565255);
		app.getSystemService(NotificationManager.class).cancelAll();
		return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
	}

	/**
	 * J16: with manual sync (remind me off for the profile), a last sync older than
	 * ManualTimerInterval (30) days and a change, screen-on shows the terms notification to a user
	 * not subscribed, else the reminder; at most once a day.
	 */
	@Test
	public void screenOnRemindsManualSyncOnceADay() throws Exception {
		TestSupport.resetSingletons();
		AndroidProfileStorageHandler profiles = AndroidProfileStorageHandler.getInstance(app);
		SyncProfile profile = profiles.createEmptySyncProfile("Default");
		profiles.setSelectedProfile(profile);
		app.getSharedPreferences("feature_Default", 0).edit().putBoolean("RemindMeOfSync", false).commit();
		SharedPreferences launcher = app.getSharedPreferences("O3SISLauncherPrefs", 0);
		launcher.edit().putInt("conchanges", 1).commit();
		// 29 days is under the 30-day interval, so screen-on posts nothing.
		profile.setSyncEnd(new Date(System.currentTimeMillis() - 29 * DAY));
		// Two start commands, and still one receiver below: a second start must not register
		// again.
		Robolectric.buildService(BacklightListener.class).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
		assertNull(screenOnReminder());

		profile.setSyncEnd(new Date(System.currentTimeMillis() - 31 * DAY));
		// Past 30 days and not subscribed, the notification opens ScreenMain, and conchanges stays
		// at 1.
		assertEquals(ScreenMain.class.getName(), screenOnReminder().getComponent().getClassName());
		assertEquals(1, launcher.getInt("conchanges", 0));

		launcher.edit().putBoolean("hassub", true).commit();
		// Now subscribed, but a notification was posted within the day, so nothing is posted.
		assertNull(screenOnReminder());

		launcher.edit().putLong("lastNotification", System.currentTimeMillis() - DAY).commit();
		// For a subscribed user the reminder is built off the main thread, so the test waits for
		// it before reading it through screenOnReminder.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// the reminder dependencies run off the main thread
		SyncTestSupport.await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(23565255) != null);
		assertEquals(BackgroundSync.class.getName(), screenOnReminder().getComponent().getClassName());
		// The reminder opens BackgroundSync and resets conchanges to 0.
		assertEquals(0, launcher.getInt("conchanges", -1));
	}
}
