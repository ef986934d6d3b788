/*
 * Builds and parses the link-layer packets that carry ILV messages to and from the Sagem
 * fingerprint module, in either UART or USB framing. Outgoing packets are made from an ID, a
 * counter and data, then turned into bytes by processILVToSend. Incoming bytes go through the raw
 * constructor, which sets valid only when the framing, length or CRC checks pass. The CRC in both
 * directions comes from checksum over ID, counter and data. Callers should test isValidPacket
 * before relying on getILV or the packet-type predicates.
 */
package com.pritanex;

import static com.pritanex.FingerprintSagemCommands.*;

/**
 * One packet of the Sagem module's link layer, carrying an ILV or a chunk of one.
 * <p>
 * UART: STX, packet ID, request counter, data, CRC-16 (low byte first), DLE, ETX; a DLE inside
 * the counter, data or CRC is sent twice. ACK and NACK packets are only STX, ID and counter.
 * <p>
 * USB: "SYNC", the data length (4 bytes, little-endian), its complement, the data, "EN".
 */
class FingerprintSagemPacket {
	private static final byte[] SYNC = { 0x53, 0x59, 0x4E, 0x43 };
	private static final byte[] EN = { 0x45, 0x4E };

	private byte packetID;
	private byte requestCounter;
	private byte[] data = new byte[0];
	private boolean valid;

	/**
	 * A packet with no data, such as an ACK or NACK; ID 0 makes the invalid packet.
	 */
	FingerprintSagemPacket(byte packetID) {
		this.packetID = packetID;
		valid = packetID != 0;
	}

	FingerprintSagemPacket(byte packetID, byte requestCounter, FingerprintSagemILV ilv) {
		this(packetID, requestCounter, ilv.toByteArray());
	}

	FingerprintSagemPacket(byte packetID, byte requestCounter, byte[] data) {
		this.packetID = packetID;
		this.requestCounter = requestCounter;
		this.data = data;
		valid = true;
	}

	/**
	 * Parses a received packet (without the 0xD1 passthrough marker).
	 */
	FingerprintSagemPacket(byte[] raw, boolean usb) {
		if (usb)
			parseUSB(raw);
		else
			parseUART(raw);
	}

	private void parseUSB(byte[] raw) {
		// Fourteen bytes is the smallest frame: 4 SYNC, 4 length, 4 complement and 2 EN with no
		// data; anything shorter stays invalid.
		if (raw.length < 14)
			return;
		for (int i = 0; i < SYNC.length; i++)
			if (raw[i] != SYNC[i])
				return;
		int length = (int) readInt(raw, 4);
		// The length must equal the complement of the next word and account for the whole frame;
		// for 5 data bytes raw must be 12 + 5 + 2 = 19 bytes. The trailing EN bytes are counted
		// but not compared.
		if (length != (int) ~readInt(raw, 8) || raw.length != 12 + length + EN.length)
			return;
		data = Util.subArray(raw, 12, length);
		// A USB frame carries no packet ID of its own, so a fixed ID is set in its place.
		packetID = (byte) 0xE1;
		valid = true;
	}

	private static long readInt(byte[] b, int offset) {
		// Little-endian, so bytes 01 00 00 00 read as 1; the top byte is widened to long before
		// its shift, so 0xFF there cannot sign-extend the result.
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
				| (long) (b[offset + 3] & 0xFF) << 24;
	}

