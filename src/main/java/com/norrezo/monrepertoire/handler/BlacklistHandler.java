/*
 * Keeps the contact blacklist that decides which accounts and groups are left out of contact
 * synchronization. The blacklist is loaded from private shared preferences when the single
 * instance is built. It can be replaced by a version downloaded on a background thread, and it is
 * persisted again whenever the server's version differs. Callers then filter merged contacts with
 * getWhereForAccountsFiltering and hasNonBlacklistedRawContact, and the latter also records each
 * merged contact's kept raw contacts in a map that init empties, so init belongs before a new
 * pass.
 */
package com.norrezo.monrepertoire.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.text.TextUtils;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.datatypes.Blacklist;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.norrezo.monrepertoire.util.RawContactDescriptor;
import com.syncclient.core.mobile.datatypes.IntHolder;
import com.syncclient.core.syncml.handler.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlacklistHandler {

	/**
	 * Joins the stored items into one preference string; storeBlacklist leaves a trailing '#'
	 * after the last item, which String.split drops again when the string is read back.
	 */
	private static final String PREF_BLACKLIST_SEPARATOR = "#";
	/**
	 * Server replies are split on this; a '\r' left before it is removed by the trim applied to
	 * each line.
	 */
	private static final String BLACKLIST_LINES_SEPARATOR = "\n";
	private static final String PREF_KEY_BLACKLIST_VERSION = "version";
	private static final String PREF_KEY_BLACKLIST = "blacklist";
	// the default blacklist, used when the blacklist feature is disabled
	private static final String DEFAULT_BLACKLIST = "VERSION: 0\r\n"
			+ "X-O3SIS-UNDEFINED@com.google\r\n" + "@.*\\.sim";
	/**
	 * Created lazily by getInstance, so the Context passed on the first call is kept for every
	 * later call.
	 */
	private static BlacklistHandler instance;
	/**
	 * Saved by updateBlacklistFromServer so that a failed download can be recorded as a sync error
	 * tagged with this type.
	 */
	private int type;
	private static final String PREFS_BLACKLIST = "pref_blacklist";
	private BlacklistHandlerCallback mCallback;
	private Blacklist mBlacklist;
	private Handler mHandler;
	private boolean isNewVersion = false;
	/**
	 * Chooses which statistics record a failed download writes: a restore error when set,
	 * otherwise a sync error.
	 */
	private boolean refreshSync;
	private static final int RES_CODE_SUCCESS = 0;
	private static final int RES_CODE_NETWORK_ERR = -1;
	private Context context;

	/**
	 * Merged contact id mapped to the raw contacts that passed the blacklist check; entries are
	 * added by hasNonBlacklistedRawContact and removed only when init clears the whole map.
	 */
	private final Map<String, List<RawContactDescriptor>> mergedToRawMappings;

	/**
	 * Reads the stored blacklist at once, which also queries the contacts provider for the visible
	 * groups.
	 */
	private BlacklistHandler(final Context context) {
		this.context = context;
		mBlacklist = getStoredBlacklist();
		mergedToRawMappings = new HashMap<String, List<RawContactDescriptor>>();

	}

	public static BlacklistHandler getInstance(final Context context) {
		if (instance == null) {
			instance = new BlacklistHandler(context);
		}
		return instance;
	}

	public void init() {
		mergedToRawMappings.clear();
	}

	/**
	 * Note: filled by {@link BlacklistHandler#hasNonBlacklistedRawContact(String)}
	 * and cleared by {@link BlacklistHandler#init()}
	 * 
	 * @return the mappings from Merged contacts to their non blacklisted Raw
	 *         Contacts.
	 */
	public Map<String, List<RawContactDescriptor>> getMergedToRawMappings() {
		return mergedToRawMappings;
	}

	public Blacklist getBlacklist() {
		return mBlacklist;
	}

	private boolean isAccountBlacklisted(final String accType) {
		return mBlacklist.isAccountBlacklisted(accType);
	}

	/**
	 * Reads one raw contact's group membership rows through its entity directory. When there are
	 * no rows, the answer comes from the blacklist entry of the placeholder undefined group.
	 * Otherwise a single group that is not blacklisted gives false. A null cursor or any exception
	 * while reading also gives false, so the contact is kept. rawId must parse as a long.
	 */
	private boolean areAllContactGroupsBlacklisted(final String rawId,
			final String accType) {
		Uri entityUri = ContentUris.withAppendedId(
				RawContacts.CONTENT_URI, Long.parseLong(rawId));
		entityUri = Uri.withAppendedPath(entityUri,
				Entity.CONTENT_DIRECTORY);
		final Cursor dataCursor = context.getContentResolver().query(
				entityUri,
				new String[] { GroupMembership.GROUP_ROW_ID },
				Data.MIMETYPE + "=?",
				new String[] { GroupMembership.CONTENT_ITEM_TYPE }, null);
		if (dataCursor != null) {
			try {
				String grId;
				if (dataCursor.getCount() == 0) {
					// that means that no groups are there so we assume
					// it's the virtual Undefined group
					return mBlacklist.isGroupBlacklisted("X-O3SIS-UNDEFINED",
							accType);
				}
				while (dataCursor.moveToNext()) {
					grId = dataCursor.getString(0);
					if (!mBlacklist.isGroupBlacklisted(grId, accType)) {
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dataCursor.close();
			}
		}
		return false;
	}

	/**
	 * When isNDR is set and the held blacklist has a non-empty version, the callback reports
	 * success at once on the calling thread and nothing is downloaded. Otherwise a new thread runs
	 * blacklistDownloader, and the callback is then invoked from that thread.
	 */
	public void updateBlacklistFromServer(
			final BlacklistHandlerCallback callback, boolean isNDR,
			boolean refreshSync, int type) {
		this.type = type;
		this.refreshSync = refreshSync;
		mCallback = callback;
		if (isNDR && mBlacklist != null
				&& !TextUtils.isEmpty(mBlacklist.getVersion())) {
			mCallback.onCompletion(true);
			return;
		}

		(new Thread(blacklistDownloader)).start();
	}

	/**
	 * Resolves the request URL from the selected profile's feature value. When the feature is
	 * disabled, it hands the built-in default text to downloadCompleted. Otherwise it posts an
	 * empty request and passes on the reply. Any status other than 200 becomes a network error and
	 * is logged to statistics together with the reply body.
	 */
	private Runnable blacklistDownloader = new Runnable() {

		@Override
		public void run() {
			final String reqUrl = RConf.getFeatureValue("ContactAccountGroupBlacklist",
					AndroidProfileStorageHandler.getInstance(context)
							.getSelectedProfile(), "");
			int resCode = RES_CODE_SUCCESS;
			String blacklist = DEFAULT_BLACKLIST;
			if (!RConf.isFeatureEnabled("ContactAccountGroupBlacklist", true)) {
				downloadCompleted(resCode, blacklist);
			} else {
				final HttpHandler httpHandler = new AndroidHttpHandler(context);
				final IntHolder resultCode = new IntHolder();
				final IntHolder replyLen = new IntHolder();
				final ByteArrayOutputStream reply = new ByteArrayOutputStream();
				final ByteArrayOutputStream req = new ByteArrayOutputStream();
				httpHandler.postAsyncEx(reqUrl, req.toByteArray(), req.size(),
						reply, replyLen, resultCode,
						httpHandler.getDefaultHeader());
				if (resultCode.value != 200) {
					resCode = RES_CODE_NETWORK_ERR;
					if (refreshSync) {
						PCBStatistics.getInstance(context)
								.recordActionRestoreError(resultCode.value,
										new String(reply.toByteArray()));
					} else {
						PCBStatistics.getInstance(context)
								.recordActionSyncError(type, resultCode.value,
										new String(reply.toByteArray()));
					}
				}
				// An empty reply yields null, which downloadCompleted treats as no new version.
				if (reply != null && replyLen.value > 0) {
					blacklist = reply.toString();
				} else {
					blacklist = null;
				}
				try {
					req.close();
					reply.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				downloadCompleted(resCode, blacklist);
			}
		}
	};

	/**
	 * Takes the version from the text after the first ':' on line one and turns every later line
	 * into a trimmed, lowercased item. For example, the default text splits into 'VERSION: 0\r'
	 * and two item lines, so the version becomes '0'. Only a version different from the current
	 * one builds, stores and installs a new Blacklist and sets isNewVersion. A reply with fewer
	 * than two lines leaves isNewVersion unchanged. The callback receives false only on a network
	 * error.
	 */
	private void downloadCompleted(final int resCode, final String result) {
		Log.debug("BlacklistHandler - replyString:\n" + result
				+ "\nRES_CODE: " + resCode);
		if (resCode == RES_CODE_NETWORK_ERR) {
			mCallback.onCompletion(false);
		} else {
			if (result != null) {
				final String[] lines = result.split(BLACKLIST_LINES_SEPARATOR);
				if (lines.length > 1) {
					String serverVersion = lines[0].substring(lines[0]
							.indexOf(":") + 1);
					serverVersion = serverVersion.trim();
					if (!mBlacklist.getVersion().equals(serverVersion)) {
						final List<String> list = new ArrayList<String>();
						for (int i = 1; i < lines.length; i++) {
							list.add(lines[i].trim().toLowerCase());
						}
						final Blacklist newBL = new Blacklist();
						newBL.setVersion(serverVersion);
						newBL.setItemsList(list, getAvailableGroups());
						storeBlacklist(newBL);
						mBlacklist = newBL;
						isNewVersion = true;
						Log.debug(">>> use NEW Blacklist version");
					} else {
						isNewVersion = false;
						Log.debug(">>> NO NEW Blacklist version");
					}
				}
			} else {
				isNewVersion = false;
				Log.debug(">>> NO NEW Blacklist version");
			}
			// call callback to notify finish!
			mCallback.onCompletion(true);
		}
	}

	/**
	 * Builds a WHERE clause that keeps undeleted rows with no account type, plus undeleted rows
	 * whose account type is not excluded. With one excluded type a.b the result is (account_type
	 * IS NULL AND deleted=0) OR (account_type != 'a.b' AND deleted=0 ).
	 */
	public String getWhereForAccountsFiltering() {
		final StringBuffer where = new StringBuffer();
		// prepare where query for local accounts
		final SyncAdapterType[] accountTypes = ContentResolver
				.getSyncAdapterTypes();
		where.append("(")
				.append(RawContacts.ACCOUNT_TYPE)
				.append(" IS NULL AND "
						+ Data.DELETED
						+ "=0) OR (");
		// subquery for all read-only accounts
		// and blacklisted uploadable accounts
		for (int i = 0; i < accountTypes.length; i++) {
			// Only sync adapters for the contacts provider authority are considered.
			if (accountTypes[i].authority.equals(ContactsContract.AUTHORITY)) {
				// A type is excluded when its adapter cannot upload or the blacklist names it;
				// single quotes in the type are doubled so it stays one SQL string literal.
				if (!accountTypes[i].supportsUploading()
						|| isAccountBlacklisted(accountTypes[i].accountType)) {
					where.append(RawContacts.ACCOUNT_TYPE).append(" != ")
							.append("'").append(accountTypes[i].accountType.replace("'", "''"))
							.append("'").append(" AND ");
				}
			}
		}
		where.append(Data.DELETED + "=0 )");
		String retval = where.toString();
		Log.debug("Querying for Contacts using WHERE clause: '" + retval
				+ "'");
		return retval;
	}

	/**
	 * Rebuilds the blacklist from preferences, using the '#'-joined item string (an empty item
	 * list when nothing is stored) and the version stored under its own key.
	 */
	private Blacklist getStoredBlacklist() {
		final List<String> storedList = new ArrayList<String>();
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_BLACKLIST, Context.MODE_PRIVATE);
		final String pBlacklist = prefs.getString(PREF_KEY_BLACKLIST, "");
		if (!TextUtils.isEmpty(pBlacklist)) {
			final String[] list = pBlacklist.split(PREF_BLACKLIST_SEPARATOR);
			storedList.addAll(Arrays.asList(list));
		}
		final Blacklist storedBL = new Blacklist();
		storedBL.setItemsList(storedList, getAvailableGroups());
		storedBL.setVersion(prefs.getString(PREF_KEY_BLACKLIST_VERSION, ""));
		return storedBL;
	}

	/**
	 * Writes the version and the item string, with each item followed by '#'; commit saves
	 * synchronously before returning.
	 */
	private void storeBlacklist(final Blacklist blacklist) {
		final StringBuffer list = new StringBuffer();
		final List<String> accList = blacklist.getItemsList();
		for (Iterator<String> iterator = accList.iterator(); iterator.hasNext();) {
			String s = iterator.next();
			list.append(s).append(PREF_BLACKLIST_SEPARATOR);
		}
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_BLACKLIST, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_BLACKLIST_VERSION, blacklist.getVersion());
		editor.putString(PREF_KEY_BLACKLIST, list.toString());
		editor.commit();
	}

	/**
	 * Maps each lowercased account type to a map from lowercased group title to group id, covering
	 * visible groups only. Rows with a null title are skipped, and a later row with the same title
	 * in the same account replaces the earlier id.
	 */
	private Hashtable<String, Hashtable<String, String>> getAvailableGroups() {
		final Hashtable<String, Hashtable<String, String>> result = new Hashtable<String, Hashtable<String, String>>();
		final String[] projection = new String[] { Groups._ID, Groups.TITLE,
				Groups.ACCOUNT_TYPE };
		final String where = Groups.GROUP_VISIBLE + "=1";
		final Cursor cursor = context.getContentResolver().query(
				ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, where,
				null, Groups.ACCOUNT_TYPE + " ASC");
		String grId;
		String title;
		String accType;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				grId = cursor.getString(0);
				title = cursor.getString(1);
				if (title != null) {
					title = title.toLowerCase();
					accType = cursor.getString(2).toLowerCase();
					if (!result.containsKey(accType)) {
						result.put(accType, new Hashtable<String, String>());
					}
					result.get(accType).put(title, grId);
				}
			}
			cursor.close();
		}
		return result;
	}

	public boolean isNewVersion() {
		return isNewVersion;
	}

	/**
	 * Checks if within a Merged contact, there is at least one RawContact
	 * which is neither in a blacklisted account nor only in blacklisted groups
	 * 
	 * Note: also inserts/update the Raw Contact IDs and Types mapping to the
	 * mergedContactId in {@link #mergedToRawMappings}
	 * 
	 * @param mergedContactId
	 *            the unique identifier of the Merged contact to be checked
	 * @return true if there is at least one Raw Contact whose account type is
	 *         not blacklisted and which is not only part of blacklisted
	 *         Groups.
	 */
	public boolean hasNonBlacklistedRawContact(final String mergedContactId) {
		// The selection combines the contact id with the account filter, so read-only and
		// blacklisted account types are already dropped by the query itself.
		boolean allBlackListed = true;
		final ContentResolver cr = context.getContentResolver();
		final String[] projection = new String[] { RawContacts._ID,
				RawContacts.ACCOUNT_TYPE };
		// prepare selection
		final String selection = RawContacts.CONTACT_ID + "=? AND ("
				+ getWhereForAccountsFiltering() + ")";
		final String[] selectionArgs = new String[] { mergedContactId };

		// the DB cursor

		final Cursor rawContactsCursor = cr.query(RawContacts.CONTENT_URI,
				projection, selection, selectionArgs, null);

		String rawId = null;
		String accountType = null;
		int idx;
		final List<RawContactDescriptor> rawContactList = new ArrayList<RawContactDescriptor>();
		if (rawContactsCursor != null && rawContactsCursor.getCount() > 0) {
			while (rawContactsCursor.moveToNext()) {
				idx = rawContactsCursor.getColumnIndex(RawContacts._ID);
				rawId = rawContactsCursor.getString(idx);

				idx = rawContactsCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
				accountType = rawContactsCursor.getString(idx);

				// A raw contact with no account type is always kept; any other is skipped when its
				// account is blacklisted or all of its groups are.
				if (accountType != null
						&& (areAllContactGroupsBlacklisted(rawId, accountType)|| isAccountBlacklisted(accountType))) {
					Log.debug("SKIP BLACKILSTED RAW CONTACT with RawId = "
							+ rawId);
					continue;
				} else {
					rawContactList.add(new RawContactDescriptor(rawId,
							accountType));
					allBlackListed = false;
					// we need to iterate and add all of them in the mapping
				}
			}
		}
		if (rawContactsCursor != null) {
			rawContactsCursor.close();
		}

		// When every raw contact is skipped, an earlier mapping for this id stays in place.
		if (!rawContactList.isEmpty()) {
			// there is at least one Raw Contact that is not blacklisted
			// store the non blacklisted Raw Contact in the mappings to keep the
			// trace for the modifications
			mergedToRawMappings.put(mergedContactId, rawContactList);
		}

		return !allBlackListed;
	}

}
