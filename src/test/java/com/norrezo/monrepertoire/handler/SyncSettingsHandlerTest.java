/*
 * Tests SyncSettingsHandler and its version subclasses against the stub server and raw reply text.
 * The helper handler clears singletons and loads a customization naming the SettingsSavedRemotely
 * version. The next getInstance then builds the handler for that version. All tests share the
 * selected Default profile, whose store items and fields buildResponseObject writes. They also
 * share the preferences from prefs(), which hold the SIM identity, session ID and MSISDN.
 */
package com.norrezo.monrepertoire.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.norrezo.monrepertoire.LoginTest;
import com.norrezo.monrepertoire.TestSupport;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.norrezo.monrepertoire.util.SettingsResponseObject;
import com.syncclient.core.syncml.datatypes.DataStoreItem;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Server settings: retrieval, upload, session ID, SIM change, HTTPS failure log, reply parsing. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsHandlerTest {

	private Application app;
	private SyncProfile profile;

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		StubServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		AndroidProfileStorageHandler storage = AndroidProfileStorageHandler.getInstance(app);
		// A Default profile is created and selected only when none is selected; otherwise the one
		// already selected is reused.
		if (storage.getSelectedProfile() == null) {
			storage.setSelectedProfile(storage.createEmptySyncProfile("Default"));
		}
		profile = storage.getSelectedProfile();
	}

	/** A new handler for the given SettingsSavedRemotely version (it is chosen once per instance). */
	private SyncSettingsHandler handler(String version, String extraXml) {
		// Singletons are cleared before customizing, so the next getInstance reads the new
		// version; the customization goes through LoginTest's helper.
		TestSupport.resetSingletons();
		LoginTest.customize("<features><feature name=\"SettingsSavedRemotely\" enabled=\"true\" value=\""
				+ version + "\"/></features>" + extraXml);
		return SyncSettingsHandler.getInstance(app);
	}

	private DataStoreItem store(int type) {
		return (DataStoreItem) profile.getDataStoreItemList().get(type);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * The upload takes a table of setting name to value; this builds a one-entry table.
	 */
	private static Hashtable<String, Integer> settings(String key, int value) {
		Hashtable<String, Integer> settings = new Hashtable<String, Integer>();
		settings.put(key, value);
		return settings;
	}

	@Test
	public void uploadedSettingsAreRetrievedForEachVersion() {
		// Each version runs in turn on the same profile, each with a newly built handler.
		for (String version : new String[] { "version0", "version1", "version2" }) {
			SyncSettingsHandler handler = handler(version, "");
			profile.setLogin("bob");
			profile.setPassword("builder");
			handler.setCurrentAuthScheme(SyncSettingsHandler.AUTH_CREDENTIALS);
			assertEquals(version, 0, handler.retrieveSettings(2).returnCode);
			// bob has Messages 2 and NDR-FLAG 0 on the server
			boolean v0 = version.equals("version0");
			// version0 uses the setting Messages and later versions NDR-FLAG; the profile exposes
			// them as message backup and NDR flag.
			String key = v0 ? "Messages" : "NDR-FLAG";
			try {
				assertTrue(version, handler.uploadUserSettings(settings(key, 1)));
				if (version.equals("version2")) {
					// version2 then finds the user by the session ID it received
					profile.setLogin(null);
				}
				assertEquals(version, 0, handler.retrieveSettings(2).returnCode);
				// The 1 uploaded above must come back through retrieval into the profile.
				assertEquals(version, 1, v0 ? profile.getMessageBackup() : profile.getNDRFlag());
			} finally {
				// The finally block restores the login first, since version2 cleared it. It then
				// puts the server values back, 2 for Messages and 0 for NDR-FLAG, so the next
				// version starts from the same server data.
				profile.setLogin("bob");
				handler.uploadUserSettings(settings(key, v0 ? 2 : 0));
			}
		}
	}

	@Test
	public void simChangeResetsSessionIdAndMsisdn() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The subscriber ID matches the stored sim_imsi, so building the handler keeps the session
		// ID.
		shadowOf(tm).setSubscriberId("208010000000001");
		prefs().edit().putString("sim_imsi", "208010000000001").putString("https_sid", "S")
				.putString("msisdn", "612345678").commit();
		SyncSettingsHandler.getInstance(app);
		assertEquals("S", prefs().getString("https_sid", null));

		// Clearing singletons makes the next getInstance run its SIM check again.
		TestSupport.resetSingletons();
		shadowOf(tm).setSubscriberId("208010000000002");
		SyncSettingsHandler.getInstance(app);
		// A different subscriber ID clears https_sid and msisdn and stores the new IMSI.
		assertNull(prefs().getString("https_sid", null));
		assertNull(prefs().getString("msisdn", null));
		assertEquals("208010000000002", prefs().getString("sim_imsi", null));
	}

	@Test
	public void sslFailureSendsHttpsFailureLog() throws Exception {
		// A plain-HTTP server answering at once, so the TLS handshake fails. (The stub server
		// waits for a request line that a ClientHello may never complete.)
		final ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			while (true) {
				try (Socket socket = plain.accept()) {
					// Each connection gets the plain reply and is closed. Once finally closes the
					// server socket, accept throws, which ends the thread.
					socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
				} catch (IOException e) {
					return;
				}
			}
		});
		// As a daemon, the thread cannot keep the JVM running.
		server.setDaemon(true);
		server.start();
		try {
			SyncSettingsHandler handler = handler("version0", "<settings><setting name=\"SSOManagerURL\" value=\"https://localhost:"
					+ plain.getLocalPort() + "/\"/></settings>");
			profile.setLogin("alice");
			profile.setPassword("secret");
			// The stub server's log list may already hold entries, so only the one added by this
			// call is checked.
			int before = StubServer.httpsLogs().size();
			assertEquals(SyncSettingsHandler.NETWORK_ERROR, handler.retrieveSettings(2).returnCode);
			List<String> logs = StubServer.httpsLogs();
			assertEquals(before + 1, logs.size());
			String log = logs.get(before);
			// The log is made of CRLF-separated "name: value" lines; the error message and the
			// failed-connection flag must both be there.
			assertTrue(log, log.contains("\r\nErrMsg: ") && log.contains("\r\nHTTPSConnWasPossible: NO"));
		} finally {
			plain.close();
		}
	}

	@Test
	public void httpErrorOfRetrievalIsRecorded() throws Exception {
		SyncSettingsHandler handler = handler("version0",
				"<settings><setting name=\"SSOManagerURL\" value=\"http://localhost:18380/missing/\"/></settings>");
		// The 404 is recorded as a statistic under this action; the count before is kept because
		// the stub server may already hold earlier ones.
		String action = "mobileapp/settings/retrieve/error";
		int before = StubServer.statCount(action);
		assertEquals(SyncSettingsHandler.NETWORK_ERROR, handler.retrieveSettings(2).returnCode); // 404
		// forceSend pushes the pending statistics now, and the await polls until the stub server
		// counts one more.
		PCBStatistics.getInstance(app).forceSend();
		LoginTest.await(() -> StubServer.statCount(action) > before);
	}

	@Test
	public void buildResponseObjectOfEachVersion() {
		SyncSettingsHandler v0 = handler("version0", "");
		// A nonzero ExceptionCode becomes the returnCode; version0 replies use plain LF line ends.
		assertEquals(1, v0.buildResponseObject("ExceptionCode: 1\nExceptionMessage: no").returnCode);
		// The store list is emptied so the reply alone creates the items checked below.
		profile.getDataStoreItemList().clear();
		assertEquals(0, v0.buildResponseObject("ExceptionCode: 0\nContacts: 1\nImages: 2\nMessages: 1\n").returnCode);
		assertTrue(store(1).isActive());
		assertFalse(store(32).isActive());
		assertEquals(2, store(64).getServerState()); // missing: not allowed
		assertEquals(1, profile.getMessageBackup());

		SyncSettingsHandler v1 = handler("version1", "");
		assertEquals(1, v1.buildResponseObject("ExceptionCode:1\r\n").returnCode); // no ": "
		// With ": " as separator, the code 1 is read.
		assertEquals(1, v1.buildResponseObject("ExceptionCode: 1\r\n").returnCode);
		profile.getDataStoreItemList().clear();
		assertEquals(0, v1.buildResponseObject("ExceptionCode: 0\r\nCOSContacts: 10\r\nContacts: 1\r\n"
				+ "COSCalendar: 1\r\nCOSImages: 1\r\nImages: 1\r\nCOSVideos: 1\r\nCOSSyncType: 3\r\n"
				+ "SyncMLMaxObjSize: 2048\r\n").returnCode);
		assertFalse(store(1).isActive()); // class of service 10 or more: not in the plan
		assertTrue(store(32).isActive());
		assertFalse(store(64).isActive());
		assertEquals(3, profile.getSyncType());
		assertEquals(2, profile.getBackgroundSync());
		assertEquals(2048, profile.getMaxObjSize());
		// a reply without class-of-service entries: the values alone decide
		assertEquals(0, v1.buildResponseObject("ExceptionCode: 0\r\nContacts: 1\r\n").returnCode);
		assertTrue(store(1).isActive());
		assertFalse(store(32).isActive());
		// Without COSSyncType, the sync type falls back to 0.
		assertEquals(0, profile.getSyncType());

		SyncSettingsHandlerVersion2 v2 = (SyncSettingsHandlerVersion2) handler("version2", "");
		// A null body maps to NETWORK_ERROR; a body without the expected lines maps to
		// GENERAL_ERROR.
		assertEquals(SyncSettingsHandler.NETWORK_ERROR, v2.buildResponseObject(null).returnCode);
		assertEquals(SyncSettingsHandler.GENERAL_ERROR, v2.buildResponseObject("<html/>").returnCode);
		SettingsResponseObject failed = v2.buildResponseObject("ExceptionCode: 1\r\nExceptionMessage: Unknown MSISDN\r\n");
		assertEquals(1, failed.returnCode);
		assertEquals("Unknown MSISDN", failed.errorMessage);
		String ok = "ExceptionCode: 0\r\nCOSContacts: 1\r\nCOSCalendar: 1\r\nCOSImages: 1\r\nCOSVideos: 1\r\n"
				+ "COSSyncType: 0\r\nSID: abc\r\n";
		// With false the SID abc is not stored, so the profile still has none; the one-argument
		// call stores it.
		assertEquals(0, v2.buildResponseObject(ok, false).returnCode);
		assertNull(profile.getSSOSessionID(app));
		assertEquals(0, v2.buildResponseObject(ok).returnCode);
		assertEquals("abc", profile.getSSOSessionID(app));
	}

	@Test
	public void buildSettingsTableRules() {
		// buildSettingsTable writes the alert lines into this object and returns the other pairs
		// as a table.
		SettingsResponseObject response = new SettingsResponseObject();
		Hashtable<String, String> table = handler("version0", "").buildSettingsTable(new String[] {
				"ServerAlertType: 2", "ServerAlertMessage: Title", "ServerAlertMessage: First",
				"ServerAlertMessage: Last", "ServerAlertURL: http://x/y", " Contacts :  1 ", "Contacts: 2",
				"NoSeparator", "Note: a: b" }, response);
		// The first ServerAlertMessage is the title and the last one the message, so First is
		// dropped.
		assertEquals(2, response.alertType);
		assertEquals("Title", response.alertTitle);
		assertEquals("Last", response.alertMessage);
		assertEquals("http://x/y", response.alertURL);
		// Keys and values are trimmed, and a later duplicate key replaces the earlier one. A line
		// without ": " is skipped, and only the first separator splits, so Note keeps "a: b".
		assertEquals(2, table.size());
		assertEquals("2", table.get("Contacts"));
		assertEquals("a: b", table.get("Note"));
	}
}
