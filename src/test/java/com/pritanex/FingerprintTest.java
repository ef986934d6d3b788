/*
 * Drives the app's Fingerprint Demo and PritanexFingerprint against a Device with a fingerprint
 * module: capture, verify, database jobs, cancel, WSQ decoding and the serial number. A finger is
 * an image file handed to the device, which accepts it only while the module is capturing, so
 * place retries. The end of a job is counted by command 0x71 reaching the device, and each
 * database test records that count before starting a job.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class FingerprintTest extends DeviceTestBase {

	/** Places a finger once the module captures. */
	private void place(String finger) {
		// The device answers "not capturing" until the app has started a capture. This retries
		// every 0.1 s for at most 10 s and gives up without failing.
		for (int i = 0; i < 100 && device.command("finger stubs/device/fingers/" + finger).contains("not capturing"); i++)
			host.waitFor(0.1);
	}

	/** Lets the app work until it has left the module's passthrough more than the given times. */
	private void waitForExits(int exits) {
		// Stops once the count exceeds exits, after at most 200 steps of 0.1 s (20 s), without
		// failing.
		for (int i = 0; i < 200 && device.received[0x71] <= exits; i++)
			host.waitFor(0.1);
	}

	private void start(String command) {
		// Picks the job in the command list, then starts it.
		host.pick("fingerprint_commands", command);
		host.tap("fingerprint_start");
	}

	@Test
	public void captureShowsTheTemplateAndTheWsqImage() throws Exception {
		connect(5, 0, 0, 0, 0, 0x08);
		openDemo("Fingerprint Demo");
		// Template and compression are chosen before the job starts.
		host.pick("fingerprint_template", "PK_COMP_V2");
		host.pick("fingerprint_compression", "WSQ Compressed image");
		start("Capture template/image data");
		place("whorl.pgm");
		// Waits for the decoded WSQ image, 96 by 112 pixels, the size of the finger file.
		String screen = host.waitForText("imageView1: (image 96x112)", 20);
		assertTrue(screen.contains("Template type returned was Sagem Compressed Template"));
		assertTrue(screen.contains("imageView1: (image 96x112)"));
	}

	@Test
	public void enrolThenVerifyTellsTheSameFingerFromAnother() throws Exception {
		connect(5, 0, 0, 0, 0, 0x08);
		openDemo("Fingerprint Demo");
		start("Verify fingerprint template");
		// The first finger is taken as the one to check against.
		place("whorl.pgm");
		host.waitForText("Please present fingerprint to check", 10);
		// The second finger is compared with the first.
		place("whorl.pgm");
		assertTrue(host.waitForText("Match successful", 10).contains("Match successful"));

		// Starts the same job again for a second round.
		host.tap("fingerprint_start");
		place("whorl.pgm");
		host.waitForText("Please present fingerprint to check", 10);
		// A different finger must not match.
		place("arch.pgm");
		assertTrue(host.waitForText("not the same finger", 10).contains("Match unsuccessful, not the same finger"));
	}

	@Test
	public void databaseEnrolsIdentifiesClearsAndResets() throws Exception {
		connect(5, 0, 0, 0, 0, 0x08);
		openDemo("Fingerprint Demo");
		// Count taken before the job, so waitForExits waits for this job's end.
		int exits = device.received[0x71];
		start("Enrol Fingerprint to local database");
		// The demo names the user; the regex keeps the word after "Saving user as: ".
		String user = host.waitForText("Saving user as", 5).replaceAll("(?s).*Saving user as: (\\w+).*", "$1");
		// Enrolment takes three acquisitions of the finger.
		for (int acquisition = 0; acquisition < 3; acquisition++)
			place("whorl.pgm");
		waitForExits(exits);
		// The device reports one record out of 500.
		assertTrue(device.command("fingerprint").contains("database of 1 of 500 records"));

		start("Identify fingerprint in local database");
		place("whorl.pgm");
		// Identifying finds the user saved above.
		assertTrue(host.waitForText("Match successful", 10).contains("Username: " + user));

		exits = device.received[0x71];
		start("Clear local database");
		// Confirms the clear.
		host.tap("Yes");
		waitForExits(exits);
		start("Identify fingerprint in local database");
		// Identifying against an empty database stops at once.
		assertTrue(host.waitForText("database empty", 10).contains("Match unsuccessful, database empty"));

		exits = device.received[0x71];
		start("Enrol Fingerprint to local database");
		for (int acquisition = 0; acquisition < 3; acquisition++)
			place("arch.pgm");
		waitForExits(exits);
		assertTrue(device.command("fingerprint").contains("database of 1 of 500 records"));
		exits = device.received[0x71];
		start("Reset local database");
		host.tap("Yes");
		waitForExits(exits + 1); // destroyed, then created
		assertTrue(device.command("fingerprint").contains("database of 0 of 500 records"));
	}

	@Test
	public void cancelStopsTheCapture() throws Exception {
		connect(5, 0, 0, 0, 0, 0x08);
		openDemo("Fingerprint Demo");
		int exits = device.received[0x71];
		start("Capture template/image data");
		// Waits until the module is capturing before cancelling.
		host.waitForText("Place your finger", 10);
		host.tap("fingerprint_cancel");
		waitForExits(exits);
		// After the cancel the device refuses a finger, so the capture really stopped.
		assertTrue(device.command("finger stubs/device/fingers/whorl.pgm").contains("the sensor is not capturing"));
		assertFalse(host.screen().contains("Acquisition completed"));
	}

	@Test
	public void decodeWSQFileTurnsTheModulesWsqImageIntoItsBitmap() throws Exception {
		connect(5, 0, 0, 0, 0, 0x08);
		// Capacity 1, so only the first WSQ image is kept and offer drops any later one.
		final BlockingQueue<byte[]> images = new ArrayBlockingQueue<>(1);
		PritanexFingerprintListener listener = new PritanexFingerprintListener() {
			public void userMessageEvent(int messageId, int number, int total, PritanexFingerprintUserRecord userRecord) {
			}

			public void templateDataEvent(byte[] data, int templateType) {
			}

			public void imageDataEvent(byte[] data, int imageType, int rows, int columns) {
				// Only WSQ images are queued; other image types and events are ignored.
				if (imageType == PritanexFingerprint.ImageType.IMG_WSQ_COMPRESSION)
					images.offer(data);
			}
		};
		PritanexFingerprint.getInstance().addEventListener(listener);
		host.call(() -> {
			// Enrolment with WSQ image output is the job that sends the image; the other arguments
			// are used as they stand.
			PritanexFingerprint.getInstance().enrolFingerprint_v2(0, PritanexFingerprint.ImageType.IMG_WSQ_COMPRESSION, 1, 1);
			return null;
		});
		place("whorl.pgm");
		byte[] wsq = null;
		// Polls the queue without blocking every 0.1 s, for up to 20 s.
		for (int i = 0; i < 200 && wsq == null; i++) {
			host.waitFor(0.1);
			wsq = images.poll(0, TimeUnit.SECONDS);
		}
		// Removed before the assertions, so the listener does not outlive the test.
		PritanexFingerprint.getInstance().removeEventListener(listener);
		assertNotNull(wsq);
		final byte[] image = wsq;
		Bitmap bitmap = host.call(() -> PritanexFingerprint.getInstance().decodeWSQFile(image));
		assertEquals(96, bitmap.getWidth());
		assertEquals(112, bitmap.getHeight());
		// the finger's own pixels, to within what the compression loses
		Scanner pgm = new Scanner(new File("stubs/device/fingers/whorl.pgm")).useDelimiter("(\\s|#[^\\n]*)+");
		// Skips the PGM header: magic, width, height and maximum value; the delimiter also skips #
		// comment lines.
		pgm.next();
		pgm.next();
		pgm.next();
		pgm.next();
		double error = 0;
		for (int i = 0; i < 96 * 112; i++) {
			// Pixels come in row order, x = i % 96 and y = i / 96. The low byte of the ARGB pixel
			// is its blue channel, which equals the grey level in a grey bitmap.
			int difference = Math.abs(pgm.nextInt() - (bitmap.getPixel(i % 96, i / 96) & 0xff));
			// No pixel may be off by more than 2.
			assertTrue(difference <= 2);
			error += difference;
		}
		// The mean absolute error stays under one grey level.
		assertTrue(error / (96 * 112) < 1);

		try {
			// FF A0 is the WSQ start-of-image marker, but the data stops two bytes later; the
			// cause must be PritanexIOException.
			host.call(() -> PritanexFingerprint.getInstance().decodeWSQFile(new byte[] { (byte) 0xFF, (byte) 0xA0, 1, 2 }));
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof PritanexIOException);
		}
	}

	@Test
	public void fingerprintSerialNumberIsTheModules() throws Exception {
		connect(5, 0, 0, 0, 0, 0x08);
		assertEquals("00000000000SAGEM12345678", host.call(() -> PrivateAPI.getFingerprintSerialNumber()));
	}

	@Test
	public void plainModuleIsNamedSfpAndKeepsADatabase() throws Exception {
		connect(5, 0, 0, 0, 0, 0x10);
		// Model value 0x10 names the module SFP.
		assertTrue(host.screen().contains("Model: S-5000-SFP"));
		// the database jobs run on it (the plain module only lacks WSQ)
		host.call(() -> {
			// Passes if the call throws nothing.
			PritanexFingerprint.getInstance().clearFingerprintDatabase();
			return null;
		});
	}
}
