/*
 * Gives the app access to sync profiles through whichever StorageHandler the core's factory
 * returns for the application context. It caches no profile: every call goes back to storage, so a
 * change saved elsewhere is seen at once.
 */
package com.norrezo.monrepertoire.handler;

import android.content.Context;

import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;
import com.syncclient.core.syncml.handler.StorageHandler;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;

/**
 * The app's access to its sync profiles, kept by the storage handler registered with the core's
 * StorageHandlerFactory.
 */
public class AndroidProfileStorageHandler {

	private static AndroidProfileStorageHandler instance;

	private final Context context;

	private AndroidProfileStorageHandler(Context context) {
		this.context = context;
	}

	/**
	 * One instance per application, as StorageHandlerFactory keeps its storage handler.
	 */
	public static synchronized AndroidProfileStorageHandler getInstance(Context context) {
		Context application = context.getApplicationContext();
		// A call with a different application context replaces the instance, since contexts are
		// compared by identity.
		if (instance == null || instance.context != application) {
			instance = new AndroidProfileStorageHandler(application);
		}
		return instance;
	}

	/**
	 * @return the selected profile, or null when none is selected
	 */
	public SyncProfile getSelectedProfile() {
		return storage().loadSelectedProfile();
	}

	/**
	 * Creates a profile of the registered class with the given name and saves it.
	 */
	public SyncProfile createEmptySyncProfile(String name) {
		SyncProfile profile = SyncProfileFactory.createSyncProfile(name);
		storage().saveProfile(profile);
		return profile;
	}

	public void setSelectedProfile(SyncProfile profile) {
		// Only the name is stored as the selection.
		storage().setSelectedProfileName(profile.getProfileName());
	}

	public void saveProfile(SyncProfile profile) {
		storage().saveProfile(profile);
	}

	private StorageHandler storage() {
		return StorageHandlerFactory.getStorageHandler(context);
	}
}
