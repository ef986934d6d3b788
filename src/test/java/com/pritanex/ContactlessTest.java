package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * The Philips contactless reader (model value [3] = 04) with cards from stubs/device/cards presented
 * to the stand-in device.
 */
public class ContactlessTest extends DeviceTestBase {
	private static final String MRZ = "P<UTOSAMPLE<<ROBIN<<<<<<<<<<<<<<<<<<<<<<<<<<\r"
			+ "AB12345671UTO8503150F3201015<<<<<<<<<<<<<<08";
	private static final byte[] APPLICATION = { (byte) 0xF0, 1, 2, 3, 4, 5 };
	private static final PritanexAPDU SELECT_APPLICATION = new PritanexAPDU(0, 0xA4, 4, 0, APPLICATION);
	private static final PritanexAPDU SELECT_FILE = new PritanexAPDU(0, 0xA4, 2, 0x0C, new byte[] { (byte) 0xE1, 1 });

	/** Starts the app with the Philips reader alone, the given cards in its field. */
	private void connectWithCards(String... cards) throws Exception {
		connect(5, 0, 0, 0, 4, 0);
		for (String card : cards)
			device.command("present " + card);
	}

	/** Runs the call; the exception it ends with. */
	private Throwable failure(Callable<?> call) throws Exception {
		try {
			host.call(call);
		} catch (ExecutionException e) {
			return e.getCause();
		}
		fail("no exception");
		return null;
	}

	private static String hex(byte[] b) {
		return PritanexUtil.getHexString(b);
	}

	@Test
	public void proxcardDemoShowsTheIdAndTypeOfAnABAnd15693CardAndTimesOutWithNone() throws Exception {
		connectWithCards();
		openDemo("Proxcard Demo");
		String[][] cards = { { "iso14443a", "04 52 6B 8A 21 3F 80", "ISO14443A" }, { "iso14443b", "3A 5C 71 E2", "ISO14443B" },
				{ "iso15693", "E0 04 01 50 12 34 56 78", "ISO15693" } };
		for (String[] card : cards) {
			device.command("present " + card[0]);
			host.tap("Scan");
			assertTrue(host.waitForText("Type: " + card[2], 10).contains("Serial/ID #: " + card[1] + "\n"));
			device.command("remove");
		}
		final List<String> events = new CopyOnWriteArrayList<>();
		PritanexProxcard.getInstance().addEventListener(new PritanexProxcardListener() {
			public void proxcardScanTriggerEvent() {
			}

			public void proxcardScannedEvent(byte[] data, int type) {
				events.add("scanned");
			}

			public void proxcardScanTimeoutEvent() {
				events.add("timed out");
			}

			public void proxcardScanningStopped() {
				events.add("stopped");
			}
		});
		host.tap("Scan");
		for (int i = 0; i < 150 && events.size() < 2; i++)
			host.waitFor(0.1);
		assertTrue(events.toString(), events.contains("timed out") && events.contains("stopped"));
	}

	@Test
	public void iso15693DemoScanShowsTheUidAndSixBlocks() throws Exception {
		connectWithCards("iso15693");
		openDemo("ISO15693 Demo");
		host.tap("Scan");
		String screen = host.waitForText("49 53 4F 20", 10);
		assertTrue(screen.contains("Serial/ID #: E0 04 01 50 12 34 56 78"));
		assertTrue(screen.contains("textViewDemoData3: 49 53 4F 20 31 35 36 39 33 20 73 74 61 6E 64 2D 69 6E 20 74 61 67 3A 20\n"));
	}

