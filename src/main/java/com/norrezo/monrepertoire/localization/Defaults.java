/*
 * Both proxy values are read from RConf on every call; nothing is kept in this class.
 */
package com.norrezo.monrepertoire.localization;

import android.content.Context;

import com.norrezo.monrepertoire.customization.RConf;

/**
 * The HTTP proxy from the customization's ProxyHost / ProxyPort settings.
 */
public class Defaults {

	public static String PROXY_HOST() {
		return RConf.getStr("ProxyHost", null);
	}

	/**
	 * -1 when no proxy is set.
	 */
	public static int PROXY_PORT(Context context) {
		// Spaces around the value are trimmed first; a value that is not a number throws
		// NumberFormatException.
		return Integer.parseInt(RConf.getStr("ProxyPort", "-1").trim());
	}
}
