package com.pritanex;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This class parses and acts upon the ISO 14443-B ATQB PICC info and ISO14443-A SAK bits.
 * In addition it also parses the ATS info.
 */
class ISO14443CardInfo {

	//Pseudo-unique PICC Identifier for ISO 14443 Type B
	private byte[] typeBpupi = new byte[4];
	//Application Data for ISO 14443 Type B
	private byte[] typeBapplicationData = new byte[4];
	//Protocol Info byte array for ISO 14443 Type B
	private byte[] typeBprotocolInfo = new byte[3];

	private boolean typeBappProprietary;

	//Unique ID for ISO 14443 Type A
    private byte[] typeAuid = new byte[0];
    //Select Ack for ISO 14443 Type A
    private int typeAsak;
    
    private boolean cidSupported;
    private boolean nadSupported;
    /**
     * Default FWI is 4 until an ATS or ATQB gives another value. The effective value is capped at
     * 14 by getFrameWaitingTimeInteger.
     */
    private int frameWaitingTimeInteger = 0x4;
    private final int maxFrameWaitingTimeInteger = 0xE;
    private int frameWaitingTimeMultiplier = 1;
    private int startUpFrameGuardTimeInteger = 0;
    
    private boolean iso14443Part4Compliant = false;
    private int drSupported = 0;
    private int dsSupported = 0;
    private boolean sameBitRateCompulsory = true;
	private int maxFrameSize;

	/**
	 * The Part 4 block number, toggled between 0 and 1.
	 */
	private int blockNumber = 0;

	private ISO14443CardInfo() {
	}
    
	/**
	 * Create Card info for ISO 14443 Type B
	 * @param atqB
	 * @return Card info for ISO 14443 Type B
	 * @throws PritanexIOException 
	 */
	static ISO14443CardInfo CardInfoWithTypeB(byte[] atqB) throws PritanexIOException {
		ISO14443CardInfo iSO14443CardInfo = new ISO14443CardInfo();
		iSO14443CardInfo.initTypeB(atqB);
		return iSO14443CardInfo;
	}
	
	/**
	 * Create Card info for ISO 14443 Type A
	 * @param uid
	 * @param SAK
	 * @param ats
	 * @return Card info for ISO 14443 Type A
	 * @throws PritanexIOException 
	 */
	static ISO14443CardInfo CardInfoWithTypeA(byte[] uid, int SAK, byte[] ats) throws PritanexIOException {
		ISO14443CardInfo iSO14443CardInfo = new ISO14443CardInfo(); 
		iSO14443CardInfo.initTypeA(uid, SAK, ats);
		return iSO14443CardInfo;
	}
	
	private void initTypeA(byte[] uid, int SAK, byte[] atsBytes) throws PritanexIOException {
		typeAuid = uid;
		typeAsak = SAK;
		// SAK bit 0x20 marks ISO 14443-4 support; only then is the ATS parsed.
		iso14443Part4Compliant = (SAK&0x20) != 0;
		
		if(iso14443Part4Compliant) {
			AnswerToSelect ATS = new AnswerToSelect(atsBytes);
			// FSCI defaults to 2 (32 bytes) when the ATS has no T0.
			int maxFrameSizeCode = 2;
			if(ATS.hasT0) {
				maxFrameSizeCode = ATS.getT0()&0xF;
			}
			maxFrameSize = getFrameSizeFromFSCI(maxFrameSizeCode);
			if(ATS.isTA1Present()) {
				int ta1 = ATS.getTA1();
				int drSupported = ta1&0x7;
				// The mask 0x70 shifted by 3 keeps bit positions 1 to 3; drSupported is shifted
				// left by 1 to match.
				int dsSupported = (ta1&0x70)>>3;
				this.drSupported = drSupported << 1;
				this.dsSupported = dsSupported;
				sameBitRateCompulsory = (ta1&0x80) != 0 ? true : false;
			}
			if(ATS.isTB1Present()) {
				int tb1 = ATS.getTB1();
				frameWaitingTimeInteger = (tb1&0xF0) >>> 4;
				startUpFrameGuardTimeInteger = tb1&0xF;
				Logging.log("Startup Frame Guard time integer: " + startUpFrameGuardTimeInteger);
			}
			if(ATS.isTC1Present()) {
				int tc1 = ATS.getTC1();
				nadSupported = (tc1&0x01) == 0x01;
				cidSupported = (tc1&0x02) == 0x02;
			}
		}
		
	}

