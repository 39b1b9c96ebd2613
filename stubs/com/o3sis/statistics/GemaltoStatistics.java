/*
 * Stand-in for the vendor's usage statistics SDK (com.o3sis.statistics), which no registry serves.
 */
package com.o3sis.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Buffers recorded actions and posts them, one request per action, to each action's URL.
 * The buffer is sent when it holds maxBuffer actions, when dispatchInterval seconds have passed
 * since the last send, or on forceSend(). A post that fails is tried again up to
 * maxConnectionRetry times, then the action is dropped.
 */
public class GemaltoStatistics {

	private static final String PREFS_NAME = "statistics_sdk";
	private static final String PREF_KEY_CID = "cid";
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Client id: made once per installation, kept in the preferences, set by the constructor.
	 */
	public static String CID;

	private final String authToken;
	private final String appVersion;
	private final int siteID;
	private final int maxBuffer;
	private final int maxConnectionRetry;
	private final long dispatchIntervalMs;

	private boolean enabled;
	private long lastSend;
	private final List<String[]> buffer = new ArrayList<String[]>();

	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "statistics-sender");
			thread.setDaemon(true);
			return thread;
		}
	});

	public GemaltoStatistics(Context context, String authToken, String appVersion, int siteID,
			int maxBuffer, int maxConnectionRetry, int dispatchInterval) {
		this.authToken = authToken;
		this.appVersion = appVersion;
		this.siteID = siteID;
		this.maxBuffer = maxBuffer;
		this.maxConnectionRetry = maxConnectionRetry;
		this.dispatchIntervalMs = dispatchInterval * 1000L;
		lastSend = System.currentTimeMillis();

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String cid = prefs.getString(PREF_KEY_CID, null);
		if (cid == null) {
			cid = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_KEY_CID, cid).commit();
		}
		CID = cid;
	}

	public synchronized void enable() {
		enabled = true;
	}

	public synchronized boolean isEnable() {
		return enabled;
	}

	/**
	 * Buffers one action (only when enabled). customInfos maps an info number to its parts, e.g.
	 * "1" -> {"Network", "Wifi"}, sent as info1=Network:Wifi.
	 */
	public synchronized void recordAction(String name, String url,
			Hashtable<String, String[]> customInfos, long duration) {
		if (!enabled) {
			return;
		}
		buffer.add(new String[] { url, buildBody(customInfos, duration) });
		if (buffer.size() >= maxBuffer
				|| System.currentTimeMillis() - lastSend >= dispatchIntervalMs) {
			send();
		}
	}

	/**
	 * Sends what is buffered.
	 */
	public synchronized void forceSend() {
		send();
	}

	private void send() {
		lastSend = System.currentTimeMillis();
		if (buffer.isEmpty()) {
			return;
		}
		final List<String[]> actions = new ArrayList<String[]>(buffer);
		buffer.clear();
		sender.execute(new Runnable() {
			@Override
			public void run() {
				for (String[] action : actions) {
					for (int attempt = 0; attempt <= maxConnectionRetry; attempt++) {
						if (post(action[0], action[1])) {
							break;
						}
					}
				}
			}
		});
	}

	private String buildBody(Hashtable<String, String[]> customInfos, long duration) {
		StringBuilder body = new StringBuilder();
		body.append("siteId=").append(siteID);
		body.append("&token=").append(encode(authToken));
		body.append("&appVersion=").append(encode(appVersion));
		body.append("&cid=").append(encode(CID));
		body.append("&duration=").append(duration);
		if (customInfos != null) {
			// Sorted by info number so the body reads the same each time.
			for (Map.Entry<String, String[]> info : new TreeMap<String, String[]>(customInfos).entrySet()) {
				StringBuilder value = new StringBuilder();
				for (String part : info.getValue()) {
					if (value.length() > 0) {
						value.append(':');
					}
					value.append(part);
				}
				body.append("&info").append(encode(info.getKey())).append('=')
						.append(encode(value.toString()));
			}
		}
		return body.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return true when the server answered 2xx
	 */
	private static boolean post(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				InputStream in = connection.getInputStream();
				while (in.read() != -1) {
				}
				in.close();
				return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
