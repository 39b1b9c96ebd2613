/*
 * Checks how Blacklist items match. Each item is a name@type pair with a regular expression on
 * each side. A group is found through a table that maps account type to group title to group id.
 */
package com.norrezo.monrepertoire.datatypes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/** How blacklist items match account types and groups. */
public class BlacklistTest {

	@Test
	public void itemsMatchAccountsAndGroupsByRegex() {
		// The table maps account type to group title to group id; isGroupBlacklisted gets an id
		// and looks up its title here.
		Hashtable<String, Hashtable<String, String>> groups = new Hashtable<>(Map.of("com.google",
				new Hashtable<>(Map.of("friends", "7", "family", "8")), "com.other", new Hashtable<>(Map.of("friends", "9"))));
		Blacklist blacklist = new Blacklist();
		blacklist.setItemsList(Arrays.asList("x-o3sis-undefined@com.google", "@.*\\.sim", "fr.*@com\\.google", "no-type", "a[b@com.other"), groups);

		// whole accounts: empty name, the type matched whole and without case
		assertTrue(blacklist.isAccountBlacklisted("vnd.sec.contact.SIM"));
		// "sim" alone fails because the pattern .*\.sim needs a dot before sim and must match the
		// whole type.
		assertFalse(blacklist.isAccountBlacklisted("sim"));
		assertFalse(blacklist.isAccountBlacklisted("com.google"));
		assertFalse(blacklist.isAccountBlacklisted("no-type"));

		// groups: by title within the type
		assertTrue(blacklist.isGroupBlacklisted("7", "com.google"));
		// Only the title friends matches fr.*; id 9 under com.other fails on the type side.
		assertFalse(blacklist.isGroupBlacklisted("8", "com.google"));
		assertFalse(blacklist.isGroupBlacklisted("9", "com.other"));
		// contacts in no group: the virtual group, by its name
		assertTrue(blacklist.isGroupBlacklisted("X-O3SIS-UNDEFINED", "COM.GOOGLE"));
		assertFalse(blacklist.isGroupBlacklisted("X-O3SIS-UNDEFINED", "com.other"));

		// a side that is no valid expression is taken literally
		groups.get("com.other").put("a[b", "10");
		assertTrue(blacklist.isGroupBlacklisted("10", "com.other"));
	}
}
