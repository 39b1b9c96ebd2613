/*
 * Receives incoming SMS broadcasts and, when a pending seamless-authentication request exists,
 * extracts an encrypted session ID from the message, decrypts it and stores it on the selected
 * sync profile. onReceive hands the intent to readSMS, which reads binary data SMS straight from
 * the intent extras or, in plain-text mode, scans the phone's inbox. Both paths pass the text to
 * processSMSContent. It matches the text against the request ID and key held by
 * SyncSettingsHandler, clears them on success and broadcasts a login trigger. Every receipt is
 * counted in PCBStatistics with its mode and outcome.
 */
package com.norrezo.monrepertoire.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.mobile.util.StringUtil;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is the listener for new SMS messages arrival. <br>
 * The SMS messages are SSO requests and they come in the form of binary
 * smart-SMS messages (addressed to a port) or regular plain SMS.<br>
 * If the handler receives such an SMS matching the pending authentication
 * request, it will decrypt the containing session ID and set it in the
 * selected sync profile.
 *
 */
public class SMSSeamlessAuthReceiver extends BroadcastReceiver {

    /**
     * Intent action of port-addressed data SMS, the only action handled while binary mode is on.
     */
    private static final String ACTION_BINARY = "android.intent.action.DATA_SMS_RECEIVED";
    private static final String ACTION_PLAIN_TEXT = "android.provider.Telephony.SMS_RECEIVED";
    public static final String VALID_PATTERN = "^.*:2013$";
    /**
     * Matching plain-text messages are queried through the inbox URI below but deleted through
     * this parent URI.
     */
    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(
            SMS_CONTENT_URI, "inbox");

    @Override
    public void onReceive(Context context, Intent intent) {
        // PCBStatistics is initialised first because readSMS always ends by recording through
        // PCBStatistics.getInstance.
        PCBStatistics.init(context);
        readSMS(context, intent);
    }
    /**
     * Returns nothing; the outcome goes only to statistics, with result staying false when the
     * auth scheme check fails or the intent action does not fit the mode.
     */
    static void readSMS(Context context, Intent intent)
    {
        boolean result = false;
        boolean isBinarySMSMode = isBinarySMSMode();

        // Messages are processed only when neither the current nor the last auth scheme is
        // AUTH_CREDENTIALS.
        if (SyncSettingsHandler.getInstance(context).getCurrentAuthScheme() != SyncSettingsHandler.AUTH_CREDENTIALS
           && SyncSettingsHandler.getInstance(context).getLastAuthScheme(context) != SyncSettingsHandler.AUTH_CREDENTIALS)
        {
            String action = intent.getAction();
            if (isBinarySMSMode) {
                if (action.equals(ACTION_BINARY)) {
                    result = readBinarySMS(context, intent);
                }
            } else if (action.equals(ACTION_PLAIN_TEXT)) {
                result = readPlainTextSMS(context);
            }
        }

        PCBStatistics.getInstance(context)
                  .recordActionSms(PCBStatistics.SMS_SEAMLESS_AUTH,
                                   isBinarySMSMode, result);

    }

