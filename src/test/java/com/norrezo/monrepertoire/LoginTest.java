/*
 * Robolectric tests that drive the login screens against the stub server. They check what a login
 * leaves behind: the selected profile, the launcher preferences and the SyncSettingsHandler state.
 * customize() replaces the customization for tests that need features switched on or off. Since
 * replies come back through the main looper, each click is followed by await() on a visible
 * outcome.
 */
package com.norrezo.monrepertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.SMSSeamlessAuthReceiver;
import com.norrezo.monrepertoire.handler.SyncSettingsHandler;
import com.norrezo.monrepertoire.media.MediaTestSupport;
import com.syncclient.core.syncml.MediaSyncEngine;
import com.syncclient.core.syncml.datatypes.DataStoreItem;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Login screens: credentials, MSISDN, the seamless-auth SMS, the password and web links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Application app;

	@Before
	public void setUp() {
		// Clears the singletons kept by earlier tests, so no handler carries over a profile or an
		// auth scheme.
		TestSupport.resetSingletons();
		StubServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
	}

	public static void customize(String xml) {
		// Wraps the fragment in a customization root, so callers pass only the features or
		// settings elements.
		new LocalCustomizationHandler(RuntimeEnvironment.getApplication()).loadCustomization(new ByteArrayInputStream(
				("<customization>" + xml + "</customization>").getBytes(StandardCharsets.UTF_8)));
	}

	/** Runs the main looper until done (the settings are retrieved on a background thread). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// The 20 s bound makes a condition that is never met fail with "timed out" instead of
		// hanging the run.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets the background thread make progress; idle() then runs every runnable
			// posted to the main looper, such as the httpDone callback.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ScreenRegistrationLogin login(int authType) {
		Intent intent = new Intent(app, ScreenRegistrationLogin.class)
				.putExtra(ScreenRegistrationLogin.AUTH_LOGIN_TYPE, authType);
		// setup() takes the screen through create, start and resume, so its views exist before the
		// test types into them.
		return Robolectric.buildActivity(ScreenRegistrationLogin.class, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks Login and waits for the screen to finish or a new toast. */
	private static void clickLogin(ScreenRegistrationLogin screen) throws InterruptedException {
		// The toast count is taken before the click, so the wait can end on a new toast even when
		// its text equals the previous one.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.btnLogin).performClick();
		await(() -> screen.isFinishing() || ShadowToast.shownToastCount() > toasts);
	}

	private SharedPreferences launcherPrefs() {
		return app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
	}

	private SyncProfile profile() {
		return AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
	}

	private String str(int id) {
		return app.getString(id);
	}

	private Class<?> nextStarted() throws ClassNotFoundException {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Returns null when nothing was started. Each call takes the next intent off the queue, so
		// two calls see two different starts.
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}

	@Test
	public void credentialsAcceptedLocallyWhenSettingsAreNotRemote() throws Exception {
		customize("<features><feature name=\"SettingsSavedRemotely\" enabled=\"false\"/></features>");
		// An earlier user and a stored group selection are set up, both of which the new login has
		// to replace.
		launcherPrefs().edit().putString("logged_in_user", "bob").commit();
		app.getSharedPreferences("selectedGroupsStorage", 0).edit().putString("g", "1").commit();

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The original network info is kept so the same screen can retry once it is restored; only
		// the connectivity shadow changes.
		shadowOf(cm).setActiveNetworkInfo(null);
		ScreenRegistrationLogin screen = login(2);
		type(screen, R.id.txtLogin, "alice");
		type(screen, R.id.txtPassword, "secret");
		clickLogin(screen);
		assertEquals(str(R.string.toast_no_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(network);
		clickLogin(screen);
		assertTrue(screen.isFinishing());
		assertEquals("alice", profile().getLogin());
		assertEquals("secret", profile().getPassword());
		assertTrue(launcherPrefs().getBoolean("hassub", false));
		assertEquals("alice", launcherPrefs().getString("logged_in_user", null));
		// another user logged in before: that user's preferences are gone
		assertTrue(app.getSharedPreferences("selectedGroupsStorage", 0).getAll().isEmpty());
		// The login records 2, the scheme the screen was opened with, as the last used auth
		// scheme.
		assertEquals(2, SyncSettingsHandler.getInstance(app).getLastAuthScheme(app));
	}

	@Test
	public void credentialsCheckedByServerForEachVersion() throws Exception {
		for (String version : new String[] { "version0", "version1", "version2" }) {
			// The singletons are reset for each version, so the settings and session of one
			// version cannot leak into the next.
			TestSupport.resetSingletons();
			customize("<features><feature name=\"SettingsSavedRemotely\" enabled=\"true\" value=\""
					+ version + "\"/></features>");

			ScreenRegistrationLogin screen = login(2);
			type(screen, R.id.txtLogin, "alice");
			type(screen, R.id.txtPassword, "wrong");
			clickLogin(screen);
			assertFalse(version, screen.isFinishing());
			assertEquals(version, str(R.string.toast_authentication_failed), ShadowToast.getTextOfLatestToast());

			// Clearing the preferences and the store list after the failed attempt means the
			// checks below see only what the successful login wrote.
			launcherPrefs().edit().clear().commit();
			profile().getDataStoreItemList().clear();
			type(screen, R.id.txtPassword, "secret");
			clickLogin(screen);
			assertTrue(version, screen.isFinishing());
			assertTrue(launcherPrefs().getBoolean("hassub", false));
			assertEquals("alice", launcherPrefs().getString("logged_in_user", null));
			// alice's server settings: contacts and videos allowed, tasks never
			DataStoreItem contacts = (DataStoreItem) profile().getDataStoreItemList().get(1);
			assertTrue(version, contacts.isActive());
			assertTrue(version, ((DataStoreItem) profile().getDataStoreItemList().get(64)).isActive());
			assertFalse(version, ((DataStoreItem) profile().getDataStoreItemList().get(4)).isActive());
			assertEquals(version, version.equals("version0") ? 1 : 2, profile().getMessageBackup());
			assertEquals(version, version.equals("version2"), profile().getSSOSessionID(app) != null);
		}
	}

	@Test
	public void msisdnLoginValidatesAndStartsSeamlessAuth() throws Exception {
		// Scheme 3 opens the form with country code and mobile number fields instead of login and
		// password.
		ScreenRegistrationLogin screen = login(3);
		type(screen, R.id.txtCountryCode, "33");
		// fewer than 5 digits once leading zeros are gone, or a '+': refused
		for (String bad : new String[] { "1234", "00123", "+33612345678" }) {
			type(screen, R.id.txtMSISDN, bad);
			clickLogin(screen);
			assertEquals(bad, str(R.string.account_msisdn_error), ShadowToast.getTextOfLatestToast());
		}
		// A blank number gets its own toast rather than the format error, so it is checked outside
		// the loop.
		type(screen, R.id.txtMSISDN, " ");
		clickLogin(screen);
		assertEquals(str(R.string.alert_empty_msisdn), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		type(screen, R.id.txtMSISDN, "0612345678");
		clickLogin(screen);
		assertTrue(ShadowToast.getTextOfLatestToast(), screen.isFinishing());
		SyncSettingsHandler handler = SyncSettingsHandler.getInstance(app);
		// The leading zero is dropped before storing, and the SMS goes to the typed country code
		// followed by that number.
		assertEquals("612345678", AndroidEnvironmentHandler.getMSISDN(app, null));
		// The auth key and the request id are 16 characters each. The request id has to appear in
		// the SMS the stub server received, which is what matches a later reply to this request.
		assertEquals(16, handler.getAuthKey().length());
		assertEquals(16, handler.getAuthReqId(app).length());
		assertTrue(StubServer.lastSms("33612345678").contains("reqId=" + handler.getAuthReqId(app)));
		assertEquals(ScreenSeamlessAuthWaiting.class, nextStarted());
	}

	@Test
	public void seamlessAuthSmsCompletesLogin() throws Exception {
		SyncSettingsHandler handler = SyncSettingsHandler.getInstance(app);
		// A profile is created and selected only when the reset left none, since the SSO session
		// id is read from it below.
		if (profile() == null) {
			AndroidProfileStorageHandler.getInstance(app).setSelectedProfile(
					AndroidProfileStorageHandler.getInstance(app).createEmptySyncProfile("Default"));
		}
		AndroidEnvironmentHandler.setMSISDN(app, "612345678");
		AndroidEnvironmentHandler.setCountryCode(app, "33");
		handler.setCurrentAuthScheme(3);
		// retrieveSettings is called directly, not through the screen, so the SMS request is sent
		// on this thread before the next line reads it.
		assertEquals(SyncSettingsHandler.SUCCESS, handler.retrieveSettings(3).returnCode);
		assertEquals(ScreenSeamlessAuthWaiting.class, nextStarted());
		String sms = StubServer.lastSms("33612345678");

		ScreenSeamlessAuthWaiting waiting = Robolectric.buildActivity(ScreenSeamlessAuthWaiting.class).setup().get();
		// an SMS for another request is left alone
		assertFalse(SMSSeamlessAuthReceiver.processSMSContent(app, handler,
				sms.replaceFirst("reqId=[^&]*", "reqId=other")));
		assertNull(profile().getSSOSessionID(app));

		assertTrue(SMSSeamlessAuthReceiver.processSMSContent(app, handler, sms));
		// The matching SMS leaves a 32-character session id and an empty auth key; the waiting
		// screen then finishes once the main looper runs.
		assertEquals(32, profile().getSSOSessionID(app).length());
		assertEquals("", handler.getAuthKey());
		await(waiting::isFinishing);
		assertTrue(launcherPrefs().getBoolean("hassub", false));
		assertEquals("612345678", launcherPrefs().getString("logged_in_user", null));
		assertEquals(3, handler.getLastAuthScheme(app));
		assertEquals(ScreenMain.class, nextStarted());

		// Sync now opens the SyncML session with the SSO session id; one the server did not issue fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
		ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
		assertEquals(str(R.string.sync_result_success), SyncTestSupport.syncNow(main));
		profile().setSSOSessionID(app, "not-issued");
		assertEquals(str(R.string.sync_result_auth_failed), SyncTestSupport.syncNow(main));
	}

	/** From the account screen, another user's sign-in by mobile number completes with that user's SMS. */
	@Test
	public void secondUserSignsInByMobileNumberFromAccountScreen() throws Exception {
		// A different user is already recorded, so this login has to replace the logged-in user
		// rather than set a first one.
		launcherPrefs().edit().putString("logged_in_user", "612345678").commit();
		// The MANUAL extra is what sets this start apart from the plain login() helper.
		Intent intent = new Intent(app, ScreenRegistrationLogin.class).putExtra("MANUAL", true)
				.putExtra(ScreenRegistrationLogin.AUTH_LOGIN_TYPE, 3);
		ScreenRegistrationLogin screen = Robolectric.buildActivity(ScreenRegistrationLogin.class, intent).setup().get();
		type(screen, R.id.txtCountryCode, "33");
		type(screen, R.id.txtMSISDN, "698765432");
		clickLogin(screen);
		assertEquals(ScreenSeamlessAuthWaiting.class, nextStarted());

		ScreenSeamlessAuthWaiting waiting = Robolectric.buildActivity(ScreenSeamlessAuthWaiting.class).setup().get();
		assertTrue(SMSSeamlessAuthReceiver.processSMSContent(app, SyncSettingsHandler.getInstance(app),
				StubServer.lastSms("33698765432")));
		await(waiting::isFinishing);
		assertEquals("698765432", launcherPrefs().getString("logged_in_user", null));
		// The session id has to be the one the stub server derives for the credentials behind the
		// second number.
		assertEquals(MediaTestSupport.sessionId("bob", "builder"), profile().getSSOSessionID(app));
	}

	@Test
	public void requestPasswordLinkOpensHelpAndOkReturnsToLogin() throws Exception {
		ScreenRegistrationLogin screen = login(2);
		screen.findViewById(R.id.pwReq).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenRequestPassword.class.getName(), intent.getComponent().getClassName());

		// The help screen is built from the captured intent, so it gets whatever extras the login
		// screen put in it.
		ScreenRequestPassword help = Robolectric.buildActivity(ScreenRequestPassword.class, intent).setup().get();
		help.findViewById(R.id.btnOK).performClick();
		assertTrue(help.isFinishing());
		assertEquals(ScreenRegistrationLogin.class, nextStarted());
	}

	@Test
	public void registrationAndGenericLinksOpenConfiguredPages() {
		// Both links and the proxy come from the customization; the proxy is checked through the
		// JVM proxy system properties.
		customize("<features><feature name=\"AllowUserRegistration\" enabled=\"true\" value=\"http://localhost:18380/register\"/>"
				+ "<feature name=\"AllowGenericAction\" enabled=\"true\" value=\"http://localhost:18380/info\"/></features>"
				+ "<settings><setting name=\"ProxyHost\" value=\"localhost\"/><setting name=\"ProxyPort\" value=\"18381\"/></settings>");
		ScreenRegistrationLogin screen = login(2);
		int[] links = { R.id.btnRegister, R.id.btnGeneric };
		String[] urls = { "http://localhost:18380/register", "http://localhost:18380/info" };
		for (int i = 0; i < links.length; i++) {
			screen.findViewById(links[i]).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(ScreenMobileWeb.class.getName(), intent.getComponent().getClassName());
			ScreenMobileWeb web = Robolectric.buildActivity(ScreenMobileWeb.class, intent).setup().get();
			assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.WebView01)).getLastLoadedUrl());
		}
		// After the web screens, the port property holds the customized ProxyPort. The properties
		// are cleared because they are process-wide and would otherwise persist into later tests.
		assertEquals("18381", System.getProperty("proxyPort"));
		for (String property : new String[] { "proxySet", "proxyHost", "proxyPort" }) {
			System.clearProperty(property);
		}
	}

	@Test
	public void backKeyOnAuthenticatingDialogCancelsMediaAuthentication() throws Exception {
		// Clears the MediaSyncEngine singleton, so the engine used below is a new one whose cancel
		// flag starts false.
		TestSupport.set(MediaSyncEngine.class.getName(), "instance", null);
		ScreenRegistrationLogin screen = login(2);
		type(screen, R.id.txtLogin, "alice");
		type(screen, R.id.txtPassword, "secret");
		screen.findViewById(R.id.btnLogin).performClick();
		// Cancelling the latest dialog is what the back key does; idle() runs its cancel handling
		// before the flag is read.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The flag is private, so it is read by reflection on the singleton engine that
		// getInstance returns.
		Field cancelled = MediaSyncEngine.class.getDeclaredField("authenticationCancelled");
		cancelled.setAccessible(true);
		assertTrue(cancelled.getBoolean(MediaSyncEngine.getInstance(app)));
		// The test ends only once the screen has finished, so the pending exchange is over before
		// the next test resets the singletons.
		await(screen::isFinishing);
	}

	@Test
	public void httpDoneReplyRules() {
		ScreenRegistrationLogin screen = login(2);
		// a '1' or '3' anywhere is a failure, even next to a '0'
		Object[][] cases = {
				{ null, 0, R.string.alert_connection_error },
				{ "0", 1, R.string.alert_connection_error },
				{ "10", 0, R.string.toast_authentication_failed },
				{ "3", 0, R.string.toast_authentication_failed },
				{ "", 0, R.string.sync_result_general_error },
				{ "-2", 0, R.string.sync_result_general_error } };
		// Each case is a reply, a retCode and the expected toast. retCode 1 overrides a "0" reply,
		// a null reply means no answer, and any reply with neither a failure digit nor a plain "0"
		// gives the general error.
		for (Object[] c : cases) {
			screen.httpDone(0, (String) c[0], (Integer) c[1]);
			// The reply/retCode pair is the assertion message, so a failure names its case.
			assertEquals(c[0] + "/" + c[1], str((Integer) c[2]), ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());
		}
		// Only reply "0" with retCode 0 finishes the screen and sets "hassub"; none of the failing
		// cases above did either.
		screen.httpDone(0, "0", 0);
		assertTrue(screen.isFinishing());
		assertTrue(launcherPrefs().getBoolean("hassub", false));
	}
}
