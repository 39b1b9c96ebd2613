/*
 * Stands in for the operator's SSO manager (ssomanager.osp): subscriber accounts, their settings,
 * sessions and the seamless authentication SMS. Part of the stub server (StubServer).
 */
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Users come from users.properties (see that file for its keys). Settings updates, sessions and
 * SMS texts are kept in memory only.
 */
class SsoManager {

	static final String[] VERSION0_KEYS = { "Contacts", "Appointments", "Images", "Videos", "Messages" };
	static final String[] VERSION1_KEYS = { "COSContacts", "Contacts", "COSCalendar", "Calendar",
			"COSImages", "Images", "COSVideos", "Videos", "COSSyncType", "BackgroundSync", "NDR-FLAG",
			"SyncMLMaxObjSize" };

	/** Request parameters that are not settings (AUTH-SETTINGS-UPDATE stores all others). */
	private static final String[] PROTOCOL_PARAMS = { "Login", "Password", "Type", "APIID", "Version",
			"SyncMLDevInfo", "Encryption", "SID", "MobileAppID", "OTP" };

	private static final String CRLF = "\r\n";
	private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final String HEX = "0123456789abcdef";

	private final SecureRandom random = new SecureRandom();

	private final Map<String, String> passwords = new Hashtable<String, String>();
	private final Map<String, String> msisdns = new Hashtable<String, String>();
	private final Map<String, String> prices = new Hashtable<String, String>();
	private final Map<String, Map<String, String>> settings = new Hashtable<String, Map<String, String>>();
	private final Map<String, String> sidByUser = new Hashtable<String, String>();
	private final Map<String, String> userBySid = new Hashtable<String, String>();
	private final Map<String, String> smsByMsisdn = new Hashtable<String, String>();

