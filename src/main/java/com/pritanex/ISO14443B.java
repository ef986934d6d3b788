/*
 * Drives ISO 14443 Type B cards through the shared ProxcardPhilips singleton. Each public
 * operation enters passthrough mode, sends one frame with sendIOControl or the Part 4 exchange,
 * and leaves passthrough in a finally block even when the command throws. Raw replies start with a
 * two-byte header, and card data begins at offset 2. sendATTRIB does not enter passthrough itself,
 * so callers must already be in that mode. It replaces ProxcardPhilips.iSO14443CardInfo with info
 * parsed from the ATQB before it sends anything.
 */
package com.pritanex;


class ISO14443B {

	/**
	 * Written only by sendATTRIB, and only when the reply's MBLI nibble is nonzero. Because it is
	 * static, it otherwise keeps the value from an earlier card.
	 */
	private static int piccMaxBufferLength = 0;

	static boolean isPritanexISO14443BSupportedImpl() {
		return ProxcardPhilips.isPhilipsSupported();
	}
	
	/**
	 * Sends ATTRIB for the given ATQB and stores the card info.
	 * @param atqB
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 * @throws PritanexNotConnectedException
	 * @return any higher layer info if present, else null.
	 */
	static byte[] sendATTRIB(byte[] atqB) throws PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexNotConnectedException {
		// The global card info is replaced before the ATTRIB is sent, so it changes even if the
		// exchange then fails. initTypeB throws if atqB is shorter than 12 bytes.
		ISO14443CardInfo iSO14443CardInfo = ISO14443CardInfo.CardInfoWithTypeB(atqB);
		ProxcardPhilips.iSO14443CardInfo = iSO14443CardInfo;
		
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		
		ByteArrayOutputStream sendStream = new ByteArrayOutputStream();
		sendStream.write(29); // CMD
		sendStream.write(iSO14443CardInfo.getPUPI()); // PUPI
		sendStream.write(0); // Param1
		sendStream.write((byte) 8); // Param2
		sendStream.write(iSO14443CardInfo.isISO14443Part4Compliant() ? (byte) 1 : (byte) 0); // Param3
		if(iSO14443CardInfo.isCIDSupported()) {
			// getAssignedCID is a static method that returns 0 here.
			sendStream.write(iSO14443CardInfo.getAssignedCID()); // Param4(CID)
		} else {
			sendStream.write(0);
		}
		byte[] response = philips.sendIOControl((byte) 5, sendStream.toByteArray());
		byte[] ret = null;
		// Only a reply with data after the two-byte header is parsed; otherwise null is returned.
		if(response.length > 2) {
			// MBLI is the upper nibble of the first data byte. For example, with a 64-byte max
			// frame size and MBLI 3 the buffer length is 64 * 2^2 = 256.
			int mbli = (response[2] & 0xF0) >>> 4;
			if(mbli != 0) {
				piccMaxBufferLength = iSO14443CardInfo.getMaxFrameSize() * (1 << (mbli-1));
			}
			// Copies from offset 2 but leaves out the final byte. For example, a 6-byte reply
			// yields response[2..4].
			ret = new byte[response.length-3];
			System.arraycopy(response, 2, ret, 0, response.length-3);
		}
		return ret;
	}
	
	/**
	 * Parse the response from Philips
	 * @param response
	 * @return parsed ATQB from response
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexProxcardCollisionException
	 * @throws PritanexIOException
	 */
	static byte[] getATQBFromResponse(byte[] response) throws PritanexProxcardNoCardInFieldException, PritanexProxcardCollisionException, PritanexIOException {
		// A reply of header only means no card answered.
		if(response.length <= 2) {
			throw new PritanexProxcardNoCardInFieldException();
		}
		// Any nonzero second header byte is reported as a collision.
		if(Util.unsigned(response[1]) > 0) {
			throw new PritanexProxcardCollisionException();
		}
		byte[] responseData = new byte[response.length-2];
		System.arraycopy(response, 2, responseData, 0, responseData.length);
		// The data must be exactly 12 bytes, so a valid reply is 14 bytes long and the copy starts
		// at offset 0.
		if(responseData.length == 12) {
			byte[] atqB = new byte[12];
			System.arraycopy(responseData,  responseData.length - atqB.length, atqB, 0, atqB.length);
			return atqB;
		} else {
			throw new PritanexIOException("ISO14443B PICC returned wrong length ATQB");
		}
	}
	
	static byte[] ATTRIBImpl(byte[] atqB) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException {
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		philips.enterPassthrough();
		try {
			return sendATTRIB(atqB);
		} finally {
			philips.exitPassthrough();
		}
	}
	
	static void deselectPICCImpl() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexBusyException {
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

	static byte[] REQBImpl(byte afi) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexProxcardCollisionException, PritanexIOException {
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		philips.enterPassthrough();
		byte[] atqB;
		try {
			philips.initISO14443B();
			// The caller's AFI goes in the second byte; the third byte is 0.
			byte[] reqBCommand = {5, afi, 0};
			byte[] response = philips.sendIOControl((byte) 5, reqBCommand);
			atqB = getATQBFromResponse(response);
		} finally {
			philips.exitPassthrough();
		}
		return atqB;
	}

	static byte[] WUPBImpl(byte afi) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException {
		byte[] cardResponse;
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		philips.enterPassthrough();
		try {
			philips.initISO14443B();
			// Differs from the REQB frame only in its third byte. The reply is returned as
			// received, with no ATQB length check and no collision check.
			byte[] wupBCommand = {5, afi, 8};
			byte[] response = philips.sendIOControl((byte) 5, wupBCommand);
			if(response.length > 2) {
				cardResponse = new byte[response.length-2];
				System.arraycopy(response, response.length - cardResponse.length, cardResponse, 0, cardResponse.length);
			} else {
				throw new PritanexProxcardNoCardInFieldException();
			}
		} finally {
			philips.exitPassthrough();
		}
		return cardResponse;
	}

	static byte[] HLTBImpl(byte[] pupi) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException {
		byte[] cardResponse;
		// Checked before passthrough is entered, so a bad PUPI never touches the reader. A null
		// PUPI fails here with a NullPointerException.
		if(pupi.length != 4) {
			throw new IllegalArgumentException();
		}
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		philips.enterPassthrough();
		try {
			philips.initISO14443B();
			// The frame is byte 80 followed by the 4-byte PUPI.
			byte[] hltBCommand = {80, pupi[0], pupi[1], pupi[2], pupi[3]};
			byte[] response = philips.sendIOControl((byte) 5, hltBCommand);
			if(response.length > 2) {
				cardResponse = new byte[response.length-2];
				System.arraycopy(response, response.length - cardResponse.length, cardResponse, 0, cardResponse.length);
			} else {
				throw new PritanexProxcardNoCardInFieldException();
			}
		} finally {
			philips.exitPassthrough();
		}
		return cardResponse;
	}

	static byte[] exchangeDataImpl(byte[] data) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		ProxcardPhilips philips = ProxcardPhilips.getInstance();
		// Enter passthrough mode
		byte[] response;
		philips.enterPassthrough();
		try {
			// Unlike the Type A path, there is no check that a card was selected, and the Part 4
			// exchange is always used.
			response = philips.exchangeDataISO14443Part4(data);
		} finally {
			// Exit passthrough mode
			philips.exitPassthrough();
		}
		return response;
	}
}
