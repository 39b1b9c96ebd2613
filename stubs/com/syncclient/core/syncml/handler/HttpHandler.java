/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.handler;

import com.syncclient.core.mobile.datatypes.IntHolder;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * HTTP transport the platform provides to the core.
 */
public interface HttpHandler {

	/**
	 * Posts reqLen bytes of req to url with the headers; the body of the reply is written to reply,
	 * its length to replyLen and the HTTP status (or -1 when no server answered) to resultCode.
	 */
	void postAsyncEx(String url, byte[] req, int reqLen, ByteArrayOutputStream reply,
			IntHolder replyLen, IntHolder resultCode, Hashtable<String, String> headers);

	Hashtable<String, String> getDefaultHeader();
}
