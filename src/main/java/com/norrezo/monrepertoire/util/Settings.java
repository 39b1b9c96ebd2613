/*
 * Holds shared string constants: setting key names, three settings-version tags, a flag name, and
 * ten data-type names.
 */
package com.norrezo.monrepertoire.util;

public class Settings {
	
	public static final String LOCAL_ACCOUNT = "LocalAccountType";
	public static final String BACKGROUND_SYNC = "BackgroundSync";
	public static final String AUTOSYNC = "AutoSync";
	public static final String SYNCML_MAX_OBJ_SIZE = "SyncMLMaxObjSize";
    public static final String ACC_PRIORITY_LIST = "AccountPriorityList";
	
	/**
	 * The version tags are plain strings, "version0" to "version2".
	 */
	public static final String SETTINGS_VERSION_0 = "version0";
	public static final String SETTINGS_VERSION_1 = "version1";
	public static final String SETTINGS_VERSION_2 = "version2";
	
	public static final String NDR_FLAG = "NDR-FLAG";
    
    /**
     * Some names differ from their values: VIDEO holds "Videos" and AUDIO holds "Audios".
     */
    public static final String IMAGES = "Images";
    public static final String VIDEO = "Videos";
    public static final String CONTACTS = "Contacts";
    public static final String AUDIO = "Audios";
    public static final String MESSAGES = "Messages";
    public static final String NOTES = "Notes";
    public static final String CALENDAR = "Calendar";
    public static final String BOOKMARKS = "Bookmarks";
    public static final String APPOINTMENTS = "Appointments";
    public static final String TASKS = "Tasks";

}
