/*
 * Groups five string key constants, one each for contacts, images, videos, calendar and sync type.
 */
package com.norrezo.monrepertoire.util;

public interface COS {
	public static final String COS_CONTACTS = "COSContacts";
	public static final String COS_IMAGES = "COSImages";
	public static final String COS_VIDEOS = "COSVideos";
	public static final String COS_CALENDAR = "COSCalendar";
	public static final String COS_SYNC_TYPE = "COSSyncType";
}
