/*
 * Shows a non-cancelable yes/no dialog as soon as the activity is created and finishes the
 * activity on either answer. Both answers are recorded in the statistics under the same SMS
 * action, differing only in the last flag; only yes starts the background sync before finishing.
 */
package com.norrezo.monrepertoire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.SMSBroadcastReceiver;
import com.norrezo.monrepertoire.util.PCBStatistics;

/**
 * Asks the user whether the sync the server asked for (server alert SMS, ConfirmAutoSync) may
 * run now. Yes starts it as SMSBroadcastReceiver does without asking.
 */
public class ScreenConfirmServerPush extends Activity {

	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so back or a touch outside cannot close the dialog without an answer
		// being recorded and the activity finished.
		dialog = new AlertDialog.Builder(this)
				.setTitle(RConf.getStr(R.string.notification_title))
				.setMessage(RConf.getStr(R.string.server_push_question))
				.setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						PCBStatistics.getInstance(ScreenConfirmServerPush.this).recordActionSms(PCBStatistics.SMS_SAS, true, true);
						SMSBroadcastReceiver.startBackGroundSync(ScreenConfirmServerPush.this);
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
		// Dismissed here so the dialog is not left attached to a destroyed activity, for example
		// after a rotation.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
