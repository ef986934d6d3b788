/*
 * Parses a smart-card answer-to-reset. The byte constructor marks every interface-byte slot as
 * absent (-1), then parses TS, T0, the interface-byte groups, the historical bytes and the
 * optional check byte. It then derives the final link parameters from the parsed groups and uses a
 * default wherever a byte is absent. The no-argument constructor skips parsing and gives only
 * defaults.
 */
package com.pritanex;

public class SmartcardATR {
	public int TS;
	public int T0;
	/**
	 * T[i] is the protocol announced by TD[i-1]; groups are numbered from 1.
	 */
	public int[] T = new int[32];
	public int[] TA = new int[32];
	public int[] TB = new int[32];
	public int[] TC = new int[32];
	public int[] TD = new int[32];
	public int[] historical = new int[0];
	public int TCK;
	private final boolean isValid;
	public final int firstOfferedProtocol;
	public final int Fi;
	public final int Di;
	public final int fmax;
	public final int N;
	public final int specificModeByte;
	public final int WI;
	public final int X;
	public final int Y;
	public final boolean SPUused;
	public final int IFSC;
	public final int CWI;
	public final int BWI;
	public final boolean useCRC;

	public SmartcardATR() {
		// The arrays keep their zero values here, unlike the -1 markers set by the byte
		// constructor.
		isValid = false;
		firstOfferedProtocol = 0;
		Fi = 0;
		Di = 0;
		fmax = 0;
		N = 0;
		specificModeByte = -1;
		WI = 0;
		X = 0;
		Y = 0;
		SPUused = false;
		IFSC = 32;
		CWI = 13;
		BWI = 4;
		useCRC = false;
	}

	public SmartcardATR(byte[] atr) {
		for (int i = 0; i < T.length; i++) {
			T[i] = TA[i] = TB[i] = TC[i] = TD[i] = -1;
		}

		// The derived fields are computed even when parsing fails, from whatever was read before
		// the failure.
		isValid = parseATR(atr);

		if (TD[1] >= 0)
			firstOfferedProtocol = TD[1] & 0x0f;
		else
			firstOfferedProtocol = 0;

		if (TA[1] >= 0) {
			Fi = getFi(TA[1]);
			fmax = getfmax(TA[1]);
			Di = getDi(TA[1]);
		} else {
			// These defaults match index 1 of the Fi, fmax and Di tables.
			Fi = 372;
			fmax = 5;
			Di = 1;
		}

		if (TC[1] >= 0)
			N = TC[1];
		else
			N = 0;

		if (TA[2] >= 0)
			specificModeByte = TA[2];
		else
			specificModeByte = -1;

		// A TC2 of zero also falls back to 10.
		if (TC[2] > 0)
			WI = TC[2];
		else
			WI = 10;

		int TA_T1Idx = -1;
		int TB_T1Idx = -1;
		int TC_T1Idx = -1;
		int TA_T15Idx = -1;
		int TB_T15Idx = -1;

		// Scans from group 3 until a group with no announced protocol. It records the first group
		// for protocol 1 that has TA, TB or TC, and the first group for protocol 15 that has TA or
		// TB.
		for (int i = 3; i < T.length && T[i] != -1; i++) {
			if (TA_T1Idx == -1 && T[i] == 1 && TA[i] >= 0)
				TA_T1Idx = i;
			if (TB_T1Idx == -1 && T[i] == 1 && TB[i] >= 0)
				TB_T1Idx = i;
			if (TC_T1Idx == -1 && T[i] == 1 && TC[i] >= 0)
				TC_T1Idx = i;
			if (TA_T15Idx == -1 && T[i] == 0xf && TA[i] >= 0)
				TA_T15Idx = i;
			if (TB_T15Idx == -1 && T[i] == 0xf && TB[i] >= 0)
				TB_T15Idx = i;
		}

		if (TA_T1Idx > 0)
			IFSC = TA[TA_T1Idx];
		else
			IFSC = 32;

		if (TB_T1Idx > 0) {
			CWI = TB[TB_T1Idx] & 0xf;
			// Example: TB = 0x45 gives CWI = 5 and BWI = 4.
			BWI = (TB[TB_T1Idx] & 0xf0) >> 4;
		} else {
			CWI = 13;
			BWI = 4;
		}

		if (TC_T1Idx > 0) {
			if ((TC[TC_T1Idx] & 1) == 1)
				useCRC = true;
			else
				useCRC = false;
		} else
			useCRC = false;

		if (TA_T15Idx > 0) {
			// Example: TA = 0x81 gives X = 2 and Y = 1.
			X = (TA[TA_T15Idx] & 0xc0) >> 6;
			Y = TA[TA_T15Idx] & 0x3f;
		} else {
			X = 0;
			Y = 1;
		}

		if (TB_T15Idx > 0 && TB[TB_T15Idx] > 0)
			SPUused = true;
		else
			SPUused = false;
	}

