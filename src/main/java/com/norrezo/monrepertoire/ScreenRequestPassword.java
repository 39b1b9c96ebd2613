/*
 * Shows a password-request notice whose OK button closes it and returns the user to the login
 * screen.
 */
package com.norrezo.monrepertoire;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrezo.monrepertoire.util.Log;

public class ScreenRequestPassword extends PCBBaseActivity 
							   implements View.OnClickListener {

	private Button btnContinue;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		isSlideMenuSupported = false;
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.screen_request_password);
		
		Log.debug("SWITCHING TO REQUEST PASSWORD SCREEN");
        
        btnContinue = (Button) findViewById(R.id.btnOK);
        btnContinue.setOnClickListener(this);
    
	}

	@Override
	public void onClick(View v) {
		
		if (v == btnContinue) {
			finish();
		}
	}
	
	
	/**
	 * Every finish, including the one from the OK button, first starts a new
	 * ScreenRegistrationLogin.
	 */
	@Override
	public void finish() {
		
		Intent i = new Intent(this, ScreenRegistrationLogin.class);
		startActivity(i);		
		super.finish();
	}
	
	
	/**
	 * Calling super.finish bypasses the override above, so the screen closes on stop without
	 * starting the login screen.
	 */
	@Override
	protected void onStop() {
		
		super.finish();
		super.onStop();
	}
}
