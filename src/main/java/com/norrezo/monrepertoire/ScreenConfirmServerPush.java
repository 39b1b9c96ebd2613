package com.norrezo.monrepertoire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.services.BackgroundSync;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.syncml.datatypes.SyncProfile;

/**
 * Asks the user whether the sync the server asked for (server alert SMS, ConfirmAutoSync) may
 * run now. Yes starts it as SMSBroadcastReceiver does without asking.
 */
public class ScreenConfirmServerPush extends Activity {

	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new AlertDialog.Builder(this)
				.setTitle(RConf.getStr(R.string.notification_title))
				.setMessage(RConf.getStr(R.string.server_push_question))
				.setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						PCBStatistics.getInstance(ScreenConfirmServerPush.this).recordActionSms(PCBStatistics.SMS_SAS, true, true);
						startBackgroundSync();
						finish();
					}
				})
				.setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						PCBStatistics.getInstance(ScreenConfirmServerPush.this).recordActionSms(PCBStatistics.SMS_SAS, true, false);
						finish();
					}
				})
				.setCancelable(false)
				.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The first try at once, then the auto-retry delays.
	 */
	private void startBackgroundSync() {
		Log.debug("BACKGROUND SYNC STARTED BY ScreenConfirmServerPush");
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();
		int[] retryDelays = RConf.getFeatureAutoRetryValue(profile);
		int[] delays = new int[retryDelays.length + 1];
		System.arraycopy(retryDelays, 0, delays, 1, retryDelays.length);

		Intent i = new Intent(this, BackgroundSync.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.putExtra("noMedia", false);
		i.putExtra("isSas", true);
		i.putExtra("backgroundsync_delay_second", delays);
		i.putExtra("try_again", 0);
		i.putExtra("type_of_trigger", 4);
		startService(i);
	}
}
