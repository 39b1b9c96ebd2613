/*
 * Fills the adapter's column names and URIs from the platform CalendarContract constants instead
 * of literal strings. The superclass constructor first sets the legacy values, and this
 * constructor then replaces each of them. @TargetApi only silences the lint API check;
 * CalendarContract exists from API level 14 onward, so this class must only be created on such
 * devices.
 */
package com.norrezo.monrepertoire.util;

import android.annotation.TargetApi;
import android.provider.CalendarContract;

/**
 * This class represents the interface to the Calendar Provider of the Android Platform. 
 * 
 * NOTE: This class uses CalendarContract, available from Android API14.
 */

@TargetApi(14) 
public class CalendarApiAdapter40 extends CalendarApiAdapter {
	
	public CalendarApiAdapter40(){
		
		accountType = CalendarContract.CalendarEntity.ACCOUNT_TYPE;	
		accountName = CalendarContract.CalendarEntity.ACCOUNT_NAME;	
		accountDisplayName = CalendarContract.CalendarEntity.CALENDAR_DISPLAY_NAME;	
		accountAccessLevel = CalendarContract.CalendarEntity.CALENDAR_ACCESS_LEVEL;
		accountOwner = CalendarContract.Calendars.OWNER_ACCOUNT;
		// Both visibility fields use the contract's VISIBLE column here, unlike the hidden and
		// selected columns of the other adapters.
		accountVisibility = CalendarContract.CalendarEntity.VISIBLE;
		accountSyncEvents = CalendarContract.CalendarEntity.SYNC_EVENTS;
		callerIsSyncAdapter = CalendarContract.CALLER_IS_SYNCADAPTER;
		// CAL_ACCESS_OWNER is 700, the same value the other adapters set as a literal.
		accessOwner = CalendarContract.Calendars.CAL_ACCESS_OWNER;
		// The contract's local account type, matching the LOCAL literal used by the other
		// adapters.
		accType = CalendarContract.ACCOUNT_TYPE_LOCAL;
		//Entity
		colNameId = CalendarContract.Events._ID;
		//Event
		colNameCalendarId = CalendarContract.Events.CALENDAR_ID;	
		colNameTitle = CalendarContract.Events.TITLE;	
		colNameEventLocation = CalendarContract.Events.EVENT_LOCATION;
		colNameDescription = CalendarContract.Events.DESCRIPTION;	
		colNameDTStart = CalendarContract.Events.DTSTART;	
		colNameDTEnd = CalendarContract.Events.DTEND;
		colNameEventTimezone = CalendarContract.Events.EVENT_TIMEZONE;
		colNameRRule = CalendarContract.Events.RRULE;							
		colNameRDate = CalendarContract.Events.RDATE;
		colNameDuration = CalendarContract.Events.DURATION;
		colNameHasAlarm = CalendarContract.Events.HAS_ALARM;
		colNameAllDay = CalendarContract.Events.ALL_DAY;
		colNameDeleted = CalendarContract.Events.DELETED;
		colNameReminderEventId = CalendarContract.Reminders.EVENT_ID;
		colNameReminderMinutes = CalendarContract.Reminders.MINUTES;
		colNameReminderMethod = CalendarContract.Reminders.METHOD;
				
		// Contract URIs under the com.android.calendar authority, as in the API 22 adapter.
		eventsUri = CalendarContract.Events.CONTENT_URI;
		remindersUri = CalendarContract.Reminders.CONTENT_URI;

		calendarsUri = CalendarContract.Calendars.CONTENT_URI;
		colNameCalendarDisplayName = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
		colNameCalendarVisibility = CalendarContract.Calendars.VISIBLE;
		// The calendar sync account maps to ACCOUNT_NAME, the same column as accountName above.
		colNameCalendarSyncAccount = CalendarContract.Calendars.ACCOUNT_NAME;
		colNameCalendarAccessLevel = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
	}

}
