/*
 * Shows a cancelable waiting screen that listens for the READ_SMS broadcast for its whole life.
 * The broadcast starts an AsyncSettingsLoader with this activity as callback, so the result
 * arrives in httpDone, which ends the screen on every outcome: a no-connection toast, a login
 * stored in the launcher preferences followed by ScreenMain, or an authentication-failed toast.
 * The receiver is registered in onCreate and unregistered in onDestroy, one to one.
 */
package com.norrezo.monrepertoire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.SyncSettingsHandler;
import com.norrezo.monrepertoire.handler.async.AsyncCallBack;
import com.norrezo.monrepertoire.handler.async.AsyncSettingsLoader;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.MessageHandler;

/**
 * Waits for the seamless authentication SMS. SMSSeamlessAuthReceiver stores the session ID it
 * carries in the profile and sends READ_SMS; the settings are then retrieved with that session ID
 * and, on success, the login is completed as a successful MSISDN login from the login screen is.
 */
public class ScreenSeamlessAuthWaiting extends PCBBaseActivity implements
		AsyncCallBack {

	public static final String READ_SMS = "com.norrezo.monrepertoire.read_sms";

	private final BroadcastReceiver smsReadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.debug("SEAMLESS AUTH SMS READ => RETRIEVING SETTINGS WITH THE SID");
			new AsyncSettingsLoader(ScreenSeamlessAuthWaiting.this,
					ScreenSeamlessAuthWaiting.this).execute();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before setContentView builds the drawer, so it is locked closed while waiting for
		// sign-in.
		isSlideMenuSupported = false;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_seamless_auth_waiting);
		setTitle(RConf.getStr(R.string.account));

		Log.debug("SWITCHING TO SEAMLESS AUTH WAITING SCREEN");

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		IntentFilter filter = new IntentFilter(READ_SMS);
		// From API 33 the flag argument keeps the receiver from being exported to other apps;
		// older releases have only the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			// Sent by the app's own SMS receiver only.
			registerReceiver(smsReadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(smsReadReceiver, filter);
		}
	}

	@Override
	public void httpDone(int action, String reply, int retCode) {
		// A reply arriving after Cancel or another finish is dropped, so no toast or ScreenMain
		// launch follows a screen the user already left.
		if (isFinishing()) {
			return;
		}

		// A null reply or return code 1 counts as no connection; otherwise the reply decides, "0"
		// meaning success and anything else, such as "2", an authentication failure.
		if (reply == null || retCode == 1) {
			MessageHandler.showNoConnectionToast(this);
		} else if ("0".equals(reply)) {
			// As ScreenRegistrationLogin.successfullyLoggedIn for an MSISDN login.
			SharedPreferences.Editor editor = getSharedPreferences(
					"O3SISLauncherPrefs", Context.MODE_PRIVATE).edit();
			editor.putBoolean("hassub", true);
			editor.putString("logged_in_user",
					AndroidEnvironmentHandler.getMSISDN(this, null));
			// commit writes synchronously, so the login is stored before ScreenMain starts.
			editor.commit();

			SyncSettingsHandler.getInstance(this).setLastAuthScheme(this,
					SyncSettingsHandler.AUTH_SEAMLESS);

			startActivity(new Intent(this, ScreenMain.class));
		} else {
			MessageHandler.showAuthenticationFailedToast(this);
		}
		// Reached after all three outcomes.
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(smsReadReceiver);
		super.onDestroy();
	}
}
