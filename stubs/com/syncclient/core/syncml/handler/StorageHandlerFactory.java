/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.handler;

import android.content.Context;

/**
 * Gives the core the storage handler class registered by the platform.
 */
public class StorageHandlerFactory {

	private static Class storageHandlerClass;
	private static StorageHandler instance;
	private static Context applicationContext;

	public static synchronized void setStorageHandlerClass(Class handlerClass) {
		if (handlerClass != storageHandlerClass) {
			storageHandlerClass = handlerClass;
			instance = null;
		}
	}

	/**
	 * The instance is created once per application, with the application context.
	 */
	public static synchronized StorageHandler getStorageHandler(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || application != applicationContext) {
			try {
				instance = (StorageHandler) storageHandlerClass.getConstructor(Context.class)
						.newInstance(application);
				applicationContext = application;
			} catch (Exception e) {
				throw new IllegalStateException("No storage handler registered", e);
			}
		}
		return instance;
	}
}
