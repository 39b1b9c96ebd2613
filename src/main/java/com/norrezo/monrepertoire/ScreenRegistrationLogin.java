/*
 * Shows the account login screen and signs the user in with either a typed login and password or a
 * phone number split into country code and MSISDN. The scheme comes from the MSISDN-only flag, the
 * intent extra or the last scheme that succeeded. onCreate resolves authType, loads or creates the
 * selected sync profile, prefills stored credentials and wires the buttons, and manageControls
 * then settles which fields show. A login tap records statistics and checks the network, then
 * either accepts at once or starts an AsyncSettingsLoader whose reply arrives in httpDone. A
 * successful login saves the user in shared preferences, wipes the previous user's data if the
 * identity changed, remembers the scheme and returns RESULT_OK.
 */
package com.norrezo.monrepertoire;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gemalto.cnslibrary.util.Utility;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.datatypes.AndroidDataStoreItem;
import com.norrezo.monrepertoire.datatypes.AndroidSyncProfile;
import com.norrezo.monrepertoire.handler.AndroidEnvironmentHandler;
import com.norrezo.monrepertoire.handler.AndroidPersistentStorageHandler;
import com.norrezo.monrepertoire.handler.AndroidProfileStorageHandler;
import com.norrezo.monrepertoire.handler.SyncSettingsHandler;
import com.norrezo.monrepertoire.handler.async.AsyncCallBack;
import com.norrezo.monrepertoire.handler.async.AsyncSettingsLoader;
import com.norrezo.monrepertoire.media.MediaBackupStateHandler;
import com.norrezo.monrepertoire.media.MediaRestoreStateHandler;
import com.norrezo.monrepertoire.util.Log;
import com.norrezo.monrepertoire.util.MessageHandler;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.mobile.datatypes.BooleanHolder;
import com.syncclient.core.mobile.util.SimpleDateFormat;
import com.syncclient.core.syncml.MediaSyncEngine;
import com.syncclient.core.syncml.datatypes.DataStoreItem;
import com.syncclient.core.syncml.datatypes.DataStoreItemFactory;
import com.syncclient.core.syncml.datatypes.SyncProfile;
import com.syncclient.core.syncml.datatypes.SyncProfileFactory;
import com.syncclient.core.syncml.handler.StorageHandlerFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Serves as its own progress-dialog cancel listener and as the AsyncCallBack passed to every
 * AsyncSettingsLoader it starts, so loader replies come back through httpDone.
 */
