package com.norrezo.monrepertoire.util;

import android.net.Uri;

/*
 * This class represents the interface to the Calendar Provider of the Android Platform.
 * 
 * The superclass uses the legacy "content://calendar" provider; subclasses
 * adjust column names and URIs for newer provider versions.
 */
public class CalendarApiAdapter {
	
	/** the respond to the request for the access rights to the default (owner's) account */
	public static final int CAL_ACCESS_RESPOND = 300;
	
	//calendar columns params
	   public String accountType = "account_type";
		public String accountName = "account_name";
		   public String accountDisplayName = "calendar_displayName";
		   public String accountAccessLevel = "calendar_access_level";
		   public String accountOwner = "ownerAccount";
		   public String accountVisibility = "visible";
		   public String accountSyncEvents = "sync_events";
		   public String callerIsSyncAdapter = "caller_is_syncadapter";
		   /**
		    * Matches the value CalendarApiAdapter40 takes from
		    * CalendarContract.Calendars.CAL_ACCESS_OWNER.
		    */
		   public int accessOwner = 700;
		   public String accType = "LOCAL";
		   

	public String colNameId = "_id";
	public String colNameCalendarId = "calendar_id";
	public String colNameTitle = "title";
	public String colNameEventLocation = "eventLocation";
	public String colNameDescription = "description";
	public String colNameDTStart = "dtstart";
	public String colNameDTEnd = "dtend";
	public String colNameEventTimezone = "eventTimezone";
	public String colNameRRule = "rrule";
	public String colNameRDate = "rdate";
	public String colNameDuration = "duration";
	public String colNameHasAlarm = "hasAlarm";
	public String colNameReminderMinutes = "minutes";
	public String colNameReminderMethod = "method";
	public String colNameAllDay = "allDay";
	/**
	 * Null here because this provider has no deleted column. Callers must check for null before
	 * using it.
	 */
	public String colNameDeleted = null;

	public String colNameReminderEventId = "event_id";

	/**
	 * Set only in the constructors, each one for its provider.
	 */
	public Uri eventsUri;
	public Uri remindersUri;

	public Uri calendarsUri;
	public String colNameCalendarDisplayName;
	public String colNameCalendarVisibility;
	public String colNameCalendarSyncAccount;
	public String colNameCalendarAccessLevel;

	/**
	 * Subclass constructors run after this one and overwrite these public fields, so the most
	 * derived class decides the final names and URIs.
	 */
	public CalendarApiAdapter(){
		
		colNameReminderMethod = "method";
		colNameReminderMinutes = "minutes";

		
		
		eventsUri = Uri.parse("content://calendar/events");
		remindersUri = Uri.parse("content://calendar/reminders");

		calendarsUri = Uri.parse("content://calendar/calendars");
		colNameCalendarDisplayName = "displayName";
		colNameCalendarVisibility = "selected";
		colNameCalendarSyncAccount = "_sync_account";
		colNameCalendarAccessLevel = "access_level";
		
	}

}
