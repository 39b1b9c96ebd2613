/*
 * Implements the core's EnvironmentHandler for vendor and model. It also offers stateless static
 * helpers that the app calls with a Context: connectivity and roaming, battery and storage checks,
 * the country code and phone number, and status bar notifications. Values the user entered, kept
 * in the PREFS_GENERAL preferences, take precedence over SIM data. RConf settings supply the
 * battery threshold and the default country code.
 */
package com.norrezo.monrepertoire.handler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.norrezo.monrepertoire.R;
import com.norrezo.monrepertoire.customization.RConf;
import com.syncclient.core.mobile.datatypes.BooleanHolder;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.handler.EnvironmentHandler;

import java.util.Hashtable;
import java.util.Map;

/**
 * The device and its state: network, battery, storage, SIM and phone number, notifications.
 */
public class AndroidEnvironmentHandler implements EnvironmentHandler {

	/**
	 * A channel id is needed from API 26. It is registered again on each notification; registering
	 * an existing id again does not reset the user's settings for that channel.
	 */
	private static final String NOTIFICATION_CHANNEL = "monrepertoire";

	/**
	 * Calling codes of the SIM countries (ISO 3166 codes, lower case) the app knows.
	 */
	private static final String[][] CALLING_CODES = {
		{ "fr", "33" }, { "be", "32" }, { "ch", "41" }, { "lu", "352" }, { "mc", "377" },
		{ "de", "49" }, { "es", "34" }, { "it", "39" }, { "gb", "44" }, { "nl", "31" },
		{ "pt", "351" }, { "at", "43" }, { "us", "1" }, { "ca", "1" },
	};

	/**
	 * The core asks for the vendor and model, which need no context.
	 */
	public AndroidEnvironmentHandler(Context context) {
	}

	@Override
	public String getVendor(SyncProfile profile) {
		// The profile is ignored; the vendor is the device's.
		return Build.MANUFACTURER;
	}

	@Override
	public String getModel() {
		return Build.MODEL;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWiFiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only the active network counts: a Wi-Fi link that is connected but not active gives
		// false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isRoaming(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device without telephony counts as not roaming.
		return tm != null && tm.isNetworkRoaming();
	}

	/**
	 * @return true when the external storage is mounted
	 */
	public static boolean storageAccessOkay(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The battery is okay while charging or at a level (in percent) of at least the
	 * LowBatteryThreshold setting (default 20). Without battery information it counts as okay.
	 */
	public static boolean isBatteryOkay(Context context, SyncProfile profile) {
		// With a null receiver this returns the last sticky battery broadcast without registering
		// anything.
		Intent battery = context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return true;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// While charging or full, the level is not checked.
		if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
			return true;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// The level is scaled to percent: level 45 on scale 200 gives 22, which passes the default
		// threshold of 20.
		int percent = scale > 0 ? level * 100 / scale : level;
		// The setting is trimmed and parsed; a non-numeric value throws.
		int threshold = Integer.parseInt(RConf.getStr("LowBatteryThreshold", "20").trim());
		return percent >= threshold;
	}

	/**
	 * The country calling code: the one the user entered, else the SIM country's, else the
	 * DefaultCountryCode setting (default "33"). Never null.
	 */
	public static String getCountryCode(Context context, SyncProfile profile) {
		// An empty stored code counts as unset.
		String code = prefs(context).getString(Preferences.PREF_COUNTRY_CODE, null);
		if (code != null && code.length() > 0) {
			return code;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM's ISO code is compared ignoring case, so "BE" gives "32". A country not in the
		// table falls through to the setting.
		String iso = tm == null ? null : tm.getSimCountryIso();
		if (iso != null) {
			for (String[] entry : CALLING_CODES) {
				if (entry[0].equalsIgnoreCase(iso)) {
					return entry[1];
				}
			}
		}
		return RConf.getStr("DefaultCountryCode", "33");
	}

	public static void setCountryCode(Context context, String countryCode) {
		prefs(context).edit().putString(Preferences.PREF_COUNTRY_CODE, countryCode).commit();
	}

	/**
	 * The phone number the user entered, else the SIM's line number (then obtainFromAPI, when
	 * given, is set to true), else null.
	 */
	public static String getMSISDN(Context context, BooleanHolder obtainFromAPI) {
		if (obtainFromAPI != null) {
			// Reset first, so callers see false on every path except the SIM one.
			obtainFromAPI.value = false;
		}
		String msisdn = prefs(context).getString(Preferences.PREF_MSISDN, null);
		if (msisdn != null && msisdn.length() > 0) {
			return msisdn;
		}
		String line = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			line = tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			line = null;
		}
		if (line == null || line.length() == 0) {
			return null;
		}
		if (obtainFromAPI != null) {
			obtainFromAPI.value = true;
		}
		return line;
	}

	public static void setMSISDN(Context context, String msisdn) {
		prefs(context).edit().putString(Preferences.PREF_MSISDN, msisdn).commit();
	}

	/**
	 * @return the SIM's subscriber id, or null when there is none or the app may not read it
	 */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isCalendarApiSupported() {
		// The CalendarContract provider arrived with API 14.
		return Build.VERSION.SDK_INT >= 14;
	}

	/**
	 * @return true from Android 2.0 (the ContactsContract provider) on
	 */
	public static boolean isNewSDK() {
		return Build.VERSION.SDK_INT >= 5;
	}

	public static String getVersionName(Context context) {
		try {
			// The app's own package is always installed, so the empty fallback is not expected in
			// practice.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void notifyStatusBar(int icon, Context context, int id, String title, String text,
			Class target, boolean targetIsService) {
		notifyStatusBar(icon, context, id, title, text, target, null, targetIsService);
	}

	/**
	 * Shows a notification whose tap starts target, as a service or as an activity, with the extras
	 * (Integer, Boolean, String or int[] values) in its intent. The same id replaces the
	 * notification shown before.
	 */
	public static void notifyStatusBar(int icon, Context context, int id, String title, String text,
			Class target, Hashtable<String, Object> extras, boolean targetIsService) {
		Intent intent = new Intent(context, target);
		if (extras != null) {
			for (Map.Entry<String, Object> extra : extras.entrySet()) {
				Object value = extra.getValue();
				// Values of other types are dropped without notice.
				if (value instanceof Integer) {
					intent.putExtra(extra.getKey(), ((Integer) value).intValue());
				} else if (value instanceof Boolean) {
					intent.putExtra(extra.getKey(), ((Boolean) value).booleanValue());
				} else if (value instanceof String) {
					intent.putExtra(extra.getKey(), (String) value);
				} else if (value instanceof int[]) {
					intent.putExtra(extra.getKey(), (int[]) value);
				}
			}
		}
		// The id doubles as the request code, so notifications with different ids keep separate
		// pending intents, and FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pending = targetIsService
				? PendingIntent.getService(context, id, intent, flags)
				: PendingIntent.getActivity(context, id, intent, flags);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 the builder must name a channel, which has to exist before notify; older
		// versions use the builder without a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					RConf.getStr(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true);
		manager.notify(id, builder.build());
	}

	private static SharedPreferences prefs(Context context) {
		// This is the same preferences file where AndroidSyncProfile keeps the session id.
		return context.getSharedPreferences(Preferences.PREFS_GENERAL, Context.MODE_PRIVATE);
	}
}