public class ScreenRegistrationLogin extends PCBBaseActivity
		implements DialogInterface.OnCancelListener, AsyncCallBack {

	public static final String AUTH_TYPE = "isMSISDNAuthOnly";
	/**
	 * Intent extra key for an int scheme; in onCreate, a missing extra or the value -1 means the
	 * last successful scheme is used instead.
	 */
	public static final String AUTH_LOGIN_TYPE = "com.norrezo.monrepertoire.auth_type";
	public static final String AUTH_SWITCHER = "com.norrezo.monrepertoire.auth_switcher";
	/**
	 * Selected sync profile; onCreate creates and selects an empty "Default" one when none exists,
	 * and clearPreviousUserPreferences swaps in a fresh profile.
	 */
	private SyncProfile profile;
	/**
	 * Copies of the profile's stored login and password, set by loadLoginCredentials.
	 */
	private String username;
	private String passw;
	/**
	 * True only when the starting intent carried MANUAL=true; it unlocks the drawer and is passed
	 * to the statistics call at the end of onCreate.
	 */
	private boolean isOpenedManually;
	/**
	 * Starts as credentials, but onCreate always reassigns it before anything reads it.
	 */
	private int authType = SyncSettingsHandler.AUTH_CREDENTIALS;
	/**
	 * Created for each login attempt that goes to the network; onPause, onStop and onDestroy set
	 * it back to null, which is why httpDone checks for null.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private EditText txtLogin, txtPassword, txtMSISDN, txtCountryCode;
	private TextView txtDescription;
	private TextView btnRegister;
	private TextView btnGeneric;
	/**
	 * Both password-request views are looked up only when AllowPasswordRequest is enabled;
	 * otherwise they stay null.
	 */
	private View pwdRequestLayout;
	private Button txtRequestPassword;

	/**
	 * Sets field visibility and content for authType; onCreate calls it last, so its choices
	 * override the visibility set earlier. The seamless layout also needs SeamlessAuthentication
	 * enabled (default true); with it disabled, the credentials layout is shown while authType
	 * stays seamless.
	 */
	private void manageControls() {
		if (authType == SyncSettingsHandler.AUTH_MSISDN_ONLY) {
			txtLogin.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			txtCountryCode.setVisibility(View.GONE);
			txtMSISDN.setVisibility(View.GONE);
			txtDescription.setVisibility(View.VISIBLE);
		} else {
			if (authType == SyncSettingsHandler.AUTH_SEAMLESS
					&& RConf.isFeatureEnabled("SeamlessAuthentication", true)) {

				String description = RConf
						.getStr(R.string.account_msisdn_login_desc);

				// The trimmed text is assigned back, so a blank or whitespace-only description
				// hides the view instead of showing empty text.
				if (description != null && (description = description.trim())
						.length() != 0) {
					txtDescription.setText(description);
				} else {
					txtDescription.setVisibility(View.GONE);
				}

				txtLogin.setVisibility(View.GONE);
				txtPassword.setVisibility(View.GONE);

				String countryCode = AndroidEnvironmentHandler
						.getCountryCode(this, profile);
				txtCountryCode.setText(countryCode);

				// obtainFromAPI only serves as an out-parameter for getMSISDN; its value is not
				// read afterwards.
				BooleanHolder obtainFromAPI = new BooleanHolder();
				String msisdn = AndroidEnvironmentHandler
						.getMSISDN(this, obtainFromAPI);

				txtMSISDN.setVisibility(View.VISIBLE);

				// Strips a leading country code so the number isn't shown twice; e.g. msisdn
				// "33612345678" with code "33" displays "612345678".
				if (msisdn != null && countryCode != null
						&& msisdn.startsWith(countryCode)) {
					msisdn = msisdn.substring(countryCode.length());
				}

				txtMSISDN.setText(msisdn);
				txtCountryCode.setVisibility(View.VISIBLE);

				// When TelephoneCountryCode is disabled, the country code stays visible but cannot
				// be edited.
				txtCountryCode.setEnabled(RConf.isFeatureEnabled(
						"TelephoneCountryCode", true));
			} else {

				String description = RConf
						.getStr(R.string.account_credentials_login_desc);

				if (description != null && (description = description.trim())
						.length() != 0) {
					txtDescription.setText(description);
				} else {
					txtDescription.setVisibility(View.GONE);
				}

				txtLogin.setVisibility(View.VISIBLE);
				txtPassword.setVisibility(View.VISIBLE);

				txtMSISDN.setVisibility(View.GONE);
				txtCountryCode.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// MANUAL defaults to false, so the drawer menu is offered only when the screen was opened
		// on purpose; isSlideMenuSupported is set before super.onCreate so the value is already in
		// place while the base onCreate runs.
		isOpenedManually = getIntent().getBooleanExtra("MANUAL", false);
		isSlideMenuSupported = isOpenedManually;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_login);
		setTitle(RConf.getStr(R.string.account));
		setIcon(R.drawable.ic_menu_account);

		Log.debug("SWITCHING TO LOGIN SCREEN");

		if (isSlideMenuSupported) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		// Registers the Android implementations with the sync library factories before the profile
		// storage handler below creates or loads any profile.
		StorageHandlerFactory
				.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
		DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);

		txtLogin = (EditText) findViewById(R.id.txtLogin);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtMSISDN = (EditText) findViewById(R.id.txtMSISDN);
		txtCountryCode = (EditText) findViewById(R.id.txtCountryCode);
		txtDescription = (TextView) findViewById(R.id.txtDescription);

		txtMSISDN.setHint(RConf.getStr(R.string.account_msisdn_placeholder));
		txtLogin.setHint(RConf.getStr(R.string.account_login_placeholder));
		txtPassword
				.setHint(RConf.getStr(R.string.account_password_placeholder));

		// Resolving the scheme: MSISDN-only forces AUTH_MSISDN_ONLY. Otherwise the AUTH_LOGIN_TYPE
		// extra is assigned inside the condition. Missing extras, or a value of -1, fall back to the
		// last successful scheme.
		if (isMSISDNAuthOnly) {
			authType = SyncSettingsHandler.AUTH_MSISDN_ONLY;
		} else if (getIntent().getExtras() == null
				|| (authType = getIntent().getExtras().getInt(AUTH_LOGIN_TYPE,
						-1)) == -1) {
			authType = SyncSettingsHandler.getInstance(this).getLastAuthScheme(
					this);
		}

		SyncSettingsHandler.getInstance(this).setCurrentAuthScheme(authType);

		// For AUTH_MSISDN_ONLY the description text is set only here. manageControls() later
		// changes visibility but leaves this text in place.
		if (authType == SyncSettingsHandler.AUTH_MSISDN_ONLY) {
			txtLogin.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			txtCountryCode.setVisibility(View.GONE);
			txtMSISDN.setVisibility(View.GONE);
			txtDescription.setVisibility(View.VISIBLE);
			txtDescription.setText(RConf
					.getStr(R.string.alert_auth_failed_please_connect_through_3g));
		} else if (authType == SyncSettingsHandler.AUTH_SEAMLESS) {
			txtLogin.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			txtMSISDN.setText(AndroidEnvironmentHandler.getMSISDN(this, null));
		}

		// The password-request link is hidden for the seamless scheme because no password is typed
		// there.
		if (RConf.isFeatureEnabled("AllowPasswordRequest", false)) {
			pwdRequestLayout = findViewById(R.id.pwdReqLayout);
			if (authType == SyncSettingsHandler.AUTH_SEAMLESS) {
				pwdRequestLayout.setVisibility(View.GONE);
			} else {
				pwdRequestLayout.setVisibility(View.VISIBLE);
			}
			txtRequestPassword = (Button) findViewById(R.id.pwReq);
			txtRequestPassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ScreenRegistrationLogin.this,
							ScreenRequestPassword.class);
					startActivity(i);
				}
			});
		}

		// After this block profile is never null, which every later method relies on.
		AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler
				.getInstance(this);
		profile = storageHandler.getSelectedProfile();
		if (profile == null) {
			profile = AndroidProfileStorageHandler.getInstance(this)
					.createEmptySyncProfile("Default");
			AndroidProfileStorageHandler.getInstance(this).setSelectedProfile(
					profile);
		}
		loadLoginCredentials();

		Button btnLogin = (Button) findViewById(R.id.btnLogin);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			// Holds the most recent loader; each click that reaches the network replaces it with a
			// new one.
			private AsyncSettingsLoader userExistsChecker;

			public void onClick(View v) {
				// Statistics codes: type is 0 for any other scheme. For example, a login "bob" with
				// an empty password gives LOGIN_STATE_FIELDS_PARTIALLY_FILLED.
				int type = 0;
				int state = 0;

				if (authType == SyncSettingsHandler.AUTH_SEAMLESS) {

					type = PCBStatistics.LOGIN_MSISDN;
					int countryCodeLen = txtCountryCode.getText().toString()
							.trim().length();
					int msisdnLen = txtMSISDN.getText().toString().trim()
							.length();

					if (countryCodeLen == 0 && msisdnLen == 0) {
						state = PCBStatistics.LOGIN_STATE_FIELDS_EMPTY;
					} else if (countryCodeLen != 0 && msisdnLen != 0) {
						state = PCBStatistics.LOGIN_STATE_FIELDS_FILLED;
					} else {
						state = PCBStatistics.LOGIN_STATE_FIELDS_PARTIALLY_FILLED;
					}

				} else if (authType == SyncSettingsHandler.AUTH_CREDENTIALS) {

					type = PCBStatistics.LOGIN_CREDENTIALS;
					int loginLen = txtLogin.getText().toString().trim()
							.length();
					int passwordLen = txtPassword.getText().toString().trim()
							.length();

					if (loginLen == 0 && passwordLen == 0) {
						state = PCBStatistics.LOGIN_STATE_FIELDS_EMPTY;
					} else if (loginLen != 0 && passwordLen != 0) {
						state = PCBStatistics.LOGIN_STATE_FIELDS_FILLED;
					} else {
						state = PCBStatistics.LOGIN_STATE_FIELDS_PARTIALLY_FILLED;
					}
				}

				// Statistics are recorded on every tap, before the network check, so offline
				// attempts count as well.
				PCBStatistics.getInstance(ScreenRegistrationLogin.this)
						.recordActionEnterLogin(type, state);

				if (!AndroidEnvironmentHandler
						.isNetworkAvailable(ScreenRegistrationLogin.this)) {
					MessageHandler
							.showNoConnectionToast(ScreenRegistrationLogin.this);
				} else {
					if (isMSISDNAuthOnly) {

						Intent i = new Intent(ScreenRegistrationLogin.this,
								ScreenMain.class);
						startActivity(i);

					} else if (authType == SyncSettingsHandler.AUTH_SEAMLESS) {

						// Both fields must be non-empty after trimming; otherwise the empty-MSISDN
						// toast is shown.
						if (txtCountryCode.getText().toString().trim().length() > 0
								&& txtMSISDN.getText().toString().trim()
										.length() > 0) {

							String phoneNumber = txtMSISDN.getText()
									.toString().trim();

							while (phoneNumber.length() > 0
									&& phoneNumber.charAt(0) == '0') { // remove
																		// '0''s
																		// if
																		// any.
								phoneNumber = phoneNumber.substring(1);
							}

							String countryCode = txtCountryCode.getText()
									.toString().trim();

							// Leading zeros are stripped first, then the number must contain no
							// '+' and be at least 5 characters long; e.g. "0061234" becomes
							// "61234" and is accepted, while "0612" becomes "612" and is rejected.
							if (phoneNumber.indexOf('+') == -1
									&& phoneNumber.length() >= 5) {

								// The normalised number and country code are stored, and the SSO
								// session id is cleared, before the loader starts, so the check
								// runs on the new values.
								AndroidEnvironmentHandler.setMSISDN(ScreenRegistrationLogin.this,
										phoneNumber);
								AndroidEnvironmentHandler.setCountryCode(
										ScreenRegistrationLogin.this, countryCode);

								profile.setSSOSessionID(
										ScreenRegistrationLogin.this, null);

								userExistsChecker = new AsyncSettingsLoader(
										ScreenRegistrationLogin.this,
										ScreenRegistrationLogin.this);
								userExistsChecker
										.execute();

								// Back key cancels the dialog and leads to onCancel; touches
								// outside it are ignored.
								m_ProgressDialog = new ProgressDialog(
										ScreenRegistrationLogin.this);
								m_ProgressDialog
										.setTitle(RConf
												.getStr(R.string.please_wait));
								m_ProgressDialog
										.setMessage(RConf
												.getStr(R.string.account_authenticating));
								m_ProgressDialog.setIndeterminate(true);
								m_ProgressDialog.setCancelable(true);
								m_ProgressDialog.setOnCancelListener(ScreenRegistrationLogin.this);
								m_ProgressDialog
										.setCanceledOnTouchOutside(false);
								m_ProgressDialog.show();

							} else {
								MessageHandler
										.showToast(
												ScreenRegistrationLogin.this,
												RConf.getStr(R.string.account_msisdn_error),
												Toast.LENGTH_SHORT);
							}
						} else {
							MessageHandler
									.showToast(
											ScreenRegistrationLogin.this,
											RConf.getStr(R.string.alert_empty_msisdn),
											Toast.LENGTH_SHORT);
						}
					} else if (authType == SyncSettingsHandler.AUTH_CREDENTIALS) {

						// The typed login is written to the profile first, so successfullyLoggedIn
						// compares the new login against the stored user.
						saveLogin();

						profile.setSSOSessionID(ScreenRegistrationLogin.this,
								null);

						// With SettingsSavedRemotely off (the default), credentials are accepted
						// locally without any server round trip.
						boolean loadRemoteSettings = RConf
								.isFeatureEnabled("SettingsSavedRemotely",
										false);

						if (!loadRemoteSettings) {
							successfullyLoggedIn();

							finish();
						} else {
							userExistsChecker = new AsyncSettingsLoader(
									ScreenRegistrationLogin.this,
									ScreenRegistrationLogin.this);
							userExistsChecker
									.execute();

							m_ProgressDialog = new ProgressDialog(
									ScreenRegistrationLogin.this);
							m_ProgressDialog
									.setTitle(RConf
											.getStr(R.string.please_wait));
							m_ProgressDialog
									.setMessage(RConf
											.getStr(R.string.account_authenticating));
							m_ProgressDialog.setIndeterminate(true);
							m_ProgressDialog.setCancelable(true);
							m_ProgressDialog.setOnCancelListener(ScreenRegistrationLogin.this);
							m_ProgressDialog.setCanceledOnTouchOutside(false);

							m_ProgressDialog.show();
						}
					}
				}
			}
		}); // end btnLogin.setOnClickListener(new OnClickListener()

		btnRegister = (TextView) findViewById(R.id.btnRegister);

		if (RConf.isFeatureEnabled("AllowUserRegistration", false)) {

			// Wrapping the label in <u> and rendering it with Html.fromHtml makes the TextView
			// look like a link.
			String htmlString = "<u>"
					+ RConf.getStr(R.string.btn_feature_user_registration)
					+ "</u>";
			btnRegister.setText(Html.fromHtml(htmlString));

			btnRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!AndroidEnvironmentHandler
							.isNetworkAvailable(ScreenRegistrationLogin.this)) {

						MessageHandler
								.showNoConnectionToast(ScreenRegistrationLogin.this);

					} else {

						// The target address comes from the feature value for the current profile,
						// with a fixed default used when none is configured.
						String url = RConf.getFeatureValue(
								"AllowUserRegistration", profile,
								"http://www.vendor.example");
						Intent intent = new Intent(ScreenRegistrationLogin.this,
								ScreenMobileWeb.class);

						intent.putExtra("targeturl", url);
						intent.putExtra("title", RConf
								.getStr(R.string.btn_feature_user_registration));

						startActivity(intent);
					}
				}
			});

		} else {
			btnRegister.setVisibility(View.GONE);
		}

		RConf.getFeatureValue("SettingsSavedRemotely",
				AndroidProfileStorageHandler.getInstance(this)
						.getSelectedProfile(), "version0");

		btnGeneric = (TextView) findViewById(R.id.btnGeneric);
		if (RConf.isFeatureEnabled("AllowGenericAction", false)) {

			String htmlString = "<u>"
					+ RConf.getStr(R.string.btn_feature_generic_action)
					+ "</u>";
			btnGeneric.setText(Html.fromHtml(htmlString));

			btnGeneric.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					String url = RConf.getFeatureValue("AllowGenericAction",
							profile, "http://www.vendor.example");
					Intent intent = new Intent(ScreenRegistrationLogin.this,
							ScreenMobileWeb.class);

					intent.putExtra("targeturl", url);
					intent.putExtra("title",
							RConf.getStr(R.string.btn_feature_generic_action));

					startActivity(intent);
				}
			});

		} else {
			btnGeneric.setVisibility(View.GONE);
		}

		// Runs after all scheme-specific setup above, so its visibility decisions are the final
		// ones.
		manageControls();

		// Only the seamless scheme is counted as an MSISDN login; credentials and MSISDN-only are
		// both recorded as credential logins.
		if (authType == SyncSettingsHandler.AUTH_SEAMLESS) {
			PCBStatistics.getInstance(this).recordActionMsisdnLogin(
					isOpenedManually);
		} else {
			PCBStatistics.getInstance(this).recordActionCredentialLogin(
					isOpenedManually);
		}
	}

	/**
	 * Null or empty stored values leave the fields untouched, so their hints remain visible.
	 */
	private void loadLoginCredentials() {
		username = profile.getLogin();
		passw = profile.getPassword();

		if (username != null && username.length() > 0) {
			txtLogin.setText(username);
		}

		if (passw != null && passw.length() > 0) {
			txtPassword.setText(passw);
		}
	}

	/**
	 * Reads the fields again by id and stores the values untrimmed; savePassword is always
	 * switched on.
	 */
	private void saveLogin() {
		profile.setLogin(((EditText) findViewById(R.id.txtLogin)).getText()
				.toString());
		profile.setPassword(((EditText) findViewById(R.id.txtPassword))
				.getText().toString());
		profile.setSavePassword(true);
	}

	/**
	 * Besides closing the dialog, the only cancellation done here is of the media sync engine's
	 * authentication, and only when ConvergedMediaSync is enabled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		// The dialog has already been dismissed when a cancel by the back key arrives here.
		if (m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
		}
		if (RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
			MediaSyncEngine.getInstance(this).cancelAuthetication();
		}
	}

	/**
	 * This is an interface method through which we are notified when an http
	 * transfer is over.
	 */
	@Override
	public void httpDone(int action, String reply, int retCode) {
		// Lets dismiss the dialog box
		if (m_ProgressDialog != null)
			m_ProgressDialog.dismiss();

		// A null reply or retCode 1 is treated as a connection error and ends handling before the
		// reply text is examined.
		if (reply == null || retCode == 1) {
			MessageHandler.showToast(this,
					RConf.getStr(R.string.alert_connection_error),
					Toast.LENGTH_LONG);

			return;
		}

		if (reply != null) {
			// Matches by substring, testing '1' and '3' before '0'; e.g. reply "10" counts as
			// failed authentication, while "0" alone counts as success.
			if (reply.indexOf("1") != -1 || reply.indexOf("3") != -1) {
				MessageHandler.showAuthenticationFailedToast(this);
			} else if (reply.indexOf("0") != -1) {
				successfullyLoggedIn();
			} else {
				MessageHandler.showToast(this,
						RConf.getStr(R.string.sync_result_general_error),
						Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Checks whether the selected profile has an active datastore of data
	 * type 128, 64 or 32.
	 */
	private boolean retrieveDataStoreItems() {
		boolean check = false;
		SyncProfile profile = AndroidProfileStorageHandler.getInstance(this)
				.getSelectedProfile();
		com.gemalto.cnslibrary.util.Log.debug("profile name" + profile.getProfileName());
		Hashtable dataStoreItemList = profile.getDataStoreItemList();

		if (!dataStoreItemList.isEmpty()) {

			Enumeration pos = dataStoreItemList.elements();
			// Every item is scanned with no early exit; check can only change from false to true.
			while (pos.hasMoreElements()) {

				DataStoreItem datastore = (DataStoreItem) pos.nextElement();

				if (datastore.isActive()) {

					if (datastore.getDataType() == 128
							|| datastore.getDataType() == 64
							|| datastore.getDataType() == 32) {
						check = true;
					}
				}
			}
		}

		return check;
	}

	/**
	 * Identifies the current user by the profile login for credentials and by the stored MSISDN
	 * for other schemes. Previous data is wiped only when a user was stored before and differs, so
	 * a first login never wipes. It then sets hassub, saves the user, returns RESULT_OK, remembers
	 * the scheme and finishes.
	 */
	private void successfullyLoggedIn() {

		SharedPreferences settings = getSharedPreferences(
				"O3SISLauncherPrefs", Context.MODE_PRIVATE);
		String previousUser = settings.getString(
				"logged_in_user", null);
		String currentUser;

		if (authType == SyncSettingsHandler.AUTH_CREDENTIALS) {
			currentUser = profile.getLogin();
		} else {
			currentUser = AndroidEnvironmentHandler.getMSISDN(this, null);
		}

		if (previousUser != null) {
			if (!previousUser.equals(currentUser)) {
				clearPreviousUserPreferences();
			}
		}

		// The editor is taken after the wipe, which also clears this same O3SISLauncherPrefs file,
		// so the new values land in the emptied file.
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("hassub", true);
		editor.putString("logged_in_user", currentUser);
		editor.commit();

		setResult(RESULT_OK);

		SyncSettingsHandler.getInstance(this).setLastAuthScheme(this,
				authType);
		finish();
	}

	/**
	 * Clears the named preference files, then replaces profile with an empty "Default" one that
	 * keeps the login, password and several sync options of the old profile, and finally resets
	 * media states and library caches.
	 */
	private void clearPreviousUserPreferences() {
		clearPrefrences("selectedCalendarStorageNew");
		clearPrefrences("O3SISLauncherPrefs");
		clearPrefrences("stateStorage");
		clearPrefrences("selectedGroupsStorage");
		clearPrefrences("idleTimeStorage");

		// Values are captured before createEmptySyncProfile replaces profile, because the old
		// object is no longer referenced afterwards.
		int messageBackup = profile.getMessageBackup();
		int syncType = profile.getSyncType();
		int backgroundSync = profile.getBackgroundSync();
		int ndrFlag = profile.getNDRFlag();
		String phoneAccount = profile.getPhoneAccount();
		int maxObjSize = profile.getMaxObjSize();
		String login = profile.getLogin();
		String password = profile.getPassword();

		profile = AndroidProfileStorageHandler.getInstance(this)
				.createEmptySyncProfile("Default");

		profile.setLogin(login);
		profile.setPassword(password);

		profile.setMessageBackup(messageBackup);
		profile.setSyncType(syncType);
		profile.setBackgroundSync(backgroundSync);
		profile.setNDRFlag(ndrFlag);

		// The phone account is copied only when it is non-null.
		if (phoneAccount != null) {
			profile.setPhoneAccount(phoneAccount);
		}

		// maxObjSize is read as an int but the setter takes a String, hence the conversion.
		profile.setMaxObjSize(Integer.toString(maxObjSize));
		AndroidProfileStorageHandler.getInstance(this).saveProfile(profile);

		MediaBackupStateHandler.getInstance(this).revertMediaStates();
		MediaRestoreStateHandler.getInstance(this).revertMediaStates();

		Utility.clearAllPreferences(this);
		Utility.clearThumbnailCache();
	}

	/**
	 * Empties the whole named preference file with a synchronous commit.
	 */
	private void clearPrefrences(String prefName) {
		SharedPreferences preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.clear();
		editor.commit();
	}

	/**
	 * Removes only the https_sid key from O3SISPrefs and leaves every other entry in place.
	 */
	private void removeSID() {
		SharedPreferences settings = getSharedPreferences(
				"O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.remove("https_sid");
		editor.commit();
	}

	/**
	 * Passes a RESULT_OK from any child screen on as this screen's result; other result codes
	 * leave it unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
			setResult(resultCode);
	}

	/**
	 * Dismisses and drops the dialog when the screen leaves the foreground; a later httpDone then
	 * finds it null.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (m_ProgressDialog != null) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			m_ProgressDialog = null;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (m_ProgressDialog != null) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			m_ProgressDialog = null;

		}
	}

	/**
	 * Same cleanup as onPause; the null check makes a repeat after onPause harmless.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (m_ProgressDialog != null) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			m_ProgressDialog = null;

		}
	}
}