	SsoManager(String usersFile) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(usersFile);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		for (String key : props.stringPropertyNames()) {
			int dot = key.indexOf('.');
			if (dot <= 0) {
				continue;
			}
			String user = key.substring(0, dot);
			String field = key.substring(dot + 1);
			String value = props.getProperty(key).trim();
			if (field.equals("password")) {
				passwords.put(user, value);
			} else if (field.equals("msisdn")) {
				msisdns.put(user, digits(value));
			} else if (field.equals("price")) {
				prices.put(user, value);
			} else if (field.startsWith("setting.")) {
				settingsOf(user).put(field.substring("setting.".length()), value);
			}
		}
	}

	/**
	 * Answers one ssomanager.osp request.
	 *
	 * @param body     "Name=Value&..." (version0) or "Name: Value\r\n..." (version1/2)
	 * @param msisdn   the X-MSISDN header or null
	 * @param urlPrefix the X-CLIENT-URL-PREFIX header or null
	 */
	synchronized String handle(String body, String msisdn, String urlPrefix) {
		Map<String, String> params = parseParams(body);
		String apiId = params.get("APIID");
		if ("AUTH-MSISDN-MOBILEAPP".equals(apiId)) {
			return startSeamlessAuth(msisdn, urlPrefix);
		}
		String user = authenticate(params, msisdn);
		if (user == null) {
			return failure("Authentication failed");
		}
		if ("AUTH-SETTINGS-RETRIEVE".equals(apiId)) {
			return retrieveSettings(user, params.get("Version"));
		}
		if ("AUTH-SETTINGS-UPDATE".equals(apiId)) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (!isProtocolParam(param.getKey())) {
					settingsOf(user).put(param.getKey(), param.getValue());
				}
			}
			return "ExceptionCode: 0" + CRLF;
		}
		return failure("Unknown APIID");
	}

	synchronized String userBySid(String sid) {
		return sid == null ? null : userBySid.get(sid);
	}

	synchronized String user(String login, String password) {
		String expected = login == null ? null : passwords.get(login);
		return expected != null && expected.equals(password) ? login : null;
	}

	synchronized String price(String user) {
		return prices.get(user);
	}

	synchronized String lastSms(String msisdn) {
		return smsByMsisdn.get(digits(msisdn));
	}

	/**
	 * By Login/Password when a login is given, else by SID, else by the X-MSISDN header.
	 */
	private String authenticate(Map<String, String> params, String msisdn) {
		String login = params.get("Login");
		if (login != null && login.length() > 0) {
			return user(login, params.get("Password"));
		}
		String sid = params.get("SID");
		if (sid != null && sid.length() > 0) {
			return userBySid.get(sid);
		}
		if (msisdn != null) {
			return userByMsisdn(msisdn);
		}
		return null;
	}

	private String retrieveSettings(String user, String version) {
		StringBuilder reply = new StringBuilder("ExceptionCode: 0").append(CRLF);
		String[] keys = version == null ? VERSION0_KEYS : VERSION1_KEYS;
		Map<String, String> values = settingsOf(user);
		for (String key : keys) {
			String value = values.get(key);
			if (value != null) {
				reply.append(key).append(": ").append(value).append(CRLF);
			}
		}
		if ("2".equals(version)) {
			reply.append("SID: ").append(sidFor(user)).append(CRLF);
		}
		return reply.toString();
	}

	/**
	 * Gives the client an AuthKey and AuthRequestID and keeps the SMS that carries the user's SID
	 * encrypted with that key.
	 */
	private String startSeamlessAuth(String msisdn, String urlPrefix) {
		String user = msisdn == null ? null : userByMsisdn(msisdn);
		if (user == null) {
			return failure("Unknown MSISDN");
		}
		String authKey = randomString(ALPHANUM, 16);
		String reqId = randomString(ALPHANUM, 16);
		String sid = sidFor(user);
		// The client skips the first 16 characters of encryptedSID.
		String sms = (urlPrefix == null ? "" : urlPrefix) + "://getSID?reqId=" + reqId
				+ "&encryptedSID=" + randomString(HEX, 16) + toHex(encrypt(authKey, sid));
		smsByMsisdn.put(digits(msisdn), sms);
		return "ExceptionCode: 0" + CRLF + "AuthKey: " + authKey + CRLF + "AuthRequestID: " + reqId + CRLF;
	}

	private String sidFor(String user) {
		String sid = sidByUser.get(user);
		if (sid == null) {
			sid = randomString(ALPHANUM, 32);
			sidByUser.put(user, sid);
			userBySid.put(sid, user);
		}
		return sid;
	}

	private String userByMsisdn(String msisdn) {
		String wanted = digits(msisdn);
		for (Map.Entry<String, String> entry : msisdns.entrySet()) {
			if (entry.getValue().equals(wanted)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private Map<String, String> settingsOf(String user) {
		Map<String, String> values = settings.get(user);
		if (values == null) {
			values = new Hashtable<String, String>();
			settings.put(user, values);
		}
		return values;
	}

	private static boolean isProtocolParam(String name) {
		for (String param : PROTOCOL_PARAMS) {
			if (param.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static String failure(String message) {
		return "ExceptionCode: 1" + CRLF + "ExceptionMessage: " + message + CRLF;
	}

	/**
	 * Version1/2 bodies always end with "\r\n"; version0 bodies hold none.
	 */
	static Map<String, String> parseParams(String body) {
		boolean lines = body.contains(CRLF);
		String separator = lines ? ": " : "=";
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String part : body.split(lines ? CRLF : "&")) {
			int at = part.indexOf(separator);
			if (at > 0) {
				params.put(part.substring(0, at).trim(), part.substring(at + separator.length()).trim());
			}
		}
		return params;
	}

	/**
	 * Blowfish/CFB/NoPadding, zero IV, key = the AuthKey's UTF-8 bytes, as the client decrypts.
	 */
	static byte[] encrypt(String authKey, String text) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE,
					new SecretKeySpec(authKey.getBytes(StandardCharsets.UTF_8), "Blowfish"),
					new IvParameterSpec(new byte[8]));
			return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
		}
		return hex.toString();
	}

	private String randomString(String chars, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) {
			s.append(chars.charAt(random.nextInt(chars.length())));
		}
		return s.toString();
	}

	static String digits(String msisdn) {
		return msisdn == null ? "" : msisdn.replaceAll("[^0-9]", "");
	}
}
