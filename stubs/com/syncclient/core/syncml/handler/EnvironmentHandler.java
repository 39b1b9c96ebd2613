/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.handler;

import com.syncclient.core.syncml.datatypes.SyncProfile;

/**
 * Device information the platform provides to the core.
 */
public interface EnvironmentHandler {

	String getVendor(SyncProfile profile);

	String getModel();
}
