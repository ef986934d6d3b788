package com.pritanex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	/**
	 * Returns SHA-1 Hash from input byte array
	 *
	 * @param x Input byte array
	 * @param resultLen length of cropped result
	 * @return SHA-1 hash from input byte array
	 */
	public static byte[] getSHA1Digest(byte[] x, int resultLen) {
		// If SHA-1 is not available, this zero-filled array of resultLen bytes is returned. A
		// resultLen above 20 pads the result with zeros through copyOfRange.
		byte[] mdbytes = new byte[resultLen];

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			mdbytes = md.digest(x);
			mdbytes = Arrays.copyOfRange(mdbytes, 0, resultLen);
		}
		catch (NoSuchAlgorithmException e) {

		}

		return mdbytes;
	}


	public static byte[] generateRandomBytes(int numBytes) {

			//generate the given number of random bytes
			byte[] bytes = new byte[numBytes];
			SecureRandom rndg = new SecureRandom();
			rndg.nextBytes(bytes);
			return bytes;

	}

	/**
	 * Will decrypt a cipher text with a given secret key and block size (8).
	 * NO PADDING SUPPORTED
	 * @param secretKey
	 * @param cipherText
	 * @param initVector
	 * @return Plaintext data (original data).
	 */

	public static byte[] DESDecryption(byte[] secretKey, byte[] cipherText, byte[] initVector) {
		// On any failure the exception is only logged and an empty array is returned, so callers
		// must check the length rather than catch. The input has to be a multiple of 8 bytes
		// because no padding is used.
		byte[] plainText = new byte[0];
		try {
			SecretKey key = new SecretKeySpec(secretKey, "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(initVector);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			plainText = cipher.doFinal(cipherText);

		} catch (Exception e) {
			Logging.log("Exception in DESDecryption: " + e.toString());
		}
		return plainText;
	}

	public static byte[] DESEncryption(byte[] secretKey, byte[] plainText, byte[] initVector) {
		byte[] cipherText = new byte[0];
		try {
			SecretKey key = new SecretKeySpec(secretKey, "DES");
			IvParameterSpec iv = new IvParameterSpec(initVector);
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			cipherText = cipher.doFinal(plainText);
		} catch (Exception e) {
			Logging.log("Exception in DESEcryption: " + e.toString());
		}
		return cipherText;
	}
	/**
	 * Will encrypt a plain text with a given secret key
	 * @param secretKey
	 * @param initVector
	 * @param plainText
	 * @return cipher text data
	 */
	 public static byte[] tripleDESCBCEncryption(byte[] secretKey, byte[] initVector, byte[] plainText) {
		// With no padding, the plaintext length must be a multiple of 8, or the result is empty
		// after the error is logged.
		byte[] cipherText = new byte[0];
		try {
			SecretKey key = new SecretKeySpec(secretKey, "DESede");
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(initVector);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			cipherText = cipher.doFinal(plainText);
		} catch (Exception e) {
			Logging.log("Exception in tripleDES CBC Encryption: " + e.toString());
		}
		return cipherText;
	}

	public static byte[] tripleDESCBCDecryption(byte[] secretKey, byte[] initVector, byte[] cipherText) {
		byte[] plainText = new byte[0];
		try {
			SecretKey key = new SecretKeySpec(secretKey, "DESede");
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(initVector);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			plainText = cipher.doFinal(cipherText);
		} catch (Exception e) {
			Logging.log("Exception in tripleDES CBC Decryption: " + e.toString());
		}
		return plainText;
	}

	/**
	 * Changes the array in place and returns that same array. Flipping the low bit fixes the
	 * parity while leaving the upper 7 key bits alone.
	 */
	public static byte[] adjustToOddParity(byte [] data) {
		for (int i=0; i<data.length; i++) {
			if (!isOddParity(data[i])) {
				data[i] ^= 0x01;
			}
		}
		return data;
	}

	public static boolean isOddParity(byte b) {
		// Sign extension does not matter here, because only the low 8 bits are counted and the
		// shift is unsigned.
		int bb = b;
		int bitCount = 0;

		for (int i=0; i<8; i++) {
			if ((bb & 0x01) != 0)
				bitCount++;
			bb = bb>>>1;
		}
		return ((bitCount & 0x01) != 0);
	}

}
