/*
 * Drives a UHF tag-reader module: each operation turns an opcode and payload into a CRC-checked
 * packet in sendPacket, sends it through PritanexBase and parses the reply into a ResponsePacket
 * holding opcode, status and data. updatePrefs wraps its work in enterPassthrough and
 * exitPassthrough, boots the module firmware once per instance, then pushes region, tag protocol,
 * reader configuration, read and write power and power mode. Tag work either reads one tag, reads
 * or writes one tag's memory bank, or runs a multi-tag inventory that fills the module's tag
 * buffer. getTagBuffer drains that buffer, and clearTagBuffer empties it before and after each
 * inventory. A status of 0 is treated as success everywhere.
 */
package com.pritanex;

import java.util.Arrays;

class ProxcardThingMagic extends ProxcardTechnology {

	private static final byte SET_READER_CONFIGURATION = (byte) 0x9A;
	private static final byte SET_CURRENT_TAG_PROTOCOL = (byte) 0x93;
	private static final byte GET_HARDWARE_VERSION = 0x10;
	private static final byte BOOT_FIRMWARE = 0x04;
	private static final byte GET_CURRENT_PROGRAM = 0x0C;
	private static final byte SET_READ_TX_POWER = (byte) 0x92;
	private static final byte SET_WRITE_TX_POWER = (byte) 0x94;
	private static final byte GET_READ_TX_POWER = 0x62;
	private static final byte GET_WRITE_TX_POWER = 0x64;
	private static final byte SET_CURRENT_REGION = (byte) 0x97;
	private static final byte APPLICATION_RUNNING = 0x12;
	/**
	 * Power is given to the setters as a percentage and scaled by MAX_TXRXPOWER / 100 = 30, so 100
	 * % sends 3000.
	 */
	private static final short MAX_TXRXPOWER = 3000;
	private static final byte SET_POWER_MODE = (byte) 0x98;
	private static final byte GET_POWER_MODE = 0x68;
	private static final byte POWER_MAXIMUM_POWER_SAVE = 0x03;
	private static final byte READ_TAG_SINGLE = 0x21;
	private static final byte READ_TAG_MULTIPLE = 0x22;
	private static final byte WRITE_TAG_EPC = 0x23;
	private static final byte WRITE_TAG_DATA = 0x24;
	private static final byte READ_TAG_DATA = 0x28;
	private static final byte GET_TAG_BUFFER = 0x29;
	private static final byte CLEAR_TAG_BUFFER = 0x2A;
	
	/**
	 * A password argument equal to this value means no password field is sent, so a real tag
	 * password of 0 cannot be sent.
	 */
	private static final int TAG_NOPASSWORD = 0x00;
	/**
	 * Banks are numbered 0 to 3, matching the range checks in the read and write methods; only
	 * MEMBANK_EPC changes how a write is framed.
	 */
	private static final int MEMBANK_EPC = 0x01;
	private static final int MEMBANK_RESERVED = 0x00;
	private static final int MEMBANK_USERMEMORY = 0x03;
	private static final int MEMBANK_TID = 0x02;
	
	/**
	 * Per-instance flag so firmware is booted only on the first updatePrefs; it is set whenever
	 * bootFirmware returns without throwing.
	 */
	private boolean moduleOutOfBootloader = false;
	
	/**
	 * Reports support by trying getInstance and treating PritanexFunctionNotSupportedException as
	 * false.
	 */
	static boolean isPritanexUHFSupported() {
		boolean supported = false;
		
		try {
			ProxcardThingMagic.getInstance();
			supported = true;
		}catch(PritanexFunctionNotSupportedException e) {}
		return supported;
	}
	
