/*
 * Loads stlport_shared and then openjpeg when the class initializes, then exposes one native
 * method that takes and returns a byte array.
 */
package com.pritanex.jni;

public class OpenJPEGDecoder 
{
	static
	{
		System.loadLibrary("stlport_shared");
		System.loadLibrary("openjpeg");
	}
	public static native byte[] decodeJPEG2k(byte[] jpeg2kData);
}
