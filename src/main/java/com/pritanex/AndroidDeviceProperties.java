/*
 * Reads the device model once into a static field, maps it to a numeric type code and then to a
 * suffix letter; only models starting with "HTC Sensation" are recognised, all others give the
 * unknown code and an empty suffix.
 */
package com.pritanex;

import android.os.Build;

class AndroidDeviceProperties
{
static final int ANDROID_UNKNOWN_TYPE = 0;
static final int ANDROID_HTC_SENSATION = 1;
static final int ANDROID_SAMSUNG_GALAXY_S3 = 2;
static final int ANDROID_SAMSUNG_GALAXY_NOTE = 3;
static final int ANDROID_HTC_ONE_X = 4;
	
private static final String deviceName = Build.MODEL;
		
public static int getAndroidType()
{
	Logging.log("Android device name: " + deviceName);
    if (deviceName.startsWith("HTC Sensation")) { return ANDROID_HTC_SENSATION; }
    else { return ANDROID_UNKNOWN_TYPE; }
}


public static String getSuffixLetter()
{
    // Each call reruns getAndroidType, so it also sends the model name to Logging.log again.
    switch (getAndroidType()) {
    case ANDROID_HTC_SENSATION:
        return "a";

    default:
        return "";

    }
}
}
