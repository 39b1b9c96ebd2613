/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml;

import android.content.Context;
import android.util.Base64;

import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.handler.StorageHandler;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;
import com.syncclient.core.syncml.handler.SyncTriggerHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Plain stand-in for the sync engine: it opens a session with the SyncML server of the selected
 * profile (credentials or SSO session checked by the server) and reports the end status. It moves no data.
 */
public class SyncMLClient {

	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_AUTHENTICATION_FAILED = 1;
	public static final int STATUS_ABORTED = 8;
	public static final int STATUS_SERVER_NOT_REACHED = 11;

	/**
	 * Receives the end status of each sync.
	 */
	public interface SyncStatusListener {
		void onSyncStatus(int status);
	}

	private static SyncMLClient instance;

	private final SyncTriggerHandler syncTriggerHandler = new SyncTriggerHandler();
	private SyncStatusListener listener;
	private long size;

	public static synchronized SyncMLClient getInstance() {
		if (instance == null) {
			instance = new SyncMLClient();
		}
		return instance;
	}

	public SyncTriggerHandler getSyncTriggerHandler() {
		return syncTriggerHandler;
	}

	public void setSyncStatusListener(SyncStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs one session on the calling thread; the status goes to the registered listener.
	 */
	public void initiateSync(boolean suspend, boolean resume, boolean refresh, boolean noMedia,
			Context context, int type, int typeOfTrigger) {
		size = 0;
		StorageHandler storage = StorageHandlerFactory.getStorageHandler(context);
		SyncProfile profile = storage.loadSelectedProfile();
		int status = syncTriggerHandler.isSyncAborted() ? STATUS_ABORTED : runSession(profile, refresh, context);
		if (status == STATUS_SUCCESS && syncTriggerHandler.isSyncAborted()) {
			status = STATUS_ABORTED;
		}
		if (status == STATUS_SUCCESS) {
			profile.setSyncEnd(new Date());
			storage.saveProfile(profile);
		}
		if (listener != null) {
			listener.onSyncStatus(status);
		}
	}

	/**
	 * Opens the session with the profile's login and password, or with its SSO session id when it
	 * has no login.
	 */
	private int runSession(SyncProfile profile, boolean refresh, Context context) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(profile.getSyncMLURL()).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/vnd.syncml+xml");
			String login = profile.getLogin();
			if (login == null || login.length() == 0) {
				connection.setRequestProperty("Authorization", "SID " + profile.getSSOSessionID(context));
			} else {
				String credentials = login + ":" + profile.getPassword();
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			byte[] request = ("<SyncML><SyncHdr><VerProto>SyncML/1.2</VerProto></SyncHdr><SyncBody><Alert><Data>"
					+ (refresh ? 205 : 200) + "</Data></Alert><Final/></SyncBody></SyncML>").getBytes("UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				return STATUS_AUTHENTICATION_FAILED;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				return STATUS_SERVER_NOT_REACHED;
			}
			InputStream in = connection.getInputStream();
			size = request.length;
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				size += read;
			}
			in.close();
			return STATUS_SUCCESS;
		} catch (IOException e) {
			return STATUS_SERVER_NOT_REACHED;
		}
	}

	public void cleanStreams() {
	}

	/**
	 * Nothing of the profile's data stores is changed by this engine, so there is nothing to undo.
	 */
	public void recoverOriginalDataStoreItemState(SyncProfile profile) {
	}

	/**
	 * @return bytes exchanged in the last session
	 */
	public long size() {
		return size;
	}
}