	static ProxcardThingMagic getInstance() throws PritanexFunctionNotSupportedException {
		ProxcardThingMagic ret = null;
		try {
			// A null module casts without error and is caught by the null check below; a module of
			// another class throws ClassCastException, leaving ret null, so both cases end in the
			// same exception.
			ret = (ProxcardThingMagic)PritanexBase.instance.proxcard.module;
		}catch(ClassCastException e) {}
		
		if (ret == null) throw new PritanexFunctionNotSupportedException();
		return ret;
	}
	
	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		try {
			enterPassthrough();
			if (!moduleOutOfBootloader) {
				bootFirmware();
				moduleOutOfBootloader = true;
			}
			// The int preference is narrowed to a byte, and any value outside 1 to 12 is replaced
			// by -1 before being sent as the region byte.
			byte regionCode = (byte)PritanexBase.instance.getIntPreference("PritanexProxcardPreferences.RegionCodeInt 1");
			if (regionCode < 1 || regionCode > 12) regionCode = -1;
			setCurrentRegion(regionCode);
			setCurrentTagProtocol((short)5);
			// Any PritanexException from a step skips the remaining steps and is only logged; the
			// finally block still leaves passthrough mode.
			setReaderConfiguration(PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.x008_performanceModeBool false"));
			// Read and write power are set from the same preference key, so both always get the
			// same percentage.
			setReadTXPower(PritanexBase.instance.getIntPreference("PritanexProxcardPreferences.x008_transferPowerInt 75"));
			setWriteTXPower(PritanexBase.instance.getIntPreference("PritanexProxcardPreferences.x008_transferPowerInt 75"));
			setPowerMode(POWER_MAXIMUM_POWER_SAVE);
			clearTagBuffer();
		}catch(PritanexException e) {
			Logging.log("ProxcardThingMagic exception: " + e.toString());
		}finally {
			exitPassthrough();
		}
	}
	
	/**
	 * Big-endian split: 200 gives {0x00, 0xC8} and 700 gives {0x02, 0xBC}.
	 */
	private static byte[] convertShortToByteArray(short d) {
		byte[] bytes = { (byte)((d & 0xFF00) >> 8),
					   (byte) (d & 0xFF)};
		
		return bytes;
	}
	
	private void bootFirmware() throws PritanexIOException, PritanexNotConnectedException {
		// Uses a 3000 ms timeout and 200 ms delay instead of the 500/75 defaults. If the reply
		// opcode or status does not match, the method returns without polling or throwing.
		ResponsePacket response = sendPacket(BOOT_FIRMWARE, null, 3000, 200);
		if (response.getOPCode() == BOOT_FIRMWARE && response.getStatus() == 0x0000) {
			byte currentProgram = 0;
			// Polls getCurrentProgram at most five times, each with the default timeout. It throws
			// only if the last reading is still not APPLICATION_RUNNING.
			int count = 5;
			do {
				currentProgram = getCurrentProgram();
				count--;
			}while(currentProgram != APPLICATION_RUNNING && count > 0);
			if (currentProgram != APPLICATION_RUNNING) throw new PritanexIOException("Error booting firmware on UHF module.");
		}
	}
	
	private void setReadTXPower(int percentage) throws PritanexIOException, PritanexNotConnectedException {
		if (percentage > 100 || percentage < 0) throw new IllegalArgumentException("Invalid read power setting");
		// Integer math: 75 % gives 75 * 30 = 2250 = 0x08CA, sent as {0x08, 0xCA}; 100 % gives 3000
		// = 0x0BB8.
		int power = percentage * (MAX_TXRXPOWER / 100);
		byte[] setpower = {(byte)((power >>> 8) & 0xff)
				          ,(byte) (power & 0xff)};
		sendPacket(SET_READ_TX_POWER, setpower);
	}
	
	private void setWriteTXPower(int percentage) throws PritanexIOException, PritanexNotConnectedException {
		if (percentage > 100 || percentage < 0) throw new IllegalArgumentException("Invalid write power setting");
		int power = percentage * (MAX_TXRXPOWER / 100);
		byte[] setpower = {(byte)((power >>> 8) & 0xff)
				          ,(byte) (power & 0xff)};
		sendPacket(SET_WRITE_TX_POWER, setpower);
	}
	
	private void setPowerMode(byte powerMode) throws PritanexIOException, PritanexNotConnectedException {
		sendPacket(SET_POWER_MODE, new byte[] {powerMode});
	}
	
	@SuppressWarnings("unused")
	private byte getPowerMode() throws PritanexIOException, PritanexNotConnectedException {
		ResponsePacket response = sendPacket(GET_POWER_MODE, null);
		if (response != null && response.getStatus() == 0) {
			// Returns the first data byte as the mode, or -1 when the status is non-zero.
			return response.getData()[0];
		}
		return -1;
	}
	
	@SuppressWarnings("unused")
	private short getReadTXPower() throws PritanexIOException, PritanexNotConnectedException {
		// Sends a single option byte of 1 and builds the power value from data bytes 2 and 1,
		// passed in that order to the little-endian converter; returns -1 on a non-zero status.
		ResponsePacket response = sendPacket(GET_READ_TX_POWER, new byte[] {1});
		if (response != null && response.getStatus() == 0) {
			return Util.convertByteArrayToShortLEndian(new byte[] {response.getData()[2], response.getData()[1]});
		}
		return -1;
	}
	
