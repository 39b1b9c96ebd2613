/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.media;

import android.net.Uri;

/**
 * One photo or video, on the device or on the server.
 */
public class MediaItem {

	private final String id;
	private final String name;
	private final long size;
	private final String mimeType;
	private final Uri uri;

	public MediaItem(String id, String name, long size, String mimeType, Uri uri) {
		this.id = id;
		this.name = name;
		this.size = size;
		this.mimeType = mimeType;
		this.uri = uri;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public long getSize() { return size; }
	public String getMimeType() { return mimeType; }
	public Uri getUri() { return uri; }
}
