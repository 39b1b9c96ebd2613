/*
 * Drives the sync screen by polling, not callbacks: pollSyncEnd runs on the main looper every
 * POLL_INTERVAL_MS while Syncher reports a sync in progress and, once it stops, shows the result
 * for the status held in currentSyncStatus. That static field is the shared link to whatever wrote
 * it through setCurrentSyncStatus. The single button cancels the sync while it runs and closes the
 * screen once ended is true.
 */
package com.norrezo.monrepertoire;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.Syncher;
import com.norrezo.monrepertoire.util.Log;
import com.syncclient.core.syncml.SyncMLClient;
import com.syncclient.core.syncml.handler.SyncTriggerHandler;

/**
 * Shows a sync or restore while it runs and its end status. Started for Sync now
 * (EXTRA_IS_MANUAL) or a restore (EXTRA_IS_RESTORE) it starts the sync unless one runs already;
 * opened without these it only follows the sync that runs.
 */
public class ScreenSync extends PCBBaseActivity {

	public static final String EXTRA_IS_MANUAL = "screensync_is_manual";
	public static final String EXTRA_IS_RESTORE = "screensync_is_restore";

	/** Syncher type of a sync started by the user. */
	private static final int TYPE_USER = 3;
	private static final long POLL_INTERVAL_MS = 500;

	/**
	 * The status of the running or last sync: set by AndroidSyncThread and by the engine at the
	 * end of a session; -1 before the first.
	 */
	private static volatile int currentSyncStatus = -1;

	private TextView txtStatus;
	private ProgressBar progress;
	private Button btnCancel;
	private boolean isRestore;
	/**
	 * Set once by showResult; it turns the button from cancel into close and makes later
	 * showResult calls do nothing.
	 */
	private boolean ended = false;
	/**
	 * Bound to the main looper so pollSyncEnd can update the views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static void setCurrentSyncStatus(int status) {
		currentSyncStatus = status;
	}

	public static int getCurrentSyncStatus() {
		return currentSyncStatus;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No slide menu while the sync runs.
		isSlideMenuSupported = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_sync);
		txtStatus = (TextView) findViewById(R.id.txtSyncStatus);
		progress = (ProgressBar) findViewById(R.id.progressSync);
		btnCancel = (Button) findViewById(R.id.btnSyncCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ended) {
					finish();
				} else {
					cancelSync();
				}
			}
		});

		isRestore = getIntent().getBooleanExtra(EXTRA_IS_RESTORE, false);
		txtStatus.setText(RConf.getStr(isRestore ? R.string.restore_in_progress : R.string.sync_in_progress));

		// A screen recreated after a configuration change does not start the sync again.
		boolean toStart = savedInstanceState == null
				&& (isRestore || getIntent().getBooleanExtra(EXTRA_IS_MANUAL, false));
		// Checked so a second sync is not started beside one already running; in that case the
		// screen only follows the running one.
		if (toStart && !Syncher.getInstance().isSynchronizing()) {
			startSync();
		}
		// Posted in every case, so a screen that started nothing still shows a result once Syncher
		// is idle, possibly at once with the previous status, or with -1, which maps to the
		// general error.
		handler.post(pollSyncEnd);
	}

	@Override
	protected void onDestroy() {
		// Stops the polling so the runnable does not outlive the activity and touch its views.
		handler.removeCallbacks(pollSyncEnd);
		super.onDestroy();
	}

	private void startSync() {
		Log.debug("ScreenSync: starting a " + (isRestore ? "restore" : "sync"));
		// Marked synchronizing before the thread starts, so the first poll, posted right after,
		// does not find Syncher idle and end the screen at once.
		Syncher.getInstance().setSynchronizing(true);
		Syncher.getInstance().setType(TYPE_USER);
		// Reset so a status left by an earlier sync is not shown as this one's result.
		setCurrentSyncStatus(-1);
		new AndroidSyncThread(SyncMLClient.getInstance(), isRestore, false, getApplicationContext(), false,
				TYPE_USER, -1, System.currentTimeMillis(), 0, null).start();
	}

	/**
	 * The end of a sync, started here or not, is seen when Syncher no longer synchronizes; its
	 * status is then the current one (AndroidSyncThread also ends early, without a callback, when
	 * the settings or the blacklist cannot be retrieved).
	 */
	private final Runnable pollSyncEnd = new Runnable() {
		@Override
		public void run() {
			if (Syncher.getInstance().isSynchronizing()) {
				handler.postDelayed(this, POLL_INTERVAL_MS);
			} else {
				showResult(getCurrentSyncStatus());
			}
		}
	};

	private void cancelSync() {
		SyncTriggerHandler sth = SyncMLClient.getInstance().getSyncTriggerHandler();
		// Without a trigger handler the tap does nothing and the button stays enabled.
		if (sth != null) {
			Log.debug("ScreenSync: user cancels the sync");
			sth.abortSync();
			// Disabled until the sync ends, when showResult enables it again as the close button.
			btnCancel.setEnabled(false);
			txtStatus.setText(RConf.getStr(R.string.sync_cancelling));
		}
	}

	private void showResult(int status) {
		if (ended) {
			return;
		}
		ended = true;
		// Removes a poll posted in the meantime; harmless when called from inside the runnable
		// itself.
		handler.removeCallbacks(pollSyncEnd);
		progress.setVisibility(View.GONE);
		txtStatus.setText(RConf.getStr(getResultText(status, isRestore)));
		btnCancel.setText(RConf.getStr(R.string.sync_btn_close));
		btnCancel.setEnabled(true);
	}

	/**
	 * Maps an end status to a string: status 7 during a restore gives restore_result_cancelled,
	 * status 1 gives the auth-failed text whether restoring or not, and any unlisted status, -1
	 * included, gives the general error. Only success, failure and cancel have restore variants.
	 */
	private static int getResultText(int status, boolean restore) {
		switch (status) {
		case 0:
		case 13:
			return restore ? R.string.restore_result_success : R.string.sync_result_success;
		case 1:
			return R.string.sync_result_auth_failed;
		case 4:
			return R.string.sync_result_settings_error;
		case 5:
		case 11:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			return restore ? R.string.restore_result_failed : R.string.sync_result_failed;
		case 7:
		case 8:
			return restore ? R.string.restore_result_cancelled : R.string.sync_result_cancelled;
		default:
			return R.string.sync_result_general_error;
		}
	}
}
