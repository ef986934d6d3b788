/*
 * Unit tests of T=1 blocks, ATR parsing and APDU streams, built from hex strings with no device.
 * Blocks are read as NAD, PCB, LEN, data and an LRC byte. The session fields ifdNS and IFSC decide
 * block numbering and chunk size.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/** The T=1 block rules, the ATR parsing and the APDU streams that the smartcard jobs rest on. */
public class SmartcardRulesTest {

	/**
	 * T1Block reads a block from a stream, so the hex is wrapped in one.
	 */
	private static T1Block parse(String hex) {
		return new T1Block(new ByteArrayInputStream(Util.hexStringToByteArray(hex)));
	}

	@Test
	public void t1BlocksAreSplitAtTheCardsIFSCAndNumbered() throws Exception {
		PritanexSmartcardSession session = new PritanexSmartcardSession();
		session.ifdNS = 1;
		ByteArrayInputStream apdu = new ByteArrayInputStream(new byte[40]);
		// With the default IFSC, a 40-byte APDU gives a 32-byte first block, and the stream keeps
		// the other 8 bytes.
		T1Block first = T1Block.generateIBlock(session, apdu);
		assertEquals(32, first.len);
		assertEquals(0x60, first.pcb); // N(S) 1, more data
		// Raising IFSC to 254 lets the last 8 bytes go in one block, still numbered 1 but without
		// the more-data bit; the empty stream then yields null.
		session.IFSC = 254;
		T1Block last = T1Block.generateIBlock(session, apdu);
		assertEquals(8, last.len);
		assertEquals(0x40, last.pcb);
		assertNull(T1Block.generateIBlock(session, apdu));
		// the LRC makes the XOR of the block zero; a block with a wrong one is invalid
		assertArrayEquals(Util.hexStringToByteArray("0040020102" + "41"), new T1Block(0, 0x40, new byte[] { 1, 2 }).toByteArray());
		assertTrue(parse("0040020102" + "41").isValid(false));
		assertFalse(parse("0040020102" + "42").isValid(false));
	}

	@Test
	public void cardSBlocksAreReadAndAnswered() throws Exception {
		// a card's IFS request above 127
		T1Block ifs = parse("00C101FE" + "3E");
		assertTrue(ifs.isSBlockRequest());
		assertEquals(T1Block.S_IFS, ifs.getSBlockType());
		// The IFS byte FE is read as 254 and not as a signed value.
		assertEquals(254, ifs.getIfs());
		// a waiting time extension is answered with the response bit and the same multiplier
		T1Block wtx = parse("00C30102" + "C0");
		assertEquals(T1Block.S_WTX, wtx.getSBlockType());
		// The response PCB E3 is the request C3 with 0x20 set; its LRC E0 is 00 ^ E3 ^ 01 ^ 02.
		assertArrayEquals(Util.hexStringToByteArray("00E30102E0"),
				T1Block.generateSBlockResponse(false, T1Block.S_WTX, wtx.inf).toByteArray());
		// responses have types too: the card's answer to a resynch request
		T1Block resynch = parse("00E000" + "E0");
		assertTrue(resynch.isSBlockResponse());
		assertEquals(T1Block.S_RESYNCH, resynch.getSBlockType());
		try {
			// C4 names no S-block type that getSBlockType knows, so the call throws.
			parse("00C400" + "C4").getSBlockType();
			fail();
		} catch (PritanexSmartcardException expected) {
		}
	}

	@Test
	public void aBlockIsSentAgainTwiceThenAResynchIsAskedForThenTheExchangeFails() throws Exception {
		T1Block block = new T1Block(0, 0, new byte[] { 1 });
		// The first two retransmissions return the same block; the third becomes a resynch request
		// with PCB C0.
		assertEquals(block, block.retransmit(false));
		assertEquals(block, block.retransmit(false));
		T1Block resynch = block.retransmit(false);
		assertEquals(0xC0, resynch.pcb);
		// A resynch request is also resent twice; the third retry throws and ends the exchange.
		resynch.retransmit(false);
		resynch.retransmit(false);
		try {
			resynch.retransmit(false);
			fail();
		} catch (PritanexSmartcardException expected) {
		}
	}

	@Test
	public void atrsGiveTheProtocolSpeedBlockSizesAndChecksum() {
		// With T0 02 there are no interface bytes and two historical bytes, so the defaults apply:
		// T=0, Fi 372, Di 1 and IFSC 32, and no TCK is needed.
		SmartcardATR t0 = new SmartcardATR(Util.hexStringToByteArray("3B021450"));
		assertTrue(t0.isValid());
		assertEquals(0, t0.firstOfferedProtocol);
		assertEquals(372, t0.Fi);
		// getFi maps the high nibble of TA1, so 0x61 gives 1860.
		assertEquals(1860, SmartcardATR.getFi(0x61));
		assertEquals(1, t0.Di);
		assertEquals(32, t0.IFSC);
		assertArrayEquals(new int[] { 0x14, 0x50 }, t0.historical);

		// TA1 18, T=1 with IFSC 254, BWI 4 and CWI 5, and CRC
		SmartcardATR t1 = new SmartcardATR(Util.hexStringToByteArray("3B91188171FE450131" + "F2"));
		// The TCK works out as 91 ^ 18 ^ 81 ^ 71 ^ FE ^ 45 ^ 01 ^ 31 = F2, the last byte.
		assertTrue(t1.isValid());
		assertEquals(1, t1.firstOfferedProtocol);
		assertEquals(372, t1.Fi);
		// TA1 18 gives Fi 372 from its high nibble 1 and Di 12 from its low nibble 8.
		assertEquals(12, t1.Di);
		assertEquals(254, t1.IFSC);
		assertEquals(4, t1.BWI);
		assertEquals(5, t1.CWI);
		assertTrue(t1.useCRC);

		assertFalse(new SmartcardATR(Util.hexStringToByteArray("3B91188171FE450131" + "F3")).isValid()); // wrong TCK
		assertFalse(new SmartcardATR(Util.hexStringToByteArray("3B91188171FE450131")).isValid()); // no TCK
		assertFalse(new SmartcardATR(Util.hexStringToByteArray("3B1214")).isValid()); // historical byte missing
		assertFalse(new SmartcardATR(Util.hexStringToByteArray("3F021450")).isValid()); // inverse convention
		// A lone TS byte has no T0 and is invalid.
		assertFalse(new SmartcardATR(new byte[] { 0x3B }).isValid());
	}

	@Test
	public void sevenByteAPDUStreamsAreCase3UnlessTheFifthByteIsZero() {
		PritanexAPDU select = PritanexAPDU.fromStream(Util.hexStringToByteArray("00A4020C020001"));
		// The fifth byte 02 is Lc, so the last two bytes are the command data.
		assertEquals(3, select.getCaseInteger());
		assertArrayEquals(new byte[] { 0, 1 }, select.getLcData());
		PritanexAPDU read = PritanexAPDU.fromStream(Util.hexStringToByteArray("00B00000000001"));
		// With a zero fifth byte the stream is taken as case 2, and Ne is expected to be 256.
		assertEquals(2, read.getCaseInteger());
		assertEquals(256, read.getNe());
	}
}
