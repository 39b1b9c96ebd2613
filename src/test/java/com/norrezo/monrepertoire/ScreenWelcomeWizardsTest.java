/*
 * Checks the welcome wizard for a first launch and for an upgrade. The text shown depends on the
 * isUpgrade extra, and leaving the wizard either way stores the installed version code under
 * "hasversion" and forwards to the main screen. setUp marks the user as subscribed, so the main
 * screen built afterwards stays open instead of routing to the terms.
 */
package com.norrezo.monrepertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenWelcomeWizardsTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.set("com.norrezo.monrepertoire.handler.Syncher", "instance", null);
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
	}

	private ScreenWelcomeWizards open(boolean upgrade, int textId) {
		ScreenWelcomeWizards wizard = Robolectric.buildActivity(ScreenWelcomeWizards.class,
				new Intent(app, ScreenWelcomeWizards.class).putExtra("ScreenWelcomeWizard.isUpgrade", upgrade))
				.setup().get();
		// The expected text comes from resources, so the check follows the current locale.
		assertEquals(app.getString(textId), ((TextView) wizard.findViewById(R.id.txtWelcome)).getText().toString());
		return wizard;
	}

	/**
	 * version is the value "hasversion" must hold after leaving; building the started main
	 * activity then proves the stored value ends the welcome routing.
	 */
	private void assertLeftToMain(ScreenWelcomeWizards wizard, int version) {
		assertTrue(wizard.isFinishing());
		assertEquals(version, app.getSharedPreferences("O3SISPrefs", 0).getInt("hasversion", 0));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenMain.class.getName(), main.getComponent().getClassName());
		// ScreenMain now shows itself instead of sending back here.
		assertFalse(Robolectric.buildActivity(ScreenMain.class, main).setup().get().isFinishing());
	}

	@Test
	public void firstLaunchWelcomeContinues() {
		ScreenWelcomeWizards wizard = open(false, R.string.welcome_text);
		wizard.findViewById(R.id.btnContinue).performClick();
		// No version is set in this test, and 1 is the stored version expected.
		assertLeftToMain(wizard, 1);
	}

	@Test
	public void upgradeWhatsNewLeftWithBack() {
		// Installed 3 and seen 2, so after back the stored version must become 3.
		ScreenMainTest.setVersions(app, 3, 2);
		ScreenWelcomeWizards wizard = open(true, R.string.whats_new_text);
		wizard.onBackPressed();
		assertLeftToMain(wizard, 3);
	}
}
