/*
 * Maps each core storage key to one file, whose name is the URL-encoded key. retrieve reads the
 * whole file and returns null when it is missing or unreadable. store writes through a temporary
 * file and throws on failure. Both methods are synchronized on the handler, so a read never sees a
 * half-written store from the same instance.
 */
package com.norrezo.monrepertoire.handler;

import android.content.Context;

import com.norrezo.monrepertoire.util.Log;
import com.syncclient.core.syncml.handler.StorageHandler;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The core's storage: one file per key in the app's "storage" folder. Not SharedPreferences,
 * because a user switch clears every preference file while the profiles must stay.
 */
public class AndroidPersistentStorageHandler extends StorageHandler {

	private final File folder;

	public AndroidPersistentStorageHandler(Context context) {
		// The folder is created only when store first writes.
		folder = new File(context.getFilesDir(), "storage");
	}

	@Override
	public synchronized byte[] retrieve(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				data.write(buffer, 0, read);
			}
			return data.toByteArray();
		} catch (IOException e) {
			Log.debug("AndroidPersistentStorageHandler: cannot read " + key + ": " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Writes a new file and renames it over the old one, so a failed write leaves the old data.
	 */
	@Override
	public synchronized void store(String key, byte[] data) {
		File file = file(key);
		// Null data deletes the key, and retrieve then gives null.
		if (data == null) {
			file.delete();
			return;
		}
		folder.mkdirs();
		// The temporary file sits beside the target so the rename stays in one folder.
		File temp = new File(folder, file.getName() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			out.write(data);
			out.close();
			out = null;
			// On Android, renameTo replaces an existing target, switching the data in one step.
			if (!temp.renameTo(file)) {
				throw new IOException("cannot rename " + temp);
			}
		} catch (IOException e) {
			close(out);
			temp.delete();
			// Unlike retrieve, failures reach the caller as an unchecked exception, after the
			// temporary file is removed.
			throw new IllegalStateException("Cannot store " + key, e);
		}
	}

	private File file(String key) {
		try {
			// Encoding turns any key into a single file name, for example "a/b" into "a%2Fb".
			return new File(folder, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
