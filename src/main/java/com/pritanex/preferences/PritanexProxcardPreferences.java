/*
 * Proxcard reader settings stored as key strings with the default after the single space. Beep,
 * vibrate and timeout entries come first. The rest are grouped by the prefix before the underscore
 * in each field name: x008, x002, EM4x05, hid and iClass. Of these, only the transfer power (75)
 * and region code (1) are integers.
 */
package com.pritanex.preferences;

public class PritanexProxcardPreferences
{
	
	public static final String beepOnScanBool = "PritanexProxcardPreferences.beepOnScanBool true";
	public static final String vibrateOnScanBool = "PritanexProxcardPreferences.vibrateOnScanBool true";
	public static final String scanTimeoutInt  = "PritanexProxcardPreferences.scanTimeoutInt 5000";
	
	public static final String x008_transferPowerInt  = "PritanexProxcardPreferences.x008_transferPowerInt 75";
	public static final String x008_performanceModeBool  = "PritanexProxcardPreferences.x008_performanceModeBool false";
	
	public static final String x002_scaniClassCSNBool  = "PritanexProxcardPreferences.x002_scaniClassCSNBool false";
	
	/**
	 * The key text ends in RegionCodeInt with a capital R, so lookups must use this string rather
	 * than a name built from the field.
	 */
	public static final String regionCodeInt = "PritanexProxcardPreferences.RegionCodeInt 1";
	public static final String EM4x05_removeLeadingZeroBool = "PritanexProxcardPreferences.EM4x05_removeLeadingZeroBool true";
	public static final String hid_decodeH10302Bool = "PritanexProxcardPreferences.hid_decodeH10302Bool false";
	public static final String hid_decodeCorporate1000Bool = "PritanexProxcardPreferences.hid_decodeCorporate1000Bool false";
	public static final String hid_returnRawBool = "PritanexProxcardPreferences.hid_returnRawBool false";
	public static final String iClass_readProgrammedIDBool = "PritanexProxcardPreferences.iClass_readProgrammedIDBool true";
	
}
