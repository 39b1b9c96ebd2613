/*
 * Collects diagnostic data about an HTTPS failure and posts it as text to a logging URL taken from
 * the selected profile's HTTPSFailureLogging feature. A single shared instance is built on the
 * first getInstance call. Its constructor computes the URL and the device and installation
 * parameters once. Each sendHTTPSErrorLogs call copies those fixed parameters and appends time,
 * certificates, the error message, the connection flags and the earlier-HTTPS flag. It then sends
 * the text through the SyncSettingsHandler passed at construction. All parameters are written as
 * "Name: value" lines joined by CRLF.
 */
package com.norrezo.monrepertoire.handler;

import android.content.Context;
import android.os.Build;

import com.norrezo.monrepertoire.SyncApp;
import com.norrezo.monrepertoire.customization.RConf;
import com.syncclient.core.mobile.datatypes.IntHolder;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.SSLException;

/**
 * This class is reponsible for sending debugging logs about HTTPS failures
 * to a logging server.
 * <p>
 * The server logging handler is used to ease debugging in the field with real
 * user scenario situations in the server side.
 *
 */
public class ServerLoggingHandler {

    private static final String PARAM_NAME_ID = "ID"; // type SyncML
    private static final String PARAM_NAME_VER = "AppVer"; // client version
    private static final String PARAM_NAME_OS = "OSVer"; // OS information
    private static final String PARAM_NAME_MOD = "Mod"; // client model
    private static final String PARAM_NAME_MAN = "Man"; // client manufacturer
    private static final String PARAM_NAME_INST_ID = "InstID";// installation id
    private static final String PARAM_NAME_WIFI = "WifiCon"; // was wifi active
    private static final String PARAM_NAME_ROAMING = "RoamingCon";// was roaming
                                                                  // connection
                                                                  // active
    private static final String PARAM_NAME_CERTIF = "Cert"; // installed
                                                            // certificates
    private static final String PARAM_NAME_ERR_MSG = "ErrMsg"; // Failure error
                                                               // message
    // Whether an HTTPS connection was possible before.
    private static final String PARAM_NAME_HTTPS_POSSIBLE = "HTTPSConnWasPossible";
    private static final String PARAM_NAME_TIME = "Time";// current date time
                                                         // logging

    private static final String PARAM_VAL_ID = "SyncML"; // type SyncML
    private static final String PARAM_VAL_YES = "YES";
    private static final String PARAM_VAL_NO = "NO";

    /**
     * Parameters are written as "Name: value", so a full body looks like "InstID: id\r\nMan:
     * maker\r\nMod: model...".
     */
    private static final String PARAM_NAMEVAL_SEP = ": ";
    private static final String PARAM_SEP = "\r\n";

    /**
     * Holds the one shared instance; arguments to getInstance after the first call are ignored.
     */
    private static ServerLoggingHandler instance = null;
    private StringBuffer fixedParams = null;
    private String loggingUrl = null;
    private Context context;
    private SyncSettingsHandler httpSettingsHandler;

    private ServerLoggingHandler(Context context,
            SyncSettingsHandler httpSettingsHandler) {
        this.context = context;
        loggingUrl = RConf.getFeatureValue("HTTPSFailureLogging",
                AndroidProfileStorageHandler.getInstance(context)
                        .getSelectedProfile(), "");
        // Computed once here from the context set just above, so the device and version fields
        // never change for the life of the instance.
        fixedParams = getFixedParams();
        this.httpSettingsHandler = httpSettingsHandler;
    }

    public static ServerLoggingHandler getInstance(Context context,
            SyncSettingsHandler httpSettingsHandler) {
        // Not synchronized, so two threads calling this at once for the first time could each
        // build an instance.
        if (instance == null) {
            instance = new ServerLoggingHandler(context, httpSettingsHandler);
        }
        return instance;
    }

