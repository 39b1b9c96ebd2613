/*
 * A lazily created singleton whose only state is the password field; reset clears it, and nothing
 * is kept beyond the process.
 */
package com.norrezo.monrepertoire.handler;

/**
 * Keeps a password in memory for the current app session only.
 */
public class PasswordKeeper {

	private static PasswordKeeper instance;

	private String password;

	public static synchronized PasswordKeeper getInstance() {
		if (instance == null) {
			instance = new PasswordKeeper();
		}
		return instance;
	}

	/**
	 * Forgets the kept password; ScreenMain calls it when the user opens the app from the launcher.
	 */
	public synchronized void reset() {
		password = null;
	}
}
