/*
 * Decides whether a background sync may start now, later or not at all. A caller uses one of the
 * static start methods, which pack the trigger, delay array, retry index and refresh options into
 * intent extras. handleCommand reads those extras back into fields, and checkAutoSync either runs
 * performAutoSyncFlow at once or schedules it on a one-shot Timer. performAutoSyncFlow checks
 * terms, battery and roaming through SyncPrecautions, then either hands the same values to the
 * BackgroundSync service or posts a notification. The timer is static and shared by every
 * instance, so each new request with an intent cancels any delayed run still pending.
 */
package com.norrezo.monrepertoire.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norrezo.monrepertoire.R;
import com.norrezo.monrepertoire.ScreenMain;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.services.BackgroundSync;
import com.norrezo.monrepertoire.services.SyncPrecautions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This service checks the sync precautions before a background sync:
 * 1. If user accepted t and c
 * 2. If battery is fine
 * 3. If the device is roaming without wifi, whether roaming blocks the sync
 *
 * If all checks pass, it starts the background sync, optionally after a delay;
 * otherwise it may show a notification.
 */
public class BackgroundSyncThread extends Service {

	private Context context = BackgroundSyncThread.this;
	/**
	 * When true, a failed terms check or a guarded roaming state posts a notification; when false,
	 * those cases end silently.
	 */
	private boolean showWarning = false;
	private boolean isRefresh;
	private HashMap<Integer, Boolean> isRefreshOptions;
	/**
	 * Delay in seconds for each retry attempt, indexed by noOfAutoRetry; null means run without
	 * delay. Example: {0, 30, 120} with noOfAutoRetry 1 waits 30 seconds.
	 */
	private int[] delaySecond; 
	private int type;
	/**
	 * Index into delaySecond; whenever delaySecond is non-null it must be below its length, or the
	 * lookup throws ArrayIndexOutOfBoundsException.
	 */
	private int noOfAutoRetry;
	private int typeOfTrigger;

	/**
	 * Both the roaming and the terms notification below are posted under this one id.
	 */
	public static final int AUTO_SYNC_PROMOTION_NOTIF_ID = 43653;

	/**
	 * Extra keys written by start and read back by handleCommand; the two sides must stay in step.
	 */
	public static final String TYPE = "backgroundsyncthread.type";
	public static final String IS_REFRESH = "backgroundsyncthread.isrefresh";
	public static final String IS_REFRESH_OPTIONS = "backgroundsyncthread.isrefresh.options";
	public static final String DELAY_SECOND = "backgroundsyncthread.second";
	public static final String NO_OF_AUTO_RETRY = "backgroundsyncthread.try_again";
	public static final String TYPE_OF_TRIGGER = "backgroundsyncthread.type_of_trigger";
	public static final String SHOW_WARNING = "backgroundsyncthread.show_warning";
	public static final String TRIGGER = "backgroundsyncthread.trigger";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs handleCommand on a new thread instead of the caller's. onStartCommand below is
	 * overridden without calling super, so the platform's default onStartCommand never forwards
	 * here.
	 */
	@Override
	public void onStart(final Intent intent, int startId) {
		new Thread() {
			@Override
			public void run() {
				handleCommand(intent);
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so handleCommand runs again with the same extras.
		return START_REDELIVER_INTENT;
	}

	private void handleCommand(Intent intent) {
		if (intent != null) {
			isRefresh = intent.getBooleanExtra(IS_REFRESH, false);
			// Unchecked cast; null when the extra is absent, which start produces whenever
			// isRefresh is false.
			isRefreshOptions = (HashMap<Integer, Boolean>) intent.getSerializableExtra(IS_REFRESH_OPTIONS);
			noOfAutoRetry = intent.getIntExtra(NO_OF_AUTO_RETRY, 0);
			type = intent.getIntExtra(TYPE, 0);
			// Missing values default to -1, like the TRIGGER extra read below.
			typeOfTrigger = intent.getIntExtra(TYPE_OF_TRIGGER, -1);
			showWarning = intent.getBooleanExtra(SHOW_WARNING, false);

			// Any runtime failure while reading the array is treated the same as no delay.
			try{
				delaySecond = intent.getIntArrayExtra(DELAY_SECOND);
			} catch (RuntimeException re) {
				delaySecond = null;
			}

			checkAutoSync(intent.getIntExtra(TRIGGER, -1));
		}
	}
	
	/**
	 * Static and shared across instances; null whenever no delayed run is pending.
	 */
	public static Timer timer;
	
	private void startTimer(final int trigger) {
		cancelTimer();
		Calendar c = Calendar.getInstance();
		
		// Example: delaySecond {0, 60} with noOfAutoRetry 1 schedules the run 60,000 ms from now.
		c.add(Calendar.MILLISECOND, delaySecond[noOfAutoRetry] * 1000);

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs once: its timer and thread end here.
				cancelTimer();
				performAutoSyncFlow(trigger);
			}
		}, c.getTime());

