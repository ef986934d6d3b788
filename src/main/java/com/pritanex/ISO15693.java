package com.pritanex;


class ISO15693 {

	/** 
	 * Returns true if, at least in principle, ISO 15693 mode is supported. 
	 */
	static boolean isPritanexISO15693SupportedImpl() {
		// Only the Philips backend handles ISO 15693; the other methods in this class use it
		// without checking again.
		return ProxcardPhilips.isPhilipsSupported();
	}

	/**
	 * Returns the UID (Universal/Unique IDentifier) of the VICC, if any.
	 */
	static byte[] findVICCImpl() 
			throws PritanexFunctionNotSupportedException,
			       PritanexNotConnectedException,
			       PritanexBusyException {

		byte[] uid;

		ProxcardPhilips instance = ProxcardPhilips.getInstance();
		instance.enterPassthrough();
		try {
			// Each lookup powers the field up first, so it works right after powerdownImpl.
			instance.powerUp();
			uid = instance.getISO15693_UID();
		} finally {
			instance.exitPassthrough();
		}
		
		return uid;
	}

	/**
	 * Selects VICC (Vicinity IC) specified by UID (Unique/Universal IDentifier)
	 * and returns the card's response.
	 */
	static byte[] selectVICCImpl(byte[] UID) 
			throws PritanexFunctionNotSupportedException, 
				   PritanexNotConnectedException,
				   PritanexBusyException {

		if (UID == null) {
			throw new IllegalArgumentException();
		}

		byte[] resp;

		ProxcardPhilips instance = ProxcardPhilips.getInstance();

		instance.enterPassthrough();
		try {
			instance.powerUp();
			instance.initISO15693();
			// Layout is flags, command code, then the UID; an 8-byte UID gives a 10-byte command.
			byte[] cmd = new byte[UID.length + 2];
			cmd[0] = (byte) 0x22; // Flags (High data rate, address flag)
			cmd[1] = (byte) 0x25; // Command Code
			for (int i = 0; i < UID.length; i++)
				cmd[2 + i] = UID[UID.length - 1 - i]; // the UID goes least significant byte first
			resp = instance.sendIOControl((byte) 0x05, cmd);
		} 
		finally {
			instance.exitPassthrough();
		}

		return resp;
	}

	private static String getExceptionText(byte resp) {
		String exceptionMessage = null;
		// Maps the card's ISO 15693 error code to a message; any code not listed gets the generic
		// text.
		switch (Util.unsigned(resp)) {
		case 0x01:
		case 0x02:
		case 0x03:
			// ----------------------------------------------
			// 0x01 Command not supported or not recognised
			// 0x02 Command not recognised
			// 0x03 Command option not supported.
			exceptionMessage = "Command not supported or recognised.";
			break;
		case 0x0F:
			// ------------------------------
			// 0x0F Unknown ISO 15693 error.
			exceptionMessage = "Unknown command.";
			break;
		case 0x10:
			// -----------------------------------------------
			// 0x10 Read Error: Block is not available or
			// does not exist.
			exceptionMessage = "Block is not available or does not exist.";
			break;
		case 0x11:
			// ------------------------------------------
			// 0x11 Write Error: Block is already locked.
			exceptionMessage = "Block is already locked.";
			break;
		case 0x12:
			// ---------------------------------------------------------
			// 0x12 Write Error: Block is locked and cannot be changed.
			exceptionMessage = "Block is locked and cannot be changed.";
			break;
		case 0x13:
			// --------------------------------------------------
			// 0x13 Write Error: Block not successfully
			// programmed.
			exceptionMessage = "Block not successfully programmed.";
			break;
		default:
			exceptionMessage = "Card returned unknown error.";
			break;
		}
		return exceptionMessage;
	}

	/**
	 * Expects a response of status header, flag byte at index 2, then data from index 3. A nonzero
	 * flag means index 3 holds an error code. Responses of 3 bytes or fewer are treated as no
	 * card, so a response with no data also counts as no card.
	 */
	private static byte[] readErrorCheck(byte[] resp)
			throws PritanexIOException, PritanexProxcardNoCardInFieldException {
		byte[] output = null;
		if (resp.length > 3) {
			if (resp[2] != (byte) 0) {
				throw new PritanexIOException(getExceptionText(resp[3]));
			}
			else {
				// For example, a 7-byte response gives 4 bytes of block data.
				output = new byte[resp.length - 3];
				System.arraycopy(resp, 3, output, 0, output.length);
			}
		} else {
			throw new PritanexProxcardNoCardInFieldException();
		}
		return output;
	}

	/**
	 * Reads a single block from the selected VICC.
	 */
	static byte[] readBlockImpl(byte blockNumber) 
			throws PritanexFunctionNotSupportedException, 
			       PritanexNotConnectedException, 
			       PritanexBusyException, 
			       PritanexIOException, 
			       PritanexProxcardNoCardInFieldException {
		ProxcardPhilips instance = ProxcardPhilips.getInstance();
		instance.enterPassthrough();
		try {
			ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
			cmdStream.write(0x02); // Flags (High data rate, 1 subcarrier,
			                       // select flag active)
			cmdStream.write(0x20); // Command Code
			// write(int) keeps only the low 8 bits, so a negative block number is sent as its
			// unsigned value.
			cmdStream.write(blockNumber); // Block Number (8 bit addressing)
			byte[] cmd = cmdStream.toByteArray();
			byte[] resp = instance.sendIOControl((byte) 0x05, cmd);
			return readErrorCheck(resp);
		} finally {
			instance.exitPassthrough();
		}
	}

