package com.norrezo.monrepertoire.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrezo.monrepertoire.SyncApp;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.datatypes.AndroidDataStoreItem;
import com.norrezo.monrepertoire.datatypes.AndroidSyncProfile;
import com.norrezo.monrepertoire.localization.Defaults;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.norrezo.monrepertoire.util.SettingsResponseObject;
import com.squareup.okhttp.OkHttpClient;
import com.syncclient.core.mobile.datatypes.IntHolder;
import com.syncclient.core.mobile.util.SimpleDateFormat;
import com.syncclient.core.mobile.util.StringUtil;
import com.syncclient.core.syncml.datatypes.DataStoreItem;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SCLEngine;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;

/**
 * Provides a way to manage settings storage.
 * 
 */
public abstract class SyncSettingsHandler {

	private static final String PARAM_NAME_PASSWORD = "Password";

	private static final String PARAM_NAME_LOGIN = "Login";

	protected static final String PARAM_TYPE_VALUE = "client";

	protected static final String PARAM_NAME_TYPE = "Type";

	private static final String PARAM_MOBILE_APP_ID = "MobileAppID";

	protected static final String PARAM_NAME_APIID = "APIID";

	private static final String APIID_SETTINGS_UPDATE = "AUTH-SETTINGS-UPDATE";
	
	// Singleton instance
	protected static SyncSettingsHandler instance;
	
	// The current context
	protected Context context;
	
	/**
	 * Current message backup info.
	 */
	protected int currentMessageBackupInfo;
	
	// Connection type, used for HTTPS error logging
	private boolean wasWiFi, wasRoaming;
	
	/**
	 * Not final: getCurrentSettingsHandler rewrites these three separators when the singleton is
	 * created. Because they are static, every subclass builds its requests with whichever format
	 * was chosen last.
	 */
	protected static String paramSeparator = "&";
	protected static String paramNameValueSeparator = "=";
	
	protected static String responseParamSeparator = "\n";
	protected static final String RESPONSE_NAME_VALUE_SEPARATOR = ": ";
		
	/**
	 * Server state written for data stores that are not allowed. saveDataStoreItem activates an
	 * item only for state 1, so "2" always leaves it inactive.
	 */
	protected static final String STATE_NOT_ALLOWED_STR = String.valueOf(2);
	
	protected static final String RESP_PARAM_NAME_EXCEPTIONCODE = "ExceptionCode";

	protected static final String RESP_PARAM_NAME_EXCEPTIONMESSAGE = "ExceptionMessage";
	
	/**
	 * Return codes stored in SettingsResponseObject.returnCode. The negative values mean no usable
	 * server answer was obtained.
	 */
	public static final int SUCCESS = 0;

	public static final int AUTHENTICATION_FAILED = 1;
	
	public static final int GENERAL_ERROR = -1;

	public static final int NETWORK_ERROR = -2;

	protected static final String APIID_SETTINGS_RETRIEVE = "AUTH-SETTINGS-RETRIEVE";
	
	/**
	 * Authentication using the MSISDN only.
	 */
	public static final int AUTH_MSISDN_ONLY = 1;

	/**
	 * Authentication using credentials (i.e. login/password).
	 */
	public static final int AUTH_CREDENTIALS = 2;

	/**
	 * Authentication is done seamlessly, using no credential.
	 */
	public static final int AUTH_SEAMLESS = 3;
	
	/**
	 * Flag to know if authentication scheme is seamless or credentials based
	 */
	private int currentAuth = AUTH_SEAMLESS;

	/**
	 * Constructor
	 * @param context
	 */
	protected SyncSettingsHandler(Context context) {
		this.context = context;
		// Initialize
		wasWiFi = false;
		wasRoaming = false;
		
		// Implementation
		StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
		// These factory registrations run in the constructor, before any request is made, so
		// profiles and data store items created through the core factories get the Android types.
		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
		DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
		
		// Configuration
		if (!RConf.isFeatureEnabled("SeamlessAuthentication", true)) {
			// Seamless is the default unless the SeamlessAuthentication feature is disabled.
			// getLastAuthScheme applies the same rule for its fallback.
			currentAuth = AUTH_CREDENTIALS;
		}
	}
	