		Log.debug("BackgroundSyncThread: start a timer " + delaySecond[noOfAutoRetry]);
	}
	
	/**
	 * Returns true only if a timer existed. Cancelling discards its task if it has not run yet.
	 */
	public static boolean cancelTimer() {
		boolean cancelled = false;
		if (timer != null) {
			timer.cancel();
			timer = null; // prepare for garbage collection
			cancelled = true;
		}
		return cancelled;
	}

	private void checkAutoSync(int trigger) {
		cancelTimer();

		// A request that arrives while a sync runs is dropped, not queued or rescheduled.
		if (SyncPrecautions.isSyncRunning()) {
			return;
		}

		// A zero or negative delay runs the flow at once on the current thread. Example: {0, 30}
		// with retry index 0 runs immediately.
		if (delaySecond == null || delaySecond[noOfAutoRetry] <= 0) {
			performAutoSyncFlow(trigger);
			return;
		}

		startTimer(trigger);
	}

	/**
	 * The checks run in this order: terms, then battery, then network. A sync starts when wifi is
	 * up, when the device is not roaming, or when roaming is not guarded (SyncOnRoaming off).
	 * Otherwise at most a roaming notification is shown.
	 */
	private void performAutoSyncFlow(int trigger) {
		if (!SyncPrecautions.isTandCaccepted(context)) {
			if (showWarning) {
				showTnCNotification();
			}
		} else if (!SyncPrecautions.isBatteryOK(context)) {
			// battery too low: no sync
		} else if (SyncPrecautions.isWifiConnected(context) ||
				!SyncPrecautions.isRoaming(context) ||
				!SyncPrecautions.isRoamingEnabled()) {
			startBackgroundSync(trigger);
		} else if (SyncPrecautions.isRoamingDefaultEnabled(context) && showWarning) {
			showRoamingNotification();
		}
	}

	/**
	 * Forwards the received values under BackgroundSync's own key names; noMedia and isSas are
	 * always false from here.
	 */
	private void startBackgroundSync(int trigger) {
		Intent i = new Intent(context, BackgroundSync.class);
		i.putExtra("noMedia", false);
		i.putExtra("isSas", false);
		i.putExtra("trigger", trigger);
		i.putExtra("try_again", noOfAutoRetry);
		// Left out when null, so BackgroundSync then receives no delay array at all.
		if (delaySecond != null) {
			i.putExtra("backgroundsync_delay_second", delaySecond);
		}
		i.putExtra("isRefresh", isRefresh);
		i.putExtra("isRefresh_options", isRefreshOptions);
		i.putExtra("type", type);
		i.putExtra("type_of_trigger", typeOfTrigger);
		
		context.startService(i);
	}

	private void showRoamingNotification() {
		String message = RConf.getStr(R.string.conf_roaming_question);
		String title = RConf.getStr(R.string.notification_title);
		AndroidEnvironmentHandler.notifyStatusBar(
										android.R.drawable.stat_notify_sync,
		                                context,
		                               	AUTO_SYNC_PROMOTION_NOTIF_ID,
		                               	title,
		                               	message,
		                               	BackgroundSync.class,
		                               	true);

		PCBStatistics pcbStat = PCBStatistics.getInstance(context);
		pcbStat.recordActionNotification(PCBStatistics.NOTIFICATION_ROAMING);
	}

	private void showTnCNotification() {
		String message = RConf.getStr(R.string.notification_auto_sync_text);
		String title = RConf.getStr(R.string.notification_title);
		AndroidEnvironmentHandler.notifyStatusBar(
										android.R.drawable.stat_notify_sync,
		                                context,
		                               	AUTO_SYNC_PROMOTION_NOTIF_ID,
		                           		title,
		                               	message,
		                               	ScreenMain.class,
		                               	false);

		PCBStatistics pcbStat = PCBStatistics.getInstance(context);
		pcbStat.recordActionNotification(PCBStatistics.NOTIFICATION_REMINDME);
	}
	
	/**
	 * Starts this service without refresh options.
	 */
	public static void start(Context context, int trigger, boolean showWarning, int[] delaySecond, int noOfAutoRetry, int type, int typeOfTrigger) {
		// Delegates with isRefresh false and no refresh options.
		start(context, trigger, showWarning, delaySecond, noOfAutoRetry, false, null, type, typeOfTrigger);
	}
	
	/**
	 * Starts this service with the given delays, retry count, refresh options and type.
	 */
	public static void start(Context context, int trigger, boolean showWarning, int[] delaySecond, int noOfAutoRetry, boolean isRefresh, HashMap<Integer, Boolean> isRefreshOptions, int type, int typeOfTrigger) {	
		Intent i = new Intent(context, BackgroundSyncThread.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (delaySecond != null) {
			i.putExtra(DELAY_SECOND, delaySecond); 
		}
		i.putExtra(NO_OF_AUTO_RETRY, noOfAutoRetry);
		i.putExtra(IS_REFRESH, isRefresh);
		// Refresh options travel only when isRefresh is true; otherwise handleCommand reads null
		// for them.
		if (isRefresh && isRefreshOptions != null) {
			i.putExtra(IS_REFRESH_OPTIONS, isRefreshOptions);
		}
		i.putExtra(TYPE, type);
		i.putExtra(TYPE_OF_TRIGGER, typeOfTrigger);
		i.putExtra(SHOW_WARNING, showWarning);
		i.putExtra(TRIGGER, trigger);
		
		context.startService(i);
	}
}
