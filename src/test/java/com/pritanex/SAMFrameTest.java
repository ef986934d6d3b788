/*
 * Checks how SAM command frames are built and checked: integers trimmed to their significant
 * bytes, whole frames compared as hex strings, and a received frame validated by its checksum.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SAMFrameTest {

	@Test
	public void samFramesCarryLengthCommandAndKermitCrcAndIndexesTheirSignificantBytes() {
		assertArrayEquals(new byte[] { 4 }, ProxcardiClassSECommandFactory.convertToBytesTrimmed(4));
		// 300 is 0x012C, so the low byte 0x2C comes first and the high byte 1 follows; zero still
		// gives one byte.
		assertArrayEquals(new byte[] { 0x2C, 1 }, ProxcardiClassSECommandFactory.convertToBytesTrimmed(300));
		assertArrayEquals(new byte[] { 0 }, ProxcardiClassSECommandFactory.convertToBytesTrimmed(0));
		assertEquals("00 0A 44 0A 44 00 00 00 A0 02 83 00 51 D0",
				PritanexUtil.getHexString(ProxcardiClassSECommandFactory.General.SuspendAutonomousMode().toByteArray()));
		assertTrue(PritanexUtil.getHexString(ProxcardiClassSECommandFactory.Mifare.mifareReadBlock(4, 1, false, false)
				.toByteArray()).startsWith("00 14 44 0A 44 00 00 00 A0 0C A5 0A A1 08 A2 06 80 01 04 81 01 01"));
		byte[] ack = { 0, 0x0A, 0x0A, 0x44, 0x0A, 0, 0, 0, (byte) 0xBD, 2, (byte) 0x8A, 0, (byte) 0xAD, (byte) 0xF7 };
		assertTrue(new ProxcardiClassSEPacket(ack).isValid());
		// Flipping one bit of the last checksum byte must make the same frame invalid.
		ack[13] ^= 1;
		assertFalse(new ProxcardiClassSEPacket(ack).isValid());
	}
}