	/**
	 * Gets an instance.
	 */
	public static SyncSettingsHandler getInstance(Context context) {
	    
        // The SIM check runs only when the singleton is first created. A missing IMSI, or one that
        // differs from the stored value, clears the session ID and MSISDN before any handler
        // exists. Later calls reuse the same handler and its protocol version.
        if (instance == null) {
        	
        	// Get sim IMSI
        	String imsi = AndroidEnvironmentHandler.getIMSI(context);
        	
        	// Has the SIM changed?
        	if (imsi == null || (imsi != null && isNewSIM(context, imsi))) {
        		// Reset Session ID
        		resetSIDAndIMSI(context, imsi);
        	}
        	
	        instance = getCurrentSettingsHandler(context);
        }
        
        // The context is replaced on every call, so preferences and statistics always use the most
        // recently passed context.
        instance.context = context;
        
        return instance;

	}

	/**
	 * Get current SyncSettingsHandler depending on the API version.
	 */
	private static SyncSettingsHandler getCurrentSettingsHandler(Context context) {
		
		SyncSettingsHandler handler;
		
		// Get Current Profile
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(context)
				.getSelectedProfile();
		
		// A missing or unknown value falls back to "version0", the locally saved settings format.
		String settingsSavedRemotelyVersion = RConf.getFeatureValue("SettingsSavedRemotely",
				profile, "version0");

		// Settings Saved Remotely
		if (settingsSavedRemotelyVersion.equals("version1") ||
			settingsSavedRemotelyVersion.equals("version2")) {

			// The remote formats send one "Name: Value" pair per CRLF line, e.g. "Login:
			// u\r\nLogin2: v". Version0 uses "Name=Value" pairs joined by "&".
			paramSeparator = "\r\n";
			responseParamSeparator = paramSeparator;
			paramNameValueSeparator = RESPONSE_NAME_VALUE_SEPARATOR;
			
			if (settingsSavedRemotelyVersion.equals("version2")){
				handler = new SyncSettingsHandlerVersion2(context);
			} else {
				handler = new SyncSettingsHandlerVersion1(context);	
			}
		} else {
			// Settings Saved Locally
			paramSeparator = "&";
			responseParamSeparator = "\n";
			paramNameValueSeparator = "=";
			handler = new SyncSettingsHandlerVersion0(context);
		}
		
		return handler;
		
	}

	/**
	 * Fetches settings from server. After fetching, calls saveSettings in a
	 * dependent way.
	 * 
	 * @return The response object holding the result code.
	 */
	public SettingsResponseObject retrieveSettings(int authScheme) {

		StringBuffer postParams;
		IntHolder responseCode;
		String responseContent, sSsoUrl;
		SettingsResponseObject response;
		
		Log.debug("SyncSettingsHandler => SETTINGS_RETRIEVE");

		// Without a configured SSO manager URL no request is made and GENERAL_ERROR is returned.
		sSsoUrl = RConf.getStr("SSOManagerURL", null);
		if (sSsoUrl != null) {
			// getServerSettings applies getSSOManagerURL again. That is harmless because the path
			// is only appended when it is missing.
			sSsoUrl = getSSOManagerURL(sSsoUrl);

			responseCode = new IntHolder();

			// Post params
			postParams = getPostParams();

			// Connect to server
			responseContent = getServerSettings(sSsoUrl, postParams,
					responseCode);

			// getServerSettings returns null whenever the request throws, so any transport failure
			// maps to NETWORK_ERROR.
			if (responseContent == null) {

				response = new SettingsResponseObject();
				response.returnCode = NETWORK_ERROR;

			} else if (responseContent.contains(RESP_PARAM_NAME_EXCEPTIONCODE)) {

				response = buildResponseObject(responseContent);

			} else {
				// Response without exception code
				response = new SettingsResponseObject();
				response.returnCode = GENERAL_ERROR;

			}
		} else {
			// SSO URL not found in settings
			response = new SettingsResponseObject();
			response.returnCode = GENERAL_ERROR;

		}
		return response;

	}

	/**
	 * Builds response object from raw server response.
	 * 
	 * @param responseContent
	 * @return
	 */
	protected abstract SettingsResponseObject buildResponseObject(
			String responseContent);

