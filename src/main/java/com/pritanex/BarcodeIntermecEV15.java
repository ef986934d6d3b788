package com.pritanex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * Uses ISCP to set up, start, stop and read barcode data from the engine.
 */
final class BarcodeIntermecEV15 extends BarcodeTechnology {

	private static final byte DLE = 0x10;
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ACK = 0x06;
	private static final byte ABORT = 0x18;
	private static final byte CONTROLCOMMAND = 0x42;
	private static final byte BARCODEDATA = 0x60;
	private static final byte RESULT = 0x51;
	private static final byte SETUPWRITE = 0x41;
	private static final byte SETUPREAD = 0x40;
	private static final byte STATUSREAD = 0x43;
	private static final byte SETUPREPLY = 0x50;
	private static final byte STATUSREPLY = 0x53;
	private byte iscpSequenceNumber = 0;
	private static final byte ISCPFMLastFrameMask = 0x40;
	private static final byte ISCPFMFirstFrameMask = 0x20;
	private static final byte ISCPFMRestartMask = 0x08;

	public BarcodeIntermecEV15() {
	}

	@Override
    int getModelModuleNumber() {
		return 3;
	}
	
	/**
	 * Returns a complete parsed ISCP response packet, 0 length if there are no
	 * packets available or a timeout occurs
	 * 
	 * @param timeout
	 * @return
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private byte[] readISCPPacket(long timeout)
			throws PritanexNotConnectedException, PritanexBusyException {
		ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
		boolean receiving = false;
		boolean removeDLE = false;
		byte currByte;

		while (true) {
			// A packet that has begun is read to its end, even when polling without a timeout.
			byte[] chunk = PritanexBase.readPassthrough(this, 1, receiving ? Math.max(timeout, 500) : timeout);
			if (chunk.length == 0)
				return new byte[0];
			currByte = chunk[0];

			if (currByte == STX)
				receiving = true;
			if (receiving) {
				if (currByte == DLE) {
					removeDLE = true;
				} else {
					if (removeDLE == false) {
						// normal byte
						packetStream.write(currByte);
					} else {
						// byte with DLE escape
						packetStream.write(currByte & (~0x40));
						removeDLE = false;
					}
				}
				if (currByte == ETX) {
					// complete packet read
					return packetStream.toByteArray();
				}
			}
		}

	}

	/**
	 * Removes all unread ISCP packets from the queue.
	 * 
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private void purgeUnreadISCPPackets() throws PritanexNotConnectedException,
			PritanexBusyException {
		PritanexBase.purge(this);
	}

	@Override
	public boolean isBarcodeSupported() {
		return true;
	}

	@Override
	public boolean isImagerSupported() {
		return false;
	}

	@Override
	public boolean isOCRSupported() {
		return false;
	}

	/**
	 * Assumes that the engine is on
	 * 
	 * @param data
	 * @return true if successfully read barcode data
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private boolean receiveBarcode(BarcodeDataType barcodeData, byte[] data)
			throws PritanexNotConnectedException, PritanexBusyException {
		boolean received = false;
		ByteArrayOutputStream barcodeDataStream = new ByteArrayOutputStream();
		byte[] checksum = calculateISCPChecksum(data, 1, data.length - 4);

		if (checksum[0] == data[data.length - 3]
				&& checksum[1] == data[data.length - 2]) {
			if (data[2] == BARCODEDATA) {
				// need to check if it is complete

				/* sending ACK */
				sendISCPLowLevelFrame(ACK, 0);

				int symbolID = Util.unsigned(data[5]);
				barcodeDataStream.write(data, 6, data.length - 10);

				// what if the barcode is longer - need to read several packets
				// while last frame bit is not set
				while ((Util.unsigned(data[data.length - 4]) & ISCPFMLastFrameMask) == 0) {

					data = readISCPPacket(500);
					// return false if there is incomplete data
					if (data.length < 9)
						return received;

					checksum = calculateISCPChecksum(data, 1, data.length - 4);
					if (checksum[0] == data[data.length - 3]
							&& checksum[1] == data[data.length - 2]) {
						/* sending ACK */
						sendISCPLowLevelFrame(ACK, 0);
						barcodeDataStream.write(data, 3, data.length - 7);

					} else {
						return received;
					}

				}

