/*
 * Finds and selects ISO 14443 Type B cards by sending raw REQB and HLTB frames through
 * ProxcardPhilips. It hands ATQB parsing and ATTRIB to ISO14443B. findPICCImpl reports the single
 * card that answers one REQB. selectPICCImpl keeps polling, halting each card whose application
 * data and protocol info differ from the target, until a match is found and sent ATTRIB.
 */
package com.pritanex;

class ISO14443BHelper {

	/**
	 * A REQB frame with AFI 0 and third byte 0, used only by findPICCImpl.
	 */
	private static final byte[] ISO14443B_REQB = {5, (byte) 0, (byte) 0};

	static boolean isPritanexISO14443BHelperSupportedImpl() {
		return ProxcardPhilips.isPhilipsSupported();
	}
	
	static byte[] findPICCImpl() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		// Enter passthrough mode
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		byte[] ret;
	
		byte[] atqB = null;
		philips.enterPassthrough();
		philips.powerUp();
		try {
			philips.initISO14443B();

			try {
				byte[] response = philips.sendIOControl((byte) 5, ISO14443B_REQB);
				atqB = ISO14443B.getATQBFromResponse(response);
				byte[] pupi = Util.subArray(atqB, 1);
				ret = pupi;
			} catch(PritanexProxcardCollisionException ex) {
				throw new PritanexProxcardNoCardInFieldException();
			}
		} finally {
			philips.exitPassthrough();
		}
		return ret;
	}
	
	static byte[] selectPICCImpl(byte[] appDataProtocolInfo) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		// Enter passthrough mode
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		
		if(appDataProtocolInfo.length != 7 && appDataProtocolInfo.length != 11) {
			throw new IllegalArgumentException("appDataProtocolInfo must be 7B or 11B long -> [optional 4B PUPI] + 4B Application data + 3B protocol info.");
		}
		// The 11-byte form has a leading 4-byte PUPI, which is dropped. Only bytes 4 to 10 are
		// compared.
		if(appDataProtocolInfo.length == 11) {
			byte[] newADPI = new byte[7];
			System.arraycopy(appDataProtocolInfo, 4, newADPI, 0, newADPI.length);
			appDataProtocolInfo = newADPI;
		}
		philips.enterPassthrough();
		philips.powerUp();
		try {
			philips.initISO14443B();
			
			byte N = 0;
			byte APf = (byte) 0x05;
			byte AFI = (byte) 0x00;
			boolean ENDS = false;
			while(!ENDS) {
				byte[] reqBCommand = {APf, AFI, N};
				byte[] response = philips.sendIOControl((byte) 5, reqBCommand);
				// A silent reply ends the search only when N is already 0; otherwise the next
				// round retries with N reset to 0.
				if(response.length <= 2) {
					//No response: stop if no slots were used, else restart with N = 0
					if(N == 0) {
						ENDS = true;
					} else {
						N = 0;
					}
				} else {
					try {
						byte[] atqB = ISO14443B.getATQBFromResponse(response);
						byte[] receivedAppDataProtocolInfo = new byte[7];
						// atqB[5..11] holds the application data and protocol info, matching the
						// 7-byte target.
						System.arraycopy(atqB, 5, receivedAppDataProtocolInfo, 0, 7);
						boolean equals = true;
						for(int i=0;i<appDataProtocolInfo.length;i++) {
							if(receivedAppDataProtocolInfo[i] != appDataProtocolInfo[i]) {
								equals = false;
							}
						}
						if(equals) {
							return ISO14443B.sendATTRIB(atqB);
						} else {
							// A card that does not match is halted with its own PUPI so it stops
							// answering, and N drops back to 0.
							byte[] hltBCommand = new byte[5];
							hltBCommand[0] = 80;
							System.arraycopy(atqB, 1, hltBCommand, 1, 4);
							philips.sendIOControl((byte) 5, hltBCommand);
							N = 0;
						}
					} catch(PritanexProxcardCollisionException e) {
						// Each collision raises N by one, up to a cap of 4.
						if(N < 4) {
							N++;
						}
					}
				}
			}
		} finally {
			// Exit passthrough mode
			philips.exitPassthrough();
		}
		// Reached only when no card in the field matched.
		return null;
	}
}
