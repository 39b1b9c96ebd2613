package com.norrezo.monrepertoire.util;

import android.net.Uri;

/**
 * This class represents the interface to the Calendar Provider of the Android Platform. 
 * 
 * NOTE: This variant uses the "content://com.android.calendar" provider.
 */
public class CalendarApiAdapter22 extends CalendarApiAdapter {

	public CalendarApiAdapter22(){
		accountType = "_sync_account_type";
		accountName = "_sync_account";
		accountDisplayName = "displayName";
		accountAccessLevel = "access_level";
		accountOwner = "ownerAccount";
		// This variant reads account visibility from the hidden column, not visible as in the
		// superclass.
		accountVisibility = "hidden";
		accountSyncEvents = "sync_events";
		callerIsSyncAdapter = "caller_is_syncadapter";
		accessOwner = 700;
		accType = "LOCAL";
		
		colNameId = "_id";
		colNameCalendarId = "calendar_id";
		colNameTitle = "title";
		colNameEventLocation = "eventLocation";
		colNameDescription = "description";
		colNameDTStart = "dtstart";
		colNameDTEnd = "dtend";
		colNameEventTimezone = "eventTimezone";
		colNameRRule = "rrule";
		colNameRDate = "rdate";
		colNameDuration = "duration";
		colNameHasAlarm = "hasAlarm";
		colNameReminderMinutes = "minutes";
		colNameReminderMethod = "method";
		colNameAllDay = "allDay";
		// The superclass leaves this null; here the deleted column is named.
		colNameDeleted = "deleted";

		colNameReminderEventId = "event_id";
		colNameReminderMethod = "method";
		colNameReminderMinutes = "minutes";
		
		// Same paths as the superclass but under the com.android.calendar authority.
		eventsUri = Uri.parse("content://com.android.calendar/events");
		remindersUri = Uri.parse("content://com.android.calendar/reminders");

		calendarsUri = Uri.parse("content://com.android.calendar/calendars");
		colNameCalendarDisplayName = "displayName";
		colNameCalendarVisibility = "selected";
		colNameCalendarSyncAccount = "_sync_account";
		colNameCalendarAccessLevel = "access_level";
	}

}
