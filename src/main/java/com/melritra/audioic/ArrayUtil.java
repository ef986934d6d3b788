/*
 * Byte-array helpers that all delegate to Util: append wraps the single byte in a one-element
 * array before concatenating, and copyRange and subArray are two names for the same Util.subArray
 * call.
 */
package com.melritra.audioic;

import com.pritanex.Util;

/**
 * Byte array helpers for the audio-jack reader, on top of com.pritanex.Util.
 */
class ArrayUtil {

	static byte[] append(byte[] a, byte b) {
		return Util.concat(a, new byte[] { b });
	}

	static byte[] concat(byte[] a, byte[] b) {
		return Util.concat(a, b);
	}

	/** Copies length bytes from offset. */
	static byte[] copyRange(byte[] src, int offset, int length) {
		return Util.subArray(src, offset, length);
	}

	static byte[] subArray(byte[] src, int offset, int length) {
		return Util.subArray(src, offset, length);
	}
}