	/**
	 * @return response content if success, otherwise null
	 */
	protected String getServerSettings(String ssoUrl, StringBuffer postParams,
			IntHolder responseCode) {

		// The caller's buffer is extended in place. With version0 separators the body becomes e.g.
		// "Login=u&Password=p&Type=client&APIID=AUTH-SETTINGS-RETRIEVE&MobileAppID=<CID>&".
		String responseContent = null;

		if (postParams != null) {
			postParams.append(paramSeparator).append(PARAM_NAME_APIID)
					.append(paramNameValueSeparator)
					.append(APIID_SETTINGS_RETRIEVE);
		} else {
			
			// A null buffer starts directly with APIID, without a leading separator.
			postParams = new StringBuffer();
			postParams.append(PARAM_NAME_APIID)
					.append(paramNameValueSeparator)
					.append(APIID_SETTINGS_RETRIEVE);
			
		}
		
		// Statistics app ID
		if (PCBStatistics.getInstance(context) != null
				&& PCBStatistics.getInstance(context).isEnable()
				&& PCBStatistics.CID != null && PCBStatistics.CID.length() > 0) {
			
			// MobileAppID is sent only when statistics exist, are enabled, and have a non-empty
			// CID.
			postParams.append(paramSeparator).append(PARAM_MOBILE_APP_ID)
					.append(paramNameValueSeparator).append(PCBStatistics.CID);
		}

		// The body always ends with a separator.
		postParams.append(paramSeparator);

		if (SyncApp.isDebuggable()) {
			Log.debug("SyncSettingsHandler POST data NOT Encoded: "
					+ postParams.toString());
		}

		try {
			responseContent = sendRequest(getSSOManagerURL(ssoUrl), postParams,
					responseCode);
		} catch (ClientProtocolException e) {
			Log.debug("HTTP ERROR: message => " + e.getMessage()
					+ " Exception => " + e);
			// responseContent is still null here because sendRequest threw before returning. -1
			// means no status was read, and 200 is not an error, so only other HTTP statuses reach
			// the statistics.
			if (responseCode.value != -1
					&& responseCode.value != 200) {
				PCBStatistics
						.getInstance(context)
						.recordActionRetrieveSettingsError(responseCode.value,
								responseContent);
			}
		} catch (IOException e) {
			Log.debug("HTTP ERROR: message => " + e.getMessage()
					+ " Exception => " + e);
			// SSL failures are also reported with the Wi-Fi and roaming state captured by
			// sendRequest for this request.
			if (e instanceof SSLException) {
				ServerLoggingHandler.getInstance(context, this)
						.sendHTTPSErrorLogs((SSLException) e, wasWiFi,
								wasRoaming);
			}
			if (responseCode.value != -1
					&& responseCode.value != 200) {
				PCBStatistics
						.getInstance(context)
						.recordActionRetrieveSettingsError(responseCode.value,
								responseContent);
			}
		} catch (Exception e) {
			Log.debug("HTTP ERROR: message => " + e.getMessage()
					+ " Exception => " + e);
			if (responseCode.value != -1
					&& responseCode.value != 200) {
				PCBStatistics
						.getInstance(context)
						.recordActionRetrieveSettingsError(responseCode.value,
								responseContent);
			}
		}

		Log.debug("RETURNING RESPONSE CONTENT: " + responseContent);

		return responseContent;

	}
	
	/**
	 * Sends request using "POST" and gets response
	 * 
	 * @return The reply content
	 */
	protected String sendRequest(String sUrl, StringBuffer params,
			IntHolder responseCode) throws IOException {
		return sendRequest(sUrl, params, null, responseCode);
	}
	
