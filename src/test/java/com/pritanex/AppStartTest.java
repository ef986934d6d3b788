package com.pritanex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsWithTheTabsAndListsTheDemos() throws Exception {
		AppHost host = new AppHost();
		host.start();
		assertTrue(host.screen().contains("[General] Demos Preferences"));
		host.tab("Demos");
		host.step();
		String screen = host.screen();
		assertTrue(screen.contains("- Barcode Demo"));
		assertTrue(screen.contains("- UHF Demo"));
		host.stop();
	}
}
