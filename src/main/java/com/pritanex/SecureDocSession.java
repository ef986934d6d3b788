/*
 * Holds the keys and counter for basic access control and routes APDUs to the right reader. The
 * constructor turns the MRZ text into a 16-byte seed and derives kEnc and kMac from it.
 * startSession must then open the contactless or smartcard link before exchangeData is used. After
 * the caller sets kifd and runs mutual authentication, loadKeysFromMutualAuthResponse derives the
 * session keys and counter and turns on protection. From then on getSecureAPDU wraps commands
 * through CryptoICAO9303, and incrementSSC moves the counter on.
 */
package com.pritanex;

/**
 * Basic access control state for reading a secure document: an ICAO 9303 travel document over
 * ISO 14443-4, or an EU driving licence on the contact smartcard. The static keys come from the
 * MRZ; mutual authentication loads the session keys and the send sequence counter.
 */
class SecureDocSession {

	enum DocumentType { ICAO9303, EUDL }

	/** The EU driving licence application (ISO/IEC 18013-3). */
	private static final byte[] EUDL_AID = { (byte) 0xa0, 0, 0, 2, 0x48, 2, 0 };

	private final DocumentType type;
	private final byte[] kEnc;
	private final byte[] kMac;
	private byte[] kSEnc;
	private byte[] kSMac;
	private byte[] kifd;
	private byte[] ssc;
	private boolean bacProtected = false;
	private PritanexSmartcardSession smartcardSession;

	/**
	 * @throws IllegalArgumentException when the MRZ has not the document's layout
	 */
	SecureDocSession(String trackData, DocumentType type) {
		this.type = type;
		// The seed is the first 16 bytes of the SHA-1 of the selected MRZ characters, encoded with
		// the platform default charset.
		byte[] keySeed = CryptoUtil.getSHA1Digest(getMRZInformation(trackData, type).getBytes(), 16);
		kEnc = deriveKey(keySeed, 1);
		kMac = deriveKey(keySeed, 2);
	}

	/**
	 * The MRZ characters the key seed is made from: for a passport (two lines of 44) or an identity
	 * card (three lines of 30), the document number, birth date and expiry date with their check
	 * digits; for a driving licence, the characters 2 to 29 of its line of 30.
	 */
	private static String getMRZInformation(String trackData, DocumentType type) {
		// Lines are split on any run of CR and LF, so blank lines between MRZ lines drop out; an
		// empty MRZ leaves one empty line and so ends in IllegalArgumentException.
		String[] lines = trackData.trim().split("[\\r\\n]+");
		if (type == DocumentType.EUDL) {
			// A licence uses only its first line; substring(1, 29) keeps indices 1 to 28, the 28
			// characters after the first.
			if (lines[0].length() < 30)
				throw new IllegalArgumentException("Driving licence MRZ is shorter than 30 characters");
			return lines[0].substring(1, 29);
		}
		if (lines.length >= 2 && lines[0].length() >= 44 && lines[1].length() >= 28)
			return lines[1].substring(0, 10) + lines[1].substring(13, 20) + lines[1].substring(21, 28);
		if (lines.length >= 2 && lines[0].length() >= 30 && lines[1].length() >= 15)
			return lines[0].substring(5, 15) + lines[1].substring(0, 7) + lines[1].substring(8, 15);
		throw new IllegalArgumentException("Unrecognised MRZ");
	}

	/**
	 * ICAO 9303 key derivation: SHA-1 of the seed and a 32-bit counter, its first 16 bytes with
	 * odd parity, as a three-key 3DES key K1 K2 K1.
	 */
	private static byte[] deriveKey(byte[] keySeed, int counter) {
		// Counter 1 gives the encryption key and 2 the MAC key; the counter fills only the last of
		// four big-endian bytes, so the hash input is the seed followed by 00 00 00 01.
		byte[] key = CryptoUtil.adjustToOddParity(
				CryptoUtil.getSHA1Digest(Util.concat(keySeed, new byte[] { 0, 0, 0, (byte) counter }), 16));
		// The result is 24 bytes: the 16 derived bytes plus a copy of their first 8.
		return Util.concat(key, Util.subArray(key, 0, 8));
	}

	DocumentType getSessionType() {
		return type;
	}

	void startSession() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException,
			PritanexSmartcardException, PritanexSmartcardNoCardPresentException {
		// A licence opens a smartcard session that exchangeData later uses; a travel document
		// needs a contactless card selected, and having none in the field throws.
		if (type == DocumentType.EUDL)
			smartcardSession = PritanexBase.instance.smartcard.module.startSession();
		else if (!ISO14443Part4.selectCard())
			throw new PritanexProxcardNoCardInFieldException();
	}

	byte[] exchangeData(byte[] apdu) throws PritanexFunctionNotSupportedException,
			PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException,
			PritanexIOException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException {
		// The licence path sends through the session opened by startSession, so that call must
		// come first.
		if (type == DocumentType.EUDL)
			return PritanexBase.instance.smartcard.module
					.exchangeAPDU(smartcardSession, PritanexAPDU.fromStream(apdu)).getAPDU();
		return ISO14443Part4.exchangeData(apdu);
	}

	PritanexAPDU getSelectAppCommand() {
		if (type == DocumentType.EUDL)
			return new PritanexAPDU(0x00, 0xA4, 0x04, 0x0C, EUDL_AID);
		return CryptoICAO9303.getSelectAppCommand();
	}

	byte[] getSecureAPDU(PritanexAPDU apdu) {
		// Before mutual authentication the plain command bytes are sent; afterwards the command is
		// wrapped with the session keys and counter.
		return bacProtected ? CryptoICAO9303.getProtectedAPDU(apdu, this) : apdu.getAPDU();
	}

	/**
	 * The card's reply is RND.ICC, RND.IFD and K.ICC encrypted under kEnc; the session key seed is
	 * K.IFD xor K.ICC, and the counter starts from the low halves of both random numbers.
	 */
	void loadKeysFromMutualAuthResponse(PritanexResponseAPDU response) {
		// The first 32 bytes of the reply are decrypted under kEnc with a zero IV; setKifd must be
		// called before this, since kifd is combined with bytes 16-31.
		byte[] r = CryptoUtil.tripleDESCBCDecryption(kEnc, new byte[8], Util.subArray(response.getData(), 0, 32));
		byte[] sessionKeySeed = Util.xorArrays(kifd, Util.subArray(r, 16, 16));
		kSEnc = deriveKey(sessionKeySeed, 1);
		kSMac = deriveKey(sessionKeySeed, 2);
		// Bytes 4-7 are the low half of RND.ICC and 12-15 the low half of RND.IFD, giving an
		// 8-byte counter.
		ssc = Util.concat(Util.subArray(r, 4, 4), Util.subArray(r, 12, 4));
		bacProtected = true;
	}

	void incrementSSC() {
		if (ssc == null)
			return;
		// Big-endian increment with carry: the loop stops at the first byte that does not wrap to
		// 0, so ..00 FF becomes ..01 00, and all FF wraps to all zero. Before authentication the
		// counter is null and is left alone.
		for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--)
			;
	}

	boolean isBACProtected() {
		return bacProtected;
	}

	byte[] getSSC() {
		return ssc;
	}

	byte[] getkEnc() {
		return kEnc;
	}

	byte[] getkMac() {
		return kMac;
	}

	byte[] getkSEnc() {
		return kSEnc;
	}

	byte[] getkSMac() {
		return kSMac;
	}

	void setKifd(byte[] kifd) {
		this.kifd = kifd;
	}
}
