/*
 * Device power and battery settings stored as key strings. Both warning flags start true. The
 * integer defaults are 0 for the mode, 300 for automatic power-off, 20 and 80 for the two
 * thresholds, and 60 for the timer interval. Each threshold sits beside the warning flag that
 * shares its name.
 */
package com.pritanex.preferences;

// Each value is the preference key followed by its default value.
public class PritanexPreferences
{
	public static final String extendedBatteryModeInt = "PritanexPreferences.extendedBatteryModeInt 0";
	public static final String autoPowerOffTimeInt = "PritanexPreferences.autoPowerOffTimeInt 300";
	public static final String extendedBatteryWarningBool = "PritanexPreferences.extendedBatteryWarningBool true";
	public static final String noExtendedBatteryWarningBool = "PritanexPreferences.noExtendedBatteryWarningBool true";
	public static final String extendedBatteryWarningThresholdInt = "PritanexPreferences.extendedBatteryWarningThresholdInt 20";
	public static final String noExtendedBatteryWarningThresholdInt = "PritanexPreferences.noExtendedBatteryWarningThresholdInt 80";
	public static final String extendedBatteryTimerIntervalInt = "PritanexPreferences.extendedBatteryTimerIntervalInt 60";
}
