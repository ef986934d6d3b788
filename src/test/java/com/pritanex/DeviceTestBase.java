/*
 * Shared setup for the device tests: an AppHost for the app and a Device plugged in over localhost
 * ports 2013 and 2014. Tests begin with connect, which starts the app before plugging in the
 * device, and then drive both sides through device commands and host taps. The helpers poll the
 * app in short steps, and tearDown unplugs the device and stops the app.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

/**
 * The app, its service and the network bridge, with the stand-in device plugged in beside them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
	protected final AppHost host = new AppHost();
	protected Device device;

	/** Starts the app and plugs in a device with these model values, until the app shows it. */
	protected Device connect(int series, int... modelValues) throws Exception {
		host.start();
		// Serial 12345678 is the one the General tab shows.
		device = new Device("localhost", 2013, 2014, "12345678", modelValues, series);
		device.plug();
		// Returns only once the screen shows the device connected with a battery level, within 20
		// s.
		assertTrue(host.waitForText("Battery level", 20).contains("Pritanex connected"));
		return device;
	}

	/** Opens a demo from the Demos tab. */
	protected void openDemo(String name) {
		host.tab("Demos");
		host.tap(name);
		// One second for the demo to open.
		host.waitFor(1);
	}

	/** Taps a button and waits until the screen shows the expected text; returns the screen. */
	protected String tapUntil(String button, String expected) {
		host.tap(button);
		String screen = host.waitForText(expected, 10);
		assertTrue(screen, screen.contains(expected));
		return screen;
	}

	/** Runs the app until the device has received this command this many times, for 10 s at most. */
	protected void waitUntil(int command, int count) {
		// At most 100 waits of 0.1 s each.
		for (int i = 0; i < 100 && device.received[command] < count; i++)
			host.waitFor(0.1);
		// Fails if the count falls short or has gone past count.
		assertEquals(count, device.received[command]);
	}

	@After
	public void tearDown() {
		// device stays null in tests that never connect or build one.
		if (device != null)
			device.unplug();
		host.stop();
	}
}
