/*
 * One layout serves both the welcome and the what's-new case, with the IS_UPGRADE extra choosing
 * the title and text. The continue button and back both go through leave, which writes the
 * package's version code under HAS_VERSION in the general preferences and then replaces this
 * screen with ScreenMain.
 */
package com.norrezo.monrepertoire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.handler.Preferences;
import com.norrezo.monrepertoire.util.Log;

/**
 * The welcome page at the first launch, or the what's-new page after an upgrade (extra
 * "ScreenWelcomeWizard.isUpgrade"). Leaving it stores the installed version as seen and opens
 * ScreenMain, which then no longer shows this screen.
 */
public class ScreenWelcomeWizards extends PCBBaseActivity {

	public static final String IS_UPGRADE = "ScreenWelcomeWizard.isUpgrade";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_welcome);
		boolean isUpgrade = getIntent().getBooleanExtra(IS_UPGRADE, false);
		Log.debug("SWITCHING TO WELCOME SCREEN, upgrade: " + isUpgrade);

		setTitle(RConf.getStr(isUpgrade ? R.string.whats_new_title : R.string.welcome_title));
		TextView text = (TextView) findViewById(R.id.txtWelcome);
		text.setText(RConf.getStr(isUpgrade ? R.string.whats_new_text : R.string.welcome_text));

		Button btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back does not just close the screen: going through leave also stores the version and
		// opens ScreenMain.
		leave();
	}

	private void leave() {
		try {
			// If the app's own package info cannot be read, the version is not stored, but
			// ScreenMain still opens.
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			SharedPreferences.Editor editor = getSharedPreferences(Preferences.PREFS_GENERAL, Context.MODE_PRIVATE).edit();
			editor.putInt(Preferences.HAS_VERSION, versionCode);
			// commit writes synchronously, so the version is stored before ScreenMain starts.
			editor.commit();
		} catch (PackageManager.NameNotFoundException e) {
			Log.debug("ScreenWelcomeWizards: no package info: " + e);
		}
		startActivity(new Intent(this, ScreenMain.class));
		finish();
	}
}
