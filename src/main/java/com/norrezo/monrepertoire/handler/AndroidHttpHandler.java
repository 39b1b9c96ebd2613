/*
 * HTTP transport whose single method blocks despite its name. It opens a connection, through the
 * proxy from Defaults when one is set, sends the request body and reads the reply into the
 * caller's stream. Status and length come back through the holders. It counts every request and
 * reports bytes both ways to PerfLogger.
 */
package com.norrezo.monrepertoire.handler;

import android.content.Context;

import com.norrezo.monrepertoire.localization.Defaults;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PerfLogger;
import com.syncclient.core.mobile.datatypes.IntHolder;
import com.syncclient.core.syncml.handler.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * HTTP transport for the sync core and the blacklist download: one blocking POST per call.
 */
public class AndroidHttpHandler implements HttpHandler {

	/**
	 * Requests made since AndroidSyncThread reset it at the start of a sync.
	 */
	public static int syncHttpCount = 0;

	private static final int TIMEOUT_MS = 60000;

	private Context context;

	public AndroidHttpHandler(Context context) {
		this.context = context;
	}

	/**
	 * The reply body (the error body for an HTTP error status) goes to reply. resultCode is the
	 * HTTP status, or -1 when no server answered; replyLen is then 0.
	 */
	@Override
	public void postAsyncEx(String url, byte[] req, int reqLen, ByteArrayOutputStream reply,
			IntHolder replyLen, IntHolder resultCode, Hashtable<String, String> headers) {
		// The count also rises for requests that then fail.
		syncHttpCount++;
		// Preset, so any failure path reports -1 and 0.
		resultCode.value = -1;
		replyLen.value = 0;
		HttpURLConnection connection = null;
		try {
			int proxyPort = Defaults.PROXY_PORT(context);
			// A port of -1 means no proxy.
			if (proxyPort != -1) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Defaults.PROXY_HOST(), proxyPort));
				connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			} else {
				connection = (HttpURLConnection) new URL(url).openConnection();
			}
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Needed to send a request body.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			if (headers != null) {
				for (Iterator<String> it = headers.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					connection.setRequestProperty(key, headers.get(key));
				}
			}
			OutputStream out = connection.getOutputStream();
			out.write(req, 0, reqLen);
			// The body must be fully written and closed before the response code is read.
			out.close();
			PerfLogger.dataExchanged(reqLen, true);

			int code = connection.getResponseCode();
			// getErrorStream can be null; the status is then reported with an empty reply.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			int received = 0;
			if (in != null) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					reply.write(buffer, 0, read);
					received += read;
				}
				in.close();
			}
			PerfLogger.dataExchanged(received, false);
			replyLen.value = received;
			resultCode.value = code;
		} catch (IOException e) {
			Log.debug("AndroidHttpHandler: POST to " + url + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public Hashtable<String, String> getDefaultHeader() {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// Callers send this as the SyncML content type unless they pass their own headers.
		headers.put("Content-Type", "application/vnd.syncml+xml");
		return headers;
	}
}