	@Test
	public void mifareDemoSelectsAuthenticatesReadsWritesAndHalts() throws Exception {
		connectWithCards("mifare1k");
		openDemo("MIFARE Demo");
		host.tap("Select card");
		assertTrue(host.waitForText("Mifare card found", 10).contains("mifare_dataText: 1A 2B 3C 4D"));
		host.command("type mifare_hexKeyTextField A0A1A2A3A4A5");
		host.command("type mifare_blockNumberTextField 4");
		host.tap("Authenticate");
		assertTrue(host.waitForText("Authentication success", 10).contains("Authentication success"));
		host.tap("Read block");
		assertTrue(host.waitForText("Read block success", 10).contains("4D 69 66 61 72 65 20 73 65 63 74 6F 72 20 31 20"));
		host.command("type mifare_writeBlockTextField 00112233445566778899AABBCCDDEEFF");
		host.tap("Write block");
		assertTrue(host.waitForText("Write block success", 10).contains("Write block success"));
		host.tap("Read block");
		assertTrue(host.waitForText("Read block success", 10).contains("00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF"));
		host.tap("Halt");
		assertTrue(host.waitForText("Mifare card halted", 10).contains("Mifare card halted"));
		// a halted card answers no more
		host.tap("Read block");
		assertTrue(host.waitForText("No response received", 10).contains("No response received"));
	}

	@Test
	public void passportChipGivesItsPhotoWithKeysFromTheMrzAndNotWithAnother() throws Exception {
		connect(5, 0, 0, 0, 4, 0x20);
		device.command("present passport");
		openDemo("Passport (eMRTD) Demo");
		host.tap("Get photo");
		assertTrue(host.waitForText("swipe", 5).contains("Please swipe passport MRZ first."));
		final List<Integer> progress = new CopyOnWriteArrayList<>();
		PritanexMRTD.getInstance().addEventListener(new PritanexMRTDProgressListener() {
			public void progressUpdate(int percentage) {
				progress.add(percentage);
			}
		});

		PritanexBerTlv group = host.call(() -> PritanexMRTD.getDataFromMRZ(MRZ, 0x0102));
		byte[] face = group.findObjectByTag(0x5F2E).getPrimitiveValue();
		// the JPEG follows the 46-byte facial record header
		Bitmap photo = BitmapFactory.decodeByteArray(face, 46, face.length - 46);
		assertEquals(48, photo.getWidth());
		assertEquals(60, photo.getHeight());
		host.waitFor(0.2);
		assertTrue(progress.toString(), progress.contains(100));

		// another document number: the chip refuses authentication, and then every file
		assertTrue(failure(() -> PritanexMRTD.getDataFromMRZ(MRZ.replace("AB12345671", "AB12345682"), 0x0102)) instanceof PritanexIOException);
	}

	@Test
	public void iso14443AFindsSelectsAndExchangesWithACard() throws Exception {
		connectWithCards("iso14443a");
		final PritanexISO14443A reader = PritanexISO14443A.getInstance();
		final byte[] uid = host.call(() -> reader.findPICC());
		assertEquals("04 52 6B 8A 21 3F 80", hex(uid));
		assertEquals(0x20, (int) host.call(() -> reader.selectPICC(uid)));
		assertEquals("90 00", hex(host.call(() -> reader.exchangeData(SELECT_APPLICATION.getAPDU()))));
	}

	@Test
	public void iso14443BRequestsAndAttribsACard() throws Exception {
		connectWithCards("iso14443b");
		final PritanexISO14443B reader = PritanexISO14443B.getInstance();
		final byte[] atqb = host.call(() -> reader.REQB((byte) 0));
		assertEquals("50 3A 5C 71 E2 00 00 00 01 00 81 70", hex(atqb));
		host.call(() -> reader.ATTRIB(atqb));
		assertEquals("90 00", hex(host.call(() -> reader.exchangeData(SELECT_APPLICATION.getAPDU()))));
	}

	@Test
	public void part4SelectsATypeAOrTypeBCardAndExchangesApdus() throws Exception {
		connectWithCards("iso14443a");
		final PritanexISO14443Part4 reader = PritanexISO14443Part4.getInstance();
		assertTrue(host.call(() -> reader.selectCard()));
		assertTrue(host.call(() -> reader.exchangeAPDU(SELECT_APPLICATION)).isSuccessful());
		host.call(() -> reader.exchangeAPDU(SELECT_FILE));
		assertEquals("Stand-in", new String(host.call(() -> reader.exchangeAPDU(new PritanexAPDU(0, 0xB0, 0, 0, 8))).getData()));

		// a card without ISO 14443-4 is passed over for the type B card
		device.command("remove");
		device.command("present mifare1k");
		device.command("present iso14443b");
		assertTrue(host.call(() -> reader.selectCard()));
		assertTrue(host.call(() -> reader.exchangeAPDU(SELECT_APPLICATION)).isSuccessful());
	}

