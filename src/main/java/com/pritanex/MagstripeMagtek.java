/*
 * Reads a magstripe module: a status change with bit 0 set starts a thread that keeps requesting
 * the three raw tracks while the device reports busy, for up to 10 seconds. Each reply is either
 * forwarded raw when the non-ISO preference is on, or decoded track by track and dispatched when
 * at least one track decodes to data. Decoding checks odd parity on every character and a
 * longitudinal check byte after the end sentinel. updatePrefs sends the same non-ISO preference to
 * the device as a one-byte flag.
 */
package com.pritanex;

/**
 * MagstripeTechnology container class for Magnetic Strip Technology (MST).
 */
class MagstripeMagtek extends MagstripeTechnology {

	// Inherited from superclass
	protected byte[] getEnterPassthroughCommand() {
		return null;
	}

	// Overriden method. Inherited from superclass
	public boolean isMagstripeSupported() {
		return true;
	}

	// Inherited from superclass
	public int getModelModuleNumber() {
		return 2;
	}

	// Overriden method. Inherited from superclass
	String getModelSuffix() {
		return "";
	}

	// Overriden method. Inherited from superclass
	String getDebugName() {
		return "MagstripeMagtek";
	}

	// Inherited from superclass
	void updatePrefs() throws PritanexNotConnectedException {
		try {
			PritanexBase.acquireExclusiveAccess(this);
			try {
				boolean nonISOen = PritanexBase.instance.getBoolPreference("PritanexMagstripePreferences.nonISOmodeEnableBool false");
				byte nonISOenb = nonISOen ? (byte) 1 : (byte) 0; 
				PritanexBase.send(this, (byte) 0x54, nonISOenb);
			} finally {
				PritanexBase.releaseExclusiveAccess(this);
			}
		} catch (PritanexBusyException e) {
			// If exclusive access is busy, the preference update is dropped with no retry.
			return;
		}
	}

	// Overriden method. Inherited from superclass
	protected void dispose() {}

	private void handleMagstripeDataReady() throws PritanexNotConnectedException {
		final long startTime = System.currentTimeMillis();
		// Only PritanexBusyException is retried, every 50 ms; any other outcome ends the loop
		// after one read, and PritanexNotConnectedException propagates to the thread, which ends
		// quietly.
		while (System.currentTimeMillis() - startTime < 10000) {
			try {
				readCardDataAndDispatchEvent();
			} catch (PritanexBusyException e) {
				Util.sleep(50);
				continue;
			}
			break;
		}
	}

	// Overriden method. Inherited from superclass
	void handleStatusChange(byte[] status, boolean firstChangeNotification) {
		if ((status[0] & (byte) 0x01) != (byte) 0x00) {
			// The read runs on its own thread so this handler returns at once instead of waiting
			// through the retry loop.
			new Thread() {
				public void run() {
					try {
						handleMagstripeDataReady();
					} catch (PritanexNotConnectedException e) {
						return;
					}
				}
			}.start();
		}
	}

	private boolean isOddParity(byte in) {
		boolean result = true;
		int onebiteCount = 0;
		// Counts the set bits in all eight positions; for example 0x13 has three ones and gives
		// true, 0x03 has two and gives false.
		for (int bitPos = 0; bitPos < 8; bitPos++) {
			if ((((mask8[bitPos]) & in) != 0x00))
				onebiteCount++;
		}
		if ((onebiteCount & 1) == 0)
			result = false;
		return result;
	}

	private static final int touppermask7 = 0x40;
	private static final int numberCorrectionMask7 = 0x20;
	private static final int numberCorrectionMask5 = 0x30;
	private byte[] decode5BitTrack(byte[] rawTrack) {
		byte[] output = null;
		boolean foundEndSentinel = false;
		byte LRC = 0;
		int byteReadPosition = 0;
		byte[] bytes = PritanexMagstripe.convertBitstreamToBytes(rawTrack, 5);
		while (byteReadPosition < bytes.length) {
			if (isOddParity(bytes[byteReadPosition])) {
				// In the 5-bit format bit 4 is parity and the low four bits carry data; for
				// example ';' arrives as 0x0B, which already has odd parity, and becomes 0x3B
				// after adding 0x30.
				bytes[byteReadPosition] &= 0xF; // 0xF = mask4 used to strip
				                                // parity bit.
				if (!foundEndSentinel) {
					// The check value is built from the stripped 4-bit values before the ASCII
					// offset is added, so it can be compared directly with the stripped byte that
					// follows the sentinel.
					LRC = (byte) (bytes[byteReadPosition] ^ LRC);
					bytes[byteReadPosition] += numberCorrectionMask5; 
					if (bytes[byteReadPosition] == '?') {
						foundEndSentinel = true;
					}
					byteReadPosition++;
				} else {
					// The byte after '?' must equal the running check value; the output keeps the
					// sentinel but drops the check byte. A mismatch, a parity failure or running
					// out of bytes leaves output null.
					if (bytes[byteReadPosition] == LRC) {
						// found checksum
						output = new byte[byteReadPosition];
						System.arraycopy(bytes, 0, output, 0,
								byteReadPosition);
						break;
					}
					break;
				}
			} else {
				// wrong parity check byte yielded
				break;
			}
		}
		return output;
	}

