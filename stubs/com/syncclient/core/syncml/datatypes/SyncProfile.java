/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.datatypes;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * One synchronization profile: server, credentials, sync options and the data stores, keyed by
 * data type (Integer).
 */
public class SyncProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String profileName;
	private String login;
	private String password;
	private boolean savePassword;
	private String syncMLURL;
	private int syncType;
	private int backgroundSync;
	private int ndrFlag;
	private int messageBackup;
	private String phoneAccount;
	private int maxObjSize;
	private String accountsPriorities;
	private Date syncEnd;
	private String ssoSessionID;
	private Hashtable dataStoreItemList = new Hashtable();

	public String getProfileName() { return profileName; }
	public void setProfileName(String profileName) { this.profileName = profileName; }
	public String getLogin() { return login; }
	public void setLogin(String login) { this.login = login; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public boolean isSavePassword() { return savePassword; }
	public void setSavePassword(boolean savePassword) { this.savePassword = savePassword; }
	public String getSyncMLURL() { return syncMLURL; }
	public void setSyncMLURL(String syncMLURL) { this.syncMLURL = syncMLURL; }
	public int getSyncType() { return syncType; }
	public void setSyncType(int syncType) { this.syncType = syncType; }
	public int getBackgroundSync() { return backgroundSync; }
	public void setBackgroundSync(int backgroundSync) { this.backgroundSync = backgroundSync; }
	public int getNDRFlag() { return ndrFlag; }
	public void setNDRFlag(int ndrFlag) { this.ndrFlag = ndrFlag; }
	public int getMessageBackup() { return messageBackup; }
	public void setMessageBackup(int messageBackup) { this.messageBackup = messageBackup; }
	public String getPhoneAccount() { return phoneAccount; }
	public void setPhoneAccount(String phoneAccount) { this.phoneAccount = phoneAccount; }
	public int getMaxObjSize() { return maxObjSize; }
	public void setMaxObjSize(String maxObjSize) { this.maxObjSize = Integer.parseInt(maxObjSize.trim()); }
	public String getAccountsPriorities() { return accountsPriorities; }
	public void setAccountsPriorities(String accountsPriorities) { this.accountsPriorities = accountsPriorities; }
	public Date getSyncEnd() { return syncEnd; }
	public void setSyncEnd(Date syncEnd) { this.syncEnd = syncEnd; }
	public Hashtable getDataStoreItemList() { return dataStoreItemList; }

	/**
	 * The session id of the single sign-on; platforms may keep it elsewhere.
	 */
	public String getSSOSessionID(Context context) { return ssoSessionID; }
	public void setSSOSessionID(Context context, String sid) { ssoSessionID = sid; }
}