	/**
	 * Sends request using "POST" and gets response
	 * 
	 * @return The reply content
	 */
	protected String sendRequest(String sUrl, StringBuffer params,
			Map<String, String> headers, IntHolder responseCode) throws IOException {

		// Returns the whole body. Throws IOException for transport failures, and from
		// getInputStream for HTTP error statuses; in that case responseCode already holds the
		// status.
		OkHttpClient client = new OkHttpClient();
		String reply = null;
		
		String proxyHost = Defaults.PROXY_HOST();
		int proxyPort = Defaults.PROXY_PORT(context);
		
		URL url = new URL(sUrl);
		
		Log.debug("SyncSettingsHandler:: send request to: " + url);
		wasWiFi = AndroidEnvironmentHandler.isWiFiConnected(context);
		wasRoaming = AndroidEnvironmentHandler.isRoaming(context);
		
		// Check proxy configuration
		if (proxyPort != -1) {
			Log.debug("SyncSettingsHandler using Proxy HOST: " + proxyHost);
			Log.debug("SyncSettingsHandler using Proxy PORT: " + proxyPort);
			InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
			client.setProxy(proxy);
		} else {
			Log.debug("SyncSettingsHandler not using Proxy");
		}
		
		HttpURLConnection connection = client.open(url);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
        connection.setRequestProperty("X-O3SIS-CLIENT-POST", String.valueOf(1));
		connection.setRequestProperty("Content-Type", "text/plain");
		
		if (headers != null) {
			if (headers.size() > 0) {
				Iterator<String> it = headers.keySet().iterator();
				String key;
				while(it.hasNext()) {
					key = it.next();
					// Extra headers are set after the defaults, so a header with the same name
					// replaces Content-Type or the client-post header.
					connection.setRequestProperty(key, headers.get(key));
				}
			}
		}
				
		DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
		// getBytes() encodes with the platform default charset.
		dos.write(params.toString().getBytes());

		// Reset first so that a failed getResponseCode leaves -1, which callers read as "no status
		// received".
		responseCode.value = -1;
		try {
			responseCode.value = connection.getResponseCode();
		} catch (IOException ioe) {
			
		}
		InputStream in = connection.getInputStream();
		StringBuffer sb = new StringBuffer();
		try {
			int chr;
            // Each byte becomes one char, so the body is not decoded with any charset.
            while ((chr = in.read()) != -1) {
                sb.append((char) chr);
            }
            // Get reply
            reply = sb.toString();
            
            // Only non-200 statuses that still return a readable body are recorded here. Error
            // statuses throw from getInputStream and are recorded by the caller.
            if (responseCode.value != -1
					&& responseCode.value != 200) {
				PCBStatistics
				.getInstance(context)
				.recordActionRetrieveSettingsError(responseCode.value, reply);
            }

		} finally {
			in.close();
		}
		
		// The flag is set only after a reply was fully read, and it is never cleared here.
		if (url.getProtocol().contains("https")) {
			setWasHttpsBefore(true);
		}
		
		return reply;
		
	}

	/**
	 * Sends a request to server for uploading a snapshot of local user settings.
	 * 
	 * @param settings
	 *            Settings content
	 * 
	 * @return true if upload has succeeded, otherwise false
	 */
	public boolean uploadUserSettings(Hashtable<String, Integer> settings) {

		return updateServerSettings(settings, getPostParams());

	}

