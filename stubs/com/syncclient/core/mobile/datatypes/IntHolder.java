/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.mobile.datatypes;

/**
 * Mutable holder used for out parameters.
 */
public class IntHolder {
	public int value;
}
