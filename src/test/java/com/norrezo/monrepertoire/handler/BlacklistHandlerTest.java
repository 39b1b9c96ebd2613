/*
 * Tests BlacklistHandler on two paths: refreshing the stored blacklist from the stub server by
 * version, and leaving out contacts read from a fake contacts provider. Each test starts from a
 * reset app with a logged-in profile. storedBlacklist seeds the preferences and drops the
 * singleton, so the next handler is built from them. update turns the callback API into a blocking
 * call by polling the main looper until a result arrives.
 */
package com.norrezo.monrepertoire.handler;

import static com.norrezo.monrepertoire.SyncTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.norrezo.monrepertoire.SyncTestSupport;
import com.norrezo.monrepertoire.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The contact blacklist: its download and the contacts it leaves out. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistHandlerTest {

	private Application app;

	@Before
	public void setUp() {
		app = SyncTestSupport.reset();
		SyncTestSupport.logIn("secret");
	}

	private BlacklistHandler storedBlacklist(String version, String items) {
		app.getSharedPreferences("pref_blacklist", 0).edit().putString("version", version).putString("blacklist", items).commit();
		// The cached instance is dropped so that getInstance builds a handler from the preferences
		// just written.
		TestSupport.set(BlacklistHandler.class.getName(), "instance", null);
		return BlacklistHandler.getInstance(app);
	}

	private boolean update(BlacklistHandler handler) throws InterruptedException {
		// The holder stays null until the callback runs and then holds the success flag.
		AtomicReference<Boolean> done = new AtomicReference<>();
		handler.updateBlacklistFromServer(done::set, false, false, 3);
		await(() -> done.get() != null);
		return done.get();
	}

	@Test
	public void newServerVersionReplacesTheStoredBlacklist() throws Exception {
		// With stored version 3 the update succeeds but finds nothing newer and keeps @x; with
		// version 2 it takes the server's list.
		BlacklistHandler handler = storedBlacklist("3", "@x#");
		assertTrue(update(handler));
		assertFalse(handler.isNewVersion());
		assertEquals(List.of("@x"), handler.getBlacklist().getItemsList());

		handler = storedBlacklist("2", "@x#");
		assertTrue(update(handler));
		assertTrue(handler.isNewVersion());
		// stored: a new instance reads the server's
		TestSupport.set(BlacklistHandler.class.getName(), "instance", null);
		assertEquals(List.of("x-o3sis-undefined@com.google", "@.*\\.sim", "@com.facebook.auth.login"),
				BlacklistHandler.getInstance(app).getBlacklist().getItemsList());

		// The customized download URL cannot be reached, so update gives false and the stored
		// version 2 and its items stay.
		SyncTestSupport.customize("<features><feature name=\"ContactAccountGroupBlacklist\" value=\"http://localhost:1/blacklist\"/></features>");
		handler = storedBlacklist("2", "@x#");
		assertFalse(update(handler));
		assertEquals("2", handler.getBlacklist().getVersion());
		assertEquals(List.of("@x"), handler.getBlacklist().getItemsList());
	}

	/** Raw contacts {contact id, raw id, account type, group ids} and groups {id, title, type}. */
	private static final String[][] RAW = { { "1", "10", "com.google", "" }, { "1", "11", "vnd.sec.contact.sim", "7" },
			{ "2", "20", "com.google", "7,8" }, { "3", "30", "com.google", "7" }, { "4", "40", null, "" } };
	/**
	 * Groups 7 and 8 both belong to com.google; the group column of RAW refers to these ids.
	 */
	private static final String[][] GROUPS = { { "7", "Friends", "com.google" }, { "8", "Family", "com.google" } };

	/**
	 * A fake contacts provider that answers three shapes of URI. groups_summary returns GROUPS. A
	 * one-segment path returns the raw contacts whose contact id is args[0]. A three-segment path
	 * returns the group ids of the raw contact named in its second segment. The cursors for the
	 * one-segment path are kept so the test can check that the handler closed them.
	 */
	public static class Contacts extends ContentProvider {
		static final List<Cursor> rawContactCursors = new ArrayList<>();

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			// Columns follow the caller's projection and rows fill them by position, so the
			// raw-contact query must ask for the raw id and then the account type.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (path.get(0).equals("groups_summary")) {
				for (String[] group : GROUPS) {
					cursor.addRow(group);
				}
				return cursor;
			}
			if (path.size() == 1) {
				rawContactCursors.add(cursor);
			}
			for (String[] raw : RAW) {
				if (path.size() == 1 && raw[0].equals(args[0])) {
					cursor.addRow(new Object[] { raw[1], raw[2] });
				} else if (path.size() == 3 && raw[1].equals(path.get(1)) && !raw[3].isEmpty()) {
					for (String group : raw[3].split(",")) {
						cursor.addRow(new Object[] { group });
					}
				}
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void blacklistedAccountsAndGroupsAreLeftOut() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		String contacts = ContactsContract.AUTHORITY;
		// The contacts adapter com.readonly does not support uploads, and the last adapter belongs
		// to another authority. Neither is among the kept account types in the where clause below.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(contacts, "com.google", true, true),
				new SyncAdapterType(contacts, "vnd.sec.contact.sim", true, true), new SyncAdapterType(contacts, "com.readonly", true, false),
				new SyncAdapterType("com.android.calendar", "org.calendar.sim", true, true) });
		// The items are the undefined group of com.google, every type ending in .sim, and the
		// friends group of com.google. That last one matches the title Friends whatever its case.
		BlacklistHandler handler = storedBlacklist("1", "x-o3sis-undefined@com.google#@.*\\.sim#friends@com.google#");

		// Contacts with no account type stay in. Each excluded type adds a != term, here the sim
		// type and the read-only type, and both branches require deleted=0.
		assertEquals("(account_type IS NULL AND deleted=0) OR (account_type != 'vnd.sec.contact.sim' AND "
				+ "account_type != 'com.readonly' AND deleted=0 )", handler.getWhereForAccountsFiltering());

		// 1: no group in google (the undefined group) and a sim account; 3: only in friends
		assertFalse(handler.hasNonBlacklistedRawContact("1"));
		// Contact 2 is in Friends and Family; Family is not listed, so that one group keeps it.
		assertTrue(handler.hasNonBlacklistedRawContact("2"));
		assertFalse(handler.hasNonBlacklistedRawContact("3"));
		// A raw contact with no account type is never left out.
		assertTrue(handler.hasNonBlacklistedRawContact("4"));
		assertFalse(handler.hasNonBlacklistedRawContact("5")); // no raw contact
		// Every raw-contact cursor the provider gave out must have been closed by the handler.
		for (Cursor cursor : Contacts.rawContactCursors) {
			assertTrue(cursor.isClosed());
		}
		// Only contacts with a kept raw contact appear. The entry's contactId field holds the raw
		// id, 20 for contact 2.
		assertEquals(Set.of("2", "4"), handler.getMergedToRawMappings().keySet());
		assertEquals("20", handler.getMergedToRawMappings().get("2").get(0).contactId);
	}
}
