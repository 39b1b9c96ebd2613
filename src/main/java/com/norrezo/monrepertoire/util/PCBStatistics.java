/*
 * Builds one analytics recorder for the whole app and turns app events into calls on the inherited
 * recordAction. init creates it once from configuration and enables it only when the Statistics
 * feature is on; getInstance runs init on first use if given a context. Each public recorder picks
 * a slash-separated action name from its arguments and may add a table of extra values keyed "1"
 * to "3". It then passes the name, the prefixed name, the table or null, and a duration to
 * recordAction. The singleton and its stored context and prefix are the only state the recorders
 * share.
 */
package com.norrezo.monrepertoire.util;

import android.content.Context;

import com.norrezo.monrepertoire.ScreenGallery;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.services.SyncPrecautions;
import com.o3sis.statistics.GemaltoStatistics;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

/**
 * Records app events as named actions, each with a URL formed from the configured prefix and the
 * action name. Every public recorder first checks isEnable().
 */
public class PCBStatistics extends GemaltoStatistics
{

    /**
     * Values for the alertType argument of recordActionEnterLogin, which picks the credentials or
     * the MSISDN login action name.
     */
    public static final int LOGIN_CREDENTIALS = 1;
    public static final int LOGIN_MSISDN = 2;

    /**
     * Case labels for recordActionNotification; they are not the same numbering as the sync
     * alertType values.
     */
    public static final int NOTIFICATION_LOGIN = 1;
    public static final int NOTIFICATION_REMINDME = 2;
    public static final int NOTIFICATION_ROAMING = 3;

    /**
     * Values for the state argument of recordActionEnterLogin, mapped to the "State" entry text.
     */
    public static final int LOGIN_STATE_FIELDS_FILLED = 1;
    public static final int LOGIN_STATE_FIELDS_PARTIALLY_FILLED = 2;
    public static final int LOGIN_STATE_FIELDS_EMPTY = 3;

    /**
     * Values for the alertType argument of recordActionSms.
     */
    public static final int SMS_SEAMLESS_AUTH = 1;
    public static final int SMS_SAS = 2;

    /**
     * Values for the type argument of the auth recorders; AUTH_MSISDN is reported under the
     * "seamless" path segment.
     */
    public static final int AUTH_SID = 1;
    public static final int AUTH_HTTP_HEADER = 2;
    public static final int AUTH_CREDENTIALS = 3;
    public static final int AUTH_MSISDN = 4;

    /**
     * The single shared recorder, set by the first successful init and never reset here.
     */
    private static PCBStatistics instance;

    /**
     * Kept so the network-dependent recorders can ask SyncPrecautions whether Wi-Fi is connected.
     */
    private Context context_;
    /**
     * Prefix that init has already normalized to end with "/", so it can be joined directly to an
     * action name.
     */
    private String actionPrefix_;

    /**
     * Protected so that construction normally goes through init, which derives every argument from
     * configuration.
     */
    protected PCBStatistics(Context context, String auth_token, String appVersion, String actionPrefix, int siteID, int maxBuffer, int maxConnectionRetry, int dispatchInterval)
    {
        super(context, auth_token, appVersion, siteID, maxBuffer, maxConnectionRetry, dispatchInterval);
        context_ = context;
        actionPrefix_ = actionPrefix;
    }

    /**
     * Does nothing once an instance exists, so later calls cannot change the configuration already
     * in use.
     */
    public static void init(Context p_Context)
    {
        if (instance == null)
        {
            // The selected profile is read only to resolve the feature value used as appVersion.
            SyncProfile profile = AndroidProfileStorageHandler.getInstance(p_Context).getSelectedProfile();

            String auth_token = RConf.getStr("StatisticsAuthToken", "");
            String appVersion = RConf.getFeatureValue("Statistics", profile, "");
            // Each numeric setting is read as a string and parsed; a configured value that is not
            // a valid integer makes Integer.valueOf throw NumberFormatException out of init, and
            // no instance is stored.
            int siteID = Integer.valueOf(RConf.getStr("StatisticsSiteID", "1"));
            int maxBuffer = Integer.valueOf(RConf.getStr("StatisticsMaxBuffer", "10"));
            int maxConnectionRetry = Integer.valueOf(RConf.getStr("StatisticsMaxConnectionRetry", "3"));
            int dispatchInterval = Integer.valueOf(RConf.getStr("StatisticsDispatchInterval", "60"));
            // Trimming and adding a trailing slash lets the recorders join prefix and name without
            // their own checks: a prefix of "stats" becomes "stats/", which gives
            // "stats/mobileapp/app/open", and an empty prefix becomes "/".
            String actionPrefix = RConf.getStr("StatisticsActionURLPrefix", "").trim();
            if (!actionPrefix.endsWith("/"))
            {
                actionPrefix += "/";
            }

            // The instance is stored before the feature check, so getInstance returns it even when
            // recording is never enabled.
            instance = new PCBStatistics(p_Context, auth_token, appVersion, actionPrefix, siteID, maxBuffer, maxConnectionRetry, dispatchInterval);

            // enable() is called only when the Statistics feature is on; otherwise every recorder
            // skips its work behind its isEnable() check.
            if (RConf.isFeatureEnabled("Statistics", false))
            {
                instance.enable();
            }
        }
    }

