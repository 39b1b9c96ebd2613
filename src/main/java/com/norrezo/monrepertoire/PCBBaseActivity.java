/*
 * Gives every screen that extends it a slide menu and keeps the app's record of the screen in
 * front. onCreate reads the MSISDN-only flag from the intent and, like onResume, hands this
 * activity to SyncApp, so a server alert dialog is built on the screen now shown. Subclasses call
 * setContentView after super.onCreate; it wraps their layout in a DrawerLayout and builds the menu
 * entries. The lock mode is chosen only while setContentView runs, so changing
 * isSlideMenuSupported afterwards has no effect.
 */
package com.norrezo.monrepertoire;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norrezo.monrepertoire.customization.RConf;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: each screen's layout sits in a DrawerLayout whose slide menu
 * (opened from the left edge) leads to the account screen and the backup galleries.
 */
public class PCBBaseActivity extends Activity {

	/**
	 * Whether the slide menu may be opened; subclasses set it before super.onCreate().
	 */
	protected boolean isSlideMenuSupported = true;

	/**
	 * From the intent extra ScreenRegistrationLogin.AUTH_TYPE: only the MSISDN login is allowed.
	 */
	protected boolean isMSISDNAuthOnly = false;

	/**
	 * Made by setContentView.
	 */
	protected DrawerLayout drawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isMSISDNAuthOnly = getIntent().getBooleanExtra(ScreenRegistrationLogin.AUTH_TYPE, false);
		super.onCreate(savedInstanceState);
		SyncApp.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recorded again on resume, since coming back to this screen from another must make it the
		// current one again.
		SyncApp.setCurrentActivity(this);
	}

	/**
	 * Shows the layout inside a new DrawerLayout with the slide menu, locked closed unless
	 * isSlideMenuSupported.
	 */
	@Override
	public void setContentView(int layoutResID) {
		drawerLayout = new DrawerLayout(this);
		// Inflated with the drawer as parent so the layout's root LayoutParams are resolved, but
		// not attached; it is then added as the main content, which the DrawerLayout needs before
		// the drawer.
		View content = getLayoutInflater().inflate(layoutResID, drawerLayout, false);
		drawerLayout.addView(content, new DrawerLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The two lists stay index-aligned: the label at position n opens the intent at position
		// n, which the click listener relies on. The account entry is always present, the gallery
		// entries only when enabled.
		final List<String> labels = new ArrayList<String>();
		final List<Intent> targets = new ArrayList<Intent>();
		labels.add(RConf.getStr(R.string.slide_menu_account));
		targets.add(new Intent(this, ScreenRegistrationLogin.class).putExtra("MANUAL", true));
		addGalleryEntry(labels, targets, 32, R.string.btn_select_photos, ScreenGallery.GalleryType.IMAGE);
		addGalleryEntry(labels, targets, 64, R.string.btn_select_videos, ScreenGallery.GalleryType.VIDEO);

		ListView menu = new ListView(this);
		menu.setBackgroundColor(Color.WHITE);
		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawers();
				startActivity(targets.get(position));
			}
		});
		// 240 dp in pixels; at density 2.0, for example, the menu is 480 px wide.
		int width = (int) (240 * getResources().getDisplayMetrics().density);
		drawerLayout.addView(menu, new DrawerLayout.LayoutParams(width,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

		// Locked closed, the drawer cannot be swiped open, though its menu is still built.
		drawerLayout.setDrawerLockMode(isSlideMenuSupported
				? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		super.setContentView(drawerLayout);
	}

	/**
	 * The backup gallery of a data type that the customization syncs.
	 */
	private void addGalleryEntry(List<String> labels, List<Intent> targets, int dataType, int label,
			ScreenGallery.GalleryType galleryType) {
		// Both lists grow together or not at all, which keeps labels and targets aligned.
		if (RConf.isDatabaseEnabled(dataType)) {
			labels.add(RConf.getStr(label));
			targets.add(new Intent(this, ScreenGallery.class)
					.putExtra(ScreenGallery.EXTRA_GALLERY_TYPE, galleryType)
					.putExtra(ScreenGallery.EXTRA_SCREEN_TYPE, ScreenGallery.ScreenType.SETTINGS));
		}
	}

	/**
	 * Sets the action bar icon, when the screen has an action bar.
	 */
	public void setIcon(int resId) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setIcon(resId);
		}
	}
}
