/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.datatypes;

/**
 * Creates data store items of the class the platform registered.
 */
public class DataStoreItemFactory {

	private static Class implementation = DataStoreItem.class;

	public static void setImplementation(Class implementationClass) {
		implementation = implementationClass;
	}

	public static DataStoreItem getDataStoreItem(int dataType) {
		try {
			DataStoreItem item = (DataStoreItem) implementation.newInstance();
			item.setDataType(dataType);
			return item;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create data store item of " + implementation, e);
		}
	}
}
