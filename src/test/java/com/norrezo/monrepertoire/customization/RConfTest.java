/*
 * Shows where RConf takes a feature value from, in order: the profile's own preferences, then the
 * customization loaded from settings.xml or at run time, then the caller's default.
 */
package com.norrezo.monrepertoire.customization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class RConfTest {

	@Test
	public void defaultsCustomizationAndProfileValues() {
		Application app = RuntimeEnvironment.getApplication();
		// The profile is only built, not saved; its name Default selects the feature_Default
		// preferences used below.
		SyncProfile profile = SyncProfileFactory.createSyncProfile("Default");

		// Not in the customization: the caller's default.
		assertTrue(RConf.isFeatureEnabled("Unknown", true));
		assertFalse(RConf.isFeatureEnabled("Unknown", false));
		assertTrue(RConf.isFeatureDefaultEnabled("Unknown", profile, true));
		assertEquals("x", RConf.getFeatureValue("Unknown", profile, "x"));
		assertEquals("d", RConf.getStr("Unknown", "d"));

		// From settings.xml.
		assertTrue(RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, false));
		assertFalse(RConf.isFeatureDefaultEnabled("AutoSync", profile, true));
		// null asks for the value that holds for all profiles; settings.xml gives the retry delays
		// 60 and 300.
		assertArrayEquals(new int[] { 60, 300 }, RConf.getFeatureAutoRetryValue(null));

		// The profile's own values win, for that profile only.
		app.getSharedPreferences("feature_Default", 0).edit().putBoolean("SyncOnRoaming", false)
				.putString("SyncAutoRetry.value", "30").commit();
		assertFalse(RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, true));
		assertArrayEquals(new int[] { 30 }, RConf.getFeatureAutoRetryValue(profile));
		// With null the profile's 30 is ignored and the settings.xml delays come back.
		assertArrayEquals(new int[] { 60, 300 }, RConf.getFeatureAutoRetryValue(null));
		// A profile named Other reads feature_Other, which is empty, so the settings.xml value
		// true wins over the default false.
		assertTrue(RConf.isFeatureDefaultEnabled("SyncOnRoaming", SyncProfileFactory.createSyncProfile("Other"), false));

		// No retry delays: an empty array, not null.
		new LocalCustomizationHandler(app).loadCustomization(new ByteArrayInputStream(
				"<customization><features><feature name=\"SyncAutoRetry\" value=\"\"/></features></customization>".getBytes()));
		assertEquals(0, RConf.getFeatureAutoRetryValue(null).length);
	}
}
