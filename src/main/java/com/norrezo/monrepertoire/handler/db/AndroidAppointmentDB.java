/*
 * The calendar provider is chosen by platform level on every call: a new adapter is built each
 * time and only its eventsUri field is read.
 */
package com.norrezo.monrepertoire.handler.db;

import android.net.Uri;
import android.os.Build;

import com.norrezo.monrepertoire.util.CalendarApiAdapter;
import com.norrezo.monrepertoire.util.CalendarApiAdapter22;
import com.norrezo.monrepertoire.util.CalendarApiAdapter40;

/**
 * The device's calendar events.
 */
public class AndroidAppointmentDB {

	/**
	 * The events Uri of the calendar provider this platform has: CalendarContract from API 14,
	 * else the com.android.calendar provider.
	 */
	public static Uri getEventsUri() {
		CalendarApiAdapter adapter = Build.VERSION.SDK_INT >= 14 ? new CalendarApiAdapter40() : new CalendarApiAdapter22();
		return adapter.eventsUri;
	}
}
