/*
 * Checks the UHF reader through the UHF Demo and the SDK preferences. The first test reads, writes
 * and reads back one tag, lists every tag, and then expects the no-card exception once the tags
 * are gone. The second checks that a saved proxcard preference changes the reader's configuration
 * as reported by the device's "uhf state".
 */
package com.pritanex;

import static org.junit.Assert.assertTrue;

import com.pritanex.preferences.PritanexProxcardPreferences;

import org.junit.Test;

public class UHFTest extends DeviceTestBase {

	@Test
	public void uhfDemoReadsWritesAndReadsAllTags() throws Exception {
		connect(5, 0, 0, 0, 0x0D, 0);
		// The tags are placed before the demo opens, so the first Read already finds them.
		device.command("uhf present tags");
		openDemo("UHF Demo");
		host.command("type uhf_addressTextField 0");
		host.command("type uhf_readlength 4");
		// A read length of 4 returns eight data bytes here.
		assertTrue(tapUntil("Read", "Status: Read success.").contains("Data: 11 22 33 44 55 66 77 88"));
		host.command("type uhf_addressTextField 2");
		host.command("type uhf_dataTextField CA-FE-00-01-02-03-04-05");
		tapUntil("Write", "Status: Write success.");
		// The write was made at address 2, so the data is read back at address 2.
		assertTrue(tapUntil("Read", "Status: Read success.").contains("Data: CA FE 00 01 02 03 04 05"));
		String screen = tapUntil("Read all tags", "Tags found: 2");
		assertTrue(screen.contains("30 08 33 B2 DD D9 01 40 00 00 00 01"));
		assertTrue(screen.contains("30 08 33 B2 DD D9 01 40 00 00 00 02"));
		device.command("uhf remove");
		tapUntil("Read all tags", "PritanexProxcardNoCardInFieldException");
	}

	@Test
	public void performanceModePreferenceReachesTheReader() throws Exception {
		connect(5, 0, 0, 0, 0x0D, 0);
		// The key reads 1 before the change and 0 after the boolean is set true. The check comes
		// after savePreferences, the call that follows the setter.
		assertTrue(device.command("uhf state").contains("configuration key 1 = 1"));
		host.call(() -> {
			Pritanex.getInstance().setBoolPreference(PritanexProxcardPreferences.x008_performanceModeBool, true);
			Pritanex.getInstance().savePreferences();
			return null;
		});
		assertTrue(device.command("uhf state").contains("configuration key 1 = 0"));
	}
}
