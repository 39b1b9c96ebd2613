package com.norrezo.monrepertoire.handler.async;

/**
 * Told on the UI thread when a background HTTP exchange is over.
 */
public interface AsyncCallBack {

	/**
	 * @param action
	 *            the exchange that ended
	 * @param reply
	 *            the result as text ("0" success, "1" authentication failed), null when no
	 *            server answered
	 * @param retCode
	 *            1 when no server was reached, otherwise 0
	 */
	void httpDone(int action, String reply, int retCode);
}