	/**
	 * Reads a block of data (specified by the number of start block and number)
	 * from the selected VICC.
	 */
	static byte[] readMultiBlockImpl(int startBlockNumber, int blockCount) 
			throws PritanexFunctionNotSupportedException, 
			       PritanexNotConnectedException,
			       PritanexBusyException,
			       PritanexIOException,
			       PritanexProxcardNoCardInFieldException {
		ProxcardPhilips instance = ProxcardPhilips.getInstance();
		instance.enterPassthrough();
		try {
			ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
			cmdStream.write(0x02); // Flags (High data rate, 1 subcarrier,
			                       // select flag active)
			cmdStream.write(0x23); // Command Code
			// The start block and count are cut down to 8 bits; a start of 256 is sent as 0.
			cmdStream.write((byte) startBlockNumber); // First Block Number
			                                          // (8-bit addressing)
			cmdStream.write((byte) blockCount); // Number of blocks to be read
			byte[] cmd = cmdStream.toByteArray();
			// This call passes a third argument of 10, which the single-block read does not.
			byte[] resp = instance.sendIOControl((byte) 0x05, cmd, 10);
			return readErrorCheck(resp);
		} finally {
			instance.exitPassthrough();
		}
	}

	/**
	 * A 3-byte response means success, a 4-byte response carries an error code at index 3, and any
	 * other length means no answer.
	 */
	private static void writeErrorCheck(byte[] resp)
			throws PritanexIOException, PritanexProxcardNoCardInFieldException {
		if (resp.length == 4) {
			throw new PritanexIOException(getExceptionText(resp[3]));
		}
		else if (resp.length != 3) {
			throw new PritanexIOException("Card did not respond.");
		}
	}

	/**
	 * Writes a single block to the selected VICC.
	 */
	static void writeBlockImpl(byte blockNumber, byte[] data) 
			throws PritanexFunctionNotSupportedException,
			       PritanexNotConnectedException,
			       PritanexBusyException,
			       PritanexIOException,
			       PritanexProxcardNoCardInFieldException {
		ProxcardPhilips instance = ProxcardPhilips.getInstance();
		instance.enterPassthrough();
		try {
			ByteArrayOutputStream writeBlock = new ByteArrayOutputStream();
			writeBlock.write(0x02); // Flags (High data rate, 1 subcarrier,
			                        // select flag active)
			writeBlock.write(0x21); // Command Code
			writeBlock.write(blockNumber); // Block Number (8-bit addressing)
			// The data goes straight after the block number, so its length must match the card's
			// block size.
			writeBlock.write(data);
			byte[] cmd = writeBlock.toByteArray();
			byte[] resp = instance.sendIOControl((byte) 0x05, cmd);
			writeErrorCheck(resp);
		} finally {
			instance.exitPassthrough();
		}
	}

	/**
	 * Writes a block of data (specified by the number of start block and
	 * number) to the selected VICC.
	 */
	static void writeMultiBlockImpl(int startBlockNumber, int blockCount, byte[] data) 
			throws PritanexFunctionNotSupportedException,
			       PritanexNotConnectedException,
			       PritanexBusyException,
			       PritanexIOException,
			       PritanexProxcardNoCardInFieldException {
		ProxcardPhilips instance = ProxcardPhilips.getInstance();
		instance.enterPassthrough();
		try {
			ByteArrayOutputStream writeBlock = new ByteArrayOutputStream();
			writeBlock.write(0x02); // Flags (High data rate, 1 subcarrier,
			                        // select flag active)
			writeBlock.write(0x24); // Command Code
			// The count is sent as given; the comment below says the card reads it as one less
			// than the number of blocks.
			writeBlock.write((byte) startBlockNumber); // First Block Number
			                                           // (8-bit addressing)
			writeBlock.write((byte) blockCount); // Number of blocks to be
			                                     // written
			// (one less than blocks written)
			writeBlock.write(data);
			byte[] cmd = writeBlock.toByteArray();
			byte[] resp = instance.sendIOControl((byte) 0x05, cmd);
			writeErrorCheck(resp);
		} finally {
			instance.exitPassthrough();
		}
	}

	/**
	 * Turns off the antenna, which deactivates a previously selected VICC.
	 */
	static void powerdownImpl() 
			throws PritanexFunctionNotSupportedException,
			       PritanexNotConnectedException,
			       PritanexBusyException {
		final ProxcardPhilips instance = ProxcardPhilips.getInstance();
		instance.enterPassthrough();
		try {
			instance.powerDown();
		} finally {
			instance.exitPassthrough();
		}
	}
}
