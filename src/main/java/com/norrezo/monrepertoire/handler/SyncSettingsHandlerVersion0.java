package com.norrezo.monrepertoire.handler;

import android.content.Context;

import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.SettingsResponseObject;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

/**
 * Responsible for synchronizing server settings.
 */
public class SyncSettingsHandlerVersion0 extends SyncSettingsHandler {

	public SyncSettingsHandlerVersion0(Context context) {
		super(context);

	}

	/**
	 * A reply containing "ExceptionCode: 1" means authentication failed, and nothing is saved. Any
	 * other reply is split on responseParamSeparator ("\n" for this format), stored through
	 * saveSettings, and reported as SUCCESS.
	 */
	@Override
	protected SettingsResponseObject buildResponseObject(String responseContent) {

		Log.debug("SyncSettingsHandlerVersion0 :: SETTINGS_RETRIEVE response: "
				+ responseContent);

		SettingsResponseObject response = new SettingsResponseObject();
		Hashtable dataStoreList;

		// An exception code of 1 means that authentication failed.
		if (responseContent.indexOf("ExceptionCode: 1") == -1) {

			// User has authenticated.
			String responseParams[] = responseContent
					.split(responseParamSeparator);

			// Add the values to the database.
			dataStoreList = buildSettingsTable(responseParams, response);

			saveSettings(dataStoreList);

			// Return value.
			response.returnCode = SUCCESS;

		} else {

			response.returnCode = AUTHENTICATION_FAILED;

		}

		return response;

	}

	@Override
	protected StringBuffer getPostParams() {
		
		// Example body before getServerSettings appends APIID: "Login=u&Password=p&Type=client".
		StringBuffer postParams = getLoginParams();
		postParams.append(paramSeparator).append(PARAM_NAME_TYPE)
				.append(paramNameValueSeparator).append(PARAM_TYPE_VALUE);
		
		return postParams;
		
	}

	/**
	 * Disabled stores are set first. Every missing setting falls back to state 2 (not allowed),
	 * and id 4 is always not allowed.
	 */
	@Override
	protected void saveSettings(Hashtable settingsList) {
	 		
		int id;
		
		String key;
		
		String valueStr;
		
		// Get profile storage handler and the profile
		AndroidProfileStorageHandler handler = AndroidProfileStorageHandler
				.getInstance(context);
		SyncProfile profile = handler.getSelectedProfile();

		// Get the data store list of the synchronization profile
		Hashtable dataStoreItems = profile.getDataStoreItemList();

		// Set disabled data store types
		setDisabledDataStoreItems(dataStoreItems);
		
		// APPOINTMENTS
		//
		id = 2;
		
		// Get value
	 	key = "Appointments";
	 	valueStr = (String) settingsList.get(key);
	 	// Appointments are not allowed when the calendar API is unsupported, whatever the server
	 	// sent.
	 	if (valueStr == null || !AndroidEnvironmentHandler.isCalendarApiSupported()) {	 		
	 		valueStr = STATE_NOT_ALLOWED_STR;
	 	}
		
		// Save value
		saveDataStoreItem(dataStoreItems, id, valueStr);
		
		// Always not allowed
		//
		id = 4;
		
		// Save value
		saveDataStoreItem(dataStoreItems, id, STATE_NOT_ALLOWED_STR);

		// CONTACTS
		//
		id = 1;
		
		// Get value
	 	key = "Contacts";
	 	String contactsStr = (String) settingsList.get(key);
	 	if (contactsStr == null) {
		 	contactsStr = STATE_NOT_ALLOWED_STR;
		}
		
		// Save value
		saveDataStoreItem(dataStoreItems, id, contactsStr);
		
		// PHOTOS
		//
		id = 32;
		
		// Get value
	 	key = "Images";
	 	String photosStr = (String) settingsList.get(key);
	 	if (photosStr == null) {
		 	photosStr = STATE_NOT_ALLOWED_STR;
		}
		
		// Save value
		saveDataStoreItem(dataStoreItems, id, photosStr);
		
		// VIDEOS
		//
		id = 64;
		
		// Get value
	 	key = "Videos";
	 	String videosStr = (String) settingsList.get(key);
	 	if (videosStr == null) {
		 	videosStr = STATE_NOT_ALLOWED_STR;
		}
		
		// Save value
		saveDataStoreItem(dataStoreItems, id, videosStr);
		
		// Get message backup info
		key = "Messages";
	 	valueStr = (String) settingsList.get(key);
	 	if (valueStr == null) {
	 		valueStr = STATE_NOT_ALLOWED_STR;
	 	}
	 	
	 	// A non-numeric Messages value throws NumberFormatException before the profile is saved.
	 	profile.setMessageBackup(Integer.parseInt(valueStr));
	 	currentMessageBackupInfo = Integer.parseInt(valueStr);
	 	
	 	// Set sync type
		profile.setSyncType(0);
	 	
		// Save profile
		handler.saveProfile(profile);
		
	}

}
