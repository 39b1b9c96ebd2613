/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.datatypes;

/**
 * Data type flags of the engine.
 */
public class SCLEngine {
	public static final int fNotes = 16;
}
