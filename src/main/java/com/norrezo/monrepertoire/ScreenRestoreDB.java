package com.norrezo.monrepertoire;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norrezo.monrepertoire.customization.RConf;

/**
 * Lets the user pick what to restore (photos and videos one by one in ScreenGallery) and starts
 * the restore, a refresh sync shown by ScreenSync. Data types the customization does not sync
 * are hidden.
 * <p>
 * The sync engine takes no list of data types for a restore, so the boxes only lead the choice:
 * a cleared box disables its gallery button, and Start needs at least one box.
 */
public class ScreenRestoreDB extends PCBBaseActivity {

	private CheckBox chkContacts, chkCalendar, chkPhotos, chkVideos;
	private Button btnChoosePhotos, btnChooseVideos, btnStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_restore);
		chkContacts = (CheckBox) findViewById(R.id.chkRestoreContacts);
		chkCalendar = (CheckBox) findViewById(R.id.chkRestoreCalendar);
		chkPhotos = (CheckBox) findViewById(R.id.chkRestorePhotos);
		chkVideos = (CheckBox) findViewById(R.id.chkRestoreVideos);
		btnChoosePhotos = (Button) findViewById(R.id.btnChoosePhotos);
		btnChooseVideos = (Button) findViewById(R.id.btnChooseVideos);
		btnStart = (Button) findViewById(R.id.btnStartRestore);

		showIfEnabled(1, chkContacts, null);
		showIfEnabled(2, chkCalendar, null);
		showIfEnabled(32, chkPhotos, btnChoosePhotos);
		showIfEnabled(64, chkVideos, btnChooseVideos);

		CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				updateButtons();
			}
		};
		chkContacts.setOnCheckedChangeListener(onChecked);
		chkCalendar.setOnCheckedChangeListener(onChecked);
		chkPhotos.setOnCheckedChangeListener(onChecked);
		chkVideos.setOnCheckedChangeListener(onChecked);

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
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScreenRestoreDB.this, ScreenSync.class);
				i.putExtra(ScreenSync.EXTRA_IS_RESTORE, true);
				startActivity(i);
				finish();
			}
		});
		updateButtons();
	}

	private void showIfEnabled(int dataType, CheckBox box, Button chooser) {
		if (!RConf.isDatabaseEnabled(dataType)) {
			box.setChecked(false);
			box.setVisibility(View.GONE);
			if (chooser != null) {
				chooser.setVisibility(View.GONE);
			}
		}
	}

	private void updateButtons() {
		btnChoosePhotos.setEnabled(chkPhotos.isChecked());
		btnChooseVideos.setEnabled(chkVideos.isChecked());
		btnStart.setEnabled(chkContacts.isChecked() || chkCalendar.isChecked()
				|| chkPhotos.isChecked() || chkVideos.isChecked());
	}

	private void openGallery(ScreenGallery.GalleryType type) {
		Intent i = new Intent(this, ScreenGallery.class);
		i.putExtra(ScreenGallery.EXTRA_GALLERY_TYPE, type);
		i.putExtra(ScreenGallery.EXTRA_SCREEN_TYPE, ScreenGallery.ScreenType.RESTORE);
		startActivity(i);
	}
}