	@SuppressWarnings("unused")
	private short getWriteTXPower() throws PritanexIOException, PritanexNotConnectedException {
		ResponsePacket response = sendPacket(GET_WRITE_TX_POWER, new byte[] {1});
		if (response != null && response.getStatus() == 0) {
			return Util.convertByteArrayToShortLEndian(new byte[] {response.getData()[2], response.getData()[1]});
		}
		return -1;
	}
	
	/**
	 * Returns 0 on a non-zero status, which bootFirmware's loop treats as "not running yet".
	 */
	private byte getCurrentProgram() throws PritanexIOException, PritanexNotConnectedException {
		ResponsePacket response = sendPacket(GET_CURRENT_PROGRAM, null);
		if (response != null && response.getStatus() == 0x0000) {
			return response.getData()[0];
		}
		return 0;
	}
	
	@SuppressWarnings("unused")
	private byte[] getHardwareVersion() throws PritanexIOException, PritanexNotConnectedException {
		// reserved
		ByteArrayOutputStream sendStream = new ByteArrayOutputStream();
		// Two zero bytes form the payload of the version request.
		sendStream.write(0x00);
		sendStream.write(0x00);
		
		ResponsePacket response = sendPacket(GET_HARDWARE_VERSION, sendStream.toByteArray());
		
		// ResponsePacket always holds a non-null data array, so this returns the data, possibly
		// empty, whenever a reply parses.
		if (response != null && response.getData() != null) {
			return response.getData();
		}
		return null;
	}
	
	/*
	 * High performance mode changes read/write tag performance.
	 */
	private void setReaderConfiguration(boolean highPerformanceMode) throws PritanexIOException, PritanexNotConnectedException {
		// Payload is three bytes: 0x01, 0x01, then 0x00 for high-performance mode or 0x01
		// otherwise.
		ByteArrayOutputStream sendStream = new ByteArrayOutputStream();
		sendStream.write(0x01);
		sendStream.write(0x01);
		if (highPerformanceMode) {
			sendStream.write(0x00);
		}else {
			sendStream.write(0x01);
		}
		sendPacket(SET_READER_CONFIGURATION, sendStream.toByteArray());
	}
	
	private void setCurrentRegion(byte regionCode) throws PritanexIOException, PritanexNotConnectedException {
		sendPacket(SET_CURRENT_REGION, new byte[] {regionCode});
	}
	
	private void setCurrentTagProtocol(short protocolCode) throws PritanexIOException, PritanexNotConnectedException {
		// The protocol code goes out as two big-endian bytes, so 5 becomes {0x00, 0x05}.
		sendPacket(SET_CURRENT_TAG_PROTOCOL, convertShortToByteArray(protocolCode));
	}
	
	private ResponsePacket sendPacket(byte cmd, byte[] data) throws PritanexIOException, PritanexNotConnectedException {
		// Default exchange: 500 ms timeout and 75 ms delay.
		return sendPacket(cmd, data, 500, 75);
	}
	
	/**
	 * Overrides only the timeout and keeps the 75 ms delay.
	 */
	private ResponsePacket sendPacket(byte cmd, byte[] data, int timeout) throws PritanexIOException, PritanexNotConnectedException {
		return sendPacket(cmd, data, timeout, 75);
	}
	
	/**
	 * Parsed reply: header byte, length byte, opcode, two status bytes, then length data bytes and
	 * two trailing bytes, so a valid reply is at least length + 7 bytes.
	 */
	private static class ResponsePacket{
		
		private short status = -1;
		private byte[] data = new byte[0];
		private byte opCode = 0;
		
		public ResponsePacket(byte[] responseData) throws PritanexIOException {
			// An empty read, including the case where sending failed with a busy exception, ends
			// here as "too short".
			if (responseData.length < 7) {
				throw new PritanexIOException("Response data is too short");
			}
			if (responseData[0] != (byte)0xFF) {
				throw new PritanexIOException("Response header is not 0xFF");
			}
			// The length byte is read unsigned so 128 to 255 are not negative.
			int length = Util.unsigned(responseData[1]);
			if (responseData.length < length + 7) {
				throw new PritanexIOException("Response length does not match data");
			}
			
			opCode = responseData[2];
			// Status is built from bytes 3 and 4, passed to the little-endian converter in reverse
			// order.
			status = Util.convertByteArrayToShortLEndian(new byte[] {responseData[4], responseData[3]});
			data = new byte[length];
			// Data starts after the five header bytes; the two bytes after the data are not
			// checked or kept.
			System.arraycopy(responseData, 5, data, 0, data.length);
		}
		
		
		/**
		 * @return the opCode
		 */
		public byte getOPCode() {
			return opCode;
		}


