/*
 * Builds the version 1 request for server settings and applies the reply to the selected sync
 * profile. The request is the login parameters followed by the version, the device info fixed in
 * the constructor, the encryption value and the client type. buildResponseObject rejects a reply
 * whose ExceptionCode entry is malformed or holds a 1. Any other reply goes through the inherited
 * buildSettingsTable, and saveSettings writes its keyed values into the profile and persists it
 * with one save.
 */
package com.norrezo.monrepertoire.handler;

import android.content.Context;

import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.SettingsResponseObject;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.handler.EnvironmentHandler;

import java.util.Hashtable;

public class SyncSettingsHandlerVersion1 extends SyncSettingsHandler
{
	private static final int VERSION = 1;
	
	// Post parameter names for Version 1+
	protected static final String PARAM_NAME_VERSION = "Version";
	protected static final String PARAM_NAME_SYNCML_INFO = "SyncMLDevInfo";
	protected static final String PARAM_NAME_ENCRYPTION = "Encryption";
	protected static final String PARAM_ENCRYPTION_VALUE = "None";
	
	// COS values at or above this limit mark a data store as inactive
	protected static final int INACTIVE_LIMIT_START = 10;
	
	protected String syncMLDevInfo = "";

	public SyncSettingsHandlerVersion1(Context context)
	{
		super(context);
		
		// Get Vendor/Model 
		EnvironmentHandler envHandler = new AndroidEnvironmentHandler(context);
		AndroidProfileStorageHandler profileHandler = AndroidProfileStorageHandler.getInstance(this.context);
		SyncProfile profile = profileHandler.getSelectedProfile();
		
		// Built once from the profile selected when the handler is made, as vendor then model
		// joined by ";", so a later profile switch does not change it.
		syncMLDevInfo = envHandler.getVendor(profile) + ";" + envHandler.getModel();
	}

	protected SettingsResponseObject buildResponseObject(String content)
	{
		Log.debug("SyncSettingsHandlerVersion1 :: SETTINGS_RETRIEVE response received");
		SettingsResponseObject responseObj = new SettingsResponseObject();
		String[] params = content.split(responseParamSeparator);
					
		// Determine if there is an exception
		for (String p : params)
		{	
			if (p.contains("ExceptionCode"))
			{
				// A value that itself contains ": " also yields more than two parts and is treated
				// as a failure.
				String[] result = p.split(": ");
				if (result.length != 2) // Invalid format
				{
					responseObj.returnCode = AUTHENTICATION_FAILED;
					return responseObj;
				}
				
				// This is a substring test, so any code whose text holds the digit 1, such as
				// "10", fails, while "0" passes.
				if (result[1].trim().contains(String.valueOf(1)))
				{
					responseObj.returnCode = AUTHENTICATION_FAILED;
					return responseObj;
				}
			}
		}
		
		// Reached also when no ExceptionCode entry exists at all, so such a reply is saved as a
		// success.
		Hashtable hash = this.buildSettingsTable(params, responseObj);
		saveSettings(hash);
		responseObj.returnCode = SUCCESS;
		
		return responseObj;
	}
	
	protected StringBuffer getPostParams()
	{
		StringBuffer params = this.getLoginParams();
		params.append(paramSeparator).append(PARAM_NAME_VERSION).append(paramNameValueSeparator).append(VERSION);
		params.append(paramSeparator).append(PARAM_NAME_SYNCML_INFO).append(paramNameValueSeparator).append(syncMLDevInfo);
		params.append(paramSeparator).append(PARAM_NAME_ENCRYPTION).append(paramNameValueSeparator).append(PARAM_ENCRYPTION_VALUE);		
		params.append(paramSeparator).append("Type").append(paramNameValueSeparator).append("client");
		return params;
	}
	
