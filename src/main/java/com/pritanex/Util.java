/*
 * Static helpers used across the package: hex and byte-array conversion, padding, comparison, XOR
 * and slicing, little- and big-endian short and int packing, int settings kept in one private
 * SharedPreferences file, a short vibration and a synthesized beep. The beep uses shared static
 * state: a generated PCM buffer and a static-mode AudioTrack built on the first beep and rebuilt
 * after a playback state error.
 */
package com.pritanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;

public class Util {

	
	/**
	 * Swallows interruption so callers need no try block; an interrupt just ends the sleep early.
	 */
	public static void sleep (long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException dontcare) {}
	}
	
	
	/**
	 * Converts a hexadecimal string to a byte array
	 * 
	 * @param str the string to convert
	 * @return the byte array
	 */
	public static byte[] hexStringToByteArray(String str) {
		byte[] ret;
		// Input shorter than two characters gives an empty array; otherwise each pair of hex
		// digits becomes one byte, high digit first, so "1A" gives 0x1A.
		if (str.length() < 2) {
			ret = new byte[0];
		}
		else {
			int len = str.length();
			ret = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				ret[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
			}
		}
		return ret;
	}
	

	/**
	 * Pads a string with zeroes (0x30) until it reaches the specified length
	 * 
	 * @param in the string to pad
	 * @param len total length of the string
	 * @return the padded string
	 */
	public static String padWithZeros(String in, int len) {
		String out = in;
		// Prepends one character at a time; input already at or beyond len comes back unchanged,
		// never truncated.
		while (out.length() < len) {
			out = "0" + out;
		}
		return out;
	}
	
	
	/**
	 * Appends zero bytes up to len; if len is not greater than in.length nothing is added, so 3
	 * bytes padded to 8 gain 5 trailing zeros.
	 */
	public static byte[] padEndWithZeros(byte[] in, int len) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bs.write(in, 0, in.length);
		for (int i = len - in.length; i > 0; i--) {
			bs.write(0);
		}
		return bs.toByteArray();
	}

	
	
	public static byte [] concat (byte[]... bs)
	{
		byte[] ret;
		if (bs.length == 0) {
			ret = new byte[0];
		}
		else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int i;
			for (i = 0; i < bs.length; i++)
				bos.write(bs[i], 0, bs[i].length);
			ret = bos.toByteArray();
		}
	    
		return ret;
	}
	
	public static void arraycopy (int[] in, int[] out) {
		System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
	}

	public static int unsigned (byte b) {
		// Masking maps Java's signed byte to 0..255, so (byte)0xF0 becomes 240, not -16.
		return (b & 0xFF);
	}

	public static boolean compareArrays(byte[] b1, byte[] b2) {
		// Arrays of different lengths are never equal; otherwise the scan stops at the first
		// differing byte.
		boolean ret = false;
		
		if (b1.length == b2.length) {
			ret = true;
			for (int i = 0; i < b1.length; i++)
				if (b1[i] != b2[i]) {
					ret = false;
					break;
				}
		}
			
		return ret;
	}
	
	public static boolean compareArrays(byte[] b1, byte[] b2, int start, int len) {
		boolean ret = false;
		
		// Only positions start to start+len-1 are compared, and if either array is too short for
		// that range the result is false, so start 2 and len 3 need both lengths at least 5.
		if (b1.length >= start + len && b2.length >= start + len) {
			ret = true;
			for (int i = start; i < start + len; i++)
				if (b1[i] != b2[i]) {
					ret = false;
					break;
				}
		}
			
		return ret;
	}

	public static byte[] xorArrays(byte[] a, byte[] b) {
		if (a.length != b.length) {
			throw new IllegalArgumentException();
		}
		
		byte[] ret = new byte[a.length];
		for (int i = 0; i < a.length; i++ ) {
			ret[i] = (byte)(a[i] ^ b[i]);
		}
		
		return ret;
	
	}

	public static byte[] subArray (byte buff[], int offset) {
		return subArray(buff, offset, buff.length - offset);
	}
	
	public static byte[] subArray (byte buff[], int offset, int len) {
		// The length is clipped to what remains after offset, so a 10-byte buffer with offset 8
		// and len 5 yields 2 bytes.
		byte outBuff[] = new byte[Math.min(len, buff.length - offset)];
		System.arraycopy(buff, offset, outBuff, 0, Math.min(len, buff.length - offset));
		return outBuff;
	}
	
	public static byte[] convertShortToByteArray (short in)
	{
		// Little-endian: the low byte comes first, so 0x1234 becomes {0x34, 0x12}.
		byte array[] = new byte[2];
		array[1] = (byte) ((in & 0x0000FF00) >> 8);
		array[0] = (byte) (in & 0x000000FF);
		return array; 
	}
	
	public static byte[] convertIntToByteArray (int in)
	{
		byte array[] = new byte[4];
		array[3] = (byte) ((in & 0xFF000000) >> 24);
		array[2] = (byte) ((in & 0x00FF0000) >> 16);
		array[1] = (byte) ((in & 0x0000FF00) >> 8);
		array[0] = (byte) (in & 0x000000FF);
		return array; 
	}
	
	public static short convertByteArrayToShortLEndian (byte[] in)
	{
		// Reads in[0] as the low byte and in[1] as the high byte, the inverse of
		// convertShortToByteArray.
		return (short) (((in[1] << 8) & 0xFF00) | (in[0] & 0x00FF));
	}
	
	public static short convertByteArrayToShort (byte[] in)
	{
		return (short) (((in[0] << 8) & 0xFF00) | (in[1] & 0x00FF));
	}
	
	public static int readPref(Context context, String pref, int defaultVal) {
		SharedPreferences prefs = context.getSharedPreferences("PritanexUtilPrefs", Context.MODE_PRIVATE);
		return prefs.getInt(pref, defaultVal);	
	}

	public static void writePref(Context context, String pref, int val) {
		SharedPreferences prefs = context.getSharedPreferences("PritanexUtilPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(pref, val);
		editor.commit();
	}
	
	
	//========================================================================
	//		BEEP
	//========================================================================

	/**
	 * beepSound stores the 16 bit PCM data for a beep at the sample rate and length specified by beepSoundSampleRate and the code in initBeep
	 */
	private static byte[] beepSound;
	
	/**
	 * Zero means no beep has been built yet; beep checks it to decide whether to call initBeep.
	 */
	private static int beepSoundSampleRate = 0;
	
	private static AudioTrack audioTrack = null;
	
	
	
	public static void vibrate() {
		
		// The context comes from PritanexBase.instance, which must be set before this is called.
		Vibrator v = (Vibrator)PritanexBase.instance.context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(150);
	}
	
	private static void initBeep() {
		
		if (audioTrack != null) {
			audioTrack.release();
		}

		beepSoundSampleRate = 14400;
		double durationInSeconds = 0.2;
		double beepTone = 3300;
		// 0.2 s at 14400 Hz gives 2880 samples, hence 5760 bytes of 16-bit data.
		int numSamples = (int)(durationInSeconds * beepSoundSampleRate);
		double[] sample = new double[numSamples];
		beepSound = new byte[2 * numSamples];
		
		for (int i = 0; i < numSamples; ++i) {      // Fill the sample array
			// Each period of the 3300 Hz tone spans 14400/3300, about 4.36 samples.
			sample[i] = Math.sin(2 * Math.PI * i / (beepSoundSampleRate/beepTone)); // Sine wave
		}
		
		// convert to 16 bit pcm sound array
		int idx = 0;
		for (double dVal : sample) {
			// scale to maximum amplitude
			short val = (short) ((dVal * 32767));
			// in 16 bit wav PCM, first byte is the low order byte
			beepSound[idx++] = (byte) (val & 0x00ff);
			beepSound[idx++] = (byte) ((val & 0xff00) >>> 8);
		
		}
		
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, beepSoundSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, beepSound.length,
                AudioTrack.MODE_STATIC);

		audioTrack.write(beepSound, 0, beepSound.length);
		
		
	} 
	
	public static void beep() {
		try {
			if (beepSoundSampleRate == 0) {
				initBeep();
			}
			// Stopping and reloading the static data rewinds the buffer so each call plays the
			// whole beep from the start.
			audioTrack.stop();
			audioTrack.reloadStaticData();
			audioTrack.play();
		}
		catch (IllegalStateException e) {
			// Clearing the sample rate makes the next call rebuild the track, releasing the old
			// one first.
			beepSoundSampleRate = 0;
		}
	}
	
	
}
