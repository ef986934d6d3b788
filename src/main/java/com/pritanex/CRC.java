package com.pritanex;

/*
 * Table-driven CRC-16 using the CCITT polynomial 0x1021 (x16, x12, x5),
 * processed one nibble at a time.
 */

public class CRC {
	private static final int[] CRCLookupHigh = { 
		0x00, 0x10, 0x20, 0x30, 
		0x40, 0x50, 0x60, 0x70,
		0x81, 0x91, 0xa1, 0xb1,
		0xc1, 0xd1, 0xe1, 0xf1 
	};
	private static final int[] CRCLookupLow = { 
		0x00, 0x21, 0x42, 0x63, 
		0x84, 0xa5, 0xc6, 0xe7,
		0x08, 0x29, 0x4a, 0x6b, 
		0x8c, 0xad, 0xce, 0xef 
	};

	private CRC() {
		// no public constructor
	}

	static int updateCRCWithByte(int crc16, byte val) {
		// High nibble first, then low nibble
		crc16 = updateCRCByNibble((val >>> 4), crc16);
		return updateCRCByNibble(val, crc16);
	}

	private static int updateCRCByNibble(final int val, int crc16) {
		int nVal = (crc16 >>> 12) & 0x0f;

		nVal = (nVal ^ (val & 0x0f)) & 0x0f;
		crc16 = ((crc16 << 4) & 0xffff) ^ ((CRCLookupHigh[nVal] << 8)) ^ CRCLookupLow[nVal];
		return crc16;
	}

	/**
	 * Computes a checksum over the input bytes.
	 * 
	 * @param initValue The initial CRC value.
	 */
	public static int computeChecksum(int initValue, byte[] data) {
		int crc16 = initValue;
		for (int i = 0; i < data.length; i++) {
			byte data_p = data[i];

			crc16 = updateCRCWithByte(crc16, data_p);
		}
		return crc16;
	}
}