	protected void saveSettings(Hashtable table)
	{
		AndroidProfileStorageHandler profileHandler = AndroidProfileStorageHandler.getInstance(this.context);
		SyncProfile profile = profileHandler.getSelectedProfile();
		
		Hashtable dataStoreItemList = profile.getDataStoreItemList();
		
		// Runs on the same list that the per-store saves below write into, before any of them.
		this.setDisabledDataStoreItems(dataStoreItemList);
		
		// The profile and the inherited currentMessageBackupInfo field are both set to 2 so the
		// two stay equal.
		profile.setMessageBackup(2);
		this.currentMessageBackupInfo = 2;
		
		String valueStr;
		int value;
		
		valueStr = (String)table.get("COSContacts");
		if (valueStr == null)
			valueStr = String.valueOf(0);
		// A missing COS key defaults to 0, which is below the limit and keeps the store active;
		// non-numeric text makes parseInt throw NumberFormatException, which leaves this method
		// before saveProfile.
		value = Integer.parseInt(valueStr);
		// For example, COSContacts "12" is at or above 10, so item 1 becomes not allowed whatever
		// the Contacts value says.
		if (value < INACTIVE_LIMIT_START)
		{
			valueStr = (String)table.get("Contacts");
			if (valueStr == null)
				valueStr = STATE_NOT_ALLOWED_STR;
			
			this.saveDataStoreItem(dataStoreItemList, 1, valueStr);
		}
		else
			this.saveDataStoreItem(dataStoreItemList, 1, STATE_NOT_ALLOWED_STR);
		
		valueStr = (String)table.get("COSCalendar");
		if (valueStr == null)
			valueStr = String.valueOf(0);
		value = Integer.parseInt(valueStr);
		// Calendar also needs the platform calendar API; without it the item is not allowed even
		// at a low COS value.
		if (value < INACTIVE_LIMIT_START && AndroidEnvironmentHandler.isCalendarApiSupported())
		{
			valueStr = (String)table.get("Calendar");
			if (valueStr == null)
				valueStr = STATE_NOT_ALLOWED_STR;
			
			this.saveDataStoreItem(dataStoreItemList, 2, valueStr);
		}
		else
			this.saveDataStoreItem(dataStoreItemList, 2, STATE_NOT_ALLOWED_STR);
		
		// Tasks are always disabled
		this.saveDataStoreItem(dataStoreItemList, 4, STATE_NOT_ALLOWED_STR);
		
		valueStr = (String)table.get("COSImages");
		if (valueStr == null)
			valueStr = String.valueOf(0);
		value = Integer.parseInt(valueStr);
		if (value < INACTIVE_LIMIT_START)
		{
			valueStr = (String)table.get("Images");
			if (valueStr == null)
				valueStr = STATE_NOT_ALLOWED_STR;
			
			this.saveDataStoreItem(dataStoreItemList, 32, valueStr);
		}
		else
			this.saveDataStoreItem(dataStoreItemList, 32, STATE_NOT_ALLOWED_STR);
		
		valueStr = (String)table.get("COSVideos");
		if (valueStr == null)
			valueStr = String.valueOf(0);
		value = Integer.parseInt(valueStr);
		if (value < INACTIVE_LIMIT_START)
		{
			valueStr = (String)table.get("Videos");
			if (valueStr == null)
				valueStr = STATE_NOT_ALLOWED_STR;
			
			this.saveDataStoreItem(dataStoreItemList, 64, valueStr);
		}
		else
			this.saveDataStoreItem(dataStoreItemList, 64, STATE_NOT_ALLOWED_STR);
		
		valueStr = (String)table.get("COSSyncType");
		if (valueStr == null)
			valueStr = String.valueOf(0);
		value = Integer.parseInt(valueStr);
		// The COS value itself becomes the sync type, with 0 when the key is missing.
		profile.setSyncType(value);
		
		valueStr = (String)table.get("BackgroundSync");
		if (valueStr == null)
			valueStr = STATE_NOT_ALLOWED_STR;
		// The default is parsed too, so STATE_NOT_ALLOWED_STR must hold digits for a missing key
		// to work.
		value = Integer.parseInt(valueStr);
		profile.setBackgroundSync(value);
		
		valueStr = (String)table.get("NDR-FLAG");
		if (valueStr == null)
			valueStr = String.valueOf(0);
		value = Integer.parseInt(valueStr);
		profile.setNDRFlag(value);

		// These optional keys overwrite only when present; otherwise the profile keeps its earlier
		// values.
		valueStr = (String)table.get("AccountPriorityList");
		if (valueStr != null) {
			profile.setAccountsPriorities(valueStr);
		}
		valueStr = (String)table.get("LocalAccountType");
		if (valueStr != null){
			profile.setPhoneAccount(valueStr);
		}
		
		valueStr = (String)table.get("SyncMLMaxObjSize");
		if (valueStr != null) {
			profile.setMaxObjSize(valueStr);
		}
		
		// The single persist point: an exception earlier in this method leaves the in-memory
		// profile changed but unsaved.
		profileHandler.saveProfile(profile);
		
	}
}