	/**
	 * Posts the given settings to the server.
	 * 
	 * @param settings
	 * @param postParams
	 * @return true if the server reply was read, otherwise false
	 */
	protected boolean updateServerSettings(Hashtable<String, Integer> settings,
			StringBuffer postParams) {

		// Returns true once any reply body was read, whatever its status. Any exception gives
		// false, including a missing SSOManagerURL, because new URL(null) throws
		// MalformedURLException. Unlike retrieveSettings, the configured URL is used without
		// adding the ssomanager.osp path.
		OkHttpClient client = new OkHttpClient();
		
		Log.debug("SyncSettingsHandler => HTTP SAVE_SETTINGS");

		int responseCode = -1;
		String reply = null;
		
		try {	
			
			URL url = new URL(RConf.getStr("SSOManagerURL", null));
			
			String proxyHost = Defaults.PROXY_HOST();
			int proxyPort = Defaults.PROXY_PORT(context);
			wasWiFi = AndroidEnvironmentHandler.isWiFiConnected(context);
			wasRoaming = AndroidEnvironmentHandler.isRoaming(context);
			
			// Check proxy configuration
			if (proxyPort != -1) {
				Log.debug("SessionHandler using Proxy HOST: " + proxyHost);
				Log.debug("SessionHandler using Proxy PORT: " + proxyPort);
				InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
				client.setProxy(proxy);
			} else {
				Log.debug("SessionHandler not using Proxy");
			}
			
			HttpURLConnection connection = client.open(url);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
	        connection.setRequestProperty("X-O3SIS-CLIENT-POST", String.valueOf(1));
			connection.setRequestProperty("Content-Type", "text/plain");

			// Example with version0 separators and settings {Contacts=1}:
			// "...&Type=client&APIID=AUTH-SETTINGS-UPDATE&Contacts=1&". Hashtable enumeration
			// order is unspecified, so the order of settings in the body can vary.
			postParams.append(paramSeparator).append(PARAM_NAME_APIID)
					.append(paramNameValueSeparator)
					.append(APIID_SETTINGS_UPDATE);

			Enumeration<String> e = settings.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Integer value = settings.get(key);

				postParams.append(paramSeparator).append(key)
						.append(paramNameValueSeparator).append(value);

			}

			postParams.append(paramSeparator);
			if (SyncApp.isDebuggable()) {
				Log.debug("HTTP SAVE_SETTINGS POST data: " + postParams);
			}

			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.write(postParams.toString().getBytes());

			// Get reply
			try {
				// If the status cannot be read, responseCode stays -1.
				responseCode = connection.getResponseCode();
			} catch (IOException ioe) {
				
			}

			InputStream in = connection.getInputStream();
			StringBuffer sb = new StringBuffer();
			try {
				int chr;
	            while ((chr = in.read()) != -1) {
	                sb.append((char) chr);
	            }
	            // Get reply
	            reply = sb.toString();
	            
	            // As in sendRequest, only non-200 statuses that still return a readable body get
	            // here.
	            if (responseCode != -1
						&& responseCode != 200) {
					PCBStatistics.getInstance(context)
							.recordActionUpdateSettingsError(responseCode,reply);
				}
	            
				Log.debug("HTTP SAVE_SETTINGS REPLY: " + reply);
				
	            if (url.getProtocol().contains("https")) {
		            setWasHttpsBefore(true);
		        }

				return true;

			} finally {
				in.close();
			}

		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			if (responseCode != -1
					&& responseCode != 200) {
				PCBStatistics.getInstance(context)
						.recordActionUpdateSettingsError(responseCode, reply);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			if (ioe instanceof SSLException) {
				ServerLoggingHandler.getInstance(context, this)
						.sendHTTPSErrorLogs((SSLException) ioe, wasWiFi,
								wasRoaming);
			}
			if (responseCode != -1
					&& responseCode != 200) {
				PCBStatistics.getInstance(context)
						.recordActionUpdateSettingsError(responseCode, reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (responseCode != -1
					&& responseCode != 200) {
				PCBStatistics.getInstance(context)
						.recordActionUpdateSettingsError(responseCode, reply);
			}
		}

		return false;

	}

	/**
	 * Saves the list of settings to the profile.
	 */
	protected abstract void saveSettings(Hashtable settingsList);

	/**
	 * Response lines are always split on ": ", whatever the request separators are. Lines without
	 * it are skipped, keys and values are trimmed, and a repeated key keeps its last value. Alert
	 * keys fill the response object instead of the table. A non-numeric ServerAlertType throws
	 * NumberFormatException.
	 */
	protected Hashtable<String, String> buildSettingsTable(String[] dataLines,
			SettingsResponseObject response) {

		String[] kvarg;
		String key, value;

		boolean firstRowDone = false;

		Hashtable<String, String> settings = new Hashtable<String, String>();

		// ServerAlertType
		// ServerAlertMessage
		// ServerAlertMessage
		// ServerAlertURL
		// Contacts
 
		for (int i = 0; i < dataLines.length; i++) {

			kvarg = StringUtil.split(dataLines[i], RESPONSE_NAME_VALUE_SEPARATOR, 2);

			if (kvarg.length >= 2) {

				key = kvarg[0].trim();
				value = kvarg[1].trim();

				if (key.equals("ServerAlertType")) {
					response.alertType = Integer.parseInt(value);
				} else if (key.equals("ServerAlertMessage")) {

					// The first ServerAlertMessage becomes the title. Each later one overwrites
					// the message, so the last one wins.
					if (!firstRowDone) {
						response.alertTitle = value;
						firstRowDone = true;
					} else {
						response.alertMessage = value;
					}

				} else if (key.equals("ServerAlertURL")) {
					response.alertURL = value;
				} else {
					// Other server setting found
					settings.put(key, value);
				}

			}

		}

		return settings;

	}

	/**
	 * Gets login parameters profile.
	 */
	protected StringBuffer getLoginParams() {

		// A null login or password is sent as an empty value. Login comes first with no leading
		// separator, e.g. "Login=u&Password=" when the password is null.
		StringBuffer postParams = new StringBuffer();

		// Get profile storage handler, get profile, login, and password
		AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler
				.getInstance(context);
		SyncProfile profile = storageHandler.getSelectedProfile();
		String login = profile.getLogin();
		String password = profile.getPassword();

		// Add (user)login/password values
		postParams.append(PARAM_NAME_LOGIN).append(paramNameValueSeparator)
				.append((login == null) ? "" : login);
		postParams.append(paramSeparator).append(PARAM_NAME_PASSWORD)
				.append(paramNameValueSeparator)
				.append((password == null) ? "" : password);

		return postParams;
	}

	protected abstract StringBuffer getPostParams();
	
	/**
	 * Saves a DataStoreItem in the list.
	 * @param dataStoreItems
	 * @param id
	 * @param valueStr
	 */
	protected void saveDataStoreItem(Hashtable dataStoreItems, int id, String valueStr) {
		// A null value leaves the table untouched, and a non-numeric one throws
		// NumberFormatException. Items are created on demand and keyed by Integer id. Only state 1
		// makes an item active; any other state is stored and deactivates it.
		if (valueStr != null) {
			int value = Integer.parseInt(valueStr);
			Integer key = new Integer(id);
			DataStoreItem dsi = (DataStoreItem) dataStoreItems.get(key);
			if (dsi == null) {
				dsi = DataStoreItemFactory.getDataStoreItem(id);
				dataStoreItems.put(key, dsi);
			}
			dsi.setServerState(value);
			if (value == 1) {
				dsi.setActive(true);
			} else {
				dsi.setActive(false);
			}
		}
	}
	
	/**
	 * Marks some data store types as not allowed.
	 * @param dataStoreItems
	 */
	protected void setDisabledDataStoreItems(Hashtable dataStoreItems) {
		
		// Ids 128 and 256 and fNotes are always marked not allowed (state 2).
		int id = 128;
		saveDataStoreItem(dataStoreItems, id, STATE_NOT_ALLOWED_STR);
		
		id = 256;
		saveDataStoreItem(dataStoreItems, id, STATE_NOT_ALLOWED_STR);
		
		// Notes
		id = SCLEngine.fNotes;
        saveDataStoreItem(dataStoreItems, id, STATE_NOT_ALLOWED_STR);
		
	}
	
	/**
     * @return the current message backup info
     */
    public int getMessageBackupInfo() {
        return currentMessageBackupInfo;
    }

    /**
     * @param info the message backup info to set
     */
    public void setMessageBackupInfo(int info) {
        currentMessageBackupInfo = info;
    }
	
	/**
	 * Stores whether an HTTPS connection has been made before.
	 */
	private void setWasHttpsBefore(boolean wasHttpsBefore) {
		
        // commit() writes synchronously on the calling thread.
        SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = genPrefs.edit();
        edit.putBoolean("had_https_conn", wasHttpsBefore);
        edit.commit();
		
	}
	
	/**
	 * Resets SID and IMSI
	 * @param context
	 * @param imsi
	 */
	private static void resetSIDAndIMSI(Context context, String imsi) {
		
		// Get Shared Preferences
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs",
				Context.MODE_PRIVATE);
		
		// Modify the Shared Preferences
		SharedPreferences.Editor editor = settings.edit();
		// A new or missing SIM drops the session ID and MSISDN. The IMSI is stored so the next
		// check compares against it, or removed when none could be read.
		editor.remove("https_sid");
		editor.remove("msisdn");
		if (imsi == null) {
			editor.remove("sim_imsi");
		} else {
			editor.putString("sim_imsi", imsi);
		}
		
		// Commit the changes
		editor.commit();
		
	}
	
	/**
	 * Checks whether the given IMSI differs from the stored one.
	 * @param context
	 * @param imsi
	 * @return
	 */
	private static boolean isNewSIM(Context context, String imsi) {
		
		// Get Shared Preferences
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs",
				Context.MODE_PRIVATE);
		
		// Read the stored IMSI
		String currentImsi = settings.getString("sim_imsi", "");
		
		// Convert null IMSI into empty string
		if (imsi == null) {
			// With nothing stored, the default is "", so a null IMSI with no stored value counts
			// as the same SIM.
			imsi = "";
		}
		
		return !currentImsi.equals(imsi);
		
	}
	