		/**
		 * @return the status
		 */
		public short getStatus() {
			return status;
		}

		/**
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}
	}
	
	/**
	 * Builds 0xD1, 0xFF, payload length, opcode, payload and a 2-byte CRC. A null payload sends
	 * length 0, and clearTagBuffer's empty array gives the same frame.
	 */
	private ResponsePacket sendPacket(byte cmd, byte[] data, int timeout, int delay) throws PritanexIOException, PritanexNotConnectedException{
		byte HEADER = (byte)0xFF;
		short CRC_BASE = (short)0xFFFF;
		short polynomial = (short)0x1021;
		byte[] receivedBytes = new byte[0];
		short crc;
		
		ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
		packetStream.write(0xD1);
		packetStream.write(HEADER);
		if (data != null) {
			packetStream.write((byte)data.length);
		}else {
			packetStream.write(0);
		}
		packetStream.write(cmd);
		if (data != null) {
			packetStream.write(data);
		}
		// The CRC register starts at 0xFFFF and covers length, opcode and payload, because the
		// loop starts after the two leading bytes.
		crc = CRC_BASE;
		byte[] sendBytes = packetStream.toByteArray();
		// calc crc, skip header
		for (int i = 2; i < sendBytes.length; i++) {
			crc = getCRCForByte(crc, polynomial, sendBytes[i]);
		}
		// The CRC is appended high byte first via convertShortToByteArray.
		packetStream.write(convertShortToByteArray(crc));		
		// send command and wait for reply
		try {
			// Stale bytes are purged before sending so the read below only sees this command's
			// reply.
			PritanexBase.purge(this);
			PritanexBase.send(this, packetStream.toByteArray());
			receivedBytes = PritanexBase.readPassthroughUntilSilent(this, timeout, delay);
			if (receivedBytes.length != 0) {
				// Drops a leading 0xD1 echo so the reply starts at the 0xFF header that
				// ResponsePacket requires.
				if (receivedBytes[0] == ((byte)0xD1)) {
					receivedBytes = Arrays.copyOfRange(receivedBytes, 1, receivedBytes.length);
				}
			}
		}catch(PritanexBusyException e) {
			Logging.log("Reading response packet exception: " + e.toString());
		}
		return new ResponsePacket(receivedBytes);
	}
	
	/**
	 * Bitwise CRC step with polynomial 0x1021: for each of the 8 data bits, most significant
	 * first, the register shifts left, takes the data bit into bit 0, and is XORed with the
	 * polynomial if the bit shifted out was set.
	 */
	private short getCRCForByte(short crcReg, short poly, byte data) {

        boolean xorFlag;
        short dcdBitmask = (short)0x80;
        short dbit;

        for (short i = 0 ; i < 8 ; i++) {

            // Bit 15 is tested before the shift because the shift discards it.
            if ((crcReg & 0x8000) == 0x8000) {
                xorFlag = true;
            } else {
                xorFlag = false;
            }

            crcReg <<= 1;

            dbit = (data & dcdBitmask) == dcdBitmask ? (short)1 : 0;

            crcReg |= dbit;

            if (xorFlag) {
                crcReg ^= poly;
            }

            // Moves the mask from 0x80 down to 0x01 across the eight passes.
            dcdBitmask >>>= 1;
        }

        return crcReg;
	}

	@Override
	protected void startScanning() throws PritanexBusyException, PritanexNotConnectedException {}

	@Override
	protected void stopScanning() throws PritanexBusyException, PritanexNotConnectedException {}

	@Override
	protected boolean checkForReceivedProxcard(PritanexProxcardDataType data) throws PritanexBusyException, PritanexNotConnectedException {
		boolean ret;
		
		Logging.log("                             thingMagicFindCard");
		ret = thingMagicFindCard(data);
		Logging.log("                             thingMagicFindCard returned " + ret);
		
		return ret;
	}
	
