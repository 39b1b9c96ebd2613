/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.datatypes;

import java.io.Serializable;

/**
 * One data store of a profile (contacts, calendar, images...), identified by its data type.
 */
public class DataStoreItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int dataType;
	private boolean active;
	private int serverState;

	public int getDataType() { return dataType; }
	public void setDataType(int dataType) { this.dataType = dataType; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public int getServerState() { return serverState; }
	public void setServerState(int serverState) { this.serverState = serverState; }
}