	public boolean isValid() {
		return isValid;
	}

	public static int getFi(int TA1) {
		int[] Fi_table = { 372, 372, 558, 744, 1116, 1488, 1860, 372, 372, 512, 768, 1024, 1536, 2048, 372, 372 };
		// Example: TA1 = 0x96 gives index 9, so Fi = 512, and getDi gives index 6, so Di = 32.
		int idx = (TA1 & 0xf0) >> 4;

		if (idx < 0 || idx > 15)
			idx = 0;

		return Fi_table[idx];
	}

	private int getfmax(int TA1) {
		int[] fmax_table = { 4, 5, 6, 8, 12, 16, 20, 5, 5, 5, 7, 10, 15, 20, 5, 5 };
		int idx = (TA1 & 0xf0) >> 4;

		if (idx < 0 || idx > 15)
			idx = 0;

		return fmax_table[idx];
	}

	public static int getDi(int TA1) {
		int[] Di_table = { 1, 1, 2, 4, 8, 16, 32, 64, 12, 20 };
		int idx = TA1 & 0xf;

		// Indexes 10 to 15 fall back to index 0, so Di = 1.
		if (idx < 0 || idx > 9)
			idx = 0;

		return Di_table[idx];
	}

	/**
	 * Returns false when the input is shorter than 2 bytes, when TS is not 0x3B, when a byte it
	 * needs is missing, or when the check fails.
	 */
	private boolean parseATR(byte[] atr) {
		int i, LRC, K;
		int Yi, hIdx, atrIdx;
		boolean expectingTCK;

		if (atr.length < 2)
			return false;

		atrIdx = 0;
		TS = Util.unsigned(atr[atrIdx++]);
		if (TS != 0x3B)
			return false;

		expectingTCK = false;

		if (atrIdx < atr.length) {
			T0 = Util.unsigned(atr[atrIdx++]);
			// Example: T0 = 0xD2 announces TA1, TC1 and TD1 and two historical bytes.
			Yi = T0 & 0xf0;
			K = T0 & 0x0f;

			i = 1;
			while (Yi != 0) {
				if ((Yi & 0x10) != 0) {
					if (atrIdx < atr.length) {
						TA[i] = Util.unsigned(atr[atrIdx++]);
					} else
						return false;
				}

				if ((Yi & 0x20) != 0) {
					if (atrIdx < atr.length) {
						TB[i] = Util.unsigned(atr[atrIdx++]);
					} else
						return false;
				}

				if ((Yi & 0x40) != 0) {
					if (atrIdx < atr.length) {
						TC[i] = Util.unsigned(atr[atrIdx++]);
					} else
						return false;
				}

				if ((Yi & 0x80) != 0) {
					if (atrIdx < atr.length) {
						TD[i] = Util.unsigned(atr[atrIdx++]);
					} else
						return false;

					Yi = TD[i] & 0xf0;
					// Any nonzero protocol announced in any TD means a TCK byte must follow.
					T[i + 1] = TD[i] & 0x0f;

					if (T[i + 1] > 0)
						expectingTCK = true;
				} else
					Yi = 0;

				i += 1;
			}

			historical = new int[K];
			hIdx = 0;
			while (K > 0) {
				if (atrIdx < atr.length) {
					historical[hIdx++] = Util.unsigned(atr[atrIdx++]);
					K -= 1;
				} else
					return false;
			}

			if (expectingTCK) {
				if (atrIdx < atr.length) {
					TCK = Util.unsigned(atr[atrIdx++]);
				} else
					return false;

				// XOR of T0 through TCK must be zero
				LRC = 0;
				// The loop starts at index 1, so TS is left out of the XOR.
				for (i = 1; i < atrIdx; i++)
					LRC = LRC ^ atr[i];

				if (LRC != 0)
					return false;
			}
		}

		return true;
	}
}
