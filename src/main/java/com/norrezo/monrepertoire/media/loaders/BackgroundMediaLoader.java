/*
 * Base of the media loaders: a subclass's load() runs on a fresh thread and hands items to
 * deliver(), which posts each one to the main looper, so the listener only runs on the UI thread.
 * The two helpers read either a MediaStore collection or a tab-separated listing from the media
 * server. The volatile stopped flag is shared between threads: the read loops check it to end
 * early, and every posted runnable checks it again before calling the listener.
 */
package com.norrezo.monrepertoire.media.loaders;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.util.Log;
import com.syncclient.core.media.MediaItem;
import com.syncclient.core.media.MediaLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads on a thread of its own and hands every item, then null, then onAllMediaLoaded to the
 * listener on the main thread. A failure ends the loading with the end calls. After stop()
 * nothing more reaches the listener.
 */
abstract class BackgroundMediaLoader extends MediaLoader {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean stopped;

	BackgroundMediaLoader(Context context, MediaLoadedListener listener) {
		super(context, listener);
	}

	/** Runs on the loader's thread and passes each item to deliver(). */
	abstract void load() throws Exception;

	@Override
	public void start() {
		new Thread() {
			@Override
			public void run() {
				try {
					load();
				} catch (Exception e) {
					Log.debug("Media loading failed: " + e);
				}
				// This runs whether load() returned or threw, so the listener always gets the null
				// end marker and then onAllMediaLoaded. Both go through the same main-looper
				// queue, so they arrive after every item already posted.
				deliver(null);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!stopped) listener.onAllMediaLoaded();
					}
				});
			}
		}.start();
	}

	@Override
	public void stop() {
		stopped = true;
	}

	void deliver(final MediaItem media) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!stopped) listener.onMediaLoaded(media);
			}
		});
	}

	/**
	 * The items of a MediaStore collection; ids are idPrefix + the row's _ID.
	 */
	void loadMediaStore(Uri collection, String idPrefix) {
		String[] projection = { BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE };
		Cursor cursor = context.getContentResolver().query(collection, projection, null, null, null);
		// A null cursor delivers no items; start() still sends the end calls.
		if (cursor == null) return;
		try {
			while (!stopped && cursor.moveToNext()) {
				long id = cursor.getLong(0);
				deliver(new MediaItem(idPrefix + id, cursor.getString(1), cursor.getLong(2),
						cursor.getString(3), ContentUris.withAppendedId(collection, id)));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The user's media of the given type ("image" or "video") on the media server, one a line:
	 * id, name, size, mime type, tab separated.
	 */
	void loadServerMedia(String type) throws Exception {
		// A missing selected profile or a null session id throws here, and start() catches that as
		// a failed load that delivered nothing.
		String sid = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile().getSSOSessionID(context);
		URL url = new URL(RConf.getMediaLibValue("MediaServerURL", null) + "?type=" + type
				+ "&sid=" + URLEncoder.encode(sid, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while (!stopped && (line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				// Lines with fewer than four fields are skipped. A size that is not a number
				// throws NumberFormatException and ends the whole load, with earlier items already
				// delivered. Example: "42\tbeach.jpg\t1024\timage/jpeg" gives id "42", size 1024
				// and no content Uri.
				if (fields.length < 4) continue;
				deliver(new MediaItem(fields[0], fields[1], Long.parseLong(fields[2].trim()), fields[3], null));
			}
		} finally {
			connection.disconnect();
		}
	}
}
