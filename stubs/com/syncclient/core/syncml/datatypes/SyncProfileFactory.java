/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.datatypes;

/**
 * Creates profiles of the class the platform registered.
 */
public class SyncProfileFactory {

	private static Class implementation = SyncProfile.class;

	public static void setImplementation(Class implementationClass) {
		implementation = implementationClass;
	}

	public static SyncProfile createSyncProfile(String name) {
		try {
			SyncProfile profile = (SyncProfile) implementation.newInstance();
			profile.setProfileName(name);
			return profile;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create profile of " + implementation, e);
		}
	}
}
