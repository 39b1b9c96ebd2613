/*
 * Stand-in for the SyncML client core library (com.syncclient.core), which no registry serves.
 */
package com.syncclient.core.syncml.handler;

import com.syncclient.core.syncml.datatypes.SyncProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;

/**
 * Persistent storage of the core: the platform stores and retrieves named blobs, the core keeps
 * its profiles in them.
 */
public abstract class StorageHandler {

	private static final String PROFILE_PREFIX = "profile.";
	private static final String SELECTED_PROFILE = "selected_profile";

	/**
	 * Profiles read or saved in this process, so every caller works on the same instance.
	 */
	private final Hashtable<String, SyncProfile> profiles = new Hashtable<String, SyncProfile>();

	/**
	 * @return the stored data, or null when nothing is stored under the key
	 */
	public abstract byte[] retrieve(String key);

	/**
	 * Stores the data under the key; null removes it.
	 */
	public abstract void store(String key, byte[] data);

	public void saveProfile(SyncProfile profile) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(profile);
			out.close();
			store(PROFILE_PREFIX + profile.getProfileName(), bytes.toByteArray());
			profiles.put(profile.getProfileName(), profile);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store profile " + profile.getProfileName(), e);
		}
	}

	/**
	 * @return the stored profile, or null if there is none or it cannot be read
	 */
	public SyncProfile loadProfile(String name) {
		if (name == null) {
			return null;
		}
		SyncProfile profile = profiles.get(name);
		byte[] data = profile != null ? null : retrieve(PROFILE_PREFIX + name);
		if (data == null) {
			return profile;
		}
		try {
			ObjectInputStream in = new ProfileInputStream(new ByteArrayInputStream(data));
			try {
				profile = (SyncProfile) in.readObject();
				profiles.put(name, profile);
				return profile;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void setSelectedProfileName(String name) {
		store(SELECTED_PROFILE, name == null ? null : name.getBytes());
	}

	public String getSelectedProfileName() {
		byte[] data = retrieve(SELECTED_PROFILE);
		return data == null ? null : new String(data);
	}

	public SyncProfile loadSelectedProfile() {
		return loadProfile(getSelectedProfileName());
	}

	/**
	 * Resolves the profile classes with the loader of the core, which also sees the platform's
	 * registered implementations.
	 */
	private static class ProfileInputStream extends ObjectInputStream {
		ProfileInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, StorageHandler.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}
}