    private static boolean readBinarySMS(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            StringBuffer body = new StringBuffer();
            // Each element of the "pdus" extra is one raw PDU; a multi-part message arrives as
            // several, and their user data is joined in order before matching.
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                byte[] data = msgs[i].getUserData();
                for (int index = 0; index < data.length; index++) {
                    // Each user-data byte becomes one char with no charset decoding, so the body
                    // is only readable for single-byte text.
                    body.append(Character.toString((char) data[index]));
                }
            }
            SyncSettingsHandler syncSettingsHandler = SyncSettingsHandler
                    .getInstance(context);
            if (processSMSContent(context, syncSettingsHandler, body.toString())) {
                return true;
            }
        }

        return false;
    }

    private static boolean readPlainTextSMS(Context context)
    {
        // Read SMS from internal phone storage.
        try
        {
            // Pauses four seconds before querying the inbox; an interrupt is ignored and the query
            // still runs.
            Thread.sleep(4000);
        }
        catch (InterruptedException ex) {
        }

        String WHERE_CONDITION = null;
        // Rows come newest first, so the most recent matching message is the one processed and
        // deleted.
        String SORT_ORDER = "date DESC";
        Cursor cursor = context.getContentResolver().query(
                SMS_INBOX_CONTENT_URI,
                new String[] { "_id", "thread_id", "address", "person",
                        "date", "body" }, WHERE_CONDITION, null, SORT_ORDER);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                Log.d("seamlessauth", "count: " + count);

                if (count > 0) {
                    while (cursor.moveToNext()) {
                        long messageId = cursor.getLong(0);
                        SyncSettingsHandler syncSettingsHandler = SyncSettingsHandler
                                .getInstance(context);
                        String body = cursor.getString(5);

                        if (processSMSContent(context, syncSettingsHandler,
                                body)) {
                            // Only the matched message is deleted, by its _id, and the loop stops
                            // at the first success.
                            int nNumberOfMessages = context
                                    .getContentResolver().delete(
                                            SMS_CONTENT_URI,
                                            "_id == '" + messageId + "'", null);
                            Log.d("seamlessauth", "delete sms : "
                                    + nNumberOfMessages);
                            return true;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    // Check content text & process.
    public static boolean processSMSContent(Context context,
            SyncSettingsHandler syncSettingsHandler, String content) {
        // Null content (as from a missing body column) is rejected before trimming.
        if (content == null) {
            return false;
        }
        content = content.trim();

        // Both the pending request ID and the key must be non-blank; once removeReqId_Key has
        // cleared them after a success, later messages fail here.
        String reqId = syncSettingsHandler.getAuthReqId(context);
        String key = syncSettingsHandler.getAuthKey();
        if (reqId == null || reqId.trim().length() <= 0 || key == null
                || key.trim().length() <= 0) {
            return false;
        }

        SyncProfile selectedProfile = AndroidProfileStorageHandler.getInstance(
                context).getSelectedProfile();
        String secSSOAcceptHead = RConf.getFeatureValue(
                "SeamlessAuthentication", selectedProfile, "")
                + "://getSID?";

        if (content.startsWith(secSSOAcceptHead)) {
            String contentPart = content.substring(secSSOAcceptHead.length());

            // Both markers are tested as plain substrings anywhere in the remainder, not as parsed
            // name/value pairs.
            if (contentPart.indexOf("reqId=" + reqId) != -1
                    && contentPart.indexOf("encryptedSID=") != -1) {
                // Splits the query part on '&' into pairs such as "reqId=..." and
                // "encryptedSID=...".
                String array[] = StringUtil.split(contentPart, "&", -1);

                for (int i = 0; i < array.length; i++) {
                    String tmp = array[i];
                    if (tmp.startsWith("encryptedSID")) {
                        // The value is everything after the first '=' in the pair.
                        String encryptedSID = tmp.substring(tmp.indexOf('=') + 1);
                        // Values longer than 16 characters lose their first 16; a 40-character
                        // value keeps its last 24 hex characters, which decode to 12 bytes.
                        if (encryptedSID.length() > 16) {
                            encryptedSID = encryptedSID.substring(16);
                        }

                        try {
                            // Key bytes are the UTF-8 encoding of the stored key, and the IV is
                            // eight zero bytes; CFB with no padding gives plaintext of the same
                            // length as the ciphertext.
                            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "Blowfish");
                            Cipher instance = Cipher.getInstance("Blowfish/CFB/NoPadding");
                            IvParameterSpec params = new IvParameterSpec( new byte[8] );
                            instance.init(Cipher.DECRYPT_MODE, skeySpec, params);

                            byte[] sessionKeyDecrypted = instance
                                    .doFinal(hexToBytes(encryptedSID));
                            // The decrypted bytes are decoded with the platform default charset.
                            String sessionKey = new String(sessionKeyDecrypted);
                            selectedProfile.setSSOSessionID(context, sessionKey);

                            // Remove reqId, Key to avoid re-use.
                            syncSettingsHandler.removeReqId_Key(context);
                            //Send BroadCast to invoke Automatic Login
                            Intent myIntent = new Intent();
                            // Lets the broadcast also reach packages in the stopped state.
                            myIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            myIntent.setAction("com.norrezo.monrepertoire.read_sms");
                            context.sendBroadcast(myIntent);
                            return true;
                        } catch (NoSuchAlgorithmException e) {
                        } catch (NoSuchPaddingException e) {
                        } catch (InvalidKeyException e) {
                        } catch (IllegalBlockSizeException e) {
                        } catch (BadPaddingException e) {
                        } catch (UnsupportedEncodingException e) {
                        } catch (InvalidAlgorithmParameterException e) {
                        }
                    }
                }
            }
        }
        // Also reached when every encryptedSID pair fails to decrypt, since each crypto exception
        // is swallowed and the loop moves on.
        return false;
    }

    /**
     * Converts a HEX representation into bytes
     *
     * @param hexString
     *            A string containing only HEX letters, 2 chars per byte.
     * @return A byte[] with the string converted to bytes.
     *
     */
    public static byte[] hexToBytes(String hexString) {
        int len;

        // Returns null for null or strings shorter than two characters.
        if (hexString == null || (len = hexString.length()) < 2) {
            return null;
        }

        // For "0aff" the length is 4, giving 2 bytes {0x0A, (byte) 0xFF = -1}; an odd length such
        // as "abc" yields 1 byte and the last character is dropped.
        int bytesLen = len / 2;
        int posInString = 0;
        byte[] bytes = new byte[bytesLen];
        for (int index = 0; index < bytesLen; index++) {
            String substring = hexString.substring(posInString, posInString + 2);
            bytes[index] = ((byte) Integer.parseInt(substring, 16));
            posInString += 2;
        }

        return bytes;
    }

    // Binary SMS mode is always enabled.
    public static final boolean isBinarySMSMode() {
        return true;
    }

    public static final int getBinarySMSPort() {
        int port = 2013;
        try {
            // Parsing a fixed literal always succeeds, so the method always returns 2013.
            port = Integer.parseInt("2013");
        } catch (RuntimeException e) {
        }
        return port;
    }
}
