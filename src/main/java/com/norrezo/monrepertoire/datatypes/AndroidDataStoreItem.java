/*
 * A subclass of the core's DataStoreItem that adds no behavior and only fixes its
 * serialVersionUID.
 */
package com.norrezo.monrepertoire.datatypes;

import com.syncclient.core.syncml.datatypes.DataStoreItem;

/**
 * The data store item class the app registers with the core's DataStoreItemFactory.
 */
public class AndroidDataStoreItem extends DataStoreItem {

	private static final long serialVersionUID = 1L;
}
