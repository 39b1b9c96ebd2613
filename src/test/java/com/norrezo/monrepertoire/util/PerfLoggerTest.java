/*
 * Checks that PerfLogger writes its trace file only when Log.TRACE_FILE_LOG is on, and then only
 * between the start and end of a sync, as shown by Syncher's synchronizing flag. tearDown restores
 * the static flag and clears Syncher's singleton by reflection, so later tests get a fresh one.
 */
package com.norrezo.monrepertoire.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norrezo.monrepertoire.TestSupport;
import com.norrezo.monrepertoire.handler.Syncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PerfLoggerTest {

	@After
	public void tearDown() {
		Log.TRACE_FILE_LOG = false;
		TestSupport.set("com.norrezo.monrepertoire.handler.Syncher", "instance", null);
	}

	@Test
	public void traceFileWrittenDuringASyncWhenEnabled() throws Exception {
		File trace = new File(Environment.getExternalStorageDirectory(), "o3sis_traces/performance_measure.log");
		// Removes any file left by an earlier run, so exists() below reflects only this test.
		trace.delete();

		// Off: nothing written.
		Syncher.getInstance().setSynchronizing(true);
		PerfLogger.dataExchanged(100, false);
		Syncher.getInstance().setSynchronizing(false);
		assertFalse(trace.exists());

		Log.TRACE_FILE_LOG = true;
		// Logged outside a sync, so it must not appear in the file.
		PerfLogger.debug("BEFORE");
		Syncher.getInstance().setSynchronizing(true);
		PerfLogger.dataExchanged(512, true);
		Syncher.getInstance().setSynchronizing(false);
		PerfLogger.debug("AFTER");

		String text = new String(Files.readAllBytes(trace.toPath()), "UTF-8");
		int start = text.indexOf("START_OF_SYNC");
		int data = text.indexOf("AMOUNT_OF_DATA_SENT 512 bytes");
		int end = text.indexOf("END_OF_SYNC");
		// The markers must appear in order: start of sync, then the 512-byte data line, then end
		// of sync.
		assertTrue(text, 0 <= start && start < data && data < end);
		assertFalse(text, text.contains("BEFORE") || text.contains("AFTER"));
	}
}
