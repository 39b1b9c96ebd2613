/*
 * Checks that PCBStatistics sends recorded actions to the stub server only when the Statistics
 * feature is on. The server's counts are read first and compared at the end, since the server
 * keeps counting across tests. The instance made with statistics off records a restore retry that
 * must never arrive. A fresh instance made after loading settings.xml records a sync retry that
 * must arrive.
 */
package com.norrezo.monrepertoire.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.norrezo.monrepertoire.TestSupport;
import com.norrezo.monrepertoire.customization.LocalCustomizationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PCBStatisticsTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
	}

	@Test
	public void actionsReachTheServerOnlyWithStatisticsOn() throws Exception {
		StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		int restoreRetries = StubServer.statCount("mobileapp/restore/retry");
		int syncRetries = StubServer.statCount("mobileapp/sync/retry");

		LocalCustomizationHandler customization = new LocalCustomizationHandler(app);
		customization.loadCustomization(new ByteArrayInputStream(
				"<customization><features><feature name=\"Statistics\" enabled=\"false\"/></features></customization>".getBytes()));
		// Made after the customization is loaded, so this instance sees Statistics disabled.
		PCBStatistics off = PCBStatistics.getInstance(app);
		assertFalse(off.isEnable());
		off.recordActionRestoreRetry();
		off.forceSend();

		// Resetting singletons makes the next getInstance build a new instance that reads the
		// reloaded customization.
		TestSupport.resetSingletons();
		customization.loadLocalCustomization("settings.xml");
		PCBStatistics on = PCBStatistics.getInstance(app);
		on.recordActionSyncRetry();
		on.forceSend();
		// Sending happens on another thread, so the test polls up to 200 times at 50 ms, about 10
		// seconds.
		for (int i = 0; i < 200 && StubServer.statCount("mobileapp/sync/retry") == syncRetries; i++) {
			Thread.sleep(50);
		}
		assertEquals(syncRetries + 1, StubServer.statCount("mobileapp/sync/retry"));
		// The restore retry from the disabled instance never reached the server.
		assertEquals(restoreRetries, StubServer.statCount("mobileapp/restore/retry"));
	}
}
