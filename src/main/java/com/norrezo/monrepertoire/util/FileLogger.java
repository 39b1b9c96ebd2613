/*
 * A single static synchronized log() opens, writes and closes the file on every call, so callers
 * within the process never interleave lines and no file stays open between calls.
 */
package com.norrezo.monrepertoire.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes trace lines to files on the external storage.
 */
public class FileLogger {

	/**
	 * Writes one line, "timestamp text", to the file at the external storage directory + path,
	 * making its folder when missing.
	 *
	 * @param mode 1 appends to the file, any other value replaces its content
	 */
	public static synchronized void log(String text, String path, int mode) {
		// path is appended as text, not joined as a path, so it has to start with a separator, for
		// example "/app/trace.txt".
		File file = new File(Environment.getExternalStorageDirectory() + path);
		File folder = file.getParentFile();
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, mode == 1);
			writer.write(time + " " + text + "\n");
		} catch (IOException e) {
			Log.debug("FileLogger: cannot write " + file + ": " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
