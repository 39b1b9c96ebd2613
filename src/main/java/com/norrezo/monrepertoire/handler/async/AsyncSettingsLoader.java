/*
 * Each execute() call starts a new thread that asks the SyncSettingsHandler singleton for the
 * settings of its current auth scheme. It hands the whole response to SyncApp, maps the response's
 * return code to a reply and a retCode, and posts a single httpDone call to the main looper. The
 * context and callback are fixed at construction, so repeated calls run independently and each
 * produces its own callback.
 */
package com.norrezo.monrepertoire.handler.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrezo.monrepertoire.SyncApp;
import com.norrezo.monrepertoire.handler.SyncSettingsHandler;
import com.norrezo.monrepertoire.util.SettingsResponseObject;

/**
 * Retrieves the server settings for the current authentication scheme on a background thread and
 * tells the callback on the UI thread: reply "0" on success, "1" when the authentication failed,
 * retCode 1 (and no reply) when no server answered, an empty reply for any other error.
 */
public class AsyncSettingsLoader {

	/**
	 * This value is passed as the action of every httpDone call, so a callback that also serves
	 * other exchanges can tell this one apart.
	 */
	public static final int ACTION_RETRIEVE_SETTINGS = 1;

	private final Context context;
	private final AsyncCallBack callback;

	public AsyncSettingsLoader(Context context, AsyncCallBack callback) {
		this.context = context;
		this.callback = callback;
	}

	public void execute() {
		// The handler is created on the calling thread but bound to the main looper, so the post
		// below reaches the UI thread whichever thread called execute().
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				SyncSettingsHandler handler = SyncSettingsHandler.getInstance(context);
				SettingsResponseObject response = handler.retrieveSettings(handler
						.getCurrentAuthScheme());
				// This runs before the return code is mapped, so the alert is recorded for every
				// outcome, a network error included.
				SyncApp.setServerAlert(response);

				final String reply;
				final int retCode;
				if (response.returnCode == SyncSettingsHandler.NETWORK_ERROR) {
					reply = null;
					retCode = 1;
				} else if (response.returnCode == SyncSettingsHandler.SUCCESS
						|| response.returnCode == SyncSettingsHandler.AUTHENTICATION_FAILED) {
					reply = String.valueOf(response.returnCode);
					retCode = 0;
				} else {
					// No digit in it: shown as the general error.
					reply = "";
					retCode = 0;
				}

				uiHandler.post(new Runnable() {
					public void run() {
						callback.httpDone(ACTION_RETRIEVE_SETTINGS, reply, retCode);
					}
				});
			}
		}).start();
	}
}
