/*
 * setItemsList compiles the items into patterns and keeps the device's group table; the two query
 * methods then match against these. Until setItemsList is called, every query answers false. Only
 * account types are lowercased here; items are taken as already lowercase. Whole-account items are
 * consulted only by isAccountBlacklisted, not by isGroupBlacklisted.
 */
package com.norrezo.monrepertoire.datatypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The contact accounts and groups left out of a sync. Each item is a lowercased "name@type" line
 * whose two sides are regular expressions matched against the whole value: "@.*\.sim" (empty
 * name) leaves out every account whose type matches, "friends@com.google" the group titled
 * "friends" in the accounts of type com.google. The virtual group of contacts in no group,
 * "X-O3SIS-UNDEFINED", is matched by that name.
 */
public class Blacklist {

	private static final String UNDEFINED_GROUP = "X-O3SIS-UNDEFINED";

	private String version = "";
	private List<String> itemsList = new ArrayList<String>();
	/** Group items: [name pattern, type pattern]. */
	private final List<Pattern[]> groupItems = new ArrayList<Pattern[]>();
	/** Type patterns of the whole-account items. */
	private final List<Pattern> accountItems = new ArrayList<Pattern>();
	/** Lowercased account type to (lowercased group title to group id). */
	private Hashtable<String, Hashtable<String, String>> groups = new Hashtable<String, Hashtable<String, String>>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getItemsList() {
		return itemsList;
	}

	/**
	 * @param items the lowercased items; an item without '@' is ignored
	 * @param groups the device's groups, as BlacklistHandler.getAvailableGroups gives them
	 */
	public void setItemsList(List<String> items, Hashtable<String, Hashtable<String, String>> groups) {
		// Both arguments are kept by reference; later changes to items don't rebuild the patterns.
		itemsList = items;
		this.groups = groups;
		groupItems.clear();
		accountItems.clear();
		for (String item : items) {
			// Split at the last '@', so a group title may itself hold one.
			int at = item.lastIndexOf('@');
			if (at < 0) {
				continue;
			}
			Pattern type = compile(item.substring(at + 1));
			// An '@' at index 0 means an empty name: "@.*\.sim" gives at 0 and the account pattern
			// ".*\.sim".
			if (at == 0) {
				accountItems.add(type);
			} else {
				groupItems.add(new Pattern[] { compile(item.substring(0, at)), type });
			}
		}
	}

	public boolean isAccountBlacklisted(String accType) {
		if (accType == null) {
			return false;
		}
		accType = accType.toLowerCase();
		for (Pattern type : accountItems) {
			// matches() needs the whole type to match, so the pattern "com.google" does not match
			// "com.google.work".
			if (type.matcher(accType).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param groupId the group's row id, or "X-O3SIS-UNDEFINED" for contacts in no group
	 */
	public boolean isGroupBlacklisted(String groupId, String accType) {
		if (groupId == null || accType == null) {
			return false;
		}
		accType = accType.toLowerCase();
		for (Pattern[] item : groupItems) {
			if (!item[1].matcher(accType).matches()) {
				continue;
			}
			// The virtual group is looked up by name, lowercased to fit the lowercase items, and
			// the group table is not used.
			if (UNDEFINED_GROUP.equals(groupId)) {
				if (item[0].matcher(UNDEFINED_GROUP.toLowerCase()).matches()) {
					return true;
				}
				continue;
			}
			// A group id matches when some title under this account type maps to it and that title
			// matches the name pattern.
			Hashtable<String, String> titles = groups.get(accType);
			if (titles == null) {
				continue;
			}
			for (Map.Entry<String, String> group : titles.entrySet()) {
				if (groupId.equals(group.getValue()) && item[0].matcher(group.getKey()).matches()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A side that is no valid expression is taken literally.
	 */
	private static Pattern compile(String regex) {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			// For example, the invalid "a(b" is matched as the literal text a(b.
			return Pattern.compile(Pattern.quote(regex));
		}
	}
}