	/**
	 * Sends a 200 ms in-module read timeout inside a 500 ms exchange. Every exception is logged
	 * and reported as no card found.
	 */
	private boolean thingMagicFindCard(PritanexProxcardDataType data) {
		boolean found = false;
		
		ByteArrayOutputStream sendStream = new ByteArrayOutputStream();
		int timeout = 200;
		sendStream.write(convertShortToByteArray((short)timeout));

		try {
			ResponsePacket response = sendPacket(READ_TAG_SINGLE, sendStream.toByteArray(), 500);
		
			if (response.getData().length > 0 && response.getStatus() == 0) {
				// The whole reply data becomes the uid, copied into a new array, and type is set
				// to 32.
				data.uid = new byte[response.getData().length];
				System.arraycopy(response.getData(), 0, data.uid, 0, response.getData().length);
				data.type = 32;
				found = true;
			}
		}catch(PritanexException e) {
			Logging.log("thingMagic find card exception: " + e.toString());
		}
		
		return found;
	}
	
	/**
	 * Payload: 2-byte timeout, option byte (0x05 only with a password), bank, 4-byte big-endian
	 * address, word count, optional 4-byte password. Example: bank 3, address 0, two words, no
	 * password gives 00 C8 00 03 00 00 00 00 02.
	 */
	public byte[] thingMagicReadCard(int memBank, int address, int wordCount, int password) throws PritanexProxcardNoCardInFieldException, PritanexNotConnectedException {
		if (memBank > 3 || memBank < 0) throw new IllegalArgumentException("Invalid memory bank");
		if (address < 0) throw new IllegalArgumentException("Invalid address");
		if (wordCount < 0) throw new IllegalArgumentException("Invalid word count");
		
		ByteArrayOutputStream sendStream = new ByteArrayOutputStream();
		int timeout = 200;
		sendStream.write(convertShortToByteArray((short)timeout));
		if (password == TAG_NOPASSWORD) {
			sendStream.write(0x00);
		}else {
			sendStream.write(0x05);
		}
		sendStream.write(memBank & 0xff);
		sendStream.write((address >>> 24) & 0xff);
		sendStream.write((address >>> 16) & 0xff);
		sendStream.write((address >>> 8) & 0xff);
		sendStream.write(address & 0xff);
		sendStream.write(wordCount & 0xff);
		if (password != TAG_NOPASSWORD) {
			sendStream.write((password >>> 24) & 0xff);
			sendStream.write((password >>> 16) & 0xff);
			sendStream.write((password >>> 8) & 0xff);
			sendStream.write(password & 0xff);
		}
		
		try {
			ResponsePacket response = sendPacket(READ_TAG_DATA, sendStream.toByteArray(), 500);
			if (response.getData().length > 0 && response.getStatus() == 0) {
				// The first reply data byte is dropped and the rest is returned.
				byte[] data = new byte[response.getData().length - 1];
				System.arraycopy(response.getData(), 1, data, 0, response.getData().length - 1);
				return data;
			}
		}catch(PritanexIOException e) {
			Logging.log("thingMagic read card exception: " + e.toString());
		}
		
		// A non-zero status, empty data or an I/O error all end as no card in field.
		throw new PritanexProxcardNoCardInFieldException();
	}
	
	/**
	 * The write frame uses a 700 ms in-module timeout and a 1000 ms exchange. The EPC bank has its
	 * own opcode and sends no address or bank fields.
	 */
	public void thingMagicWriteCard(int memBank, int address, byte[] data, int password) throws PritanexProxcardNoCardInFieldException, PritanexNotConnectedException, PritanexFunctionNotSupportedException {
		if (memBank > 3 || memBank < 0) throw new IllegalArgumentException("Invalid memory bank");
		if (address < 0) throw new IllegalArgumentException("Invalid address");
		if (data == null) throw new IllegalArgumentException("Invalid data");
	
		ByteArrayOutputStream sendStream = new ByteArrayOutputStream();
		int timeout = 700;
		sendStream.write(convertShortToByteArray((short)timeout));
		if (password == TAG_NOPASSWORD) {
			sendStream.write(0x00);
		}else {
			sendStream.write(0x05);
		}
		// For other banks the address comes before the bank byte, the reverse of the read frame.
		if (memBank != MEMBANK_EPC) {
			sendStream.write((address >>> 24) & 0xff);
			sendStream.write((address >>> 16) & 0xff);
			sendStream.write((address >>> 8) & 0xff);
			sendStream.write(address & 0xff);
			sendStream.write(memBank & 0xff);
		}
		if (password != TAG_NOPASSWORD) {
			sendStream.write((password >>> 24) & 0xff);
			sendStream.write((password >>> 16) & 0xff);
			sendStream.write((password >>> 8) & 0xff);
			sendStream.write(password & 0xff);
		}
		// The data bytes are written raw after the optional password, with no length field of
		// their own.
		sendStream.write(data);
		
		try {
			ResponsePacket response;
			if (memBank == MEMBANK_EPC) {
				response = sendPacket(WRITE_TAG_EPC, sendStream.toByteArray(), 1000);
			}else {
				response = sendPacket(WRITE_TAG_DATA, sendStream.toByteArray(), 1000);
			}
			if (response.getStatus() != 0) throw new PritanexIOException("Module returned error status on write.");
		}catch(PritanexIOException e) {
			Logging.log("thingMagic find card exception: " + e.toString());
			// A non-zero status and an I/O error both surface as no card in field.
			throw new PritanexProxcardNoCardInFieldException();
		}
	}
	
