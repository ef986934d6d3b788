package com.pritanex;


class ISO14443A {

	/**
	 * Returns the UID bytes collected by the cascade loop; if no card answers, the array may be
	 * empty or hold only the earlier cascade levels.
	 */
	static byte[] findPICCImpl() throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException {
		ByteArrayOutputStream UID = new ByteArrayOutputStream();
		findPICCPrivate(UID);
		return UID.toByteArray();
	}
	
	/**
	 * Appends the UID to the given stream and returns the last SAK seen, or 0 if no anticollision
	 * step finished. Passthrough is always exited, even on failure.
	 */
	static int findPICCPrivate(ByteArrayOutputStream UID) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		int SAK = 0;
		// Enter passthrough mode
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		philips.enterPassthrough();
		try {
			philips.powerUp();
			philips.initISO14443A();
			int cascadeLevel = 1;
			try {
				// Short pause after field setup before REQA is sent.
				Util.sleep(8);
				philips.sendREQA();
				// This is the cascade loop
				while (true) {
					byte[] UIDpart = new byte[4];
					SAK = philips.anticollisionLoop_ISO14443A(cascadeLevel, UIDpart);
					// SAK bit 0x04 means the UID is not complete. The first byte of this 4-byte
					// part is the cascade tag, so only 3 bytes are UID.
					if ((SAK & 4) != 0) {
						// More cascade levels, copy part without "CT" tag.
						UID.write(UIDpart, 1, UIDpart.length - 1);
						cascadeLevel++;
						// Only three cascade levels exist (4, 7 or 10 byte UID), so a fourth would
						// be a card error.
						if(cascadeLevel > 3) {
							throw new PritanexException("ISO14443A SAK cascade bit is set for level 3");
						}
					} else {
						// Last cascade level copy all 4 bytes
						UID.write(UIDpart);
						break;
					}
				}
			} catch (PritanexNotConnectedException notConnectedEx) {
				// Rethrown so a lost connection is not mistaken for an empty field by the catch
				// below.
				throw notConnectedEx;
			} catch (PritanexException e) {
				// No card found; the UID collected so far is kept
			}
		} finally {
			// Exit passthrough mode
			philips.exitPassthrough();
		}
		return SAK;
	}
	
	static int selectPICCImpl(byte[] UID) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		if(UID == null) {
			throw new IllegalArgumentException();
		}
		// Enter passthrough mode
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		philips.enterPassthrough();
		
		try {
			philips.powerUp();
			philips.initISO14443A();
			
			//Send REQA to bring the desired card back into a READY state.
			int retry = 5;
			// Up to 5 REQA attempts. If all fail, the select below still runs and reports its own
			// error.
			while ((retry--) > 0) {
				try {
					philips.sendREQA();
					break;
				} catch (PritanexProxcardNoCardInFieldException e) {
					// Try again
				}
			}
			
			//Perform the select
			int SAK = philips.iso14443ASelectCard(UID);

			//Verify that the optional TA value is present during select for the creation of ISO14443CardInfo for contactless chip
			if((SAK&0x20) != 0) {
				//Optional T=CL flag set, send RATS
				byte[] ats = philips.sendRATS(5, ISO14443CardInfo.getAssignedCID());
				// The card info is stored on the shared ProxcardPhilips field, so later
				// exchangeDataImpl calls use this card's settings.
				ProxcardPhilips.iSO14443CardInfo = ISO14443CardInfo.CardInfoWithTypeA(UID, SAK, ats);
				// The card must not be sent a frame before its startup frame guard time has
				// passed.
				Util.sleep(ProxcardPhilips.iSO14443CardInfo.getStartupFrameGuardTimeMilliseconds());
			} else {
				ProxcardPhilips.iSO14443CardInfo = ISO14443CardInfo.CardInfoWithTypeA(UID, SAK, new byte[0]);
			}
			
			return SAK;
		} finally {
			// Exit passthrough mode
			philips.exitPassthrough();
		}		
	}
	
	static byte[] exchangeDataImpl(byte[] data) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		byte[] ret;
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		// A select must come first; the stored card info decides which transport is used.
		if(ProxcardPhilips.iSO14443CardInfo == null) {
			throw new PritanexIOException("No card selected.");
		}
		// Enter passthrough mode
		philips.enterPassthrough();
		try {
			if (ProxcardPhilips.iSO14443CardInfo.isISO14443Part4Compliant()) {
				ret = philips.exchangeDataISO14443Part4(data);
			} else {
				// For cards that are not Part 4, the first 2 reply bytes are a status header and
				// are stripped. A reply of 2 bytes or fewer carries no card data.
				byte[] result = philips.sendIOControl((byte) 5, data);
				if(result.length <= 2) {
					throw new PritanexIOException("No response received.");
				}
				ret = new byte[result.length - 2];
				System.arraycopy(result, 2, ret, 0, ret.length);
			}
		} finally {
			// Exit passthrough mode
			philips.exitPassthrough();
		}
		return ret;
	}
	
	static void deselectPICCImpl() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		// Enter passthrough mode
		philips.enterPassthrough();
		try {
			philips.send_Deselect_S_Block();
		} finally {
			// Exit passthrough mode
			philips.exitPassthrough();
		}
	}
	
	static void powerdownImpl() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		// Enter passthrough mode
		philips.enterPassthrough();
		try {
			philips.powerDown();
		} finally {
			// Exit passthrough mode
			philips.exitPassthrough();
		}
	}
	
	static boolean isPritanexISO14443ASupportedImpl() {
		return ProxcardPhilips.isPhilipsSupported();
	}
}
