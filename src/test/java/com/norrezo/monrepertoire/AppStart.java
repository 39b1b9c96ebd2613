/*
 * Walks the start-up screens under Robolectric. Each pass builds the activity the previous screen
 * started and prints its class, its title and every visible non-empty text view. The walk moves on
 * only when that activity finished itself, and ends after five screens, when nothing was started,
 * or at the first screen that stays open.
 */
package com.norrezo.monrepertoire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The README's start command: starts the stub server, launches the launcher activity as the home
 * screen does and prints what each screen shows, following the screens it opens on the way.
 * Not part of the test run (its name has no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		StubServer.ensureStarted();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ScreenMain.class);
		// The cap of five passes stops a chain of screens that keep finishing and starting each
		// other from looping forever.
		for (int i = 0; intent != null && i < 5; i++) {
			Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			StringBuilder texts = new StringBuilder();
			collectTexts(activity.getWindow().getDecorView(), texts);
			System.out.println("Screen: " + activity.getClass().getSimpleName()
					+ (activity.isFinishing() ? " (finished itself)" : "")
					+ "\n  title: " + activity.getTitle() + texts);
			// The next intent is taken off the queue before the finishing check, so a screen that
			// stays open ends the walk even if it started another screen.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (!activity.isFinishing()) {
				break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			TextView text = (TextView) view;
			texts.append("\n  ").append(text.getClass().getSimpleName()).append(": ").append(text.getText())
					.append(text.isEnabled() ? "" : " (disabled)");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