	/**
	 * Inventory with no embedded command: clear the buffer, run READ_TAG_MULTIPLE, read the tag
	 * count, fetch EPCs, then clear again. The LED is switched off in finally even on error.
	 */
	public PritanexProxcardDataType[] thingMagicReadTagMultiple(byte selectOptions, int timeout, int address, int matchLength, byte[] matchData, boolean invertMatch, int password)
			throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException {
		PritanexProxcardDataType[] tags = null;
		
		if (selectOptions < 0 || selectOptions > 5) throw new IllegalArgumentException("Invalid selectOptions parameter.");
		if (matchLength > 65535 || matchLength < 0) throw new IllegalArgumentException("Invalid matchLength. Match length must be greater than 0 and less than 65536.");

		try {
			PritanexBase.turnOnOrangeLED();
		
			clearTagBuffer();
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			byte[] inventorySyntax = buildInventorySelectSyntax(invertMatch, selectOptions, new byte[] {0x0, 0x0}, timeout, password, address, matchLength, matchData);
			command.write(inventorySyntax);
		
			// The exchange waits 200 ms longer than the in-module search timeout, so a 1000 ms
			// search waits 1200 ms.
			ResponsePacket response = sendPacket(READ_TAG_MULTIPLE, command.toByteArray(), timeout + 200);
			short status = response.getStatus();
			if (status == (short)0x0400) {
				throw new PritanexProxcardNoCardInFieldException();
			}else if (status != 0) {
				throw new PritanexIOException("Module returned error status: " + PritanexUtil.getHexString(Util.convertShortToByteArray(status)));
			}
		
			int tagsFound = 0;
			byte[] returnedData = response.getData();
			// The tag count is data byte 3 read unsigned; shorter replies count as 0 tags, which
			// gives an empty array.
			if (returnedData.length >= 4) {
				tagsFound = Util.unsigned(returnedData[3]);
				Logging.log("Found " + tagsFound + " tags");
			}
			tags = getTagBuffer(tagsFound, false);
			clearTagBuffer();
		}finally {
			PritanexBase.turnOffOrangeLED();
		}
		
		return tags;
	}
	
	/*
	 * Inventory/Select command syntax.
	 */
	public byte[] buildInventorySelectSyntax(boolean invertMatch, byte selectOptions, byte[] searchFlags, int timeout, int password, int matchAddress, int matchLength, byte[] matchData) {
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		
		// Flag bits are applied to the first byte only; the mask below removes them before
		// choosing the fields.
		if (invertMatch) selectOptions |= 0x08;
		if (matchLength > 255) selectOptions |= 0x20;
		command.write(selectOptions);
		command.write(searchFlags);
		command.write((byte)((timeout & 0xFF00) >> 8));  // timeout
		command.write((byte) (timeout & 0xFF));          // timeout
		
		// After masking: options 1 to 5 send a password, 2 to 4 add the match address, 1 to 4 add
		// the match length and data.
		selectOptions = (byte)(selectOptions & 0x07);
		if (selectOptions != 0) {
			// write password
			command.write((password >>> 24) & 0xff);
			command.write((password >>> 16) & 0xff);
			command.write((password >>> 8) & 0xff);
			command.write(password & 0xff);
		}
		
		// write match address
		if (selectOptions != 0 && selectOptions != 1 && selectOptions != 5) {
			command.write((matchAddress >>> 24) & 0xff);
			command.write((matchAddress >>> 16) & 0xff);
			command.write((matchAddress >>> 8) & 0xff);
			command.write(matchAddress & 0xff);
		}
		
		// write match length / match data length if needed
		if (selectOptions != 0 && selectOptions != 5) {
			// Only the low byte of matchLength is written; lengths above 255 are signalled by the
			// 0x20 bit.
			command.write((byte)matchLength);
			command.write(matchData);
		}
		
		return command.toByteArray();
	}
	
