/*
 * Drives firmware upgrades end to end: the app host runs against a Device that reports its
 * versions, and each test reads the host's rendered screen and the device's counters to see what
 * was flashed. The first test lets the plug-in handshake start the upgrade on its own. The second
 * calls the private API directly, then repeats the same call to see it refused.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Device;

public class FirmwareUpgradeTest extends DeviceTestBase {

	@Test
	public void handshakeUpgradesTheOsThenTheApplicationShowingProgress() throws Exception {
		host.start();
		// The all-zero version array makes the device old enough that plugging it in starts an
		// upgrade.
		device = new Device("localhost", 2013, 2014, "12345678", new int[] { 0, 0, 0, 0, 0 }, 0);
		device.plug();
		String screen = host.waitForText("progressBarApplication: progress 100%", 20);
		assertTrue(screen.contains("Pritanex Firmware Upgrade"));
		assertTrue(screen.contains("progressBarOS: progress 100%"));
		// the device comes back with the new firmware, which needs no upgrade, and the dialog closes
		assertTrue(host.waitForText("Battery level", 20).contains("Firmware version: 2.0.0"));
		// Gives the dialog a second to close before the screen is checked for its title.
		host.waitFor(1);
		assertFalse(host.screen().contains("Pritanex Firmware Upgrade"));
		assertArrayEquals(new int[] { 2, 0, 0 }, device.osVersion);
	}

	@Test
	public void privateApiUpgradesTheOsOnlyAndNotToTheSameVersion() throws Exception {
		connect(5, 0, 0, 0, 0, 0);
		host.call(() -> {
			PrivateAPI.upgradeFirmware(0);
			return null;
		});
		assertTrue(host.waitForText("statusText: Please wait...", 5).contains("progressBarOS: progress 100%"));
		// Leaves the upgrade screen so that the main screen's battery line can be waited for.
		host.command("back");
		assertTrue(host.waitForText("Battery level", 20).contains("Firmware version: 1.0.0"));
		assertArrayEquals(new int[] { 2, 0, 0 }, device.osVersion);

		// Taken before the repeated call; had the same-version check let the upgrade through, the
		// device's count at 0x62 would have grown.
		int erases = device.received[0x62];
		host.call(() -> {
			PrivateAPI.upgradeFirmware(0);
			return null;
		});
		assertTrue(host.waitForText("Cannot load the same firmware version", 5).contains("Pritanex Firmware Upgrade"));
		assertEquals(erases, device.received[0x62]);
	}
}
