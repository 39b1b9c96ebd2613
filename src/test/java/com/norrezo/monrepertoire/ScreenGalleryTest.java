/*
 * Drives the gallery activity under Robolectric in its settings and restore modes and checks what
 * it shows and what it stores. setUp resets the shared singletons and installs a fake media store
 * holding two videos, so every test starts from the same two-item grid. The helpers are used
 * together: open builds the activity from its two extras, loaded polls until the grid adapter
 * holds the expected count because the items arrive after setup returns, and marked reads a sync
 * mark straight from the backup-state singleton. Marks are keyed "video:" followed by the store
 * id.
 */
package com.norrezo.monrepertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;


import com.norrezo.monrepertoire.ScreenGallery.GalleryType;
import com.norrezo.monrepertoire.ScreenGallery.ScreenType;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.media.MediaBackupStateHandler;
import com.norrezo.monrepertoire.media.MediaTestSupport;
import com.syncclient.core.media.MediaItem;
import com.syncclient.core.syncml.datatypes.SyncProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenGalleryTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		MediaTestSupport.installMediaStore();
		// The first values of the two rows, 7 and 8, are the ids the tests later address as
		// "video:7" and "video:8".
		MediaTestSupport.videos.add(new Object[] { 7, "trip.mp4", 2048, "video/mp4" });
		MediaTestSupport.videos.add(new Object[] { 8, "party.mp4", 4096, "video/mp4" });
	}

	/**
	 * setup() takes the activity through create, start and resume, so the screen is fully laid out
	 * when it is returned.
	 */
	private static ScreenGallery open(GalleryType gallery, ScreenType screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenGallery.class)
				.putExtra(ScreenGallery.EXTRA_GALLERY_TYPE, gallery).putExtra(ScreenGallery.EXTRA_SCREEN_TYPE, screen);
		return Robolectric.buildActivity(ScreenGallery.class, intent).setup().get();
	}

	/**
	 * Polls through MediaTestSupport.await rather than reading the count once, and only passes
	 * when the adapter reports exactly count items.
	 */
	private static GridView loaded(ScreenGallery screen, int count) throws InterruptedException {
		GridView grid = screen.findViewById(R.id.gridView);
		MediaTestSupport.await(() -> grid.getAdapter().getCount() == count);
		return grid;
	}

	/**
	 * Only the id is filled in, since the tests rely on the lookup matching items by id.
	 */
	private static boolean marked(String id) {
		return MediaBackupStateHandler.getInstance(RuntimeEnvironment.getApplication())
				.isMarkedForSync(new MediaItem(id, null, 0, null, null));
	}

	/** J11: the device's videos with the size warning; select none and back saves the marks. */
	@Test
	public void settingsGalleryShowsDeviceMediaAndSavesMarksOnBack() throws Exception {
		ScreenGallery screen = open(GalleryType.VIDEO, ScreenType.SETTINGS);
		loaded(screen, 2);
		TextView warning = screen.findViewById(R.id.text_warning);
		assertEquals(View.VISIBLE, warning.getVisibility());
		// Formatting with the screen as the context makes the expected text follow the same locale
		// as the warning itself.
		assertTrue(warning.getText().toString().contains(Formatter.formatShortFileSize(screen, 10485760)));
		// Before any tap a new item is already marked for sync.
		assertTrue(marked("video:7"));

		screen.findViewById(R.id.button_select_none).performClick();
		// Back is what saves the marks: after it the activity finishes with RESULT_OK and the
		// marks are cleared.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertFalse(marked("video:7"));
		// The default passed is true, so reading false proves that the unmark for video 8 was
		// written, not merely left unset.
		assertFalse(screen.getSharedPreferences("media_backup_states", 0).getBoolean("video:8", true));

		// Reopened: the saved marks are shown.
		GridView grid = loaded(open(GalleryType.VIDEO, ScreenType.SETTINGS), 2);
		// Child 2 of the tile is the CheckBox; unchecked shows that the reopened gallery took its
		// marks from storage instead of defaulting to marked.
		assertFalse(((CheckBox) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(2)).isChecked());
	}

	/**
	 * Changes are what differs from the marks at loading: all then none again is no change; a tap
	 * on a tile toggles that item only.
	 */
	@Test
	public void galleryReportsOnlyRealChanges() throws Exception {
		// Video 7 starts unmarked, so at loading the marks are 7 off and 8 on.
		MediaBackupStateHandler.getInstance(RuntimeEnvironment.getApplication())
				.unmarkMediaForSync(new MediaItem("video:7", null, 0, null, null), true);
		ScreenGallery screen = open(GalleryType.VIDEO, ScreenType.SETTINGS);
		GridView grid = loaded(screen, 2);
		// Select all and then none leaves 7 off as it was at loading but turns 8 off; the tap on
		// tile 1 turns 8 back on, so the net change is zero and back gives RESULT_CANCELED.
		screen.findViewById(R.id.button_select_all).performClick();
		screen.findViewById(R.id.button_select_none).performClick();
		grid.getAdapter().getView(1, null, grid).performClick();
		screen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		screen = open(GalleryType.VIDEO, ScreenType.SETTINGS);
		grid = loaded(screen, 2);
		// In a fresh screen, one tap on tile 0 marks video 7; that single difference gives
		// RESULT_OK, and video 8 keeps its mark.
		grid.getAdapter().getView(0, null, grid).performClick();
		screen.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(marked("video:7"));
		assertTrue(marked("video:8"));
	}

	/** J11: restore shows the server's media behind the progress dialog; cancelling it finishes. */
	@Test
	public void restoreGalleryShowsServerMedia() throws Exception {
		// Restore loads its items from the server, so a selected profile carrying a session id is
		// set up first.
		AndroidProfileStorageHandler profiles = AndroidProfileStorageHandler.getInstance(RuntimeEnvironment.getApplication());
		SyncProfile profile = profiles.createEmptySyncProfile("Default");
		profiles.setSelectedProfile(profile);
		profile.setSSOSessionID(RuntimeEnvironment.getApplication(), MediaTestSupport.sessionId("alice", "secret"));

		ScreenGallery screen = open(GalleryType.IMAGE, ScreenType.RESTORE);
		// ShadowDialog keeps the dialogs shown; the loading may have ended already.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		loaded(screen, 2);
		// Once both items are in the grid, the dialog must have been dismissed.
		assertFalse(progress.isShowing());
		// The size warning belongs to the settings screen; in restore mode it is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.text_warning).getVisibility());

		screen = open(GalleryType.VIDEO, ScreenType.RESTORE);
		// Cancelling the progress dialog of a second restore screen, then draining the main looper
		// so the cancel handling runs, must finish that activity.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
