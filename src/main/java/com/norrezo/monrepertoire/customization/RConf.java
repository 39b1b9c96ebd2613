/*
 * Holds the customization as static tables shared by the whole process. LocalCustomizationHandler
 * fills them directly through package access, and the public getters only read them. Each getter
 * falls back to the caller's def when an entry is absent. For features, SharedPreferences per
 * profile are checked first. getStr(int) needs the context that LocalCustomizationHandler's
 * constructor sets; until then it throws.
 */
package com.norrezo.monrepertoire.customization;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

/**
 * The app's customization, as loaded by LocalCustomizationHandler from the settings.xml asset:
 * features (enabled, on by default, value), settings, credentials, media library values, the
 * enabled databases and the customization version.
 * <p>
 * A feature's on-by-default flag and its value may be overridden per profile in the
 * SharedPreferences file "feature_&lt;profileName&gt;": the boolean under the feature's name
 * overrides the on-by-default flag, the String under "&lt;name&gt;.value" overrides the value. Nothing
 * in the app writes these preferences yet; RConf only reads them.
 */
public class RConf {

	/**
	 * These defaults match the XML's: a feature with only a name is enabled and off by default.
	 */
	static class Feature {
		boolean enabled = true;
		boolean defaultOn = false;
		String value;
	}

	private static Context context;

	/**
	 * Hashtable synchronizes each call, but a reader running during a load can see a partly filled
	 * table.
	 */
	static final Hashtable<String, Feature> features = new Hashtable<String, Feature>();
	static final Hashtable<String, String> settings = new Hashtable<String, String>();
	static final Hashtable<String, String> credentials = new Hashtable<String, String>();
	static final Hashtable<String, String> mediaLib = new Hashtable<String, String>();
	static final Hashtable<Integer, Boolean> databases = new Hashtable<Integer, Boolean>();
	static String version = "";

	static void setContext(Context ctx) {
		context = ctx;
	}

	static void clear() {
		features.clear();
		settings.clear();
		credentials.clear();
		mediaLib.clear();
		databases.clear();
		version = "";
	}

	public static boolean isFeatureEnabled(String name, boolean def) {
		Feature f = features.get(name);
		// Only the XML decides enabled; there is no per-profile override for it.
		return f == null ? def : f.enabled;
	}

	/**
	 * The profile's own choice if it has one, else the feature's on-by-default flag, else def.
	 */
	public static boolean isFeatureDefaultEnabled(String name, SyncProfile profile, boolean def) {
		SharedPreferences prefs = profilePrefs(profile);
		// contains is checked first so that a stored false wins. For example, a profile's false
		// beats a feature whose default is true.
		if (prefs != null && prefs.contains(name)) {
			return prefs.getBoolean(name, def);
		}
		Feature f = features.get(name);
		return f == null ? def : f.defaultOn;
	}

	/**
	 * The profile's own value if it has one, else the feature's value, else def.
	 */
	public static String getFeatureValue(String name, SyncProfile profile, String def) {
		SharedPreferences prefs = profilePrefs(profile);
		if (prefs != null && prefs.contains(name + ".value")) {
			return prefs.getString(name + ".value", def);
		}
		Feature f = features.get(name);
		// A feature that is loaded but has no value attribute also gives def.
		return f == null || f.value == null ? def : f.value;
	}

	/**
	 * The retry delays in seconds from the SyncAutoRetry value, e.g. "60,300" gives {60, 300}.
	 * Never null: no value gives an empty array.
	 */
	public static int[] getFeatureAutoRetryValue(SyncProfile profile) {
		// The "" default splits into one empty part, which is skipped, giving an empty array. "
		// 60, ,300" gives {60, 300}, because parts are trimmed and empty ones skipped. A
		// non-numeric part throws NumberFormatException to the caller.
		String value = getFeatureValue("SyncAutoRetry", profile, "");
		String[] parts = value.split(",");
		int[] delays = new int[parts.length];
		int n = 0;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() > 0) {
				delays[n++] = Integer.parseInt(part);
			}
		}
		// Skipped parts leave unused slots at the end, so the filled prefix is copied to an array
		// of exact length.
		int[] result = new int[n];
		System.arraycopy(delays, 0, result, 0, n);
		return result;
	}

	/**
	 * A credential set in settings.xml wins; otherwise "Login" and "Password" come from the
	 * profile itself; otherwise def.
	 */
	public static String getCredentialValue(String name, SyncProfile profile, String def) {
		String value = credentials.get(name);
		// An empty credential counts as unset, as in the credential Login value="" example, so the
		// profile's own login is used.
		if (value != null && value.length() > 0) {
			return value;
		}
		if (profile != null) {
			if ("Login".equals(name) && profile.getLogin() != null) {
				return profile.getLogin();
			}
			if ("Password".equals(name) && profile.getPassword() != null) {
				return profile.getPassword();
			}
		}
		return def;
	}

	public static String getStr(int resId) {
		return context.getString(resId);
	}

	public static String getStr(String key, String def) {
		String value = settings.get(key);
		return value == null ? def : value;
	}

	/**
	 * In bytes: the selected profile's maximum object size if it has one, else the
	 * SyncMLMaxObjSize setting.
	 */
	public static int getMaxObjSize(Context ctx) {
		// The selected profile is loaded through the storage handler on every call; nothing is
		// cached.
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(ctx).getSelectedProfile();
		if (profile != null && profile.getMaxObjSize() > 0) {
			return profile.getMaxObjSize();
		}
		// The setting is trimmed and parsed: absent gives 0, and a non-numeric value throws.
		return Integer.parseInt(getStr("SyncMLMaxObjSize", "0").trim());
	}

	public static boolean isDatabaseEnabled(int dataType) {
		Boolean enabled = databases.get(Integer.valueOf(dataType));
		// A type not listed in the XML counts as disabled.
		return enabled != null && enabled.booleanValue();
	}

	public static String getMediaLibValue(String key, String def) {
		String value = mediaLib.get(key);
		return value == null ? def : value;
	}

	public static String getVersion() {
		return version;
	}

	private static SharedPreferences profilePrefs(SyncProfile profile) {
		// Without a profile name or a context, no per-profile override applies and the XML values
		// are used.
		if (profile == null || profile.getProfileName() == null || context == null) {
			return null;
		}
		return context.getSharedPreferences("feature_" + profile.getProfileName(), Context.MODE_PRIVATE);
	}
}
