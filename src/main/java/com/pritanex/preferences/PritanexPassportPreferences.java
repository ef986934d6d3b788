/*
 * Declares two feedback settings, vibrate and beep, that both default to true; their keys begin
 * with PritanexMagstripePreferences.
 */
package com.pritanex.preferences;

public class PritanexPassportPreferences
{
	public static final String vibrateOnScanBool = "PritanexMagstripePreferences.vibrateOnScanBool true";
	public static final String beepOnScanBool = "PritanexMagstripePreferences.beepOnScanBool true";
}
