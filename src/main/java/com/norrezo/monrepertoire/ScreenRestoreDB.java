/*
 * Builds the restore screen with one chooser button per media type and a start button. Each
 * chooser opens ScreenGallery in restore mode for its type and keeps this screen on the stack to
 * come back to; the start button opens ScreenSync flagged as a restore and finishes this screen.
 */
package com.norrezo.monrepertoire;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrezo.monrepertoire.customization.RConf;

/**
 * Lets the user pick the photos and videos to restore (one by one in ScreenGallery) and starts
 * the restore, a refresh sync shown by ScreenSync. Galleries of data types the customization does
 * not sync are hidden.
 */
public class ScreenRestoreDB extends PCBBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_restore);
		Button btnChoosePhotos = (Button) findViewById(R.id.btnChoosePhotos);
		Button btnChooseVideos = (Button) findViewById(R.id.btnChooseVideos);

		// The buttons are visible by default and only hidden here; their listeners are still set.
		// The numbers are the same data types PCBBaseActivity checks for its gallery menu entries.
		showIfEnabled(32, btnChoosePhotos);
		showIfEnabled(64, btnChooseVideos);

		btnChoosePhotos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery(ScreenGallery.GalleryType.IMAGE);
			}
		});
		btnChooseVideos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery(ScreenGallery.GalleryType.VIDEO);
			}
		});
		findViewById(R.id.btnStartRestore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScreenRestoreDB.this, ScreenSync.class);
				i.putExtra(ScreenSync.EXTRA_IS_RESTORE, true);
				startActivity(i);
				// Finished so that going back from the sync screen does not return to the
				// choosers.
				finish();
			}
		});
	}

	private void showIfEnabled(int dataType, Button chooser) {
		if (!RConf.isDatabaseEnabled(dataType)) {
			chooser.setVisibility(View.GONE);
		}
	}

	private void openGallery(ScreenGallery.GalleryType type) {
		Intent i = new Intent(this, ScreenGallery.class);
		i.putExtra(ScreenGallery.EXTRA_GALLERY_TYPE, type);
		// The RESTORE screen type, where the slide menu opens the same gallery with SETTINGS.
		i.putExtra(ScreenGallery.EXTRA_SCREEN_TYPE, ScreenGallery.ScreenType.RESTORE);
		startActivity(i);
	}
}