    /**
     * Send logs for HTTPS errors that caused synchronization failure
     *
     * @param sslException
     *            the caught exception
     * @param wasWiFi
     *            was the synchronization in state handshake up to using
     *            WiFi transport
     * @param wasRoaming
     *            Was synchronization in state handshake up to using mobile
     *            data transport and currently is roaming
     */
    public void sendHTTPSErrorLogs(SSLException sslException, boolean wasWiFi,
            boolean wasRoaming) {

        // Copies the fixed part into a new buffer so the per-call pairs appended below don't pile
        // up in fixedParams.
        StringBuffer params = new StringBuffer().append(fixedParams);

        Date now = new Date();
        // Day, month and four-digit year run together, then colon-separated 24-hour time, so
        // 9:07:05 in the afternoon gives "...:21:07:05".
        DateFormat df = new SimpleDateFormat("ddMMyyyy:HH:mm:ss");
        String time = df.format(now);
        addParamPair(params, PARAM_NAME_TIME, time);
        addParamPair(params, PARAM_NAME_CERTIF, getCertificates().toString());
        addParamPair(params, PARAM_NAME_ERR_MSG, sslException.getMessage());
        addParamPair(params, PARAM_NAME_WIFI, wasWiFi ? PARAM_VAL_YES
                : PARAM_VAL_NO);
        addParamPair(params, PARAM_NAME_ROAMING, wasRoaming ? PARAM_VAL_YES
                : PARAM_VAL_NO);
        addParamPair(params, PARAM_NAME_HTTPS_POSSIBLE,
                wasHttpsBefore() ? PARAM_VAL_YES : PARAM_VAL_NO);

        try {
            // The IntHolder is a fresh holder whose contents are discarded after the call.
            httpSettingsHandler.sendRequest(loggingUrl, params,
                    new IntHolder());
        } catch (IOException e) {
            // A failed send is only printed, so logging never raises an error into the caller's
            // error handling.
            e.printStackTrace();
        }

    }

    /**
     * Get the certificates of the key store
     *
     * @return the certificates, separated by '#'
     */
    private StringBuffer getCertificates() {
        StringBuffer res = new StringBuffer();

        try {
            // Any keystore or certificate exception is only printed; the result then holds
            // whatever was collected, possibly nothing, and is still sent.
            KeyStore ks = KeyStore.getInstance("BKS");
            ks.load(null, null);

            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {

                Certificate c = ks.getCertificate(aliases
                        .nextElement());
                res.append(aliases + " : " + c.toString() + "#");
            }

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    private StringBuffer getFixedParams() {
        StringBuffer params = new StringBuffer();
        // The first pair is written without a leading separator; every later pair comes through
        // addParamPair, which prefixes CRLF.
        params.append(PARAM_NAME_INST_ID).append(PARAM_NAMEVAL_SEP)
                .append(SyncApp.getInstallationId());
        addParamPair(params, PARAM_NAME_MAN, Build.MANUFACTURER);
        addParamPair(params, PARAM_NAME_MOD, Build.MODEL);
        addParamPair(params, PARAM_NAME_OS, Build.VERSION.RELEASE);
        addParamPair(params, PARAM_NAME_ID, PARAM_VAL_ID);
        // The version value joins the app version name and RConf.getVersion() with a dot.
        addParamPair(params, PARAM_NAME_VER, AndroidEnvironmentHandler.getVersionName(context) + "." + RConf.getVersion());
        return params;
    }

    private boolean wasHttpsBefore() {
        // Reads "had_https_conn" from the private "O3SISPrefs" preferences, giving false when it
        // was never written.
        return context.getSharedPreferences("O3SISPrefs",
                Context.MODE_PRIVATE).getBoolean("had_https_conn", false);
    }

    private void addParamPair(StringBuffer params, String paramName,
            String paramValue) {
        if (params == null) {
            params = new StringBuffer();
        }

        if (paramValue != null) {
            // CRLF inside a value becomes "\n " so the value can't start a new parameter line; a
            // null value is appended as the text "null".
            paramValue = paramValue.replace(PARAM_SEP, "\n ");
        }
        params.append(PARAM_SEP).append(paramName).append(PARAM_NAMEVAL_SEP)
                .append(paramValue);
    }
}
