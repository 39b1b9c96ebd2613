/*
 * Retrieves server settings by trying up to four sign-in routes in a fixed order, returning on the
 * first one that succeeds. The routes are a stored SSO session ID, the MSISDN route when on the
 * mobile home network, login and password, and seamless authentication that sends the MSISDN as a
 * header. Each route records its start and its outcome in PCBStatistics, and a failure falls
 * through to the next route. The reply parser requires an ExceptionCode entry and also keeps
 * ExceptionMessage. Its save path extends the version 1 save by storing a returned SID, which
 * uploadUserSettings later sends back with user settings.
 */
package com.norrezo.monrepertoire.handler;

import android.content.Context;
import android.content.Intent;

import com.norrezo.monrepertoire.ScreenSeamlessAuthWaiting;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.norrezo.monrepertoire.util.SettingsResponseObject;
import com.syncclient.core.mobile.datatypes.IntHolder;
import com.syncclient.core.mobile.util.StringUtil;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class SyncSettingsHandlerVersion2 extends SyncSettingsHandlerVersion1
{	
	/**
	 * Used by this class's getPostParams, so requests from this handler report version 2.
	 */
	private static final int VERSION = 2;
	
	protected static final String PARAM_NAME_OTP = "OTP";
	protected static final String PARAM_NAME_SID = "SID";
	
	protected static final String AUTH_MSISDN_MOBILEAPP = "AUTH-MSISDN-MOBILEAPP"; 

	private SyncProfile profile;
	/**
	 * Holds the same Context given to super, and the methods of this class read this field.
	 */
	private Context context;

	public SyncSettingsHandlerVersion2(Context context)
	{
		super(context);
		this.context = context;
		
		AndroidProfileStorageHandler profileHandler = AndroidProfileStorageHandler.getInstance(this.context);
		profile = profileHandler.getSelectedProfile();
	}

	@Override
	public SettingsResponseObject retrieveSettings(int ssoMode)
	{
		Log.debug("SyncSettingsHandlerVersion2 => SETTINGS_RETRIEVE");
		SettingsResponseObject responseObj;
		IntHolder httpResponseCode;
		String ssoManagerURL = null;
		String settingsResponse = null;
		
		ssoManagerURL = RConf.getStr("SSOManagerURL", null);
		// The login screen makes this handler before it creates the first profile.
		profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

		// A missing SSOManagerURL setting ends the call with GENERAL_ERROR before any request is
		// sent.
		if (ssoManagerURL == null) {
			responseObj = new SettingsResponseObject();
			responseObj.returnCode = GENERAL_ERROR;
			return responseObj;
		}
	
		String sidActive = profile.getSSOSessionID(context);

		// A null or blank session ID skips the SID route entirely.
		if (sidActive != null && sidActive.trim().length() > 0) {
			PCBStatistics.getInstance(context).recordActionAuthStart(PCBStatistics.AUTH_SID); // SID 
			Log.debug("SyncSettingsHandlerVersion2 :: SID available => request settings using SID");
			
			StringBuffer params = getPostParams();
			params.append(paramSeparator).append(PARAM_NAME_SID).append(paramNameValueSeparator).append(sidActive);				
			
			// Reassigns ssoManagerURL, so when this route runs, the MSISDN and credentials routes
			// below receive the value returned here instead of the raw setting.
			ssoManagerURL = getSSOManagerURL(ssoManagerURL);
			httpResponseCode = new IntHolder();
			settingsResponse = getServerSettings(ssoManagerURL, params, httpResponseCode);
	
			// The single-argument form saves the settings into the profile on success, and a
			// failure only records statistics before falling through.
			responseObj = buildResponseObject(settingsResponse);
			if (responseObj.returnCode == SUCCESS) {
				PCBStatistics.getInstance(context).recordActionAuthSuccess(PCBStatistics.AUTH_SID);
				return responseObj;
			} else if (responseObj.returnCode == AUTHENTICATION_FAILED) {
				PCBStatistics.getInstance(context).recordActionAuthExceptionFail(PCBStatistics.AUTH_SID, responseObj.returnCode, responseObj.errorMessage);
			} else {
				PCBStatistics.getInstance(context).recordActionAuthHttpFail(PCBStatistics.AUTH_SID, httpResponseCode.value, settingsResponse);
			}
		}
		
		//2nd MSISDN
		if ( isHomeNetwork() ) {
			PCBStatistics.getInstance(context).recordActionAuthStart(PCBStatistics.AUTH_HTTP_HEADER); // MSISDN
			Log.debug("SyncSettingsHandlerVersion2 :: HOME Network => request settings using MSISDN");
			httpResponseCode = new IntHolder();
			// Sends only the version parameters, with no login or SID, to an http form of the URL.
			settingsResponse = getSettingsUsingMSISDN(ssoManagerURL, httpResponseCode);
			responseObj = buildResponseObject(settingsResponse);
			if (responseObj.returnCode == SUCCESS) {
				PCBStatistics.getInstance(context).recordActionAuthSuccess(PCBStatistics.AUTH_HTTP_HEADER); // MSISDN success
				return responseObj;
			} else if (responseObj.returnCode == AUTHENTICATION_FAILED) {
				PCBStatistics.getInstance(context).recordActionAuthExceptionFail(PCBStatistics.AUTH_HTTP_HEADER, responseObj.returnCode, responseObj.errorMessage);
			} else {
				PCBStatistics.getInstance(context).recordActionAuthHttpFail(PCBStatistics.AUTH_HTTP_HEADER, httpResponseCode.value, settingsResponse);
			}
		}
		
		// Read from the shared SyncSettingsHandler instance, not from this object; it decides
		// which of the last two routes may run.
		int currentAuthScheme = SyncSettingsHandler.getInstance(context).getCurrentAuthScheme();
		// 3rd login/password
		if ( (currentAuthScheme != AUTH_SEAMLESS) &&
		     hasLoginCredentials() ) {
			PCBStatistics.getInstance(context).recordActionAuthStart(PCBStatistics.AUTH_CREDENTIALS); // Login/Password
			Log.debug("SyncSettingsHandlerVersion2 :: has login credentials => request settings using login/pw");
			httpResponseCode = new IntHolder();
			settingsResponse = getSettingsUsingCredentials(ssoManagerURL, httpResponseCode);
			responseObj = buildResponseObject(settingsResponse);
			if (responseObj.returnCode == SUCCESS) {
				PCBStatistics.getInstance(context).recordActionAuthSuccess(PCBStatistics.AUTH_CREDENTIALS); // Login/Password success
				return responseObj;
			} else if (responseObj.returnCode == AUTHENTICATION_FAILED) {
				PCBStatistics.getInstance(context).recordActionAuthExceptionFail(PCBStatistics.AUTH_CREDENTIALS, responseObj.returnCode, responseObj.errorMessage);
			} else {
				PCBStatistics.getInstance(context).recordActionAuthHttpFail(PCBStatistics.AUTH_CREDENTIALS, httpResponseCode.value, settingsResponse);
			}
		}
		
		// 4th Seamless Auth
		if (currentAuthScheme != AUTH_CREDENTIALS) {
			PCBStatistics.getInstance(context).recordActionAuthStart(PCBStatistics.AUTH_MSISDN); // Seamless Auth
			
			AndroidProfileStorageHandler profileHandler = AndroidProfileStorageHandler.getInstance(context);
			SyncProfile profile = profileHandler.getSelectedProfile();
			
			String countryCodeMSISDN = AndroidEnvironmentHandler.getCountryCode(context, profile);
			String userMSISDN = AndroidEnvironmentHandler.getMSISDN(context, null);
			// With no MSISDN, this returns AUTHENTICATION_FAILED without a request, and only the
			// start of the route has been recorded.
			if (userMSISDN == null || userMSISDN.trim().length() <= 0) {
				responseObj = new SettingsResponseObject();
				responseObj.returnCode = AUTHENTICATION_FAILED;
				return responseObj;			
			}
			// For example, country code 49 and MSISDN 1234 become 491234. This value is only
			// checked here, while getServerSettingsSeamlessAuth rebuilds the header value the same
			// way.
			if (!userMSISDN.startsWith(countryCodeMSISDN)) {
				userMSISDN = ""+countryCodeMSISDN+userMSISDN;
			}
			
			Log.debug("SyncSettingsHandlerVersion2 :: has login credentials => request settings using Seamless Auth");
			ssoManagerURL = getSSOManagerURL(ssoManagerURL);
			httpResponseCode = new IntHolder();
			settingsResponse = getServerSettingsSeamlessAuth(ssoManagerURL, null, httpResponseCode);
			// saveIt is false, so the reply is not stored as settings; only its AuthKey and
			// AuthRequestID entries are kept below.
			responseObj = buildResponseObject(settingsResponse, false);
			if (responseObj.returnCode == SUCCESS) {
				String[] params = settingsResponse.split(responseParamSeparator);			
				for (int i=0; i < params.length; i++) {
					// Splitting with a limit of 2 keeps a value that itself contains ": " whole.
					String[] kvarg = StringUtil.split(params[i], ": ", 2);
					if (kvarg.length >= 2) {
						String key = kvarg[0].trim();
						String value = kvarg[1].trim();
	
						if (key.equals("AuthKey")) {
							setAuthKey(context, value);
						} else if (key.equals("AuthRequestID")) {
							setAuthReqId(context, value);
						}
					}
				}
				
				// The waiting screen opens only when ssoMode is not 1 and the scheme is
				// AUTH_SEAMLESS. FLAG_ACTIVITY_NEW_TASK is set because Android requires it when
				// starting an activity from a non-Activity context.
				if (ssoMode != 1) {
					if (currentAuthScheme == AUTH_SEAMLESS) {
						Intent wait = new Intent(context, ScreenSeamlessAuthWaiting.class);
						wait.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(wait);
					}
				}
				
				PCBStatistics.getInstance(context).recordActionAuthSuccess(PCBStatistics.AUTH_MSISDN); // Seamless Auth success
				return responseObj;
			} else if (responseObj.returnCode == AUTHENTICATION_FAILED) {
				PCBStatistics.getInstance(context).recordActionAuthExceptionFail(PCBStatistics.AUTH_MSISDN, responseObj.returnCode, responseObj.errorMessage);
			} else {
				PCBStatistics.getInstance(context).recordActionAuthHttpFail(PCBStatistics.AUTH_MSISDN, httpResponseCode.value, settingsResponse);
			}
		}

		// Reached when every route was skipped or failed, and reparses the last reply. If no
		// request was sent, settingsResponse is null and the result is NETWORK_ERROR.
		responseObj = buildResponseObject(settingsResponse);
		return responseObj;
	}


	
	@Override
	public boolean uploadUserSettings(Hashtable<String, Integer> table)
	{
		boolean success = false;
		// Only a null SID skips the upload with false; an empty SID is still sent.
		String sid = profile.getSSOSessionID(context);
		if (sid == null)
			success = false;
		else {
			StringBuffer params = getPostParams();
			params.append(paramSeparator).append(PARAM_NAME_SID).append(paramNameValueSeparator).append(sid);
			
			success = updateServerSettings(table, params);
		}
			
		
		return success;
	}
			
	@Override
	protected SettingsResponseObject buildResponseObject(String content)
	{
		return buildResponseObject(content, true);
	}

	protected SettingsResponseObject buildResponseObject(String content, boolean saveIt)
	{
		SettingsResponseObject responseObj;
		// A null reply means no response at all, and a reply without ExceptionCode is not a
		// settings reply, so neither is parsed further.
		if (content == null) {
			responseObj = new SettingsResponseObject();
			responseObj.returnCode = NETWORK_ERROR; // no response
		} else if (!content.contains("ExceptionCode")) {
			responseObj = new SettingsResponseObject();
			responseObj.returnCode = GENERAL_ERROR; // not a valid settings response
		} else {
			Log.debug("SyncSettingsHandlerVersion2 :: SETTINGS_RETRIEVE response received");
			responseObj = new SettingsResponseObject();
			String[] params = content.split(responseParamSeparator);
		
			boolean hasExceptionCode = false;
					
			for (String param : params)
			{	
				if (param.contains("ExceptionCode"))
				{
					String[] result = param.split(": ");
					if (result.length != 2) // Invalid format
					{
						responseObj.returnCode = AUTHENTICATION_FAILED; // some error was happened
						hasExceptionCode = true;
						// Scanning continues after a failure so that a later ExceptionMessage
						// entry is still captured for the statistics.
						continue;
					}
					
					param = result[1].trim();
					if (param.contains(String.valueOf(1)))
					{
						responseObj.returnCode = AUTHENTICATION_FAILED; // some error was happened
						hasExceptionCode = true;
						continue;
					}
				}
				else if (param.contains("ExceptionMessage")) 
				{
					// Keeps the text after the first ": ", trimmed.
					responseObj.errorMessage = param.substring(param.indexOf(": ") + ": ".length()).trim();
				}
			}
			
			// SUCCESS requires that no ExceptionCode entry failed; the settings table is built and
			// saved only when saveIt is true.
			if (!hasExceptionCode) {
				if (saveIt) {
					Hashtable hash = this.buildSettingsTable(params, responseObj);
					saveSettings(hash);
				}
					
				responseObj.returnCode = SUCCESS; // ok
			}
		}
		
		return responseObj;
	}
	
	@Override
	protected void saveSettings(Hashtable table) {
		// The base save persists the profile first; the SID is then stored through its own setter,
		// and only when the reply carried a SID key.
		super.saveSettings(table);
		
		String value;
		
		value = (String)table.get(PARAM_NAME_SID);
		if (value != null)
			profile.setSSOSessionID(context, value);
	}
	
	@Override
	protected StringBuffer getPostParams()
	{
		// Unlike version 1, no login parameters are included, so the SID route does not send
		// credentials; getSettingsUsingCredentials puts them in front itself.
		StringBuffer params = new StringBuffer();
		params.append(PARAM_NAME_VERSION).append(paramNameValueSeparator).append(VERSION);
		params.append(paramSeparator).append(PARAM_NAME_SYNCML_INFO).append(paramNameValueSeparator).append(syncMLDevInfo);
		params.append(paramSeparator).append(PARAM_NAME_ENCRYPTION).append(paramNameValueSeparator).append(PARAM_ENCRYPTION_VALUE);
		params.append(paramSeparator).append("Type").append(paramNameValueSeparator).append("client");
		
		return params;
	}
			
	private String getSettingsUsingMSISDN(String ssoManagerURL, IntHolder httpResponseCode) {
		String tmpURL = ssoManagerURL.toLowerCase().replace("https", "http");
		return getServerSettings(tmpURL, getPostParams(), httpResponseCode);
	}
	
	private String getSettingsUsingCredentials(String ssoManagerURL, IntHolder httpResponseCode) {
		StringBuffer params = getLoginParams();
		params.append(paramSeparator).append(getPostParams());
		return getServerSettings(ssoManagerURL, params, httpResponseCode);
	}
		
	public String getServerSettingsSeamlessAuth(String ssoManagerURL, StringBuffer params, IntHolder httpResponseCode) {
		// A caller's buffer is extended in place after a separator, and the list always ends with
		// a trailing separator.
		if (params == null) {
			params = new StringBuffer();
		} else {
			params.append(paramSeparator);
		}
		
		params.append("APIID").append(paramNameValueSeparator).append(AUTH_MSISDN_MOBILEAPP);		
		params.append(paramSeparator).append("Type").append(paramNameValueSeparator).append("client");
		params.append(paramSeparator);

		String responseContent = null;
		try
		{
			Map<String, String> additionalHeaders = new Hashtable<String, String>();
			
			String countryCodeMSISDN = AndroidEnvironmentHandler.getCountryCode(context, profile);
			String userMSISDN = AndroidEnvironmentHandler.getMSISDN(context, null);
			
			// retrieveSettings checks for a missing MSISDN before calling here; on a null value
			// this line throws, and the generic catch below turns that into a null result.
			if (!userMSISDN.startsWith(countryCodeMSISDN)) {
				userMSISDN = ""+countryCodeMSISDN+userMSISDN;
			}
			
			additionalHeaders.put("X-MSISDN", userMSISDN);
			// Defaults to an empty header value when the SeamlessAuthentication feature has no
			// value for the profile.
			additionalHeaders.put("X-CLIENT-URL-PREFIX", RConf.getFeatureValue("SeamlessAuthentication", profile, ""));
			
			// The SMS port header is sent only in binary SMS mode.
			if (SMSSeamlessAuthReceiver.isBinarySMSMode()) {
				additionalHeaders.put("X-SMS-PORT", String.valueOf(SMSSeamlessAuthReceiver.getBinarySMSPort()));
			}

			responseContent = sendRequest(ssoManagerURL, params, additionalHeaders, httpResponseCode);
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException extends IOException, so it must be caught first; here it is
			// only logged, with no statistics recorded.
			Log.debug("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);
		}
		catch (IOException e)
		{
			Log.debug("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);

			// Records a settings error only for a response code other than -1 and 200.
			if ((httpResponseCode.value != -1) && (httpResponseCode.value != 200)) {
				PCBStatistics.getInstance(context).recordActionRetrieveSettingsError(httpResponseCode.value, responseContent);
			}
		}
		
		catch (Exception e)
		{
			Log.debug("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);

			if ((httpResponseCode.value != -1) && (httpResponseCode.value != 200)) {
				PCBStatistics.getInstance(context).recordActionRetrieveSettingsError(httpResponseCode.value, responseContent);
			}
		}
		
		Log.debug("RETURNING RESPONSE CONTENT: " + (responseContent == null ? "none" : "received"));
		
		return responseContent;
	}
	
	private boolean isHomeNetwork() {
		// Home network means neither roaming nor on WiFi.
		return !AndroidEnvironmentHandler.isRoaming(context) && !AndroidEnvironmentHandler.isWiFiConnected(context); 
	}
		
	private boolean hasLoginCredentials() {
		AndroidProfileStorageHandler profileHandler = AndroidProfileStorageHandler.getInstance(context);
		SyncProfile profile = profileHandler.getSelectedProfile();
		
		String login = profile.getLogin();
		String password = profile.getPassword();
		
		// Only null is checked, so empty strings count as credentials.
		return login != null && password != null;
	}
}
