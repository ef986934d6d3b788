/*
 * Starts the app with AppHost and checks the first activity: the tab line and the demo list, then
 * the General tab's state text while the device request is held and after it goes through.
 */
package com.pritanex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsWithTheTabsAndListsTheDemos() throws Exception {
		AppHost host = new AppHost();
		host.start();
		assertTrue(host.screen().contains("[General] Demos Preferences"));
		host.tab("Demos");
		// host.tab doesn't step, so this lets the tab change run before the screen is read.
		host.step();
		String screen = host.screen();
		assertTrue(screen.contains("- Barcode Demo"));
		assertTrue(screen.contains("- UHF Demo"));
		host.stop();
	}

	@Test
	public void generalTabReadsTheStateAgainOnceTheAppHoldsTheDevice() throws Exception {
		AppHost host = new AppHost();
		host.start();
		host.pause();
		Field f = Pritanex.class.getDeclaredField("acquirePritanexLock");
		f.setAccessible(true);
		// the request for exclusive access, on its own thread, waits until the tab has read the state
		synchronized (f.get(Pritanex.getInstance())) {
			host.resume();
			assertTrue(host.waitForText("not been acquired", 5).contains("Exclusive access to Pritanex has not been acquired."));
		}
		assertTrue(host.waitForText("Pritanex disconnected", 5).contains("Pritanex disconnected"));
		host.stop();
	}
}
