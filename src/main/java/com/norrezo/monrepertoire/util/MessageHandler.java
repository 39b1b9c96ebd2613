/*
 * showToast() either shows the toast at once or posts it to the main looper. The two helpers only
 * pick a customized string from RConf and the long duration.
 */
package com.norrezo.monrepertoire.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norrezo.monrepertoire.R;
import com.norrezo.monrepertoire.customization.RConf;

/**
 * Shows toasts, from any thread.
 */
public class MessageHandler {

	/**
	 * Called off the main thread, the toast is posted to the main looper.
	 */
	public static void showToast(final Context context, final String text, final int duration) {
		// Comparing loopers identifies the main thread; a background thread with no looper gets
		// null and takes the posting branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static void showNoConnectionToast(Context context) {
		showToast(context, RConf.getStr(R.string.toast_no_connection), Toast.LENGTH_LONG);
	}

	public static void showAuthenticationFailedToast(Context context) {
		showToast(context, RConf.getStr(R.string.toast_authentication_failed), Toast.LENGTH_LONG);
	}
}
