/*
 * Mutable holder for a return code, error message and alert fields.
 */
package com.norrezo.monrepertoire.util;

public class SettingsResponseObject {
	
	public int returnCode;
	public String errorMessage;
	public String alertTitle;
	public String alertMessage;
	public String alertURL;
	public int	  alertType;
}
