/*
 * Checks how the main activity routes at launch: when it finishes and forwards to the terms,
 * welcome or what's-new screen, and when it stays and shows its own content. The outcome depends
 * on the launcher preference "hassub", on the installed version code compared with the seen one,
 * and on customization features. setUp clears the singletons and the static alert and dialog state
 * of SyncApp and Syncher, so nothing carries over between tests. customize and setVersions are
 * static so that other test classes can reuse them. Stub-server counters are read before acting
 * and compared as deltas.
 */
package com.norrezo.monrepertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;

import com.norrezo.monrepertoire.ScreenGallery.GalleryType;
import com.norrezo.monrepertoire.ScreenGallery.ScreenType;
import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;
import com.norrezo.monrepertoire.services.BatteryWatchdog;
import com.norrezo.monrepertoire.services.DataChangeListener;
import com.norrezo.monrepertoire.util.BacklightListener;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.norrezo.monrepertoire.util.SettingsResponseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenMainTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.set("com.norrezo.monrepertoire.handler.Syncher", "instance", null);
		TestSupport.set("com.norrezo.monrepertoire.SyncApp", "serverAlert", null);
		TestSupport.set("com.norrezo.monrepertoire.SyncApp", "updateDialog", null);
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Wraps the given feature elements in a customization document and loads it from memory
	 * through the local handler.
	 */
	static void customize(String features) {
		new LocalCustomizationHandler(RuntimeEnvironment.getApplication()).loadCustomization(new ByteArrayInputStream(
				("<customization><features>" + features + "</features></customization>").getBytes()));
	}

	/**
	 * installed goes into the shadow package info's versionCode and seen goes into the
	 * "hasversion" preference; the welcome routing compares the two.
	 */
	static void setVersions(Application app, int installed, int seen) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = installed;
		app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", seen).commit();
	}

	private void subscribe() {
		// With "hassub" true the user counts as subscribed, which skips the terms screen.
		app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
	}

	private String next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Each call consumes the next queued started activity and returns null once none is left.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void freshInstallLeadsToTerms() {
		// With no preferences set the user is unsubscribed, so main finishes at once and forwards
		// to the terms.
		ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(ScreenTermsAndCondition.class.getName(), next());
	}

	@Test
	public void subscribedUserGetsMainScreenServicesAndOneAppOpen() throws Exception {
		StubServer.ensureStarted();
		// The stub server keeps counting across tests, so only the change from these starting
		// values is asserted.
		int opens = StubServer.statCount("mobileapp/app/open");
		int marks = StubServer.statCount("mobileapp/tnc/checked");
		subscribe();
		setVersions(app, 1, 1);
		// With AllowRestore disabled, the restore button is still shown but disabled.
		customize("<feature name=\"AllowRestore\" enabled=\"false\"/>");

		ActivityController<ScreenMain> first = Robolectric.buildActivity(ScreenMain.class).setup();
		ScreenMain main = first.get();
		assertFalse(main.isFinishing());
		assertTrue(main.findViewById(R.id.btnSyncNow).isShown());
		assertTrue(main.findViewById(R.id.btnRestore).isShown());
		assertFalse(main.findViewById(R.id.btnRestore).isEnabled());
		// The three services are expected in this start order; each getNextStartedService call
		// consumes one.
		assertEquals(BacklightListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(BatteryWatchdog.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DataChangeListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(next());

		// Opened again in the same process: not counted again.
		Robolectric.buildActivity(ScreenMain.class).setup().destroy();
		first.destroy();
		// A later action through the same sender tells when the app opens have been posted.
		PCBStatistics.getInstance(app).recordActionTNCChecked();
		PCBStatistics.getInstance(app).forceSend();
		// Polls up to 200 times at 50 ms each, about ten seconds, until the counter moves; if it
		// never does, the asserts below fail instead of hanging.
		for (int i = 0; i < 200 && StubServer.statCount("mobileapp/tnc/checked") == marks; i++) {
			Thread.sleep(50);
		}
		assertEquals(marks + 1, StubServer.statCount("mobileapp/tnc/checked"));
		// Exactly one open is counted for the two activities.
		assertEquals(opens + 1, StubServer.statCount("mobileapp/app/open"));
	}

	/** After sign-in the slide menu opens: Account, then the backup galleries of the enabled types. */
	@Test
	public void slideMenuLeadsToAccountAndBackupGalleries() {
		subscribe();
		setVersions(app, 1, 1);
		ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
		// Opened without animation, so the drawer state is final at once.
		main.drawerLayout.openDrawer(Gravity.START, false);
		assertTrue(main.drawerLayout.isDrawerOpen(Gravity.START));
		// Child 1 of the drawer is the menu list, here with three entries.
		ListView menu = (ListView) main.drawerLayout.getChildAt(1);
		assertEquals(3, menu.getCount());
		menu.performItemClick(null, 0, 0);
		Intent account = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenRegistrationLogin.class.getName(), account.getComponent().getClassName());
		assertTrue(account.getBooleanExtra("MANUAL", false));
		GalleryType[] types = { GalleryType.IMAGE, GalleryType.VIDEO };
		// Positions 1 and 2 map to IMAGE and then VIDEO, and each opens the gallery in settings
		// mode.
		for (int i = 1; i <= types.length; i++) {
			menu.performItemClick(null, i, i);
			Intent gallery = shadowOf(app).getNextStartedActivity();
			assertEquals(ScreenGallery.class.getName(), gallery.getComponent().getClassName());
			assertEquals(types[i - 1], gallery.getSerializableExtra(ScreenGallery.EXTRA_GALLERY_TYPE));
			assertEquals(ScreenType.SETTINGS, gallery.getSerializableExtra(ScreenGallery.EXTRA_SCREEN_TYPE));
		}

		// Photos not synced: no photo gallery entry.
		SyncTestSupport.customize("<databases><database type=\"32\" enabled=\"false\"/></databases>");
		// A fresh activity reads the customization again; with database type 32 disabled, the list
		// drops to two entries.
		main = Robolectric.buildActivity(ScreenMain.class).setup().get();
		assertEquals(2, ((ListView) main.drawerLayout.getChildAt(1)).getCount());
	}

	@Test
	public void welcomeAndTermsBranches() {
		// Terms off: an unsubscribed user gets the first-launch welcome.
		customize("<feature name=\"TermsAndConditions\" enabled=\"false\"/>");
		// Each assertWelcome builds a new main activity, so the preferences and customization set
		// just before it take effect.
		assertWelcome(Boolean.FALSE);
		// A version seen below the installed one: what's new.
		setVersions(app, 3, 2);
		assertWelcome(Boolean.TRUE);
		// The installed version or a later one seen: no welcome.
		setVersions(app, 3, 3);
		assertWelcome(null);
		setVersions(app, 3, 4);
		assertWelcome(null);
		// Welcome off: none even at the first launch.
		customize("<feature name=\"WelcomeScreen\" enabled=\"false\"/>");
		// Seen 0 is below the installed version, which would otherwise route to a welcome.
		setVersions(app, 3, 0);
		assertWelcome(null);
	}

	/**
	 * A null upgrade means main must stay and start nothing; otherwise main finishes and forwards
	 * to the wizard with isUpgrade equal to upgrade.
	 */
	private void assertWelcome(Boolean upgrade) {
		ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(upgrade != null, main.isFinishing());
		if (upgrade == null) {
			assertNull(intent);
		} else {
			assertEquals(ScreenWelcomeWizards.class.getName(), intent.getComponent().getClassName());
			// The default passed is the opposite of the expected value, so a missing extra fails
			// the check instead of matching by accident.
			assertEquals(upgrade, intent.getBooleanExtra("ScreenWelcomeWizard.isUpgrade", !upgrade));
		}
	}

	@Test
	public void serverAlertShownOnMainUntilDismissed() {
		subscribe();
		setVersions(app, 1, 1);
		SettingsResponseObject reply = new SettingsResponseObject();
		// A reply with no title is set first and must not create the update dialog.
		SyncApp.setServerAlert(reply);
		assertNull(SyncApp.getUpdateDialog());
		reply.alertTitle = "New version";
		reply.alertURL = "http://localhost:18380/news";
		// With a title and a URL the alert is held until the main screen is created, and the main
		// screen then shows it.
		SyncApp.setServerAlert(reply);

		Robolectric.buildActivity(ScreenMain.class).setup();
		AlertDialog dialog = SyncApp.getUpdateDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New version", shadowOf(dialog).getTitle().toString());
		// The neutral button opens the alert URL in the web screen; the looper is drained so the
		// posted work runs, after which the dialog is gone and SyncApp's reference is cleared.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenMobileWeb.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost:18380/news", web.getStringExtra("targeturl"));
		assertFalse(dialog.isShowing());
		assertNull(SyncApp.getUpdateDialog());
	}
}
