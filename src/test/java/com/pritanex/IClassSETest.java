/*
 * Exercises the HID card demos and APIs against a Device presenting iClass, MIFARE or DESFire
 * cards. The demo tests type into fields, pick spinner entries and tap buttons through tapUntil
 * until the expected status shows. The API tests run their calls on the host through host.call.
 * The order of steps inside each test matters: a key is loaded before a card is selected and
 * authenticated, and a block is read or written only after authentication.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.Callable;

public class IClassSETest extends DeviceTestBase {

	@Test
	public void iClassSEDemoLoadsAKeySelectsBookAndPageAuthenticatesReadsAndWritesABlock() throws Exception {
		connect(5, 0, 0, 0, 0x0E, 0);
		device.command("hid present iclass");
		openDemo("HID iClass SE Demo");
		host.command("type iclassse_hexKeyTextField 8899AABBCCDDEEFF");
		host.pick("iclassse_loadKeySpinner", "Key slot 2");
		tapUntil("Load key", "Load key success");
		host.pick("iclassse_pageNumberSpinner", "Page 0");
		assertTrue(tapUntil("Select card", "Select card success").contains("12 FF FF FF 7F 1F FF 3C"));
		// even slots hold credit keys, which open application area 2
		host.pick("iclassse_authenticateKeySpinner", "Key slot 2");
		tapUntil("Authenticate", "Authentication success");
		// a lone minus sign is no block number
		host.command("type iclassse_blockNumberTextField -");
		tapUntil("Read block", "Error: Invalid block number");
		host.command("type iclassse_blockNumberTextField 19");
		assertTrue(tapUntil("Read block", "Read block success").contains("48 45 4C 4C 4F 00 00 00"));
		// The dashes only separate bytes: the block reads back as 01 to 08.
		host.command("type iclassse_writeBlockTextField 01-02-03-04-05-06-07-08");
		tapUntil("Write block", "Write block success");
		assertTrue(tapUntil("Read block", "Read block success").contains("01 02 03 04 05 06 07 08"));
	}

	@Test
	public void iClassDemoLoadsAndSelectsAKeySelectsTheCardReadsAndWritesABlock() throws Exception {
		// With 0x0B instead of 0x0E the reader reports model S-5003 and, as the last assertion
		// checks, no SE support.
		connect(5, 0, 0, 0, 0x0B, 0);
		device.command("hid present iclass");
		assertTrue(host.screen().contains("Model: S-5003"));
		openDemo("HID iClass Demo");
		// A key with spaces between its bytes is accepted here, as the solid hex run of the SE
		// demo is.
		host.command("type iclass_hexKeyTextField 00 11 22 33 44 55 66 77");
		host.pick("iclass_loadKeySlot", "Slot 3");
		tapUntil("Load key", "Status: Load key success");
		host.pick("iclass_selectKeySlot", "Slot 3");
		tapUntil("Select key", "Status: Select key success");
		host.pick("iclass_authentication", "Application Area 1 (Block 3)");
		// In this demo Select card also authenticates with the chosen area, so its status is the
		// authentication result.
		tapUntil("Select card", "Status: Authentication success");
		host.pick("iclass_selectBlock", "Block 7");
		assertTrue(tapUntil("Read block", "Status: Read block success").contains("Data: 00 00 00 00 06 BD 88 EB"));
		// Sixteen hex digits are written and read back as eight bytes, which shows the write
		// reached the card.
		host.command("type iclass_writeBlockTextField 1122334455667788");
		tapUntil("Write block", "Status: Write block success");
		assertTrue(tapUntil("Read block", "Status: Read block success").contains("Data: 11 22 33 44 55 66 77 88"));
		// the plain iClass reader is no SE module
		assertFalse(host.call(() -> PritanexHIDiClassSE.getInstance().isPritanexHIDiClassSESupported()));
	}

	@Test
	public void mifareDemoThroughTheSEReadsAndWritesAnAuthenticatedSector() throws Exception {
		connect(5, 0, 0, 0, 0x0E, 0);
		device.command("hid present mifare");
		openDemo("MIFARE Demo");
		host.waitFor(0.5);
		host.command("type mifare_hexKeyTextField A0A1A2A3A4A5");
		tapUntil("Load key", "Load key success");
		assertTrue(tapUntil("Select card", "Mifare card found").contains("04 A1 B2 C3"));
		host.command("type mifare_blockNumberTextField 4");
		tapUntil("Authenticate", "Authentication success");
		assertTrue(tapUntil("Read block", "Read block success").contains("43 41 52 44 20 48 4F 4C 44 45 52 00 00 00 00 00"));
		// three blocks at once, the most the SE writes
		StringBuilder data = new StringBuilder(), shown = new StringBuilder();
		// Builds 48 bytes, 00 to 2F, typed as one hex run and expected back as spaced pairs; trim
		// drops the space before the first pair.
		for (int i = 0; i < 48; i++) {
			data.append(String.format("%02X", i));
			shown.append(String.format(" %02X", i));
		}
		host.command("type mifare_writeBlockTextField " + data);
		tapUntil("Write block", "Write block success");
		// A read length of 3 blocks covers all 48 written bytes.
		host.command("type mifare_readLengthTextField 3");
		assertTrue(tapUntil("Read block", "Read block success").contains(shown.toString().trim()));
	}

	@Test
	public void desfireApiSelectsAnApplicationAuthenticatesReadsAndWrites() throws Exception {
		connect(5, 0, 0, 0, 0x0E, 0);
		device.command("hid present desfire");
		final PritanexDesfire desfire = PritanexDesfire.getInstance();
		final byte[] oid = { 3, 0, 0x30 };
		byte[] read = host.call(() -> {
			// The 16-byte key is given as two 8-byte halves joined by Util.concat.
			desfire.loadKey(false, oid, Util.concat(new byte[] { 0x2B, 0x7E, 0x15, 0x16, 0x28, (byte) 0xAE, (byte) 0xD2, (byte) 0xA6 },
					new byte[] { (byte) 0xAB, (byte) 0xF7, 0x15, (byte) 0x88, 0x09, (byte) 0xCF, 0x4F, 0x3C }));
			assertArrayEquals(new byte[] { 4, 0x52, 0x6A, (byte) 0x9A, 0x2B, 0x41, (byte) 0x80 }, desfire.selectCard());
			desfire.selectApp(new byte[] { 1, 2, 3 });
			desfire.authenticate(1, oid, 0, null, true, 9);
			// Writes 4 bytes at offset 7; reading 11 bytes from 0 then returns the 7 bytes the
			// file already held followed by these, 7 + 4 = 11.
			desfire.writeData((byte) 1, 7, "0002".getBytes(), (byte) 0, true);
			return desfire.readData((byte) 1, 0, 11, (byte) 0);
		});
		assertEquals("TICKET 0002", new String(read));
	}

	/**
	 * Runs work on the host and returns "no error" or the PritanexException's toString, so that
	 * tests can match both class name and message. Any other exception still leaves host.call.
	 */
	private String failure(Callable<?> work) throws Exception {
		return host.call(() -> {
			try {
				work.call();
				return "no error";
			} catch (PritanexException e) {
				return e.toString();
			}
		});
	}

	@Test
	public void samErrorsReachTheCallerAsWhatTheyMean() throws Exception {
		connect(5, 0, 0, 0, 0x0E, 0);
		final PritanexHIDiClassSE se = PritanexHIDiClassSE.getInstance();
		final PritanexDesfire desfire = PritanexDesfire.getInstance();
		final byte[] oid = { 3, 0, 0x23 };
		// With no card presented yet, select fails with the no-card exception.
		assertTrue(failure(() -> se.iClassSelect(0, 0)).contains("PritanexProxcardNoCardInFieldException: Card not found"));
		device.command("hid present iclass");
		host.call(() -> se.iClassSelect(0, 0));
		assertTrue(failure(() -> {
			// No key is loaded under this OID yet, so authentication fails on the lookup.
			se.iClassAuthenticate(true, oid, new byte[0]);
			return null;
		}).endsWith("iClass key OID not found error"));
		host.call(() -> {
			// Loading eight zero bytes makes the OID known but the key wrong, so the same call now
			// fails in mutual authentication instead.
			se.loadKey(false, oid, new byte[8]);
			return null;
		});
		assertTrue(failure(() -> {
			se.iClassAuthenticate(true, oid, new byte[0]);
			return null;
		}).endsWith("PritanexIOException: iClass mutual authentication error"));
		// Block 6 is read without a successful authentication and fails.
		assertTrue(failure(() -> se.iClassReadBlock(6)).endsWith("iClass read block error"));
		device.command("hid present desfire");
		host.call(() -> desfire.selectCard());
		assertTrue(failure(() -> {
			// An application ID the card does not hold is refused.
			desfire.selectApp(new byte[] { 9, 9, 9 });
			return null;
		}).endsWith("DESFIRE SW application not found error"));
		host.call(() -> {
			desfire.selectApp(new byte[] { 1, 2, 3 });
			return null;
		});
		// Application 1 2 3 exists, but reading its file without authenticating is denied.
		assertTrue(failure(() -> desfire.readData((byte) 1, 0, 4, (byte) 0)).endsWith("DESFIRE SW permission denied error"));
	}
}
