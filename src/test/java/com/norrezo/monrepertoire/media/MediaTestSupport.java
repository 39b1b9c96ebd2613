/*
 * Gives the media tests a fake MediaStore whose rows come from two static lists, a session id from
 * the stub server, and a poll loop for work done off the main thread. A test calls
 * installMediaStore first, then adds rows, then starts the code under test and awaits its result.
 * The lists are static and shared by every test in the same JVM. Clearing them in
 * installMediaStore is what keeps rows from one test out of the next.
 */
package com.norrezo.monrepertoire.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * For the media tests: a MediaStore stand-in, waiting for the loaders, a session id of the stub
 * server.
 */
public final class MediaTestSupport {

	/**
	 * Each row must hold four values in the provider's column order: _id, display name, size, MIME
	 * type. A row of another length makes MatrixCursor.addRow throw.
	 */
	public static final List<Object[]> images = new ArrayList<>();
	public static final List<Object[]> videos = new ArrayList<>();

	/** Registers MediaStoreProvider with no rows. */
	public static void installMediaStore() {
		images.clear();
		videos.clear();
		// Registering under authority "media" sends queries on MediaStore content URIs to this
		// provider instead of the platform's.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
	}

	/** Logs in at the stub server's SSO manager (version 2) and gives the session id it made. */
	public static String sessionId(String login, String password) throws IOException {
		StubServer.ensureStarted();
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:18380/ssomanager.osp").openConnection();
		http.setDoOutput(true);
		// The request is header-style "Name: value" lines ended by CRLF. The reply is split the
		// same way, and the first line starting with "SID: " gives the id with its 5-character
		// prefix cut off.
		http.getOutputStream().write(("APIID: AUTH-SETTINGS-RETRIEVE\r\nLogin: " + login + "\r\nPassword: " + password
				+ "\r\nVersion: 2\r\n").getBytes(StandardCharsets.UTF_8));
		for (String line : new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r\n")) {
			if (line.startsWith("SID: ")) return line.substring(5);
		}
		// A reply with no SID line fails the calling test instead of returning null.
		throw new AssertionError("no SID");
	}

	/** Runs the main looper until the condition holds (loaders work on threads of their own). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 250 times, 20 ms apart, so about 5 seconds. Each pass idles the main
		// looper so that callbacks posted there from loader threads run before the condition is
		// checked again.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, since the last pass may have made the condition true.
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/**
	 * Stands in for the platform's MediaStore provider (authority "media"): the rows a test puts in
	 * images / videos, with the columns _id, _display_name, _size, mime_type.
	 */
	public static class MediaStoreProvider extends ContentProvider {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", MediaStore.MediaColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE });
			// Only the URI path chooses the list: a path containing "/video/" gets videos, and any
			// other path gets images. Projection, selection, args and sort order are ignored, so
			// every query returns all rows of that list.
			for (Object[] row : uri.getPath().contains("/video/") ? videos : images) cursor.addRow(row);
			return cursor;
		}

		/**
		 * Returning true lets the provider count as loaded. Writes below change nothing and answer
		 * null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
