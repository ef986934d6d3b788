/*
 * The chip side of ICAO basic access control and secure messaging, for the stand-in's cards (the
 * passport chip that PhilipsReader presents, the licence that Smartcard takes): GET CHALLENGE, MUTUAL
 * AUTHENTICATE with keys from a key seed that the card takes from its MRZ, then commands unwrapped from
 * and answers wrapped in secure messaging under the session keys and the send sequence counter (the
 * JDK's SHA-1, DES and 3DES). The card answers the plain commands from its own files.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SecureChip {
	static final SecureRandom random = new SecureRandom();

	/** How a card answers a plain command from its files: header, data, Ne (0 without Le); data, then SW1 SW2. */
	interface Files {
		byte[] answer(byte[] header, byte[] data, int ne);
	}

	/** The challenge, then the session keys and the send sequence counter. */
	byte[] challenge, sessionEnc, sessionMac, ssc;

	/** GET CHALLENGE: RND.ICC, kept for MUTUAL AUTHENTICATE. */
	byte[] challenge(int length) {
		challenge = new byte[length];
		random.nextBytes(challenge);
		return Device.concat(challenge, status(0x9000));
	}

	/**
	 * E.IFD and M.IFD under keys from the MRZ's key seed text: the MAC is checked, RND.IFD, RND.ICC and
	 * K.IFD decrypted, RND.ICC compared; the answer is E.ICC and M.ICC over RND.ICC, RND.IFD, K.ICC.
	 * K.IFD xor K.ICC seeds the session keys, and the counter starts from the low halves of RND.ICC and
	 * RND.IFD.
	 */
	byte[] authenticate(String mrzInformation, byte[] d) {
		byte[] seed = sha1(mrzInformation.getBytes(StandardCharsets.US_ASCII), 16), kEnc = key(seed, 1), kMac = key(seed, 2);
		if (d.length != 40 || challenge == null || !Arrays.equals(mac(kMac, Arrays.copyOf(d, 32)), Arrays.copyOfRange(d, 32, 40)))
			return status(0x6300);
		byte[] s = des3(Cipher.DECRYPT_MODE, kEnc, Arrays.copyOf(d, 32));
		if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge))
			return status(0x6300);
		byte[] kIcc = new byte[16];
		random.nextBytes(kIcc);
		byte[] e = des3(Cipher.ENCRYPT_MODE, kEnc, Device.concat(challenge, Arrays.copyOf(s, 8), kIcc));
		byte[] sessionSeed = new byte[16];
		for (int i = 0; i < 16; i++)
			sessionSeed[i] = (byte) (s[16 + i] ^ kIcc[i]);
		sessionEnc = key(sessionSeed, 1);
		sessionMac = key(sessionSeed, 2);
		ssc = Device.concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8));
		challenge = null;
		return Device.concat(e, mac(kMac, e), status(0x9000));
	}

	/**
	 * A command under secure messaging: DO87 (data, encrypted), DO97 (Le) and DO8E (MAC over the counter,
	 * the header and the other objects) in; the plain command's answer out as DO87, DO99 (the status,
	 * which also ends the answer) and DO8E. A wrong MAC ends secure messaging.
	 */
	byte[] secure(byte[] header, byte[] body, Files files) {
		byte[] covered = {}, encrypted = {}, mac = {};
		int ne = 0;
		for (int i = 0; i + 1 < body.length;) {
			int length = body[i + 1] & 0xff, head = length == 0x81 ? 3 : 2;
			if (head == 3)
				length = body[i + 2] & 0xff;
			byte[] object = Arrays.copyOfRange(body, i, Math.min(body.length, i + head + length));
			byte[] value = Arrays.copyOfRange(object, head, object.length);
			if (body[i] == (byte) 0x8E)
				mac = value;
			else
				covered = Device.concat(covered, object);
			if (body[i] == (byte) 0x87 && value.length > 1)
				encrypted = Arrays.copyOfRange(value, 1, value.length);
			if (body[i] == (byte) 0x97 && value.length > 0)
				ne = value[0] == 0 ? 256 : value[0] & 0xff;
			i += head + length;
		}
		increment();
		if (!Arrays.equals(mac, mac(sessionMac, Device.concat(ssc, pad(header), covered)))) {
			sessionMac = null;
			return status(0x6988);
		}
		byte[] r = files.answer(header, encrypted.length == 0 ? encrypted : unpad(des3(Cipher.DECRYPT_MODE, sessionEnc, encrypted)), ne);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (r.length > 2) {
			byte[] e = Device.concat(new byte[] { 1 }, des3(Cipher.ENCRYPT_MODE, sessionEnc, pad(Arrays.copyOf(r, r.length - 2))));
			out.write(0x87);
			if (e.length > 0xFF)
				out.write(0x82);
			else if (e.length > 0x7F)
				out.write(0x81);
			if (e.length > 0xFF)
				out.write(e.length >> 8);
			out.write(e.length);
			out.write(e, 0, e.length);
		}
		out.write(0x99);
		out.write(2);
		out.write(r, r.length - 2, 2);
		increment();
		byte[] objects = out.toByteArray();
		return Device.concat(objects, new byte[] { (byte) 0x8E, 8 }, mac(sessionMac, Device.concat(ssc, objects)),
				Arrays.copyOfRange(r, r.length - 2, r.length));
	}

	void increment() {
		for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--)
			;
	}

	static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] sha1(byte[] data, int length) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(data), length);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** ICAO 9303 key derivation: the first 16 bytes of SHA-1 over the seed and a 32-bit counter. */
	static byte[] key(byte[] seed, int counter) {
		// Unlike ICAO 9303, which sets the parity bit of each DES key byte after this hash, the
		// hashed bytes are used as they are; the JDK's DES and DESede ciphers ignore the parity
		// bits, so the keys give the same results.
		return sha1(Device.concat(seed, new byte[] { 0, 0, 0, (byte) counter }), 16);
	}

	/** Padding method 2: 80, then zeros to a whole block. */
	static byte[] pad(byte[] data) {
		return Arrays.copyOf(Device.concat(data, new byte[] { (byte) 0x80 }), (data.length / 8 + 1) * 8);
	}

	static byte[] unpad(byte[] data) {
		int end = data.length - 1;
		while (end > 0 && data[end] == 0)
			end--;
		return Arrays.copyOf(data, end);
	}

	/** Two-key 3DES in CBC mode with a zero IV. */
	static byte[] des3(int mode, byte[] key, byte[] data) {
		return cipher("DESede/CBC/NoPadding", mode, Device.concat(key, Arrays.copyOf(key, 8)), data);
	}

	/** ISO 9797-1 MAC algorithm 3: single DES CBC under the first key half, then 3DES on the last block. */
	static byte[] mac(byte[] key, byte[] data) {
		byte[] chained = cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), pad(data));
		byte[] last = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
		last = cipher("DES/CBC/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), last);
		return cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), last);
	}

	static byte[] cipher(String algorithm, int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(algorithm);
			c.init(mode, new SecretKeySpec(key, algorithm.substring(0, algorithm.indexOf('/'))), new IvParameterSpec(new byte[8]));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
