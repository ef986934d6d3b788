/*
 * Tests the device's supplemental charging of the phone: the questions the app asks when the phone
 * battery runs low or charges, the modes set through PritanexExtendedBattery, and the automatic
 * mode driven by preferences. Every test connects with a seventh model value of 0x02. Results are
 * read from the device's state report rather than from the app.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtendedBatteryTest extends DeviceTestBase {

	private String deviceStateAfter(double seconds, String expected) {
		// Deadline in milliseconds. The loop polls every 0.1 s until the state contains the text
		// or time runs out, and returns the last state either way so the caller's assertion
		// decides.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		String state;
		while (!(state = device.command("state")).contains(expected) && System.currentTimeMillis() < end)
			host.waitFor(0.1);
		return state;
	}

	/** The phone's battery runs low (or charges up) and the app asks the user. */
	private void answer(String phoneBattery, String question, String answer) {
		host.command("phonebattery " + phoneBattery);
		// The question must be on screen with its buttons before the answer is tapped.
		assertTrue(host.waitForText(question, 5).contains("[Yes]"));
		host.command("tap " + answer);
	}

	private void replug() throws Exception {
		device.command("unplug");
		// Waits for the disconnect before plugging in again, so the app sees a new connection and
		// asks once more.
		host.waitForText("Pritanex disconnected", 10);
		device.command("plug");
		host.waitForText("Battery level", 20);
	}

	@Test
	public void phoneBatteryQuestionsAnsweredYesAndNoSwitchSupplementalCharging() throws Exception {
		connect(5, 0, 0, 0, 0, 0, 0x02);
		// A 15 % phone battery brings up the question.
		answer("15", "Charge the phone from the Pritanex battery?", "No");
		assertTrue(deviceStateAfter(5, "extended battery 0").contains("extended battery 0"));
		// each connection asks once
		replug();
		answer("15", "Charge the phone from the Pritanex battery?", "Yes");
		assertTrue(deviceStateAfter(5, "extended battery 1").contains("extended battery 1"));
		replug();
		// With the phone at 85 % and charging, the question is about stopping instead.
		answer("85 plugged", "Stop charging the phone from the Pritanex battery?", "Yes");
		assertTrue(deviceStateAfter(5, "extended battery 0").contains("extended battery 0"));
	}

	@Test
	public void modesForceChargingAndTheAutomaticModeFollowsTheWarningSettings() throws Exception {
		connect(5, 0, 0, 0, 0, 0, 0x02);
		PritanexExtendedBattery battery = PritanexExtendedBattery.getInstance();
		assertTrue(host.call(() -> battery.isExtendedBatterySupported()));
		host.call(() -> {
			// Mode 1 turns charging on, and mode 2 below turns it off.
			battery.setMode(1);
			return null;
		});
		assertTrue(deviceStateAfter(5, "extended battery 1").contains("extended battery 1"));
		host.call(() -> {
			battery.setMode(2);
			return null;
		});
		assertTrue(deviceStateAfter(5, "extended battery 0").contains("extended battery 0"));
		assertEquals(2, (int) host.call(() -> battery.getMode()));

		// automatic, without asking, below a threshold of 30 %
		host.call(() -> {
			battery.setMode(0);
			// Preference keys are used as they stand: the warning is off, so nothing is asked, and
			// the threshold is 30.
			Pritanex.getInstance().setBoolPreference("PritanexPreferences.extendedBatteryWarningBool true", false);
			Pritanex.getInstance().setIntPreference("PritanexPreferences.extendedBatteryWarningThresholdInt 20", 30);
			Pritanex.getInstance().savePreferences();
			return null;
		});
		// 25 % is below the threshold of 30, so charging starts.
		host.command("phonebattery 25");
		assertTrue(deviceStateAfter(5, "extended battery 1").contains("extended battery 1"));
		// The screen still shows the battery level.
		assertTrue(host.screen().contains("Battery level"));
	}
}
