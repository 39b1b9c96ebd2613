/*
 * Same grid and marks as GalleryAdapter, but read from and saved to MediaRestoreStateHandler
 * instead of the backup handler.
 */
package com.norrezo.monrepertoire.adapters;

import android.content.Context;

import com.norrezo.monrepertoire.media.MediaRestoreStateHandler;

/**
 * The grid of the server's media; the marks say what a restore brings back.
 */
public class RestoreGalleryAdapter extends GalleryAdapter {

	public RestoreGalleryAdapter(Context context, int width) {
		super(context, width, MediaRestoreStateHandler.getInstance(context));
	}
}