	/**
	 * Removes the stored authentication key and request ID.
	 * 
	 */
	public void removeReqId_Key(Context context) {
		
		// Get Shared Preferences
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs",
				Context.MODE_PRIVATE);
		
		// Modify the Shared Preferences
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("auth_key");
		editor.remove("auth_req_id");
		
		// Commit them
		editor.commit();
		
	}
	
	/**
	 * Sets current authentication request ID.
	 * 
	 * @param authReqID
	 *            New authentication request ID.
	 * @see #getAuthReqId(Context)
	 */
	public void setAuthReqId(Context context, String authReqID) {
		
        SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = genPrefs.edit();
        editor.putString("auth_req_id", authReqID);
        editor.commit();
		
	}
	
	/**
	 * Returns current authentication request ID.
	 * 
	 * @return Authentication request ID.
	 * @see #setAuthReqId(Context, String)
	 */
	public String getAuthReqId(Context context) {
		
        SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",
                Context.MODE_PRIVATE);
        // A missing ID reads as "", not null.
        String key = genPrefs.getString("auth_req_id", "");
        return key;
		
	}
	
	/**
	 * Returns the current auth scheme.
	 * 
	 * @return Current Authentication Scheme.
	 */
	public int getCurrentAuthScheme() {
		return currentAuth;
	}

	/**
	 * Sets current auth
	 * @param auth
	 * 			New auth
	 */
	public void setCurrentAuthScheme(int auth) {
		currentAuth = auth;
	}

	/**
	 * Retrieves the preferred auth method saved on preferences
	 * 
	 * @param context
	 * 
	 * @return The preferred auth
	 */
	public int getLastAuthScheme(Context context) {
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",
				Context.MODE_PRIVATE);
		// -1 marks "never stored". The fallback follows the same SeamlessAuthentication rule as
		// the constructor.
		int auth = genPrefs.getInt("auth", -1);
		if (auth == -1) {
			if (RConf.isFeatureEnabled("SeamlessAuthentication", true)) {
				auth = AUTH_SEAMLESS;
			} else {
				auth = AUTH_CREDENTIALS;
			}
		}
		return auth;
	}
	
	/**
	 * Sets the auth method
	 * 
	 * @param context
	 * 
	 * @param auth The preferred auth method.
	 */
	public void setLastAuthScheme(Context context, int auth) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("auth", auth);
		editor.commit();
	}
	
	/**
	 * Returns current Authorization Key.
	 * @return Authorization Key
	 * @see #setAuthKey(Context, String)
	 */
	public String getAuthKey() {
		
        SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",
                Context.MODE_PRIVATE);
        // A missing key reads as "", unlike getSID, which returns null.
        String key = genPrefs.getString("auth_key", "");
        return key;
		
	}

	/**
	 * Sets current Authorization Key.
	 * @param authKey New Authorization Key.
	 * @see #getAuthKey()
	 */
	public void setAuthKey(Context context, String authKey) {
		
        SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = genPrefs.edit();
        editor.putString("auth_key", authKey);
        editor.commit();
		
	}
	
	/**
	 * Returns current session ID.
	 * @return Session ID.
	 */
	protected String getSID() {
		
		// Get Shared Preferences
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs",
				Context.MODE_PRIVATE);
		
		// Read the stored session ID
		String sid = settings.getString("https_sid", null);
		
		return sid;
		
	}
	
	/**
	 * Sets current session ID.
	 * @param SID New Session ID.
	 * @see #getSID()
	 */
	public void setSID(String SID) {
		
		// Get Shared Preferences
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs",
				Context.MODE_PRIVATE);
		
		// Modify the Shared Preferences
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("https_sid", SID);
		
		// Commit the changes
		editor.commit();
		
	}
	
	/**
	 * Appends the SSO manager path to the given URL if missing.
	 * @param url
	 * 			Base URL
	 * @return
	 * 		URL of the SSO manager
	 */
	protected String getSSOManagerURL(String url) {
		StringBuffer ssoUrl = new StringBuffer(url);
		if (!url.endsWith("ssomanager.osp")) {
			if (url.endsWith("/")) {
				ssoUrl.append("ssomanager.osp");
			} else {
				ssoUrl.append("/ssomanager.osp");
			}
		}
		return ssoUrl.toString();
	}

}
