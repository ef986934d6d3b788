/*
 * Tests preferences whose name strings carry the key, its type suffix and its default all at once.
 * The first test changes values on the Preferences tab and checks what the device receives and
 * keeps. The second calls PritanexBase directly to check parsing, pending changes, saving and
 * reset.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PreferencesTest extends DeviceTestBase {

	@Test
	public void preferencesTabChangesSavesAndResetsWhatTheDeviceKeeps() throws Exception {
		// magstripe and extended battery
		connect(5, 0, 1, 0, 0, 0, 0x02);
		host.command("tab Preferences");
		host.command("tap General");
		host.command("tap Magstripe");
		assertTrue(host.waitForText("Non-ISO magstripe mode", 5).contains("Supplemental charge mode"));
		int magstripeModes = device.received[0x54];
		// Of the two values typed, the device later reports 600 s as its power-off time.
		host.command("type 300 600");
		host.command("pick Automatic Force on");
		host.command("tap OFF");
		host.waitFor(1);
		// After a second the device holds the new settings, and its count at 0x54 has grown.
		assertTrue(device.command("state").contains("power-off time 600 s, extended battery 1"));
		assertTrue(device.received[0x54] > magstripeModes);
		// Returns true after the tap on OFF, although the default in the string is false.
		assertTrue(host.call(() -> Pritanex.getInstance().getBoolPreference("PritanexMagstripePreferences.nonISOmodeEnableBool false")));

		host.command("tap Reset preferences");
		host.command("tap Confirm");
		host.waitFor(1);
		// Reset brings the device back to 300 s and both preferences back to their defaults.
		assertTrue(device.command("state").contains("power-off time 300 s"));
		assertEquals(300, (int) host.call(() -> Pritanex.getInstance().getIntPreference("PritanexPreferences.autoPowerOffTimeInt 300")));
		assertFalse(host.call(() -> Pritanex.getInstance().getBoolPreference("PritanexMagstripePreferences.nonISOmodeEnableBool false")));
	}

	@Test
	public void aPreferenceIsItsKeyAndDefaultUntilSavedAndAfterReset() throws Exception {
		host.start();
		PritanexBase base = PritanexBase.instance;
		// A default of True counts as true, but yes does not.
		assertTrue(base.getDefaultBoolPreference("A.onBool True"));
		assertFalse(base.getDefaultBoolPreference("A.onBool yes"));
		assertEquals(42, base.getDefaultIntPreference("A.countInt 42"));
		// Each must throw: an Int key read as a Bool, a key with no default, and a space inside
		// the key.
		for (String wrong : new String[] { "A.countInt 42", "A.onBool", "A.on Bool true" }) {
			try {
				base.getBoolPreference(wrong);
				fail(wrong);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// Setting an int under a Bool key throws as well.
			base.setIntPreference("A.onBool 1", 1);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// set values stay pending until saved; the key alone names the setting, whatever the default
		base.setIntPreference("A.countInt 42", 7);
		assertEquals(42, base.getIntPreference("A.countInt 42"));
		base.savePreferences();
		assertEquals(7, base.getIntPreference("A.countInt 5"));
		base.resetPreferences();
		// After reset the default given in this call, 5, comes back, not the saved 7 or the
		// earlier 42.
		assertEquals(5, base.getIntPreference("A.countInt 5"));
	}
}