	private void initTypeB(byte[] atqB) throws PritanexIOException {
		// Arrays longer than 12 bytes are accepted, but only bytes 1 to 11 are read.
		if(atqB.length < 12) throw new PritanexIOException("atqB must be at least 12 bytes long");
		//Copy PUPI to this.typeBpupi
		System.arraycopy(atqB, 1, this.typeBpupi, 0, 4);
		//Copy Application Data to this.typeBapplicationData
		System.arraycopy(atqB, 5, this.typeBapplicationData, 0, 4);
		//Copy Protocol Info to this.typeBprotocolInfo
		System.arraycopy(atqB, 9, this.typeBprotocolInfo, 0, 3);
		
        // These bits come from the third protocol info byte; FWI is its high nibble.
        cidSupported = (typeBprotocolInfo[2]&0x01) != 0;
        nadSupported = (typeBprotocolInfo[2]&0x02) != 0;
        frameWaitingTimeInteger = (Util.unsigned(typeBprotocolInfo[2])&0xF0) >>> 4;

		//Bits in Protocol Info
        iso14443Part4Compliant =  (typeBprotocolInfo[1] & 0x01) == 0x01;
        int maxFrameSizeCode = (typeBprotocolInfo[1] & 0xF0) >>> 4;
        maxFrameSize = getFrameSizeFromFSCI(maxFrameSizeCode);

		//Bits in Communication Parameters
		int brc = Util.unsigned(typeBprotocolInfo[0]);
		int drSupported = brc & 0x07;
		int dsSupported = (brc & 0x70) >> 3;
		//*2 for current supported values
		this.drSupported = drSupported << 1;
		this.dsSupported = dsSupported;
		sameBitRateCompulsory = (brc&0x80) != 0 ? true : false;
	}

	/**
	 * Maps FSCI to a frame size in bytes; for example, 5 gives 64. Every code of 8 or more gives
	 * 256.
	 */
	private int getFrameSizeFromFSCI(int fsci) {
		switch (fsci) {
		case 0x0:
			return 16;
		case 0x1:
			return 24;
		case 0x2:
			return 32;
		case 0x3:
			return 40;
		case 0x4:
			return 48;
		case 0x5:
			return 64;
		case 0x6:
			return 96;
		case 0x7:
			return 128;
		default:
			//0x8 and above
			return 256;
		}
	}
	
	/**
	 * Pseudo-unique PICC Identifier. Only valid for ISO 14443-B.
	 */
	public byte[] getPUPI() {
		return typeBpupi;
	}

	/**
	 * Get Application Data. Only valid for ISO 14443-B.
	 * @return Application Data. Only valid for ISO 14443-B.
	 */
	public byte[] getApplicationData() {
		return typeBapplicationData;
	}

	/**
	 * Get Protocol Info. Only valid for ISO 14443-B.
	 * @return Protocol Info. Only valid for ISO 14443-B.
	 */
	public byte[] getProtocolInfo() {
		return typeBprotocolInfo;
	}

	/**
	 * Get Select Acknowledge. Only valid for ISO 14443-A.
	 * @return Select Acknowledge. Only valid for ISO 14443-A.
	 */
	public int getSAK() {
		return typeAsak;
	}

	/**
	 * Get Unique ID. Only valid for ISO 14443-A.
	 * @return Unique ID. Only valid for ISO 14443-A.
	 */
	public byte[] getUID() {
		return typeAuid;
	}

	/**
	 * Card Identifier support.
	 * @return True if PICC like MIFARE DESFire supports CID, else false
	 */
	public boolean isCIDSupported() {
		return cidSupported;
	}

	/**
	 * Node Address support.
	 * @return True if PICC like MIFARE DESFire supports NAD, else false
	 */
	public boolean isNADSupported() {
		return nadSupported;
	}

	/**
	 * Compliance with ISO / IEC 14443-4 Part (ISO14443-T=CL)
	 * @return True if PICC like MIFARE DESFire supports ISO14443-T=CL compliance, else false
	 */
	public boolean isISO14443Part4Compliant() {
		return iso14443Part4Compliant;
	}

	/**
	 * The maximum frame size supported by the card
	 * @return The maximum frame size supported by the card
	 */
	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	/**
	 * 
	 * @return Indicates if same bitrates are required for send/receive (true), else false
	 */
	public boolean isSameBitRateCompulsory() {
		return sameBitRateCompulsory;
	}

	/**
	 * Get (ISO14443-T=CL) the Card identifier in the order as assigned to the card.
	 * @return assigned CID
	 */
	public static int getAssignedCID() {
		// Always 0; no other CID is ever assigned.
		return 0;
	}

	public int getCurrentBlockNumber() {
		return blockNumber;
	}
	
	public int toggleBlockNumber() {
		if(blockNumber == 0) {
			blockNumber = 1;
		} else {
			blockNumber = 0;
		}
		return blockNumber;
	}
	