				barcodeData.symbology = symbolID;
				barcodeData.barcode = barcodeDataStream.toString();

				received = true;

			}
		}
		return received;
	}

	/**
	 * Assumes that the engine is on, if there was no ISCP packet readily
	 * available timeout is 0 (no blocking at all)
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 */
	@Override
	protected boolean checkForReceivedBarcode(BarcodeDataType barcodeData) throws PritanexNotConnectedException, PritanexBusyException {
		byte[] packet = readISCPPacket(0);
		if (packet.length > 0)
			return receiveBarcode(barcodeData, packet);
		return false;
	}

	/**
	 * Aborts pending requests, sends the control command and waits for
	 * response ACK then RESULT
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 */
	@Override
	protected void turnOnEngine() throws PritanexNotConnectedException, PritanexBusyException {
		/* abort any ongoing Requests */
		sendISCPAbort();

		/* Issue the control command */
		sendISCPHighLevelFrame(CONTROLCOMMAND, new byte[] {}, 0x68);
		/* Wait for ACK */
		byte[] packet = readISCPPacket(500);
		if (packet.length > 2 && packet[2] == ACK) {
			/* Wait for RESULT packet */
			packet = readISCPPacket(500);
			if (packet.length > 2 && packet[2] == RESULT) {
				/* Send ACK */
				sendISCPLowLevelFrame(ACK, 0);
			}
		}
	}

	/**
	 * Sends the control command and waits for response ACK then RESULT
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 */
	@Override
	protected void turnOffEngine() throws PritanexNotConnectedException, PritanexBusyException {
		/* Issue the control command */
		sendISCPHighLevelFrame(CONTROLCOMMAND, new byte[] {}, 0x68);
		/* Wait for ACK */
		byte[] packet = readISCPPacket(500);
		if (packet.length > 2 && packet[2] == ACK) {
			/* Wait for RESULT packet */
			packet = readISCPPacket(500);
			if (packet.length > 2 && packet[2] == RESULT) {
				/* Send ACK */
				sendISCPLowLevelFrame(ACK, 0);
			}
		}
	}

	@Override
	protected byte[] getEnterPassthroughCommand() {
		return new byte[] { 0x6a };
	}

	/**
	 * @param data
	 * @param offset
	 * @param len
	 * @return 2 bytes long checksum
	 */
	private byte[] calculateISCPChecksum(byte[] data, int offset, int len) {
		int checksum = 0;
		int cumulative = 0;

		for (int i = offset; i < offset + len; i++) {
			cumulative += Util.unsigned(data[i]);
			checksum += cumulative;
		}

		checksum %= 65536; // always 2 bytes wide checksum

		return new byte[] { (byte) (checksum >>> 8), (byte) checksum };
	}

	/**
	 * Encodes the given data with DLE (STX, ETX, DLE only if inside offset,
	 * len).
	 * 
	 * @param data
	 * @param offset
	 * @param len
	 * @return
	 */
	private byte[] encodeDLEPacket(byte[] data, int offset, int len) {
		ByteArrayOutputStream dlePacket = new ByteArrayOutputStream();

		// do not modify packets outside of offset len
		for (int i = 0; i < data.length; i++) {
			if (i >= offset && i < offset + len
					&& (data[i] == STX || data[i] == ETX || data[i] == DLE)) {
				// do DLE shift
				dlePacket.write(DLE);
				dlePacket.write(data[i] + 0x40);
			} else {
				dlePacket.write(data[i]);
			}
		}

		return dlePacket.toByteArray();
	}

	/**
	 * Builds a high level frame to send to the engine
	 * 
	 * @param type
	 * @param data
	 * @param frameManagement
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private void sendISCPHighLevelFrame(byte type, byte[] data,
			int frameManagement) throws PritanexNotConnectedException,
			PritanexBusyException {
		purgeUnreadISCPPackets();

		byte[] packet = new byte[data.length + 8];
		packet[0] = -47;
		packet[1] = STX;
		packet[2] = iscpSequenceNumber++; // increments on every sent packet
		packet[3] = type;
		System.arraycopy(data, 0, packet, 4, data.length);
		packet[data.length + 4] = (byte) frameManagement;

		byte[] checksum = calculateISCPChecksum(packet, 2, data.length + 3);
		packet[data.length + 5] = checksum[0];
		packet[data.length + 6] = checksum[1];
		packet[data.length + 7] = ETX;

		byte[] sendBuffer = encodeDLEPacket(packet, 2, data.length + 5);

		PritanexBase.send(this, sendBuffer);
	}

	/**
	 * sends ACK or ABORT packets, which are very simple
	 * 
	 * @param type
	 * @param param
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private void sendISCPLowLevelFrame(int type, int param)
			throws PritanexNotConnectedException, PritanexBusyException {
		byte[] packet = new byte[6];
		packet[0] = -47;
		packet[1] = STX;
		packet[2] = iscpSequenceNumber++; // increments on every sent packet
		packet[3] = (byte) type;
		packet[4] = (byte) param;
		packet[5] = ETX;

		byte[] sendBuffer = encodeDLEPacket(packet, 2, 3);

		PritanexBase.send(this, sendBuffer);
	}

	/**
	 * Sends an abort, waits briefly for a reply and purges all unread ISCP
	 * packets. Used to clear the communication link for sending further
	 * packets.
	 * 
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private void sendISCPAbort() throws PritanexNotConnectedException,
			PritanexBusyException {
		sendISCPLowLevelFrame(ABORT, 0);
		readISCPPacket(100);
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
		}
		purgeUnreadISCPPackets();
	}

	/**
	 * Reads the engine status and returns the list of STGF status data pairs.
	 * A timeout is employed
	 * 
	 * @param STGFIDPairs
	 *            array of STGF ID pairs
	 * @return list of STGF status data pairs, 0 length if no valid status
	 *         reply was received
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private byte[] readEngineStatus(byte[] STGFIDPairs)
			throws PritanexNotConnectedException, PritanexBusyException {

		/* Processing SENDs status request */
		sendISCPHighLevelFrame(STATUSREAD, STGFIDPairs, 0x68);
		byte[] packet = readISCPPacket(500);
		if (packet.length > 2 && packet[2] == ACK) {
			/* Waiting STATUS REPLY */
			packet = readISCPPacket(500);
			if (packet.length >= 10 && packet[2] == STATUSREPLY) {
				/* Send ACK after STATUS REPLY */
				sendISCPLowLevelFrame(ACK, 0);

				byte[] ret = new byte[packet.length - 7];
				System.arraycopy(packet, 3, ret, 0, ret.length);

				return ret;
			}
		}

		return new byte[0];
	}

	/**
	 * Reads the engine setup and returns the settings for the given SGF ID
	 * pairs. A timeout is employed
	 * 
	 * @param SGFIDPairs
	 *            array of SGF ID pairs
	 * @return settings read from the engine, 0 length if no valid setup reply
	 *         was received
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private byte[] readEngineSetting(byte[] SGFIDPairs)
			throws PritanexNotConnectedException, PritanexBusyException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		/* Sending Setup Read command */
		sendISCPHighLevelFrame(SETUPREAD, SGFIDPairs, 0x68);
		byte[] packet = readISCPPacket(500);
		if (packet.length > 2 && packet[2] == ACK) {
			do {
				/* Waiting Setup Reply */
				packet = readISCPPacket(500);
				if (packet.length >= 10 && packet[2] == SETUPREPLY) {
					/* Send ACK after Setup Replies */
					sendISCPLowLevelFrame(ACK, 0);
					out.write(packet, 3, packet.length - 7);
				} else
					break;
			} while ((packet[packet.length - 4] & ISCPFMLastFrameMask) == 0);
		}

		return out.toByteArray();
	}

	/**
	 * Writes the given code settings to the engine
	 * 
	 * @param SGFIDParamTriplets
	 *            three byte blocks of SGF ID followed by a parameter
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private void writeEngineSetting(byte[] SGFIDParamTriplets)
			throws PritanexNotConnectedException, PritanexBusyException {

		/* Processing SENDs set up write */
		sendISCPHighLevelFrame(SETUPWRITE, SGFIDParamTriplets, 0x68);

		/* Waiting ACK message */
		byte[] packet = readISCPPacket(500);
		if (packet.length > 2 && packet[2] == ACK) {
			/* Waiting RESULT message */
			packet = readISCPPacket(500);
			if (packet.length > 2 && packet[2] == RESULT) {
				/* Send ACK */
				sendISCPLowLevelFrame(ACK, 0);
			}
		}
	}

	/**
	 * Updates the engine settings to match the stored preferences.
	 * 
	 * @throws PritanexNotConnectedException
	 */
	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		try {
			enterPassthrough();
			sendISCPAbort();

			// check maximum frame size (for splitting settings up into packets)
			int maxFrameSize = 100; // default maximum frame size
			// read engine status to get the actual maximum frame size
			byte[] engineStatus = readEngineStatus(new byte[] {});
			// check what the maximum frame size is
			if (engineStatus.length > 3) {
				maxFrameSize = Util.unsigned(engineStatus[2]) * 256
						+ Util.unsigned(engineStatus[3]);
			}

			final PritanexBase base = PritanexBase.instance;
			
			byte[][] correctSettings = {
					/* 0 no symbology - disabled by default */
					{}, 
					/* 1 no symbology - disabled by default */
					{}, 
					/* 2 HotKey - Disable */
					{}, 
					/* 3 SearchMode */
					new byte[] { 0x7A, 0x42,
							(byte) base.getIntPreference("PritanexBarcodePreferences.x300SearchModeInt 0") }, 
					/* 4 Read Rate - Disable */
					{},
					/* 5 Global Threshold - Disable */ 
					{}, 
					/* 6 Good Read - Disable */
					{}, 
					/* 7 Power Mode - Disable */
					{}, 
					/* 8 Short Sync Timeout- Disable */
					{},
					/* 9 EV15 Engine Time Out - Disable */
					{}, 
					/* 10 EV15 Slot Stitch - Disable */
					{}, 
					/* 11 EV15 Crosshair - Disable */
					{}, 
					/* 12 EV15 LED Power - Disable */
					{},
					/* 13 EV15 Motor Power - Disable */
					{}, 
					/* 14 EV15 Decoder Time Out - Disable */
					{},
					/* 15 EV15 Motor Speed - Disable */
					{}, 
					/* 16 EV15 Decoder Speed - Disable */
					{}, 
					/* 17 EV15 Trigger Mode - Disable */
					{}, 
					/* 18 EV15 Trigger Timeout - Disable */
					{},
					/* 19 EV15 Trigger Debounce - Disable */
					{}, 
					/* 20 EV15 RTC Timeout - Disable */
					{}, 
					/* 21 EV15 Max Timeout - Disable */
					{}, 
					/* 22 EV15 Bar Symbol Min Width - Disable */
					{},
					/* 23 EV15 Bar Symbol Max Width - Disable */
					{}, 
					/* 24 EV15 Motor Current - Disable */
					{}, 
					/* 25 EV15 BarCode Threshold - Disable */
					{}, 
					/* 26 EV15 BarCode - Disable */
					{}, 
					/* 27 Codabar - Selected on UI */
					new byte[] { 0x40, 0x40, bool2Byte(base.getBoolPreference("Symb.Codabar.enabledBool true")) }, 
					/* 28 Codablock A - Selected on UI */
					new byte[] { 0x4D, 0x40, bool2Byte(base.getBoolPreference("Symb.CodablockA.enabledBool false")) }, 
					/* 29 Codablock F - Selected on UI */
					new byte[] { 0x4D, 0x41, bool2Byte(base.getBoolPreference("Symb.CodablockF.enabledBool false")) }, 
					/* 30 Code 11 - Selected on UI */
					new byte[] { 0x4A, 0x40, bool2Byte(base.getBoolPreference("Symb.Code11.enabledBool true")) }, 
					/* 31 Code 39 - Selected on UI */
					new byte[] { 0x42, 0x40, bool2Byte(base.getBoolPreference("Symb.Code39.enabledBool true") & (!base.getBoolPreference("Symb.CodablockA.enabledBool false"))) }, 
					/* 32 Code 93 - Selected on UI */
					new byte[] { 0x41, 0x40, bool2Byte(base.getBoolPreference("Symb.Code93.enabledBool true")) }, 
					/* 33 Code 128 - Selected on UI */
					new byte[] { 0x43, 0x40, bool2Byte(base.getBoolPreference("Symb.Code128.enabledBool true") & (!base.getBoolPreference("Symb.CodablockF.enabledBool false"))) }, 
					/* 34 EAN-128 - Selected with Code 128 on UI */
					new byte[] { 0x43, 0x42, bool2Byte(base.getBoolPreference("Symb.Code128.enabledBool true") & (!base.getBoolPreference("Symb.CodablockF.enabledBool false"))) },
					/* 35 Interleaved 25 - Selected on UI */
					new byte[] { 0x44, 0x40, bool2Byte(base.getBoolPreference("Symb.Interleaved25.enabledBool true")) }, 
					/* 36 Matrix 25 - Selected on UI */
					new byte[] { 0x45, 0x40, bool2Byte(base.getBoolPreference("Symb.Matrix25.enabledBool true")) }, 
					/* 37 MSI - Selected on UI */
					new byte[] { 0x46, 0x40, bool2Byte(base.getBoolPreference("Symb.MSI.enabledBool false")) }, 
					/* 38 PDF 417 - Selected on UI */
					new byte[] { 0x4C, 0x40, bool2Byte(base.getBoolPreference("Symb.PDF417.enabledBool true")) }, 
					/* 39 Micro PDF 417 - Selected on UI */
					new byte[] { 0x4C, 0x42, bool2Byte(base.getBoolPreference("Symb.MicroPDF417.enabledBool true")) }, 
					/* 40 Plessey - Selected on UI */
					new byte[] { 0x47, 0x40, bool2Byte(base.getBoolPreference("Symb.Plessey.enabledBool true")) }, 
					/* 41 RSS 14 - Selected on UI */
					new byte[] { 0x4F, 0x40, bool2Byte(base.getBoolPreference("Symb.RSS14.enabledBool true")) }, 
					/* 42 RSS Limited - Selected on UI */
					new byte[] { 0x4F, 0x41, bool2Byte(base.getBoolPreference("Symb.RSS14Limited.enabledBool true")) }, 
					/* 43 RSS Expanded - Selected on UI */
					new byte[] { 0x4F, 0x42, bool2Byte(base.getBoolPreference("Symb.RSS14Expanded.enabledBool true")) }, 
					/* 44 Industrial 25 - Selected on UI */
					new byte[] { 0x48, 0x40, bool2Byte(base.getBoolPreference("Symb.Industrial25.enabledBool true")) }, 
					/* 45 Telepen - Selected on UI */
					new byte[] { 0x49, 0x40, bool2Byte(base.getBoolPreference("Symb.Telepen.enabledBool true")) }, 
					/* 46 UPC-A - Selected on UI */
					new byte[] { 0x4B, 0x40, bool2Byte(base.getBoolPreference("Symb.UPCA.enabledBool true")) }, 
					/* 47 UPC-E - Sellected on UI */	
					new byte[] { 0x4B, 0x41, bool2Byte(base.getBoolPreference("Symb.UPCE.enabledBool true")) }, 
					/* 48 UPC-E Zero Leading - Sellected with UPC-E on UI */
					new byte[] { 0x4B, 0x4C, bool2Byte(base.getBoolPreference("Symb.UPCE.enabledBool true")) }, 
					/* 49 EAN-8 - Selected on UI */
					new byte[] { 0x4B, 0x42, bool2Byte(base.getBoolPreference("Symb.EAN8.enabledBool true")) }, 
					/* 50 EAN-13 - Selected on UI */
					new byte[] { 0x4B, 0x43, bool2Byte(base.getBoolPreference("Symb.EAN13.enabledBool true")) }, 
					/* 51 BookLand - Disable */
					{},
					/* 52 Require Add-On */
					new byte[] { 0x4B, 0x5D, bool2Byte(base.getBoolPreference("Symb.EAN13.requireAddOnsBool false")) }, 
					/* 53 EAN/UPC Add-On 2 */
					new byte[] { 0x4B, 0x45, bool2Byte(base.getBoolPreference("Symb.EAN13.addOn2DigitBool false")) }, 
					/* 54 EAN/UPC Add-On 5 */
					new byte[] { 0x4B, 0x46, bool2Byte(base.getBoolPreference("Symb.EAN13.addOn5DigitBool false")) },
					/* 55 Supplemental Mode - Disable */
					{}, 
					/* 56 Full ASCII - Disable */
					{}, 
					/* 57 EV15 ID Search - Disable */
					{},
					/* 58 x310 2D Special Options - Disable */
					{}, 
					/* 59 x310 Msg Resp Mode - Disable */
					{},
					/* 60 Code 39 Check Digit - Selected on UI */
					new byte[] { 0x42, 0x4C, bool2Byte(base.getBoolPreference("Symb.Code39.calcCheckDigitBool false")) }, 
					/* 61 PDF417 Send Control Header - Selected on UI */
					new byte[] { 0x4C, 0x58, bool2Byte(base.getBoolPreference("Symb.PDF417.txControlHeaderBool false")) }, 
					/* 62 PDF417 Send FileName - Selected on UI */
					new byte[] { 0x4C, 0x59, bool2Byte(base.getBoolPreference("Symb.PDF417.txFileNameBool false")) }, 
					/* 63 Telepen Output - Selected on UI */
					new byte[] { 0x49, 0x58, bool2Byte(!base.getBoolPreference("Symb.Telepen.decodeAsASCIIBool true")) }, 
					/* 64 Plessey Send CheckDigit - Selected on UI */
					new byte[] { 0x47, 0x54, bool2Byte(base.getBoolPreference("Symb.Plessey.txCheckDigitBool false")) },
					/* 65 Codabar Min Length - Selected on UI */
					new byte[] { 0x40, 0x50, (byte)base.getIntPreference("Symb.Codabar.minimumLengthInt 3") }, 
					/* 66 Code 11 Min Length - Selected on UI */
					new byte[] { 0x4A, 0x50, (byte)base.getIntPreference("Symb.Code11.minimumLengthInt 2") }, 
					/* 67 Code 39 Min Length - Selected on UI */
					new byte[] { 0x42, 0x50, (byte)base.getIntPreference("Symb.Code39.minimumLengthInt 1") }, 
					/* 68 Code 93 Min Length - Selected on UI */
					new byte[] { 0x41, 0x50, (byte)base.getIntPreference("Symb.Code93.minimumLengthInt 1") }, 
					/* 69 Code 128 Min Length - Selected on UI */
					new byte[] { 0x43, 0x50, (byte)base.getIntPreference("Symb.Code128.minimumLengthInt 1") }, 
					/* 70 Interleaved 25 Min Length - Selected on UI */
					new byte[] { 0x44, 0x50, (byte)base.getIntPreference("Symb.Interleaved25.minimumLengthInt 4") }, 
					/* 71 Matrix 25 Min Length - Selected on UI */
					new byte[] { 0x45, 0x50, (byte)base.getIntPreference("Symb.Matrix25.minimumLengthInt 4") }, 
					/* 72 MSI Min Length - Selected on UI */
					new byte[] { 0x46, 0x50, (byte)base.getIntPreference("Symb.MSI.minimumLengthInt 3") }, 
					/* 73 Plessey Min Length - Selected on UI */
					new byte[] { 0x47, 0x50, (byte)base.getIntPreference("Symb.Plessey.minimumLengthInt 4") }, 
					/* 74 Industrial 25 Min Length - Selected on UI */
					new byte[] { 0x48, 0x50, (byte)base.getIntPreference("Symb.Industrial25.minimumLengthInt 2") } };

			/*
			 * Make a list of settings that are different and enumerate by
			 * finding the missing settings individually.
			 */
			final LinkedList<byte[]> settingsToWrite = new LinkedList<byte[]>();

			/*
			 * start with building list of settings based on what requires
			 * writing
			 */
			final int PACKET_OVERHEAD_SIZE = 10;
			int replyPacketSize = PACKET_OVERHEAD_SIZE; // overhead packet size
			ByteArrayOutputStream setupParamsForChecking = new ByteArrayOutputStream(
					maxFrameSize);
			int settingsStartIndex = 0;
			for (int i = 0; i < correctSettings.length; i++) {
				// empty entries are not checked
				if (correctSettings[i].length >= 2)
					setupParamsForChecking.write(correctSettings[i], 0, 2);

				// add on the computed length
				replyPacketSize += computeDLELength(correctSettings[i], 0,
						correctSettings[i].length);

				if (replyPacketSize >= maxFrameSize - PACKET_OVERHEAD_SIZE
						|| i == correctSettings.length - 1) {

					// request settings from engine
					byte[] currentSettings = readEngineSetting(setupParamsForChecking
							.toByteArray());
					setupParamsForChecking.reset();
					replyPacketSize = PACKET_OVERHEAD_SIZE;

					// do stream readquests to check what to send to the
					// engine
					ByteArrayInputStream settingsStream = new ByteArrayInputStream(
							currentSettings);
					ByteArrayOutputStream readSetting = new ByteArrayOutputStream();

					while (settingsStream.available() >= 2) {
						readSetting.reset();

						// get symbology
						readSetting.write(settingsStream.read());

						// get ID
						int FID = settingsStream.read();
						readSetting.write(FID);

						if ((FID & 0xC0) == 0xC0) {
							// read variable length parameters
							int lengthHigh = settingsStream.read();
							readSetting.write(lengthHigh);
							int lengthLow = settingsStream.read();
							readSetting.write(lengthLow);
							int length = lengthHigh * 256 + lengthLow;
							if (length > 0) {
								byte[] param = new byte[length];
								settingsStream.read(param, 0, length);
								readSetting.write(param, 0, length);
							}
						} else if ((FID & 0x40) != 0) {
							// one byte of parameter in ID
							readSetting.write(settingsStream.read());
						} else if ((FID & 0x80) != 0) {
							// two byte fixed length parameters
							readSetting.write(settingsStream.read());
							readSetting.write(settingsStream.read());
						}
						
						// no parameters in ID otherwise

						byte[] setting = readSetting.toByteArray();

						// search for fitting setting info
						for (int j = settingsStartIndex; j <= i; j++) {// check
																		// only
																		// in
																		// the
																		// relevant
																		// range
																		// of
																		// settings
							if (correctSettings[j].length >= 2
									&& setting[0] == correctSettings[j][0]
									&& setting[1] == correctSettings[j][1]) {
								if (!Util.compareArrays(setting,
										correctSettings[j], 2,
										correctSettings[j].length - 2))
									settingsToWrite.addLast(correctSettings[j]);

								// the start index always moves up to one
								// after the settings that have been located
								settingsStartIndex = j + 1;
								break;
							}
						}

					}// while settingsStream.available()

					// the start index always moves up to one after the
					// last checked for settings
					settingsStartIndex = i + 1;

				}

			}
			correctSettings = null;

			/* write the settings */
			int outputPacketSize = PACKET_OVERHEAD_SIZE;
			ByteArrayOutputStream setupParamsForWriting = new ByteArrayOutputStream(
					maxFrameSize);
			// process list of settings to write, only those that differ
			// from the values read from the engine
			while (!settingsToWrite.isEmpty()) {
				/* make packet */
				byte[] writeSetting = settingsToWrite.removeFirst();
				// add settings and see if it fits
				setupParamsForWriting.write(writeSetting, 0,
						writeSetting.length);
				outputPacketSize += computeDLELength(writeSetting, 0,
						writeSetting.length);
				if (outputPacketSize < maxFrameSize - PACKET_OVERHEAD_SIZE
						&& !settingsToWrite.isEmpty()) {
					continue;
				}
				/* if buffer is full or all settings are sent then write them in one go */
				/* send settings to engine */
				writeEngineSetting(setupParamsForWriting.toByteArray());

				/* clear buffer before next packet */
				setupParamsForWriting.reset();
				outputPacketSize = PACKET_OVERHEAD_SIZE;
			}

		} catch (PritanexBusyException ex) {
		} finally {
			exitPassthrough();
		}
	}

	/**
	 * Computes the length of the given data range after DLE encoding of the
	 * STX, ETX and DLE characters within it.
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 * @return
	 */
	private int computeDLELength(byte[] data, int offset, int length) {
		int ret = length;
		for (int i = offset; i < offset + length; i++) {
			if (data[i] == STX || data[i] == ETX || data[i] == DLE) {
				ret++;
			}
		}
		return ret;
	}

	private byte bool2Byte(boolean in) {
		return (in) ? (byte) 0x01 : (byte) 0x00;
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {
	}


	@Override
	String getDebugName() {
		return "BarcodeIntermecEV15";
	}
}
