/*
 * Shows the terms with accept and decline buttons. Accepting records the check in the statistics
 * and starts the login for a result, keeping this screen beneath it; only a RESULT_OK answer to
 * that request opens ScreenMain and closes the terms, so backing out of the login returns here.
 */
package com.norrezo.monrepertoire;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.PCBStatistics;

/**
 * Shows the terms and conditions. Accepting leads to the login; after a successful login the user
 * reaches ScreenMain. Declining closes the screen.
 */
public class ScreenTermsAndCondition extends PCBBaseActivity {

	/**
	 * Ties the answer in onActivityResult to the request made by the accept button.
	 */
	private static final int REQ_CODE_LOGIN = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No slide menu before sign-in.
		isSlideMenuSupported = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_terms);
		setTitle(RConf.getStr(R.string.terms_title));
		Log.debug("SWITCHING TO TERMS AND CONDITIONS SCREEN");

		Button btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PCBStatistics.getInstance(ScreenTermsAndCondition.this).recordActionTNCChecked();
				Intent i = new Intent(ScreenTermsAndCondition.this, ScreenRegistrationLogin.class);
				// Each tap records the acceptance again and starts another login.
				startActivityForResult(i, REQ_CODE_LOGIN);
			}
		});

		Button btnDecline = (Button) findViewById(R.id.btnDecline);
		btnDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The login screen answers RESULT_OK after a successful login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE_LOGIN && resultCode == RESULT_OK) {
			startActivity(new Intent(this, ScreenMain.class));
			finish();
		}
	}
}