	/**
	 * Appends one embedded command to the inventory prefix and returns raw reply data. The caller
	 * reads tags and clears the buffer afterward.
	 */
	private byte[] multipleEmbeddedCommand(byte selectOptions, byte[] searchFlags, int timeout, int password, int matchAddress, int matchLength, byte[] matchData, boolean invertMatch, byte commandOpCode, byte[] embeddedCommand) throws PritanexNotConnectedException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		
		if (selectOptions < 0 || selectOptions > 5) throw new IllegalArgumentException("Invalid selectOptions parameter.");
		if (matchLength > 65535 || matchLength < 0) throw new IllegalArgumentException("Invalid matchLength. Match length must be greater than 0 and less than 65536.");
		
		clearTagBuffer();
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		byte[] inventorySyntax = buildInventorySelectSyntax(invertMatch, selectOptions, searchFlags, timeout, password, matchAddress, matchLength, matchData);
		command.write(inventorySyntax);
		
		command.write(0x01); // embedded command(s)
		// Declared length is the embedded payload plus three: readMultipleData's 6-byte payload
		// gives 9, sent as 00 09.
		int cmdLength = 3 + embeddedCommand.length;
		command.write((cmdLength >>> 8) & 0xff);
		command.write(cmdLength & 0xff);
		command.write(commandOpCode);
		command.write(new byte[] {0x0, 0x0}); // timeout
		command.write(0x0); // flags
		
		command.write(embeddedCommand);
		
		ResponsePacket response = sendPacket(READ_TAG_MULTIPLE, command.toByteArray(), timeout + 200);
		short status = response.getStatus();
		// Status 0x0400 becomes no card in field; any other non-zero status is an I/O error
		// carrying the hex status.
		if (status == ((short)0x0400)) {
			throw new PritanexProxcardNoCardInFieldException();
		}else if (status != 0) {
			throw new PritanexIOException("Module returned error status: " + PritanexUtil.getHexString(Util.convertShortToByteArray(status)));
		}
	
		return response.getData();
	}
	
	public PritanexProxcardDataType[] readMultipleData(int memBank, int address, int readLength, int password, int timeout, byte selectOptions, int matchAddress, int matchLength, byte[] matchData, boolean invertMatch) 
			                         throws PritanexNotConnectedException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		PritanexProxcardDataType[] tags = null;		
		
		if (memBank > 3 || memBank < 0) throw new IllegalArgumentException("Invalid memory bank");
		if (address < 0) throw new IllegalArgumentException("Invalid address");
		// Accepts word counts from 0 to 2.
		if (readLength < 0 || readLength > 2) throw new IllegalArgumentException("Invalid read length, read length must be greater than 0, less than 2.");
		
		try {

			PritanexBase.turnOnOrangeLED();
		
			ByteArrayOutputStream sendStream = new ByteArrayOutputStream();
			// Embedded read payload: bank, 4-byte big-endian address, word count.
			sendStream.write(memBank & 0xff);
			sendStream.write((address >>> 24) & 0xff);
			sendStream.write((address >>> 16) & 0xff);
			sendStream.write((address >>> 8) & 0xff);
			sendStream.write(address & 0xff);
			sendStream.write(readLength & 0xff);
		
			byte[] searchFlags = {0x00, 0x04};
		
			byte[] response = multipleEmbeddedCommand(selectOptions, searchFlags, timeout, password, matchAddress, matchLength, matchData, invertMatch, READ_TAG_DATA, sendStream.toByteArray());

			int tagsFound = 0;
			if (response.length >= 4) {
				tagsFound = Util.unsigned(response[3]);
				Logging.log("Found " + tagsFound + " tags");
			}
			// Passing true makes getTagBuffer request metadata and attach each tag's read data as
			// extra data.
			tags = getTagBuffer(tagsFound, true);
			clearTagBuffer();
		}finally {
			PritanexBase.turnOffOrangeLED();
		}
		
