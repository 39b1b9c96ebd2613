/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.mobile.util;

/**
 * Date formatting of the core; the platform registers the implementation class to use.
 */
public class SimpleDateFormat {

	private static Class implementation = SimpleDateFormat.class;

	public static void setImplementation(Class implementationClass) {
		implementation = implementationClass;
	}
}