	@Test
	public void anticollisionTakesTheCardThatSetsTheFirstBitWhereTwoCardsDiffer() throws Exception {
		// 88 (the cascade tag of the 7-byte UID) and 1A first differ in bit 1, set in 1A
		connectWithCards("iso14443a", "mifare1k");
		assertEquals("1A 2B 3C 4D", hex(host.call(() -> PritanexISO14443A.getInstance().findPICC())));
	}

	@Test
	public void longCommandsAndAnswersGoInChainsOfFrames() throws Exception {
		connectWithCards("iso14443a");
		final PritanexISO14443Part4 reader = PritanexISO14443Part4.getInstance();
		host.call(() -> reader.selectCard());
		host.call(() -> reader.exchangeAPDU(SELECT_APPLICATION));
		host.call(() -> reader.exchangeAPDU(SELECT_FILE));
		final byte[] data = new byte[60];
		Arrays.fill(data, (byte) 0x5A);
		// 60 bytes are more than the 50 of a command frame, 128 more than the 61 of an answer frame
		assertTrue(host.call(() -> reader.exchangeAPDU(new PritanexAPDU(0, 0xD6, 0, 0, data))).isSuccessful());
		PritanexResponseAPDU read = host.call(() -> reader.exchangeAPDU(new PritanexAPDU(0, 0xB0, 0, 0, 128)));
		assertEquals(128, read.getData().length);
		assertArrayEquals(data, Arrays.copyOf(read.getData(), 60));
		assertTrue(new String(read.getData(), 60, 68).endsWith("answers in a chain........."));
	}

	@Test
	public void blockReadsCountTheirBlocksAndKeepToWhatTheKeysOpen() throws Exception {
		connectWithCards("iso15693");
		final PritanexISO15693 tag = PritanexISO15693.getInstance();
		final byte[] uid = host.call(() -> tag.findVICC());
		// SELECT goes addressed, with the UID least significant byte first
		assertEquals("40 00 00", hex(host.call(() -> tag.selectVICC(uid))));
		// a count of n reads n + 1 blocks
		assertEquals("49 53 4F 20 31 35 36 39", hex(host.call(() -> tag.readMultiBlock(0, 1))));
		host.call(() -> {
			tag.writeBlock((byte) 27, new byte[] { 1, 2, 3, 4 });
			return null;
		});
		assertEquals("01 02 03 04", hex(host.call(() -> tag.readBlock((byte) 27))));
		assertEquals("Block is not available or does not exist.", failure(() -> tag.readBlock((byte) 28)).getMessage());
		device.command("remove");
		assertTrue(failure(() -> tag.readBlock((byte) 0)) instanceof PritanexProxcardNoCardInFieldException);

		// Mifare: sector 1 opens to its own keys only
		device.command("present mifare1k");
		final PritanexMifare mifare = PritanexMifare.getInstance();
		host.call(() -> mifare.mifareSelectCard());
		final byte[] transportKey = { -1, -1, -1, -1, -1, -1 };
		assertEquals("Authentication failed, invalid key",
				failure(() -> {
					mifare.mifareMutualAuth(transportKey, new byte[0], 4, 0);
					return null;
				}).getMessage());
		host.call(() -> mifare.mifareSelectCard());
		host.call(() -> {
			mifare.mifareMutualAuth(new byte[] { (byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5 }, new byte[0], 5, 1);
			return null;
		});
		assertEquals(16, host.call(() -> mifare.mifareReadBlock(5, 1, false, false)).length);
	}
}
