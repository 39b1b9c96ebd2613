/*
 * Puts the app into a known state for sync tests and drives it through a sync. reset clears static
 * state and makes sure the stub server runs. logIn then stores a selected profile with credentials
 * and the flags the app checks. The set helpers fake battery, network and customization through
 * Robolectric. syncNow and syncScreenEnd follow a sync from the main screen to the sync screen's
 * final text. They poll with await, which advances the main looper so that posted work and timers
 * run. reset belongs first in a setup, before logIn, because it clears singletons that logIn then
 * fills again.
 */
package com.norrezo.monrepertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.SyncSettingsHandler;
import com.norrezo.monrepertoire.util.BackgroundSyncThread;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** Shared set-up of the sync tests. */
public final class SyncTestSupport {

	private SyncTestSupport() {
	}

	/** Also clears Syncher, the last status, a pending timer. */
	public static Application reset() {
		TestSupport.resetSingletons();
		// Syncher is cleared here by name, on top of the shared list in TestSupport.
		TestSupport.set("com.norrezo.monrepertoire.handler.Syncher", "instance", null);
		// Per the method's doc, -1 clears the last status, so a new ScreenSync does not show the
		// result of the test before.
		ScreenSync.setCurrentSyncStatus(-1);
		BackgroundSyncThread.cancelTimer();
		StubServer.ensureStarted();
		return RuntimeEnvironment.getApplication();
	}

	/** As after alice's login with credentials: profile, terms accepted, welcome seen. */
	public static SyncProfile logIn(String password) {
		Application app = RuntimeEnvironment.getApplication();
		AndroidProfileStorageHandler storage = AndroidProfileStorageHandler.getInstance(app);
		SyncProfile profile = storage.createEmptySyncProfile("Default");
		profile.setLogin("alice");
		profile.setPassword(password);
		storage.setSelectedProfile(profile);
		storage.saveProfile(profile);
		SyncSettingsHandler.getInstance(app).setCurrentAuthScheme(SyncSettingsHandler.AUTH_CREDENTIALS);
		// These writes use commit, not apply, so the values are written before the call returns
		// and code under test reads them at once.
		app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
		app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
		return profile;
	}

	public static void customize(String xml) {
		// The fragment is wrapped in a customization root, so callers pass only the inner
		// elements, such as a features block; it is read as UTF-8 bytes.
		new LocalCustomizationHandler(RuntimeEnvironment.getApplication()).loadCustomization(new ByteArrayInputStream(
				("<customization>" + xml + "</customization>").getBytes(StandardCharsets.UTF_8)));
	}

	public static void setBattery(int percent) {
		// A sticky broadcast stays with the context, so a receiver registered later still reads
		// this level. With scale 100 the level is the percentage: 15 means 15 of 100.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** null: no network; else connected wifi or mobile. */
	public static void setNetwork(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The type is a ConnectivityManager network type; null removes the active network, so the
		// app sees no connection at all.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The text the started ScreenSync shows at the end. */
	public static String syncScreenEnd() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// This takes the next activity the app started, which must be ScreenSync; if another
		// activity was started first, the assertion fails here.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenSync.class.getName(), next.getComponent().getClassName());
		ScreenSync screen = Robolectric.buildActivity(ScreenSync.class, next).setup().get();
		Button button = screen.findViewById(R.id.btnSyncCancel);
		// The end of the sync is detected by the cancel button's text turning into the close
		// label, not by the status text.
		await(() -> button.getText().toString().equals(app.getString(R.string.sync_btn_close)));
		return ((TextView) screen.findViewById(R.id.txtSyncStatus)).getText().toString();
	}

	public static String syncNow(ScreenMain main) throws InterruptedException {
		main.findViewById(R.id.btnSyncNow).performClick();
		return syncScreenEnd();
	}

	/** Runs the main looper (and its clock) until done. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// The 20 s limit is wall-clock time, not the looper's clock. Each pass sleeps 20 ms and
		// advances the looper by 100 ms. So a 60 s app timer fires after 600 passes, which is at
		// least 12 s of real time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			// This fails with "timed out" instead of hanging when the condition never holds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