	private byte[] decode7BitTrack(byte[] rawTrack) {
		byte[] output = null;
		boolean foundEndSentinel = false;
		byte LRC = 0;
		int byteReadPosition = 0;
		byte[] bytes = PritanexMagstripe.convertBitstreamToBytes(rawTrack, 7);
		while (byteReadPosition < bytes.length) {
			if (isOddParity(bytes[byteReadPosition])) {
				// In the 7-bit format bit 6 is parity; for example '%' arrives as 0x45, clearing
				// 0x40 gives 0x05, and adding 0x20 gives 0x25.
				bytes[byteReadPosition] &= ~touppermask7;
				if (!foundEndSentinel) {
					LRC = (byte) (bytes[byteReadPosition] ^ LRC);
					bytes[byteReadPosition] += numberCorrectionMask7; 
					if (bytes[byteReadPosition] == '?') {
						foundEndSentinel = true;
					}
					byteReadPosition++;
				} else {
					if (bytes[byteReadPosition] == LRC) {
						// found checksum
						output = new byte[byteReadPosition];
						System.arraycopy(bytes, 0, output, 0,
								byteReadPosition);
						break;
					}
					break;
				}
			} else {
				// wrong parity check byte yielded
				break;
			}
		}
		return output;
	}

	private byte[] decodeTrack(byte[] rawTrack) {
		byte[] output;
		// A track with no set bits, or with ten or fewer bits between its first and last set bit,
		// yields an empty array, while a track that fails both formats yields null.
		if (!PritanexMagstripe.isEmptyTrack(rawTrack)
             && ((PritanexMagstripe.findLastOneBit(rawTrack) - PritanexMagstripe.findFirstOneBit(rawTrack)) > 10))
		{
			byte[] track = rawTrack;
			track = PritanexMagstripe.reverseBitstream(rawTrack);
			track = PritanexMagstripe.reverseBitstream(track); 
			for (int numberOfDecodeAttempts = 0; numberOfDecodeAttempts < 2; numberOfDecodeAttempts++) {
				if (((int) track[0] & 0x7F) == 0x45) {
					// coded with char_code 7 and stx '%'(i.e. 0x25 in track 1)
							// &0x7F yields 'E'(0x45);
					output = decode7BitTrack(track);
					if (output != null)
						return output;
				}
				if (((int) track[0] & 0x1F) == 0x0B) {
					// found start sentinel (i.e. 0x0B = ';' in track 2 and 3)
					output = decode5BitTrack(track);
					if (output != null)
						return output;
				}
				// After a failed pass the track goes through reverseBitstream once more and both
				// formats are tried again, at most twice.
				track = PritanexMagstripe.reverseBitstream(track);
			}
			output = null;
		}
		else {
			output = new byte[]{};
		}
		return output;
	}

	// Magstripe command
	void readCardDataAndDispatchEvent() 
			throws PritanexNotConnectedException, PritanexBusyException {
		PritanexBase.acquireExclusiveAccess(this);
		byte[] magstripeData;
		try {
			PritanexBase.send(this, (byte) 0x53);
			magstripeData = PritanexBase.read(this, 100);
		} finally {
			PritanexBase.releaseExclusiveAccess(this);
		}
		// A valid reply is 229 bytes: the 0x53 command byte echoed, then three 76-byte tracks at
		// offsets 1, 77 and 153; any other reply is ignored.
		if (magstripeData.length == 229 && magstripeData[0] == 0x53) {
			byte[] track1raw = new byte[76];
			byte[] track2raw = new byte[76];
			byte[] track3raw = new byte[76];
			System.arraycopy(magstripeData, 1, track1raw, 0, 76);
			System.arraycopy(magstripeData, 77, track2raw, 0, 76);
			System.arraycopy(magstripeData, 153, track3raw, 0, 76);
			byte[] track1Decoded, track2Decoded, track3Decoded;

			boolean pref_nonIsoModuleActivated = PritanexBase.instance.getBoolPreference("PritanexMagstripePreferences.nonISOmodeEnableBool false");
			// Raw mode skips decoding, vibration and beep but still lights the blue LED.
			if (pref_nonIsoModuleActivated == true) {
				dispatchMagstripeRawReadEvent(track1raw, track2raw,
						track3raw);

				PritanexBase.turnOnBlueLED();
			} else {
				track1Decoded = decodeTrack(track1raw);
				track2Decoded = decodeTrack(track2raw);
				track3Decoded = decodeTrack(track3raw);
				if (((track1Decoded != null) && (track1Decoded.length > 0))
                    || ((track2Decoded != null) && (track2Decoded.length > 0))
                    || ((track3Decoded != null) && (track3Decoded.length > 0)))
				{
					PritanexBase.turnOnBlueLED();
					
					boolean pref_vibrateOnMagsripeRead = PritanexBase.instance.getBoolPreference("PritanexMagstripePreferences.vibrateOnScanBool true");
					if (pref_vibrateOnMagsripeRead == true) {
						Util.vibrate();
					}
					boolean pref_beepOnMagsripeRead = PritanexBase.instance.getBoolPreference("PritanexMagstripePreferences.beepOnScanBool true");
					if (pref_beepOnMagsripeRead == true) {
						Util.beep();
					}
					
					dispatchMagstripeReadEvent(track1Decoded, track2Decoded,
							track3Decoded);
				}
			}
		}
	}

	/**
	 * Single-bit masks for bits 0 to 7, used by isOddParity.
	 */
	private static final byte[] mask8 = new byte[] { 0x1, 0x2, 0x4, 0x8, 0x10,
			0x20, 0x40, (byte) 0x80 };
}
