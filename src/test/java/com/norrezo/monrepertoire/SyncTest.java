/*
 * Exercises sync now, restore and the end statuses of the sync thread against the stub server,
 * both through the main activity and by running AndroidSyncThread directly. SyncTestSupport.reset
 * gives each test a fresh app state, and external storage is marked mounted, so the storage
 * question only comes up where a test removes the storage. logIn sets up a profile with a
 * password. The result texts of the sync screen are compared with resource strings. Server
 * statistics are compared as deltas through awaitStat, which flushes the queued actions and waits
 * for the counter to pass its old value.
 */
package com.norrezo.monrepertoire;

import static com.norrezo.monrepertoire.SyncTestSupport.await;
import static com.norrezo.monrepertoire.SyncTestSupport.customize;
import static com.norrezo.monrepertoire.SyncTestSupport.logIn;
import static com.norrezo.monrepertoire.SyncTestSupport.syncNow;
import static com.norrezo.monrepertoire.SyncTestSupport.syncScreenEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.norrezo.monrepertoire.handler.BlacklistHandler;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.syncml.SyncMLClient;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sync now, restore, and the end statuses of AndroidSyncThread. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private Application app;

	@Before
	public void setUp() {
		app = SyncTestSupport.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private ScreenMain main() {
		return Robolectric.buildActivity(ScreenMain.class).setup().get();
	}

	/**
	 * Consumes the next started activity, checks its class and returns the intent so that the test
	 * can launch that activity.
	 */
	private Intent nextActivity(Class<?> expected) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Waits until the server counted the action once more. */
	private void awaitStat(String path, int before) throws InterruptedException {
		PCBStatistics.getInstance(app).forceSend();
		await(() -> StubServer.statCount(path) > before);
	}

	@Test
	public void syncNowRunsTheSyncAndShowsItsEndOrFailure() throws Exception {
		SyncProfile profile = logIn("secret");
		int successes = StubServer.statCount("mobileapp/sync/end/user/success");
		ScreenMain main = main();
		assertEquals(app.getString(R.string.sync_result_success), syncNow(main));
		// A sync from the fresh state leaves the blacklist at version "3".
		assertEquals("3", BlacklistHandler.getInstance(app).getBlacklist().getVersion());
		assertNotNull(profile.getSyncEnd());
		// The default is true, so false proves that firstSync was written after the sync.
		assertFalse(app.getSharedPreferences("O3SISLauncherPrefs", 0).getBoolean("firstSync", true));
		awaitStat("mobileapp/sync/end/user/success", successes);

		// On the same screen, a wrong password gives the auth-failure text, and then an
		// unreachable SSO manager URL gives the settings error.
		profile.setPassword("wrong");
		assertEquals(app.getString(R.string.sync_result_auth_failed), syncNow(main));
		customize("<settings><setting name=\"SSOManagerURL\" value=\"http://localhost:1/ssomanager.osp\"/></settings>");
		assertEquals(app.getString(R.string.sync_result_settings_error), syncNow(main));
	}

	/**
	 * Checks the latest alert's message against the resource and presses the given button, then
	 * drains the main looper so the click's handling runs before the next check.
	 */
	private void answer(int message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncNowAsksOnMissingStorageOrLowBatteryAndNeedsANetwork() {
		logIn("secret");
		ScreenMain main = main();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed and the battery at 5, both questions come, the storage question
		// first.
		SyncTestSupport.setBattery(5);
		// Round 0 says no to storage and stops there; round 1 says yes to storage and no to
		// battery; round 2 says yes to both, and only then is the sync screen started, as a manual
		// sync.
		for (int noAt = 0; noAt < 3; noAt++) {
			main.findViewById(R.id.btnSyncNow).performClick();
			answer(R.string.conf_no_sdcard_mounted, noAt == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
			if (noAt > 0) {
				answer(R.string.conf_low_battery, noAt == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
			}
			if (noAt < 2) {
				assertNull(shadowOf(app).getNextStartedActivity());
			}
		}
		assertTrue(nextActivity(ScreenSync.class).getBooleanExtra(ScreenSync.EXTRA_IS_MANUAL, false));

		// Without a network a toast is shown and no screen is started.
		SyncTestSupport.setNetwork(null);
		main.findViewById(R.id.btnSyncNow).performClick();
		assertEquals(app.getString(R.string.toast_no_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void restoreRunsANonDestructiveRefreshSync() throws Exception {
		logIn("secret");
		// a stored blacklist: a non-destructive restore keeps it instead of downloading
		app.getSharedPreferences("pref_blacklist", 0).edit().putString("version", "2").putString("blacklist", "@x#").commit();
		int starts = StubServer.statCount("mobileapp/restore/start");
		int successes = StubServer.statCount("mobileapp/restore/end/success");

		main().findViewById(R.id.btnRestore).performClick();
		// The restore screen is built from the intent that main started, so it receives the same
		// extras.
		ScreenRestoreDB restore = Robolectric.buildActivity(ScreenRestoreDB.class, nextActivity(ScreenRestoreDB.class)).setup().get();
		restore.findViewById(R.id.btnChooseVideos).performClick();
		Intent gallery = nextActivity(ScreenGallery.class);
		assertEquals(ScreenGallery.GalleryType.VIDEO, gallery.getSerializableExtra(ScreenGallery.EXTRA_GALLERY_TYPE));
		assertEquals(ScreenGallery.ScreenType.RESTORE, gallery.getSerializableExtra(ScreenGallery.EXTRA_SCREEN_TYPE));

		restore.findViewById(R.id.btnStartRestore).performClick();
		assertEquals(app.getString(R.string.restore_result_success), syncScreenEnd());
		// The stored version "2" is kept, whereas a normal sync from a fresh state gives "3".
		assertEquals("2", BlacklistHandler.getInstance(app).getBlacklist().getVersion());
		awaitStat("mobileapp/restore/start", starts);
		awaitStat("mobileapp/restore/end/success", successes);
	}

	/**
	 * Marks Syncher as synchronizing before the thread runs on the test thread itself; afterwards
	 * the flag must be cleared. Every result is appended to results, and getDelaySeconds returns
	 * null.
	 */
	private void runSyncThread(List<Integer> results) {
		Syncher.getInstance().setSynchronizing(true);
		new AndroidSyncThread(SyncMLClient.getInstance(), false, false, app, false, 3, -1, 0, 0,
				new AndroidSyncThread.Callback() {
					public int[] getDelaySeconds() {
						return null;
					}

					public void onResult(int result) {
						results.add(result);
					}
				}).run();
		assertFalse(Syncher.getInstance().isSynchronizing());
	}

	@Test
	public void syncThreadEndStatuses() {
		SyncProfile profile = logIn("secret");
		List<Integer> results = new ArrayList<>();
		// 13 is a success too (the stand-in engine gives 0)
		SyncMLClient.getInstance().setSyncStatusListener(s -> ScreenSync.setCurrentSyncStatus(s == 0 ? 13 : s));
		// The first run succeeds, giving result 13 and writing firstSync as false.
		runSyncThread(results);
		assertFalse(app.getSharedPreferences("O3SISLauncherPrefs", 0).getBoolean("firstSync", true));

		// authentication failed: notification leading to the login
		profile.setPassword("wrong");
		// A wrong password gives result 1 and posts the notification with id 98233.
		runSyncThread(results);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(98233));

		// blacklist download fails: status 4 to the callback, no engine run...
		profile.setPassword("secret");
		profile.setSyncEnd(null);
		// The stored blacklist and the handler's instance are cleared so the next run must
		// download, and the blacklist URL is set to one that cannot be reached.
		app.getSharedPreferences("pref_blacklist", 0).edit().clear().commit();
		TestSupport.set("com.norrezo.monrepertoire.handler.BlacklistHandler", "instance", null);
		customize("<features><feature name=\"ContactAccountGroupBlacklist\" value=\"http://localhost:1/blacklist\"/></features>");
		runSyncThread(results);
		assertEquals(4, ScreenSync.getCurrentSyncStatus());
		// The sync end stays null because it was reset and the engine did not run.
		assertNull(profile.getSyncEnd());
		// ...unless there is no network: the sync runs anyway
		SyncTestSupport.setNetwork(null);
		runSyncThread(results);
		assertNotNull(profile.getSyncEnd());
		// Results in run order: success, auth failure, blacklist failure, then success without a
		// network.
		assertEquals(List.of(13, 1, 4, 13), results);
	}
}
