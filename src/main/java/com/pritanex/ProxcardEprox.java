/*
 * Drives a proxcard reader module over the shared PritanexBase link. Each poll purges the link,
 * sends scan command 0x8a, checks the echoed reply and rebuilds the returned bits as a
 * right-aligned stream with a marker bit in front. checkForReceivedProxcard keeps the previous
 * scan and reports a card only when a non-empty scan repeats. formatAsString decodes valid 26-bit
 * streams into facility and card numbers and falls back to hex for anything else.
 */
package com.pritanex;

public class ProxcardEprox extends ProxcardTechnology {
	/**
	 * Holds the previous scan between polls; an empty array means there is nothing yet to confirm
	 * against.
	 */
	byte[] lastScanReceived = new byte[0];
	int getModelModuleNumber() { return 4; }

	public boolean isProxcardSupported() { return true; };

	String getDebugName() { return "ProxcardEprox"; }
	
	void updatePrefs() throws PritanexNotConnectedException {
	}
	void handleStatusChange(byte[] status, boolean finalChange) {
	}


	protected byte[] getEnterPassthroughCommand() {
		return new byte[] { 0x70 };
	}
	protected void startScanning() throws PritanexBusyException, PritanexNotConnectedException {
		// Clearing it means each new session needs two matching reads before a card is reported.
		lastScanReceived = new byte[0];
	}
	protected void stopScanning() throws PritanexBusyException, PritanexNotConnectedException {
	}
	protected boolean checkForReceivedProxcard(PritanexProxcardDataType data) throws PritanexBusyException, PritanexNotConnectedException {
		boolean found = false;
		byte[] scanReceived;
		try {
			scanReceived = acquireScan();
            Util.sleep(200);
			// a card only counts once two consecutive scans return the same data
			if (scanReceived.length > 0 &&
					lastScanReceived.length > 0 &&
					Util.compareArrays(scanReceived, lastScanReceived)) {
				data.uid =scanReceived;
				data.type = 0x1a;
				found = true;
			}
			else {
            	// A mismatching or empty scan replaces the stored one for the next comparison; a
            	// matching scan leaves it in place, so a card held still matches again.
            	lastScanReceived = scanReceived;
			}
		} catch (PritanexIOException e) {
			Logging.log("PritanexIO Exception from acquireScan");
		}
		return found;
	}

	
	private byte[] acquireScan() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		PritanexBase.purge(this);
		PritanexBase.send(this, (byte) 0x8a);
		byte[] received = PritanexBase.read(this, 700);
		// The reply must echo the command byte and include the count byte; byte 1 gives the number
		// of valid bits and the remaining bytes hold them.
		if (received.length < 2 || received[0] != (byte) 0x8a) {
			throw new PritanexIOException();
		}
		int numberOfBits = Util.unsigned(received[1]);
		byte[] bitstream = Util.subArray(received, 2);
		byte[] oem75FormattedBitstream = formatBitstreamAsOEM75Style(bitstream, numberOfBits);
		return oem75FormattedBitstream;
	}


	public String formatAsString(byte[] bitstream) {
		// Only four-byte streams whose first byte is 000001xx are decoded, which is a 26-bit
		// stream with its marker at bit 2.
		if (bitstream.length != 4 || (bitstream[0] & 0xfc) != 0x04)
			return PritanexUtil.getHexString(bitstream);
		int b0 = Util.unsigned(bitstream[0]);
		int b1 = Util.unsigned(bitstream[1]);
		int b2 = Util.unsigned(bitstream[2]);
		int b3 = Util.unsigned(bitstream[3]);
		// The first 13 data bits must have even parity and the last 13 odd. For example, 05 02 00
		// 07 gives an even count of 2 and an odd count of 3.
		int evenParity = countOnesInByte(b0 & 0x03) +
						 countOnesInByte(b1) +
						 countOnesInByte(b2 & 0xe0);
		int oddParity =  countOnesInByte(b2 & 0x1f) +
						 countOnesInByte(b3);
		if (((evenParity & 1) != 0) || ((oddParity & 1) == 0))
			return PritanexUtil.getHexString(bitstream);
		// Card is the 16 bits from b1 bit 0 through b3 bit 1, and facility is the 8 bits above
		// them. In the example, facility is (2>>1)+128 = 129 and card is 7>>1 = 3, shown as "129
		// 00003".
		int cardNumber = (b3 >> 1) + (b2 * 128) + ((b1 & 1) * 32768);
		int facilityNumber = (b1 >> 1) + ((b0 & 1) * 128);
		String cardNumberStr = Util.padWithZeros(cardNumber + "", 5);
		String facilityNumberStr = Util.padWithZeros(facilityNumber + "", 3);
		String formattedString = facilityNumberStr + " " + cardNumberStr;
		return formattedString;
	}
	private int countOnesInByte(int b) {
		int ret = 0;
		for (int i = 0; i < 8; ++i) {
			if ((1 << i & b) != 0)
				++ret;
		}
		return ret;
	}

	private byte[] formatBitstreamAsOEM75Style(byte[] _bitstream, int bitstreamLength) {
		if (_bitstream.length == 0)
			return _bitstream;
		// Works on a copy, so the caller's array keeps its original bits.
		byte[] ret = new byte[_bitstream.length];
		System.arraycopy(_bitstream, 0, ret, 0, _bitstream.length);
		byte[] bitstream = ret;
		// The byte count must equal the bit count rounded up to whole bytes; for example, 26 bits
		// need 4 bytes.
		if (bitstream.length != ((bitstreamLength + 7) / 8)) 
			throw new IllegalArgumentException("bitstream and bitstreamLength do not match");
		// reverse the bit order of every byte
		for (int i = 0; i < bitstream.length; ++i) {
			int result = 0;
			for (int bit = 0; bit < 8; ++bit) {
				result <<= 1;
				if ((bitstream[i] & 1) != 0)
					result = result |1;
				bitstream[i] >>= 1;
			}
			bitstream[i] = (byte) result;
		}
		
		// shift the whole stream right so the unused padding bits end up at the front
		int paddingLength = 8 - bitstreamLength % 8;
		// A multiple of 8 bits needs no shift; 26 bits need 6.
		if (paddingLength == 8) paddingLength = 0;
		for (int bit = 0; bit < paddingLength; ++bit) {
			int carry = 0;
			for (int i = 0; i < bitstream.length; ++i) {
				// Each byte's low bit carries into the top bit of the next byte, and the last
				// byte's low bit shifts out, one bit per pass.
				int nextCarry = bitstream[i] & 1;
				bitstream[i] = (byte) (Util.unsigned(bitstream[i]) >> 1);
				if (carry != 0)
					bitstream[i] = (byte) (bitstream[i] | 0xffffff80);
				carry = nextCarry;
			}
		}
		
		// Sets a marker just above the top data bit; for 26 bits this is bit 2 of byte 0, the 0x04
		// that formatAsString checks for.
		bitstream[0] = (byte) (bitstream[0] | 1 << (bitstreamLength % 8));
		return bitstream;
	}
}
