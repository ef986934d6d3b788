/*
 * Swipes cards on a Device with only a magstripe reader and reads the demo's three track fields
 * off the screen. Each test waits for the track 3 text, then checks tracks 1 and 2 on that same
 * screen.
 */
package com.pritanex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MagstripeTest extends DeviceTestBase {

	/** The magstripe alone. */
	private void openMagstripeDemo() throws Exception {
		connect(5, 0, 1, 0, 0, 0);
		openDemo("Magstripe Demo");
	}

	@Test
	public void magstripeDemoShowsTheThreeTracksOfASwipe() throws Exception {
		openMagstripeDemo();
		// The swipe command takes the three tracks separated by spaces.
		device.command("swipe %B4111111111111111^DOE/JOHN^2512101? ;4111111111111111=2512101? ;0123456789?");
		String screen = host.waitForText("textViewDemoData3: ;0123456789?", 5);
		assertTrue(screen.contains("textViewDemoData1: %B4111111111111111^DOE/JOHN^2512101?\n"));
		assertTrue(screen.contains("textViewDemoData2: ;4111111111111111=2512101?\n"));
	}

	@Test
	public void nonIsoPreferenceShowsTheRawTracks() throws Exception {
		connect(5, 0, 1, 0, 0, 0);
		host.tab("Preferences");
		host.waitForText("Reset preferences", 5);
		host.tap("Magstripe");
		host.waitForText("[x] [ON]", 5); // the header's settings have loaded: vibrate and beep are on
		// Switching this toggle is what makes the demo show raw bytes instead of decoded tracks.
		host.tap("OFF");
		openDemo("Magstripe Demo");
		device.command("swipe %B12^A/B^25? ;12=25?");
		String screen = host.waitForText("textViewDemoData3: Raw: 00 00", 5);
		assertTrue(screen.contains("textViewDemoData1: Raw: 45 71 54"));
		assertTrue(screen.contains("textViewDemoData2: Raw: 2B"));
	}

	@Test
	public void aReverseSwipeDecodesAndAbsentOrNonIsoTracksShowAsSuch() throws Exception {
		openMagstripeDemo();
		// The dash leaves track 1 empty, and "0123" lacks the ISO start and end sentinels; the
		// screen shows these as Not present and Invalid.
		device.command("swipe reverse - ;4111111111111111=2512101? 0123");
		String screen = host.waitForText("textViewDemoData3: Invalid", 5);
		assertTrue(screen.contains("textViewDemoData1: Not present"));
		assertTrue(screen.contains("textViewDemoData2: ;4111111111111111=2512101?\n"));
	}
}
