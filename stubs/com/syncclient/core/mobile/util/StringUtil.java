/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.mobile.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * Splits s at each occurrence of the literal separator. With limit > 0 at most limit parts are
	 * returned, the last one holding the rest of the string; limit <= 0 means no limit.
	 */
	public static String[] split(String s, String separator, int limit) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((limit <= 0 || parts.size() < limit - 1)
				&& (pos = s.indexOf(separator, start)) != -1) {
			parts.add(s.substring(start, pos));
			start = pos + separator.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
