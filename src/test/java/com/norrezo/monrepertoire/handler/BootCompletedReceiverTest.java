/*
 * Checks that the boot receiver creates and selects a Default profile and starts three services in
 * a fixed order. On a later boot it must load the saved profile rather than reuse the one in
 * memory. The restart is faked by clearing the storage factory's static instance and then
 * receiving the boot intent again.
 */
package com.norrezo.monrepertoire.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norrezo.monrepertoire.TestSupport;
import com.norrezo.monrepertoire.datatypes.AndroidDataStoreItem;
import com.norrezo.monrepertoire.datatypes.AndroidSyncProfile;
import com.norrezo.monrepertoire.services.BatteryWatchdog;
import com.norrezo.monrepertoire.services.DataChangeListener;
import com.norrezo.monrepertoire.util.BacklightListener;
import com.syncclient.core.syncml.datatypes.DataStoreItem;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

	private Application app;

	@Before
	public void setUp() {
		// There is no stub server or login here, so the boot path runs against an empty profile
		// store.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bootMakesDefaultProfileKeptAcrossRestarts() {
		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
		assertEquals("Default", profile.getProfileName());
		// getNextStartedService hands out services in start order, so these three asserts also fix
		// that order.
		assertEquals(BacklightListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(BatteryWatchdog.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DataChangeListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		profile.setLogin("alice");
		// An item of type 32 is made active and saved with the profile, so the reload below can
		// show that both its state and its class survive.
		DataStoreItem images = DataStoreItemFactory.getDataStoreItem(32);
		images.setActive(true);
		profile.getDataStoreItemList().put(Integer.valueOf(32), images);
		AndroidProfileStorageHandler.getInstance(app).saveProfile(profile);

		// The process restarts and the device boots.
		TestSupport.set("com.syncclient.core.syncml.handler.StorageHandlerFactory", "instance", null);
		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		SyncProfile restored = AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
		assertNotSame(profile, restored);
		// The reloaded profile and its item must be the Android subclasses, with the saved login
		// and active flag.
		assertTrue(restored instanceof AndroidSyncProfile);
		assertEquals("alice", restored.getLogin());
		DataStoreItem item = (DataStoreItem) restored.getDataStoreItemList().get(Integer.valueOf(32));
		assertTrue(item instanceof AndroidDataStoreItem);
		assertTrue(item.isActive());
	}
}
