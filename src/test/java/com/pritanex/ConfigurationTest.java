/*
 * Exercises the Configuration tab against a Device plugged in with model values chosen per test.
 * connectAndConfigure comes first: it sets host.configuration before start, which writes the
 * preference only when that field is true. It then dismisses the firmware warning and waits for
 * the serial. Tests type and tap through host.command, so each action is followed by a looper
 * step. They check both the screen and what the device got or reports through its state command.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Device;

public class ConfigurationTest extends DeviceTestBase {

	/** Starts the app with its Configuration tab and plugs in the device, whose firmware it warns of. */
	private void connectAndConfigure(int... modelValues) throws Exception {
		host.configuration = true;
		host.start();
		// The device starts with serial 12345678, which the tab is then waited on to show.
		device = new Device("localhost", 2013, 2014, "12345678", modelValues, 5);
		device.plug();
		assertTrue(host.waitForText("Current Pritanex firmware is", 20).contains("not recognised"));
		// The warning is a dialog, which takes taps until OK closes it.
		host.command("tap OK");
		host.command("tab Configuration");
		assertTrue(host.waitForText(" 12345678", 10).contains(" 12345678"));
	}

	@Test
	public void writesSerialAndModelWhichTheDeviceComesBackWith() throws Exception {
		connectAndConfigure(0, 0, 0, 0, 0, 0);
		host.command("type editSerial 87654321");
		host.command("tap Write serial");
		// the tab reads the serial back from the device
		assertTrue(host.waitForText("S-5000 87654321", 5).contains("S-5000 87654321"));
		// Read from ShadowToast, since a screen read in waitForText may already have used up the
		// toast.
		assertEquals("Write serial success", ShadowToast.getTextOfLatestToast());

		host.command("type editModel 010");
		host.command("tap Extended battery");
		host.command("tap Write model");
		// the device resets and the app greets it again
		host.waitForText("Current Pritanex firmware is", 20);
		host.command("tap OK");
		host.command("tab General");
		assertTrue(host.waitForText("Battery level", 10).contains("Model: S-5010+"));
		assertEquals(1, device.received[0x3F]);
	}

	@Test
	public void scannedQrCodeFillsInAndWritesSerialAndModel() throws Exception {
		connectAndConfigure(0, 0, 0, 0, 0, 0);
		// a code without the model line is refused
		host.command("tap Scan QR code");
		host.scan("11112222");
		assertTrue(host.waitForText("Unrecognised scan data", 5).contains("Unrecognised scan data"));
		host.command("tap Scan QR code");
		// Called directly, so the newline is a real one rather than the typed backslash-n that
		// command converts.
		host.scan("11112222\nS-50000-SIG");
		host.waitForText("Current Pritanex firmware is", 20);
		host.command("tap OK");
		String screen = host.screen();
		assertTrue(screen.contains("editSerial: 11112222"));
		assertTrue(screen.contains("editModel: 000"));
		// A bracketed x marks a checked box.
		assertTrue(screen.contains("chkSIG: [x]"));
		assertTrue(device.command("state").contains("serial 11112222, model values 00 00 00 00 40 00"));
	}

	@Test
	public void batteryTestLogsOnScreenAndInItsFile() throws Exception {
		// the Champtek engine, which needs no answers to switch on and off, and the extended battery
		connectAndConfigure(6, 0, 0, 0, 0, 0x02);
		host.command("tap Utilities");
		// The Utilities tap leaves a list of tests, whose items tap reaches by their text.
		assertTrue(host.screen().contains("- Production Test"));
		host.command("tap Battery Test");
		host.waitFor(0.5);
		host.command("type batteryOnInterval 300");
		host.command("type batteryOffInterval 300");
		// Files already there, so the log is the one new file afterwards.
		List<String> before = Arrays.asList(new File("sdcard").list());
		host.command("tap Start test");
		assertTrue(host.waitForText("GPercentage: 65% GVoltage: 3.9", 10).contains("Using: Barcode"));
		host.command("tap Stop test");
		assertTrue(host.waitForText("Test stopped.", 5).contains("Test stopped."));
		// the test switches the extended battery's charging off, and the engine on and off
		assertTrue(device.command("state").contains("extended battery 0"));
		assertTrue(device.received[0x72] >= 2);

		// the log's last line comes a second later
		host.waitFor(1.5);
		List<File> logs = new ArrayList<>();
		for (File f : new File("sdcard").listFiles())
			if (!before.contains(f.getName()))
				logs.add(f);
		assertEquals(1, logs.size());
		String text = new String(Files.readAllBytes(logs.get(0).toPath()));
		// Deleted because sdcard lasts beyond the host, so the next run starts from the same
		// files.
		logs.get(0).delete();
		assertTrue(text.startsWith("Pritanex battery test log"));
		assertTrue(text.contains("Time,PritanexPercentage,PritanexVoltage,AndroidPercentage\n"));
		assertTrue(text.contains(",65,3.9"));
	}

	@Test
	public void productionTestChecksTheButtonsOfAModelWithNoOtherModules() throws Exception {
		connectAndConfigure(0, 0, 0, 0, 0, 0);
		host.command("tap Utilities");
		host.command("tap Production Test");
		host.waitForText("Model: S-5000", 5);
		host.command("tap Start test");
		host.waitForText("Press left button", 5);
		// Each button is pressed and released before the next prompt appears.
		device.command("left press");
		device.command("left release");
		host.waitForText("Press right button", 5);
		device.command("right press");
		device.command("right release");
		assertTrue(host.waitForText("All tests passed", 5).contains("Buttons OK"));
	}
}
