/*
 * Clears static fields of app classes by reflection so that each test starts from the same state.
 * resetSingletons walks a fixed list of class and field names, and set does the write for each
 * pair.
 */
package com.norrezo.monrepertoire;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new application for each test but keeps static fields: the app's singletons are
 * cleared here so that no test sees the context or state of the one before.
 */
public final class TestSupport {

	/**
	 * Each entry is a class name and a static field name, given as strings. A renamed class or
	 * field therefore shows up only at run time, with both names in the exception.
	 */
	private static final String[][] SINGLETONS = {
		{ "com.norrezo.monrepertoire.handler.SyncSettingsHandler", "instance" },
		{ "com.norrezo.monrepertoire.handler.BlacklistHandler", "instance" },
		{ "com.norrezo.monrepertoire.handler.ServerLoggingHandler", "instance" },
		{ "com.norrezo.monrepertoire.util.PCBStatistics", "instance" },
		{ "com.norrezo.monrepertoire.services.DataChangeListener", "hasCreated" },
		{ "com.norrezo.monrepertoire.services.DataChangeListener", "isInited" },
		{ "com.norrezo.monrepertoire.services.DataChangeListener", "isObserverContactAlive" },
		{ "com.norrezo.monrepertoire.services.DataChangeListener", "isObserverCalendarAlive" },
		{ "com.norrezo.monrepertoire.services.DataChangeListener", "isObserverImageAlive" },
		{ "com.norrezo.monrepertoire.services.DataChangeListener", "isObserverVideoAlive" },
		{ "com.norrezo.monrepertoire.SyncApp", "isLaunched" },
	};

	private TestSupport() {
	}

	/** Clears the singletons above; call it first in each test's setUp. */
	public static void resetSingletons() {
		for (String[] singleton : SINGLETONS) {
			set(singleton[0], singleton[1], null);
		}
	}

	/** Sets a static field; null clears it (false / 0 for primitives). */
	public static void set(String className, String fieldName, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			// Field.set cannot unbox null into a primitive, so a boolean field gets false in its
			// place.
			if (value == null && field.getType() == boolean.class) {
				value = Boolean.FALSE;
			}
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked, so test setups need no throws clause. The
			// message names the class and field that failed.
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}
}
