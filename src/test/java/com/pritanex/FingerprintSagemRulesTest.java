/*
 * Checks the fingerprint module's serial frame and ILV encoding without a device: parsing and
 * building frames with doubled bytes and a CRC, the kinds of packet, and the two length forms of
 * an ILV.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FingerprintSagemRulesTest {

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void serialFramesDoubleTheDleAndCarryACrc() {
		// the module's single frame, counter 1B, ILV 34 01 00 1B, CRC-16 0x544F low byte first
		byte[] frame = bytes(0x02, 0xE1, 0x1B, 0x1B, 0x34, 0x01, 0x00, 0x1B, 0x1B, 0x4F, 0x54, 0x1B, 0x03);
		FingerprintSagemPacket packet = new FingerprintSagemPacket(frame, false);
		assertTrue(packet.isValidPacket());
		assertTrue(packet.isSinglePacket());
		assertEquals(0x1B, packet.getRequestCounter());
		assertEquals(0x34, packet.getILV().getI());
		assertArrayEquals(bytes(0x1B), packet.getILV().getV());

		FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x34);
		ilv.setV((byte) 0x1B);
		// Building the packet from its id, counter and ILV gives back exactly the bytes parsed
		// above.
		assertArrayEquals(frame, new FingerprintSagemPacket((byte) 0xE1, (byte) 0x1B, ilv).processILVToSend(false));

		frame[5] = 0x02; // damaged on the way
		// Byte 5, the low length byte, now reads 2 instead of 1, and the frame no longer
		// validates.
		assertFalse(new FingerprintSagemPacket(frame, false).isValidPacket());

		// An ACK, id E2, carries only the doubled counter.
		FingerprintSagemPacket ack = new FingerprintSagemPacket(bytes(0x02, 0xE2, 0x1B, 0x1B), false);
		assertTrue(ack.isValidPacket() && ack.isACK() && ack.getRequestCounter() == 0x1B);
		assertTrue(new FingerprintSagemPacket(bytes(0x02, 0xE4, 0x05), false).isNACK());
		assertTrue(new FingerprintSagemPacket((byte) 0xC1, (byte) 0, bytes(1)).isFirstPacket());
		assertTrue(new FingerprintSagemPacket((byte) 0xA1, (byte) 0, bytes(1)).isLastPacket());
	}

	@Test
	public void ilvLengthTakesTheLongFormFrom65535Bytes() {
		FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x3D);
		ilv.setV(new byte[65534]);
		// 65534 bytes still fit the short form: I, then the length FE FF, low byte first.
		assertArrayEquals(bytes(0x3D, 0xFE, 0xFF), java.util.Arrays.copyOf(ilv.toByteArray(), 3));
		ilv.setV(new byte[65535]);
		byte[] b = ilv.toByteArray();
		// At 65535 the short length field holds FF FF, and a 4-byte length 65535 follows, low byte
		// first.
		assertArrayEquals(bytes(0x3D, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00), java.util.Arrays.copyOf(b, 7));
		FingerprintSagemILV parsed = new FingerprintSagemILV(b);
		// Parsed back, the long form yields both the length and the whole value.
		assertEquals(65535, parsed.getL());
		assertEquals(65535, parsed.getV().length);
	}
}
