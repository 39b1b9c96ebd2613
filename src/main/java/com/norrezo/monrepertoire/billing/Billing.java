/*
 * Fetches a pricing body over HTTP and parses it in two separate steps: getBillingInfo makes the
 * request, with retries, and wraps the outcome in a Response, and createBillingMessage turns a
 * body into the text to show. maxRetryCount starts at 0, so without a setMaxRetryCount call
 * getBillingInfo tries only once.
 */
package com.norrezo.monrepertoire.billing;

import android.content.Context;

import com.gemalto.cnslibrary.request.Response;
import com.norrezo.monrepertoire.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads the user's pricing info from the pricing server: "Mode: subscription" for a subscribed
 * user, else "Mode: price" and "Message: &lt;the offer's text&gt;", one "Name: Value" a line.
 */
public class Billing {

	private static final String MODE_SUBSCRIPTION = "subscription";

	private final String url;
	private int maxRetryCount;

	public Billing(Context context, String url) {
		this.url = url;
	}

	/** How many times a failed request is tried again. */
	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	/**
	 * GETs url?sid=..., trying again up to the max retry count while it fails (no answer or not
	 * 200). Never null: when every try failed, the status is -1 and the body null.
	 */
	public Response getBillingInfo(String sid) {
		// A maxRetryCount of 2 gives three tries: attempts 0, 1 and 2.
		for (int attempt = 0; attempt <= maxRetryCount; attempt++) {
			HttpURLConnection connection = null;
			try {
				// The sid is URL-encoded so characters such as spaces or & cannot break the query.
				connection = (HttpURLConnection) new URL(url + "?sid=" + URLEncoder.encode(sid, "UTF-8")).openConnection();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					for (int n; (n = in.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
					return new Response(HttpURLConnection.HTTP_OK, body.toString("UTF-8"));
				}
				Log.debug("Billing: pricing info answered " + connection.getResponseCode());
			} catch (Exception e) {
				Log.debug("Billing: pricing info failed: " + e);
			} finally {
				// Disconnected on every path, including the return from inside the try.
				if (connection != null) connection.disconnect();
			}
		}
		return new Response(-1, null);
	}

	/**
	 * "subscription" for the subscription mode, the Message text for the price mode, null for no
	 * body or another mode.
	 */
	public String createBillingMessage(String body) {
		if (body == null) return null;
		String mode = null;
		String message = null;
		// Splits on \n or \r\n and skips lines without a colon; text after the first colon stays
		// in the value, so "Message: Pay: 2 EUR" gives "Pay: 2 EUR". A repeated name keeps its
		// last value.
		for (String line : body.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) continue;
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Mode")) mode = value;
			else if (name.equalsIgnoreCase("Message")) message = value;
		}
		// Mode is matched ignoring case; price mode without a Message line returns null.
		if (MODE_SUBSCRIPTION.equalsIgnoreCase(mode)) return MODE_SUBSCRIPTION;
		if ("price".equalsIgnoreCase(mode)) return message;
		return null;
	}
}