	private void parseUART(byte[] raw) {
		// At least STX, an ID and a counter byte are needed before anything is read.
		if (raw.length < 3 || raw[0] != STX)
			return;
		packetID = raw[1];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int i = 2;
		boolean ended = false;
		while (i < raw.length) {
			// DLE followed by ETX ends the packet; any other DLE is an escape that is dropped
			// while the byte after it is kept, so DLE DLE turns back into one DLE.
			if (raw[i] == DLE) {
				// A lone DLE as the last byte leaves the packet invalid.
				if (i + 1 >= raw.length)
					return;
				if (raw[i + 1] == ETX) {
					ended = true;
					break;
				}
				i++;
			}
			body.write(raw[i++]);
		}
		byte[] b = body.toByteArray();
		if (b.length < 1)
			return;
		requestCounter = b[0];
		// ACK and NACK carry only the counter and no DLE ETX trailer, so any extra byte makes them
		// invalid.
		if (isACK() || isNACK()) {
			valid = b.length == 1;
			return;
		}
		if (!ended || b.length < 3)
			return;
		// b holds the counter, then data, then CRC low and high bytes; the data is what lies
		// between, so a 6-byte b gives 3 data bytes.
		data = Util.subArray(b, 1, b.length - 3);
		// The CRC is recomputed over ID, counter and data and compared with the two received bytes
		// read low byte first.
		valid = checksum() == ((b[b.length - 2] & 0xFF) | (b[b.length - 1] & 0xFF) << 8);
	}

	private int checksum() {
		return CRC.computeChecksum(0, Util.concat(new byte[] { packetID, requestCounter }, data));
	}

	/**
	 * The packet as it is sent to the module.
	 */
	byte[] processILVToSend(boolean usb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (usb) {
			out.write(SYNC);
			// Writes the length and then its complement, each little-endian: write(int) keeps only
			// the low 8 bits, so shifts of 0, 8, 16 and 24 emit the bytes low to high. For length
			// 5 this gives 05 00 00 00 FA FF FF FF.
			for (int value : new int[] { data.length, ~data.length })
				for (int i = 0; i < 4; i++)
					out.write(value >> (8 * i));
			out.write(data);
			out.write(EN);
			return out.toByteArray();
		}
		// STX and the ID go out unescaped; from the counter on, every DLE is doubled.
		out.write(STX);
		out.write(packetID);
		writeEscaped(out, requestCounter);
		if (!isACK() && !isNACK()) {
			for (byte b : data)
				writeEscaped(out, b);
			int crc = checksum();
			writeEscaped(out, (byte) crc);
			writeEscaped(out, (byte) (crc >> 8));
			// The DLE ETX trailer is written raw so the receiver can tell it apart from an escaped
			// DLE.
			out.write(DLE);
			out.write(ETX);
		}
		return out.toByteArray();
	}

	private static void writeEscaped(ByteArrayOutputStream out, byte b) {
		if (b == DLE)
			out.write(DLE);
		out.write(b);
	}

	private int packetType() {
		// The packet-type predicates below compare only the bits kept by this mask, so the other
		// ID bits do not affect them.
		return packetID & SPRS232_MASK_PACKET_TYPE;
	}

	boolean isValidPacket() {
		return valid;
	}

	boolean isAsyncMessage() {
		return data.length > 0 && data[0] == ILV_ASYNC_MESSAGE;
	}

	FingerprintSagemILV getILV() {
		// Data shorter than 3 bytes is not parsed; an ILV built from ID_INVALID is returned
		// instead.
		return data.length < 3 ? new FingerprintSagemILV(ID_INVALID) : new FingerprintSagemILV(data);
	}

	boolean isSinglePacket() {
		return packetType() == 0x61;
	}

	boolean isFirstPacket() {
		return packetType() == 0x41;
	}

	boolean isIntermediatePacket() {
		return packetType() == 0x01;
	}

	boolean isLastPacket() {
		return packetType() == 0x21;
	}

	boolean isACK() {
		return packetType() == 0x62;
	}

	boolean isNACK() {
		return packetType() == (PACKET_ID_NACK & SPRS232_MASK_PACKET_TYPE);
	}

	byte[] getData() {
		return data;
	}

	byte getRequestCounter() {
		return requestCounter;
	}

	void setRequestCounter(byte requestCounter) {
		this.requestCounter = requestCounter;
	}

	byte getPacketID() {
		return packetID;
	}
}