		return tags;
	}
	
	/**
	 * Fills an array sized to the count from the inventory reply, one entry per tag, each with the
	 * EPC as uid and type 32.
	 */
	private PritanexProxcardDataType[] getTagBuffer(int tagsFound, boolean getExtraTagData) throws PritanexIOException, PritanexNotConnectedException {
		PritanexProxcardDataType[] foundTags = new PritanexProxcardDataType[tagsFound];
		int tagCounter = 0;
		
		if (getExtraTagData == false) {
			while(tagsFound > 0) {
				ResponsePacket response;
				int bufferedTags;
				
				// Requests at most 13 tags per call, looping until the count reaches zero.
				if (tagsFound >= 13) {
					response = sendPacket(GET_TAG_BUFFER, new byte[]{0x00, (byte)0x0D}, 500);
					bufferedTags = 13;
				}else {
					response = sendPacket(GET_TAG_BUFFER, new byte[]{0x00, (byte)tagsFound}, 500);
					bufferedTags = tagsFound;
				}
				byte[] data = response.getData();
				if (response.getStatus() != 0 || data.length < 18) throw new PritanexIOException("Received invalid response from get tag buffer command.");
			
				// Replies with an error status or shorter than 18 bytes throw instead of retrying.
				if (data.length >= 18) {
					int offset = 0;
					for (int i = 0; i < bufferedTags; i++) {
						// length in bits
						int tagLength = Util.convertByteArrayToShort(new byte [] {data[offset], data[offset+1]});
						tagLength = tagLength / 8;
						offset += 2;
						tagLength -= 2;
						offset += 2; // past the PC bits

						foundTags[tagCounter] = new PritanexProxcardDataType(Util.subArray(data, offset, tagLength), 32);
					
						tagCounter++;
						tagsFound--;
						offset += tagLength;
						offset += 2; // crc
						offset += (12 - tagLength);
					}
				}
			}
		}else {
			while(tagsFound > 0) {
				// In this mode each reply carries its own record count in byte 3, and records
				// start at byte 4.
				byte[] metadataFlags = {0x00, (byte) 0x80, 0x00};
				ResponsePacket response = sendPacket(GET_TAG_BUFFER, metadataFlags, 500);
			
				byte[] data = response.getData();
			
				if (data.length <= 4) throw new PritanexIOException("Received invalid response from get tag buffer command.");
			
				int bufferedTags = Util.unsigned(data[3]);
				
				// The loop also stops at the end of the data, so a shorter reply ends early and
				// the outer loop requests again.
				for(int i = 0, offset = 4; i < bufferedTags && offset < data.length; i++) {
				
					// Record: 2-byte bit length and read data, then 2-byte EPC bit length, PC, EPC
					// and CRC. Example: 32 data bits give 4 data bytes; 128 EPC bits give 16, less
					// 2 gives 14.
					int tagDataLength = Util.convertByteArrayToShort(new byte[]{data[offset], data[offset+1]}) / 8;
					offset += 2;
					byte[] tagData = Util.subArray(data, offset, tagDataLength);
					offset += tagDataLength;
					
					int epcLength = Util.convertByteArrayToShort(new byte[]{data[offset], data[offset+1]}) / 8;
					offset += 2;
					epcLength -= 2;
					offset += 2; // PC bits length
					
					foundTags[tagCounter] = new PritanexProxcardDataType(Util.subArray(data, offset, epcLength), 32);
					foundTags[tagCounter].setExtraData(tagData);
					
					tagCounter++;
					tagsFound--;
					
					offset += epcLength;
					offset += 2; // crc
				}
			}
		}
		
		return foundTags;
	}
	
	private void clearTagBuffer() throws PritanexIOException, PritanexNotConnectedException {
		// An empty payload sends a zero-length frame.
		sendPacket(CLEAR_TAG_BUFFER, new byte[] {});
	}
	
	@Override
	public boolean isProxcardSupported() {
		// Always reports support; whether this module is present is checked through getInstance.
		return true;
	}

	@Override
	String getDebugName() {
		return "ProxcardThingMagic";
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {
		// N/A
	}

	@Override
	protected byte[] getEnterPassthroughCommand() {
		// Single byte the base sends to enter passthrough for this module.
		return new byte[] { 112 };
	}

	@Override
	int getModelModuleNumber() {
		// Fixed module number 8 for this reader.
		return 8;
	}
	
}