	/**
	 * Time Out value
	 * @return Time out value (TOM) in ms. 256 * 16/fc * 2^FWI
	 */
	public int getFrameWaitingTimeMilliseconds() {
		// The value equals 256*16/fc*2^FWI in ms, written as 2^(FWI+5) times a constant. For
		// example, FWI 4 gives ceil(0.00944*512) = 5 ms.
		return (int) Math.ceil(0.00943952802359882 * (1<<(getFrameWaitingTimeInteger()+5)));
	}
	
	/**
	 * Startup Frame Guard Time value
	 * @return Startup frame guard time in ms. 256 * 16/fc * 2^SFGI
	 */
	public int getStartupFrameGuardTimeMilliseconds() {
		// For example, SFGI 0 gives ceil(0.302) = 1 ms, and SFGI 4 gives ceil(4.83) = 5 ms.
		return (int) Math.ceil(0.00030206489675516226 * (1 << startUpFrameGuardTimeInteger) * 1000.0);
	}
	
	public int getFrameWaitingTimeInteger() {
		// The multiplier is added as a floor-like log2. For example, a multiplier of 4 adds 2, and
		// 5 adds 3.
		int tempFrameWaitingTimeInteger = frameWaitingTimeInteger + log2(frameWaitingTimeMultiplier);
		if(tempFrameWaitingTimeInteger > maxFrameWaitingTimeInteger) {
			tempFrameWaitingTimeInteger = maxFrameWaitingTimeInteger;
		}
		return tempFrameWaitingTimeInteger;
	}
	
	/**
	 * Returns ceil(log2(arg)), capped at 8; an arg of 1 or less gives 0.
	 */
	private int log2(int arg) {
		if(arg > 128) return 8;
		if(arg > 64) return 7;
		if(arg > 32) return 6;
		if(arg > 16) return 5;
		if(arg > 8) return 4;
		if(arg > 4) return 3;
		if(arg > 2) return 2;
		if(arg > 1) return 1;
		return 0;
	}
	
	public void setFrameWaitingTimeMultiplier(int multiplier) {
		this.frameWaitingTimeMultiplier = multiplier;
	}
	
	private static class AnswerToSelect {
		int tl = 0;
		int t0 = 0;
		int ta1 = 0;
		int tb1 = 0;
		int tc1 = 0;
		byte[] historicalBytes = new byte[0];
		boolean hasT0 = false;
		boolean hasTA1 = false;
		boolean hasTB1 = false;
		boolean hasTC1 = false;
		
		AnswerToSelect(byte[] atsBytes) throws PritanexIOException {
			ByteArrayInputStream atsStream = new ByteArrayInputStream(atsBytes);
			// TL is the full ATS length, including TL itself.
			tl = atsStream.read();
			if(tl == -1) throw new PritanexIOException("ATS does not contain mandatory TL byte");
			t0 = atsStream.read();
			// Counts TL and the interface bytes read so far; T0 is added below only when it
			// exists.
			int byteCount = 1;
			if(t0 != -1) {
				hasT0 = true;
				if((t0&0x10) != 0) {
					ta1 = atsStream.read();
					byteCount++;
					// If the ATS ends early, the parse stops, and the later interface bytes count
					// as absent.
					if(ta1 < 0) {
						return;
					} else {							
						hasTA1 = true;
					}
				}
				if((t0&0x20) != 0) {
					tb1 = atsStream.read();
					byteCount++;
					if(tb1 < 0) {
						return;
					} else {							
						hasTB1 = true;
					}
				}
				if((t0&0x40) != 0) {
					tc1 = atsStream.read();
					byteCount++;
					if(tc1 < 0) {
						return;
					} else {	
						hasTC1 = true;
					}
				}
				// byteCount leaves out T0, so the historical length is overstated by one. Reading
				// just stops at the end of the stream.
				if( tl-byteCount > 0) {
					historicalBytes = new byte[tl-byteCount];
					try {
						atsStream.read(historicalBytes);
					} catch (IOException e) {
						throw new PritanexIOException(e.getMessage());
					}
				}
			}
		}
		
		public int getT0() {
			return t0;
		}
		
		public boolean isTA1Present() {
			return hasTA1;
		}
		
		public boolean isTB1Present() {
			return hasTB1;
		}
		
		public boolean isTC1Present() {
			return hasTC1;
		}
		
		public int getTA1() {
			return ta1;
		}
		
		public int getTB1() {
			return tb1;
		}
		
		public int getTC1() {
			return tc1;
		}
		
		public byte[] getHistoricalBytes() {
			return historicalBytes;
		}
	}
}