    /**
     * Builds the instance on first use when a context is supplied; with a null context and no
     * earlier init it returns null, so callers must be ready for that.
     */
    public static PCBStatistics getInstance(Context context)
    {
        if (instance == null && context != null)
        {
            init(context);
        }
        return instance;
    }

    /**
     * alertType 1 gives "auto", 3 "user", 4 "sas", and any other value, 2 included, "remindme". A
     * count below zero leaves out the RetryCount entry.
     */
    public void recordActionSyncStart(int alertType, boolean bigOperationAlert, int count)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            // Entry values are two-element arrays of a label and a value; the network is reported
            // as "Wifi" when SyncPrecautions says Wi-Fi is connected, otherwise "MNO".
            customInfos.put("1", new String[] {"Network", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
            if (bigOperationAlert)
            {
                // When the big-operation flag is set, its entry carries the same Wi-Fi/MNO text as
                // the network entry rather than a boolean.
                customInfos.put("2", new String[] {"Big-operation", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
            }
            // The count is reported one higher: a count of 0 is recorded as RetryCount "1", and 2
            // as "3".
            if (count >= 0)
            {
                customInfos.put("3", new String[] {"RetryCount", String.valueOf(count + 1)});
            }

            String name = null;
            switch (alertType)
            {
                case 1:
                    name = "mobileapp/sync/start/auto";
                    break;
                case 3:
                    name = "mobileapp/sync/start/user";
                    break;
                case 4:
                    name = "mobileapp/sync/start/sas";
                    break;
                default:
                    name = "mobileapp/sync/start/remindme";
                    break;
            }

            // Start events pass 0L as the final argument; cancel, success and fail pass the
            // caller's timeTaken there instead.
            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    /**
     * Uses the same alertType mapping as recordActionSyncStart. The total size is sent as a
     * decimal string in entry "1", and timeTaken goes to recordAction.
     */
    public void recordActionSyncCancel(int alertType, long totalSize, long timeTaken)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Size", String.valueOf(totalSize)});

            String name = null;
            switch (alertType)
            {
                case 1:
                    name = "mobileapp/sync/cancel/auto";
                    break;
                case 3:
                    name = "mobileapp/sync/cancel/user";
                    break;
                case 4:
                    name = "mobileapp/sync/cancel/sas";
                    break;
                default:
                    name = "mobileapp/sync/cancel/remindme";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), customInfos, timeTaken);
        }
    }

    /**
     * openOnce true is reported as "user" and false as "auto". No extra entries are sent.
     */
    public void recordActionCredentialLogin(boolean openOnce)
    {
        if (isEnable())
        {
            String name = null;
            if (openOnce)
            {
                name = "mobileapp/login/open/user";
            }
            else
            {
                name = "mobileapp/login/open/auto";
            }
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * openAlways true is reported as "user" and false as "auto"; the gallery and calendar
     * recorders map openAlways the other way round.
     */
    public void recordActionMsisdnLogin(boolean openAlways)
    {
        if (isEnable())
        {
            String name = null;
            if (openAlways)
            {
                name = "mobileapp/msisdnlogin/open/user";
            }
            else
            {
                name = "mobileapp/msisdnlogin/open/auto";
            }
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * The state entry is always put under key "1". For example, LOGIN_MSISDN with
     * LOGIN_STATE_FIELDS_EMPTY records "mobileapp/msisdnlogin/enter" with State "Fields-empty".
     */
    public void recordActionEnterLogin(int alertType, int state)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            String stateName = null;
            if (state == LOGIN_STATE_FIELDS_EMPTY)
            {
                stateName = "Fields-empty";
            }
            else if (state == LOGIN_STATE_FIELDS_FILLED)
            {
                stateName = "Fields-filled";
            }
            else if (state == LOGIN_STATE_FIELDS_PARTIALLY_FILLED)
            {
                stateName = "Fields-partially-filled";
            }
            customInfos.put("1", new String[] {"State", stateName});

            String name = null;
            if (alertType == LOGIN_CREDENTIALS)
            {
                name = "mobileapp/credentialslogin/enter";
            }
            else if (alertType == LOGIN_MSISDN)
            {
                name = "mobileapp/msisdnlogin/enter";
            }
            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    public void recordActionOpenSettings()
    {
        if (isEnable())
        {
            String name = "mobileapp/settings/open";
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * For images and videos, openAlways true is reported as "auto" and false as "user".
     */
    public void recordActionOpenGallery(ScreenGallery.GalleryType galleryType, boolean openAlways)
    {
        if (isEnable())
        {
            String name = null;
            switch (galleryType)
            {
                case IMAGE:
                    if (openAlways)
                    {
                        name = "mobileapp/gallery/images/open/auto";
                    }
                    else
                    {
                        name = "mobileapp/gallery/images/open/user";
                    }
                    break;
                case VIDEO:
                    if (openAlways)
                    {
                        name = "mobileapp/gallery/videos/open/auto";
                    }
                    else
                    {
                        name = "mobileapp/gallery/videos/open/user";
                    }
                    break;
                // Any gallery type other than IMAGE or VIDEO returns without recording anything.
                default:
                    return;
            }
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * Recorded under the gallery path as "calendars", with openAlways true reported as "auto".
     */
    public void recordActionOpenCalendar(boolean openAlways)
    {
        if (isEnable())
        {
            String name = null;
            if (openAlways)
            {
                name = "mobileapp/gallery/calendars/open/auto";
            }
            else
            {
                name = "mobileapp/gallery/calendars/open/user";
            }
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * Builds the same Network, Big-operation and RetryCount entries as recordActionSyncStart,
     * under a single fixed action name.
     */
    public void recordActionRestoreStart(boolean bigOperationAlert, int count)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Network", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
            if (bigOperationAlert)
            {
                customInfos.put("2", new String[] {"Big-operation", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
            }
            if (count >= 0)
            {
                customInfos.put("3", new String[] {"RetryCount", String.valueOf(count + 1)});
            }


            String name = "mobileapp/restore/start";
            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    /**
     * Maps 1 to roaming, 2 to nonroaming, 3 to auto, 4 to manual and 5 to remindme.
     */
    public void recordActionSettingValue(int alertType)
    {
        if (isEnable())
        {
            String name = null;
            switch (alertType)
            {
                case 1:
                    name = "mobileapp/settings/roaming";
                    break;
                case 2:
                    name = "mobileapp/settings/nonroaming";
                    break;
                case 3:
                    name = "mobileapp/settings/auto";
                    break;
                case 4:
                    name = "mobileapp/settings/manual";
                    break;
                case 5:
                    name = "mobileapp/settings/remindme";
                    break;
                // Unknown values return early, so nothing is recorded for them.
                default:
                    return;
            }

            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    public void recordActionTNCChecked()
    {
        if (isEnable())
        {
            String name = "mobileapp/tnc/checked";
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    public void recordActionAppOpen()
    {
        if (isEnable())
        {
            String name = "mobileapp/app/open";
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * The success, fail and error recorders use a different alertType mapping from start and
     * cancel: 1 gives auto, 2 remindme, 3 user, and any other value, 4 included, gives sas.
     */
    public void recordActionSyncSuccess(int alertType, long totalSize, long timeTaken)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Size", String.valueOf(totalSize)});

            String name = null;
            // For example, alertType 4 falls to the default and records
            // "mobileapp/sync/end/sas/success".
            switch (alertType)
            {
                case 1:
                    name = "mobileapp/sync/end/auto/success";
                    break;
                case 2:
                    name = "mobileapp/sync/end/remindme/success";
                    break;
                case 3:
                    name = "mobileapp/sync/end/user/success";
                    break;
                default:
                    name = "mobileapp/sync/end/sas/success";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), customInfos, timeTaken);
        }
    }

    /**
     * Same alertType mapping and Size entry as recordActionSyncSuccess, with "fail" as the last
     * path segment.
     */
    public void recordActionSyncFail(int alertType, long totalSize, long timeTaken)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Size", String.valueOf(totalSize)});

            String name = null;
            switch (alertType)
            {
                case 1:
                    name = "mobileapp/sync/end/auto/fail";
                    break;
                case 2:
                    name = "mobileapp/sync/end/remindme/fail";
                    break;
                case 3:
                    name = "mobileapp/sync/end/user/fail";
                    break;
                default:
                    name = "mobileapp/sync/end/sas/fail";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), customInfos, timeTaken);
        }
    }

    public void recordActionRestoreCancel(long totalSize, long timeTaken)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Size", String.valueOf(totalSize)});

            String name = "mobileapp/restore/cancel";
            recordAction(name, (actionPrefix_ + name), customInfos, timeTaken);
        }
    }

    /**
     * Uses the success/fail alertType mapping, with 2 as remindme and the default as sas.
     */
    public void recordActionSyncError(int alertType, int errorCode, String exception)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            // The code and text are joined with a colon: code 500 with exception "Timeout" gives
            // "500:Timeout".
            customInfos.put("1", new String[] {"HTTP Error", errorCode + ":" + exception});

            String name = null;
            switch (alertType)
            {
                case 1:
                    name = "mobileapp/sync/error/auto";
                    break;
                case 2:
                    name = "mobileapp/sync/error/remindme";
                    break;
                case 3:
                    name = "mobileapp/sync/error/user";
                    break;
                default:
                    name = "mobileapp/sync/error/sas";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    public void recordActionUpdateSettingsError(int errorCode, String exception)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"HTTP Error", errorCode + ":" + exception});

            String name = "mobileapp/settings/update/error";
            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    public void recordActionRetrieveSettingsError(int errorCode, String exception)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"HTTP Error", errorCode + ":" + exception});

            String name = "mobileapp/settings/retrieve/error";
            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    public void recordActionRestoreError(int errorCode, String exception)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"HTTP Error", errorCode + ":" + exception});

            String name = "mobileapp/restore/error";
            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    public void recordActionSyncRetry()
    {
        if (isEnable())
        {
            String name = "mobileapp/sync/retry";
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    public void recordActionRestoreRetry()
    {
        if (isEnable())
        {
            String name = "mobileapp/restore/retry";
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    public void recordActionRestoreSuccess(long totalSize, long timeTaken)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Size", String.valueOf(totalSize)});

            String name = "mobileapp/restore/end/success";
            recordAction(name, (actionPrefix_ + name), customInfos, timeTaken);
        }
    }

    public void recordActionRestoreFail(long totalSize, long timeTaken)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Size", String.valueOf(totalSize)});

            String name = "mobileapp/restore/end/fail";
            recordAction(name, (actionPrefix_ + name), customInfos, timeTaken);
        }
    }

    /**
     * Reports the class name and message joined as "classname:message" under the "Exception"
     * label.
     */
    public void recordActionAppError(String classname, String message)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            customInfos.put("1", new String[] {"Exception", classname + ":" + message});

            String name = "mobileapp/app/error";
            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }

    /**
     * The switch has no default, so name is set only for the three NOTIFICATION_ constants.
     */
    public void recordActionNotification(int alertType)
    {
        if (isEnable())
        {
            String name = null;
            switch (alertType)
            {
                case NOTIFICATION_LOGIN:
                    name = "mobileapp/notification/login";
                    break;
                case NOTIFICATION_REMINDME:
                    name = "mobileapp/notification/remindme";
                    break;
                case NOTIFICATION_ROAMING:
                    name = "mobileapp/notification/roaming";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * For seamless auth, isBinary chooses the "binary" or "text" segment and isValideMsg chooses
     * "execute" or "discard"; for SAS, only isValideMsg decides the name.
     */
    public void recordActionSms(int alertType, boolean isBinary, boolean isValideMsg)
    {
        if (isEnable())
        {
            String name = null;
            if (alertType == SMS_SEAMLESS_AUTH)
            {
                if (isBinary)
                {
                    if (isValideMsg)
                    {
                        name = "mobileapp/sms/binary/seamlessauth/execute";
                    }
                    else
                    {
                        name = "mobileapp/sms/binary/seamlessauth/discard";
                    }
                }
                else
                {
                    if (isValideMsg)
                    {
                        name = "mobileapp/sms/text/seamlessauth/execute";
                    }
                    else
                    {
                        name = "mobileapp/sms/text/seamlessauth/discard";
                    }
                }
            }
            else if (alertType == SMS_SAS)
            {
                if (isValideMsg)
                {
                    name = "mobileapp/sms/binary/sas/execute";
                }
                else
                {
                    name = "mobileapp/sms/binary/sas/discard";
                }
            }

            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    public void recordActionEnterSyncAutoRetry()
    {
        if (isEnable())
        {
            String name = "mobileapp/sync/autoretry/enter";
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    public void recordActionEnterRestoreAutoRetry()
    {
        if (isEnable())
        {
            String name = "mobileapp/restore/autoretry/enter";
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * checked true is reported as "accept" and false as "reject".
     */
    public void recordActionBillingInfo(boolean checked)
    {
        if (isEnable())
        {
            String name;
            if (checked)
            {
                name = "mobileapp/billing/accept";
            }
            else
            {
                name = "mobileapp/billing/reject";
            }
            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * Maps the AUTH_ constants to start action names; the start and success recorders send no
     * extra entries.
     */
    public void recordActionAuthStart(int type)
    {
        if (isEnable())
        {
            String name = null;
            switch (type)
            {
                case AUTH_SID:
                    name = "mobileapp/auth/sid/start";
                    break;
                case AUTH_HTTP_HEADER:
                    name = "mobileapp/auth/httpheader/start";
                    break;
                case AUTH_CREDENTIALS:
                    name = "mobileapp/auth/credentials/start";
                    break;
                case AUTH_MSISDN:
                    name = "mobileapp/auth/seamless/start";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    public void recordActionAuthSuccess(int type)
    {
        if (isEnable())
        {
            String name = null;
            switch (type)
            {
                case AUTH_SID:
                    name = "mobileapp/auth/sid/success";
                    break;
                case AUTH_HTTP_HEADER:
                    name = "mobileapp/auth/httpheader/success";
                    break;
                case AUTH_CREDENTIALS:
                    name = "mobileapp/auth/credentials/success";
                    break;
                case AUTH_MSISDN:
                    name = "mobileapp/auth/seamless/success";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), null, 0L);
        }
    }

    /**
     * Reports the failure under the "HTTP Error" label with key "1".
     */
    public void recordActionAuthHttpFail(int type, int errorCode, String message)
    {
        recordActionAuthFail(type, true, errorCode, message);
    }

    /**
     * Reports the failure under the "Exception" label with key "2".
     */
    public void recordActionAuthExceptionFail(int type, int errorCode, String errorMessage)
    {
        recordActionAuthFail(type, false, errorCode, errorMessage);
    }

    /**
     * Both public fail recorders go through here, so the isEnable() check and the type-to-name
     * mapping live in one place.
     */
    private void recordActionAuthFail(int type, boolean httpFail, int errorCode, String errorMessage)
    {
        if (isEnable())
        {
            Hashtable<String, String[]> customInfos = new Hashtable<String, String[]>();
            // Exactly one entry is added, so the key alone ("1" or "2") shows whether the failure
            // was an HTTP error or an exception.
            if (httpFail)
            {
                customInfos.put("1", new String[] {"HTTP Error", errorCode + ":" + errorMessage});
            }
            else
            {
                customInfos.put("2", new String[] {"Exception", errorCode + ":" + errorMessage});
            }

            String name = null;
            switch (type)
            {
                case AUTH_SID:
                    name = "mobileapp/auth/sid/fail";
                    break;
                case AUTH_HTTP_HEADER:
                    name = "mobileapp/auth/httpheader/fail";
                    break;
                case AUTH_CREDENTIALS:
                    name = "mobileapp/auth/credentials/fail";
                    break;
                case AUTH_MSISDN:
                    name = "mobileapp/auth/seamless/fail";
                    break;
            }

            recordAction(name, (actionPrefix_ + name), customInfos, 0L);
        }
    }
}
