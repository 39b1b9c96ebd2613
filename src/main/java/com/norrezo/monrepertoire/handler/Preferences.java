/*
 * Holds the shared names of SharedPreferences files and of the keys stored in them; the class has
 * no behavior of its own.
 */
package com.norrezo.monrepertoire.handler;

public class Preferences {

	public static final String SELECT_MEDIA_SHOWN = "select_media_shown";
	public static final String SIM_IMSI = "sim_imsi";
	public static final String CHANGES_CONTACTS = "conchanges";
	public static final String CHANGES_APPOINTMENTS = "apptchanges";
	public static final String CHANGES_IMAGES = "imgchanges";
	public static final String CHANGES_VIDEO = "vidchanges";
	/**
	 * Name of a preferences file rather than a key; SMSBroadcastReceiver reads HAS_SUBSCRIBED from
	 * it in private mode.
	 */
	public static final String PREFS_LAUNCHER = "O3SISLauncherPrefs";
	public static final String LAST_TIME_NOTIFICATION = "lastNotification";
	public static final String HTTPS_SID = "https_sid";
	public static final String HTTPS_CONN_BEFORE = "had_https_conn";
	public static final String HAS_SUBSCRIBED = "hassub";
	public static final String HAS_VERSION = "hasversion";
	public static final String INSTALLATION_ID = "inst_id";
	public static final String LOGGED_IN_USER = "logged_in_user";
	/**
	 * Name of a second preferences file, separate from PREFS_LAUNCHER.
	 */
	public static final String PREFS_GENERAL = "O3SISPrefs";
	public static final String FIRST_SYNC = "firstSync";
	public static final String LAST_CHANGE = "lastChange";

	public static final String SHOW_AGAIN = "doshowagain";
	public static final String AMOUNT_OF_PROPOSALS = "amountofprop";
	public static final String EXISTING_MEDIA_DETECTED = "existing_media_detected";
	
	public static final String PREF_AUTO_BACKUP_WIFI = "auto_backup_wifi";

	public static final String PREF_MSISDN = "msisdn";
	public static final String PREF_COUNTRY_CODE = "country_code";

	//Seamless authentication pref
	public static final String PREF_AUTH = "auth";
	public static final String PREF_AUTH_KEY = "auth_key";
	public static final String PREF_AUTH_REQ_ID = "auth_req_id";
	

}
