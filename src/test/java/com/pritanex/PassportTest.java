package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class PassportTest extends DeviceTestBase {
	static final String LINE1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
	static final String LINE2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

	@Test
	public void passportDemoShowsTheMrzOfASwipedDocument() throws Exception {
		connect(5, 0, 0, 0, 0, 0x20);
		openDemo("Passport (MRZ) Demo");
		device.command("mrz " + LINE1 + " " + LINE2);
		String screen = host.waitForText(LINE2, 10);
		assertTrue(screen.contains(LINE1 + "\r" + LINE2));
		assertFalse(device.command("passport").contains("waiting"));
	}

	@Test
	public void passportFirmwareVersionAndFirmwareLoadReachTheReader() throws Exception {
		connect(5, 0, 0, 0, 0, 0x20);
		assertEquals("AKOCRS26A-V2.05", host.call(() -> PrivateAPI.getPassportFirmwareVersion()));

		byte[] ocr310 = new byte[2500], ocr310e = new byte[1500];
		new Random(310).nextBytes(ocr310);
		try {
			host.call(() -> {
				PrivateAPI.loadPassportFirmware(ocr310, ocr310e);
				return null;
			});
			fail("the Pritanex is reset after a firmware load");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof PritanexNotConnectedException);
		}
		// three blocks, each with a good CRC, the last padded
		byte[] padded = Arrays.copyOf(ocr310, 3072);
		Arrays.fill(padded, 2500, 3072, (byte) 0xA1);
		StringBuilder sha = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(padded))
			sha.append(String.format("%02x", b));
		assertTrue(device.command("passport").endsWith("3072 bytes, SHA-256 " + sha));
	}

	@Test
	public void onlyTheLastWholeMrzOfABurstIsShownAndBadSwipesAreNot() throws Exception {
		connect(5, 0, 0, 0, 0, 0x20);
		openDemo("Passport (MRZ) Demo");
		// a bad swipe: the reader sends a row of stars, and nothing is shown
		int reads = device.received[0x71];
		device.command("mrz ******************************");
		waitUntil(0x71, reads + 1);
		host.waitFor(0.5);
		assertFalse(host.screen().contains("*****"));

		// the reader's burst holds two whole packets and the start of a third
		readerSends(bytes("\u00d1\u0002OLD\r\u0003\u0002NEW\r\u0003\u0002PART"));
		assertTrue(host.waitForText("NEW", 10).contains("NEW"));
		assertFalse(host.screen().contains("OLD"));

		// a reply that is not passthrough data ends the read: nothing is shown
		host.tap("Clear");
		reads = device.received[0x71];
		readerSends(new byte[] { 0x30, 0, 0 }, bytes("\u00d1\u0002LATE\r\u0003"));
		waitUntil(0x71, reads + 1);
		host.waitFor(0.5);
		assertFalse(host.screen().contains("LATE"));
	}

	/** Raises "data ready" and, once the phone has entered the reader's passthrough, sends these packets. */
	private void readerSends(byte[]... packets) {
		int enters = device.received[0x75];
		device.send(0x39, 0x40, 0);
		device.send(0x39, 0, 0);
		waitUntil(0x75, enters + 1);
		for (byte[] p : packets)
			device.send(p);
	}

	private static byte[] bytes(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return b;
	}
}
