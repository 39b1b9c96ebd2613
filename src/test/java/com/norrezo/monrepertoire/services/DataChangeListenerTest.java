/*
 * Tests DataChangeListener, the service that registers content observers for the selected
 * profile's active data stores and reacts to each change. setUp resets singletons, installs the
 * fake MediaStore with empty lists, and saves and selects a "Default" profile with stores 1, 2, 32
 * and 64 active. The tests then start the service and fire changes on the images URI by hand. They
 * read the results from the launcher preferences ("imgchanges", "conchanges", "hassub",
 * "lastNotification"), from the started services and from the reminder notification.
 */
package com.norrezo.monrepertoire.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import com.norrezo.monrepertoire.TestSupport;
import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.db.AndroidAppointmentDB;
import com.norrezo.monrepertoire.media.MediaBackupStateHandler;
import com.norrezo.monrepertoire.media.MediaTestSupport;
import com.norrezo.monrepertoire.util.BackgroundSyncThread;
import com.syncclient.core.media.MediaItem;
import com.syncclient.core.syncml.datatypes.DataStoreItem;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DataChangeListenerTest {

	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * One day in milliseconds, 86,400,000. Used to place the last sync end or the last
	 * notification in the past.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private SyncProfile profile;
	private SharedPreferences launcher;

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		MediaTestSupport.installMediaStore();
		AndroidProfileStorageHandler profiles = AndroidProfileStorageHandler.getInstance(app);
		profile = profiles.createEmptySyncProfile("Default");
		// With all four types active, the first test expects exactly one observer on each of the
		// contacts, events, images and video URIs. The third test shows type 1 alone gives the
		// contacts observer.
		for (int type : new int[] { 1, 2, 32, 64 }) {
			DataStoreItem store = DataStoreItemFactory.getDataStoreItem(type);
			store.setActive(true);
			profile.getDataStoreItemList().put(type, store);
		}
		// Later edits in the tests go to this same profile object without another save, and the
		// tests expect the running service to see them.
		profiles.saveProfile(profile);
		profiles.setSelectedProfile(profile);
		launcher = app.getSharedPreferences("O3SISLauncherPrefs", 0);
	}

	private void start() {
		// The service registers its observers during this create-and-start.
		Robolectric.buildService(DataChangeListener.class).create().startCommand(0, 1);
	}

	private void imageChange() {
		// Fires a change on the external images URI, as the MediaStore would after new media.
		app.getContentResolver().notifyChange(IMAGES, null);
	}

	private Notification reminder() {
		return shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID);
	}

	private Intent startedSyncThread() {
		// Drains the started-service queue until a BackgroundSyncThread start turns up, discarding
		// any other starts on the way. Returns null when there is none.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(BackgroundSyncThread.class.getName())) return started;
		}
		return null;
	}

	/**
	 * J15: observers for the active stores, changes counted, a subscribed user's change starts the
	 * background sync after 120 s (then the SyncAutoRetry delays), media found at the first start
	 * are unmarked.
	 */
	@Test
	public void observesActiveStoresCountsChangesAndStartsBackgroundSync() throws Exception {
		// Row 3 exists before the service starts, so it counts as media already on the device.
		MediaTestSupport.images.add(new Object[] { 3, "old.jpg", 1000, "image/jpeg" });
		start();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		for (Uri uri : new Uri[] { Uri.parse("content://com.android.contacts/contacts"), AndroidAppointmentDB.getEventsUri(),
				IMAGES, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			assertEquals(uri.toString(), 1, resolver.getContentObservers(uri).size());
		}
		MediaItem old = new MediaItem("image:3", null, 0, null, null);
		// The unmarking runs on a loader thread, so the test polls for it. The key in
		// media_backup_states is "image:" plus the row id, and false there means not marked.
		MediaTestSupport.await(() -> !MediaBackupStateHandler.getInstance(app).isMarkedForSync(old));
		assertFalse(app.getSharedPreferences("media_backup_states", 0).getBoolean("image:3", true));

		imageChange();
		// Each change adds one to imgchanges. Without a subscription, no sync thread starts.
		assertEquals(1, launcher.getInt("imgchanges", 0));
		assertNull(startedSyncThread());

		launcher.edit().putBoolean("hassub", true).commit();
		// Sync type 1 with background sync 1 is what turns a change into a sync start here.
		profile.setSyncType(1);
		profile.setBackgroundSync(1);
		imageChange();
		assertEquals(2, launcher.getInt("imgchanges", 0));
		// Expects 120 followed by 60 and 300. The last test, with SyncAutoRetry turned off,
		// expects 120 alone.
		assertArrayEquals(new int[] { 120, 60, 300 }, startedSyncThread().getIntArrayExtra(BackgroundSyncThread.DELAY_SECOND));
	}

	/**
	 * J15 remind-me: enough changes, then a last sync older than RemindMeTimerInterval, each give the
	 * reminder with the pricing text, at most once a day.
	 */
	@Test
	public void remindsAfterEnoughChangesOrDaysOnceADay() throws Exception {
		// A stub-server session with no subscription there. The reminder text this test expects
		// ends with a price line.
		profile.setSSOSessionID(app, MediaTestSupport.sessionId("alice", "secret"));
		StubServer.setSubscription(false);
		// The counters are preset to 10 and 4 so that the one image change below reaches the
		// change threshold. A sync end of now keeps the age condition out of play.
		launcher.edit().putBoolean("hassub", true).putInt("conchanges", 10).putInt("imgchanges", 4).commit();
		profile.setSyncEnd(new Date());
		start();
		imageChange();
		Notification notification = reminder();
		assertNotNull(notification);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.endsWith("Photo and video backup: 1.99 EUR a month"));
		// Tapping the reminder starts a service, not an activity.
		assertTrue(shadowOf(notification.contentIntent).isService());
		// Expects both counters back at zero once the reminder is posted.
		assertEquals(0, launcher.getInt("imgchanges", -1) + launcher.getInt("conchanges", -1));

		app.getSystemService(NotificationManager.class).cancelAll();
		// Eight days without a sync would call for a reminder, but one was already posted today,
		// so none appears.
		profile.setSyncEnd(new Date(System.currentTimeMillis() - 8 * DAY));
		imageChange();
		assertNull(reminder());

		// Moving lastNotification back one full day lifts the once-a-day limit, so the next change
		// posts again.
		launcher.edit().putLong("lastNotification", System.currentTimeMillis() - DAY).commit();
		imageChange();
		assertNotNull(reminder());
	}

	/** Only contacts active: a destroyed service comes back with its observer. */
	@Test
	public void serviceCreatedAgainObservesAgain() {
		for (int type : new int[] { 2, 32, 64 }) {
			((DataStoreItem) profile.getDataStoreItemList().get(type)).setActive(false);
		}
		Uri contacts = Uri.parse("content://com.android.contacts/contacts");
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// The destroyed instance must remove its observer, and a fresh create must register one
		// again.
		Robolectric.buildService(DataChangeListener.class).create().startCommand(0, 1).destroy();
		assertEquals(0, resolver.getContentObservers(contacts).size());
		start();
		assertEquals(1, resolver.getContentObservers(contacts).size());
	}

	/**
	 * checkSync: with a sync type chosen, nothing without background sync 1; with none chosen and
	 * remind-me not offered, the automatic sync when it is on by default.
	 */
	@Test
	public void checkSyncFollowsSyncTypeAndFeatures() throws Exception {
		launcher.edit().putBoolean("hassub", true).commit();
		// Sync type 1 with background sync 2 and an 8-day-old last sync must give neither a sync
		// start nor a reminder.
		profile.setSyncEnd(new Date(System.currentTimeMillis() - 8 * DAY));
		profile.setSyncType(1);
		profile.setBackgroundSync(2);
		start();
		imageChange();
		assertNull(startedSyncThread());
		assertNull(reminder());

		profile.setSyncType(0);
		// Customization loaded while the service runs takes effect on its next change: remind-me
		// off, AutoSync on by default, SyncAutoRetry off.
		new LocalCustomizationHandler(app).loadCustomization(new ByteArrayInputStream(("<customization><features>"
				+ "<feature name=\"RemindMeOfSync\" enabled=\"false\"/><feature name=\"AutoSync\" default=\"true\"/>"
				+ "<feature name=\"SyncAutoRetry\" enabled=\"false\"/></features></customization>").getBytes()));
		imageChange();
		// With SyncAutoRetry off, the delay list holds only the initial 120.
		assertArrayEquals(new int[] { 120 }, startedSyncThread().getIntArrayExtra(BackgroundSyncThread.DELAY_SECOND));
		assertNull(reminder());
	}
}
