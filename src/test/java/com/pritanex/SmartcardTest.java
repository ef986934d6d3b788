/*
 * Checks the smartcard features end to end: the Smartcard Demo and EU Licence Demo screens, and
 * the SDK's PritanexSmartcard calls. Each test connects the test device, then types commands to it
 * ("insert", "remove") and waits for text on the host screen. Besides the screen, the tests check
 * `device.received`, a count of each command byte the device got, to see whether a PPS was sent or
 * a session was restarted. SDK calls go through `host.call`, and `thrown` turns a failed call back
 * into the exception the SDK threw.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class SmartcardTest extends DeviceTestBase {

	/**
	 * Inserts a demo card into the Smartcard demo: the demo speeds it up, reads and shows it, then
	 * runs the card's self tests, as the configuration preference asks.
	 */
	private void demoReads(String card) throws Exception {
		connect(5, 0, 0, 1, 0, 0);
		// The preference is written before the demo is opened. This makes the demo run the self
		// tests whose final message `waitForText` waits for below.
		Util.writePref(RuntimeEnvironment.getApplication(), "DisplayPritanexConfiguration", 1);
		openDemo("Smartcard Demo");
		// This baseline shows that the "present" state checked later comes from the insert and not
		// from an earlier state.
		assertTrue(host.screen().contains("Smartcard absent"));
		device.command("insert " + card);
		String screen = host.waitForText("All smartcard tests passed", 20);
		// The whole screen is passed as the assertion message, so a failure shows everything that
		// was displayed.
		assertTrue(screen, screen.contains("Smartcard present"));
		assertTrue(screen.contains("smartcard_name: JOHN CITIZEN"));
		assertTrue(screen.contains("smartcard_address: 1 MAIN STREET, SPRINGFIELD"));
		assertTrue(screen.contains("smartcard_id: 0123456789"));
		assertTrue(screen.contains("smartcard_sex: M"));
		assertTrue(screen.contains("smartcard_height: 180 CM"));
		assertTrue(screen.contains("smartcard_image: (image 40x48)"));
		// the card took the PPS: the reader got the new timing
		assertTrue(device.received[0xC0] > 0);
		device.command("remove");
		// After removal, the old holder name must be gone. This checks that the demo clears the
		// card data and does not only change the status line.
		screen = host.waitForText("Smartcard absent", 10);
		assertTrue(screen.contains("Smartcard absent"));
		assertTrue(!screen.contains("JOHN CITIZEN"));
	}

	/**
	 * Both protocol tests share `demoReads` and differ only in the card name, so any change to
	 * that flow applies to T=0 and T=1 alike.
	 */
	@Test
	public void smartcardDemoReadsTheDemoCardOverT0() throws Exception {
		demoReads("demo-t0");
	}

	@Test
	public void smartcardDemoReadsTheDemoCardOverT1() throws Exception {
		demoReads("demo-t1");
	}

	@Test
	public void smartcardDemoShowsTheATROfAnotherCardThatRefusesThePPS() throws Exception {
		// This test writes no configuration preference. It waits only for the "Other card
		// detected" screen and the ATR line, not for self tests.
		connect(5, 0, 0, 1, 0, 0);
		openDemo("Smartcard Demo");
		device.command("insert other");
		String screen = host.waitForText("Other card detected", 20);
		assertTrue(screen, screen.contains("smartcard_atr: 3B 02 14 50"));
		// the PPS was refused, so no new timing, and the session was started again
		assertEquals(0, device.received[0xC0]);
		assertEquals(2, device.received[0xC3]);
	}

	/** Runs an SDK call off the main thread; returns what it threw, or null. */
	private Throwable thrown(Callable<?> call) throws Exception {
		try {
			host.call(call);
			return null;
		} catch (ExecutionException e) {
			return e.getCause();
		}
	}

	@Test
	public void apiStartsASessionChangesItsSpeedExchangesAPDUsAndStopsIt() throws Exception {
		connect(5, 0, 0, 1, 0, 0);
		final PritanexSmartcard smartcard = PritanexSmartcard.getInstance();
		// With no card inserted, the SDK refuses to start a session at all.
		assertTrue(thrown(() -> smartcard.startSession()) instanceof PritanexSmartcardNoCardPresentException);
		device.command("insert demo-t1");
		// The short pause lets the insert reach the SDK before it is asked whether a card is
		// there.
		host.waitFor(0.5);
		assertTrue(host.call(() -> smartcard.isSmartcardInserted()));
		final PritanexSmartcardSession session = host.call(() -> smartcard.startSession());
		assertArrayEquals(Util.hexStringToByteArray("3B941881214544454D4F6A"), session.getATR());

		// F/D below 31 is refused before anything is sent; one the card offers is taken
		Throwable e = thrown(() -> {
			smartcard.exchangePPS(session, 0x96);
			return null;
		});
		assertTrue(e instanceof PritanexSmartcardException && e.getMessage().contains("smaller than 31"));
		assertEquals(0, device.received[0xC6]);
		host.call(() -> {
			smartcard.exchangePPS(session, 0x18);
			return null;
		});
		// An offered F/D of 0x18 is accepted, and the reader gets the new timing exactly once.
		assertEquals(1, device.received[0xC0]);

		PritanexResponseAPDU response = host.call(() -> smartcard.exchangeAPDU(session,
				new PritanexAPDU(0, 0xA4, 4, 0, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 })));
		assertTrue(response.isSuccessful());
		// A successful reply's data decodes to the same holder name that the demo shows.
		response = host.call(() -> smartcard.exchangeAPDU(session, new PritanexAPDU(0, 0x01, 0, 0, 0)));
		assertEquals("JOHN CITIZEN", new String(response.getData()));

		host.call(() -> {
			smartcard.stopSession(session);
			return null;
		});
		// The same session object is used again after stopSession. The call must then fail with
		// "not powered" instead of reaching the card.
		e = thrown(() -> smartcard.exchangeAPDU(session, new PritanexAPDU(0, 0x01, 0, 0, 0)));
		assertTrue(e instanceof PritanexSmartcardException && e.getMessage().contains("not powered"));
	}

	@Test
	public void euLicenceDemoReadsTheHolderAndFaceWithTheTypedMRZ() throws Exception {
		connect(5, 0, 0, 1, 0, 0);
		openDemo("EU Licence Demo");
		// with the preset MRZ, which is not this licence's, the card refuses to be read
		device.command("insert licence");
		String screen = host.waitForText("PritanexIOException", 30);
		assertTrue(screen, screen.contains("Card returned unsuccessful IO during read."));
		// The card is removed, and the MRZ is typed while no card is present. The second insert
		// then makes the demo read again with the typed MRZ instead of the preset one.
		device.command("remove");
		host.waitFor(0.5);
		host.command("type eudl_TextField D1NLD15012345678<SPECIMEN<ANNA");
		device.command("insert licence");
		screen = host.waitForText("Image decoded.", 30);
		assertTrue(screen, screen.contains("Last name: SPECIMEN"));
		assertTrue(screen.contains("First name: ANNA"));
		assertTrue(screen.contains("Date of birth: 15/03/1980"));
		assertTrue(screen.contains("Place of birth: UTRECHT"));
		assertTrue(screen.contains("Date of issue: 01/06/2020"));
		assertTrue(screen.contains("Date of expiry: 01/06/2030"));
		assertTrue(screen.contains("Issuing Authority: RDW"));
		assertTrue(screen.contains("Document number: 5012345678"));
		// The check for full progress and the decoded face size shows that the whole read
		// finished, not just the text fields.
		assertTrue(screen.contains("eudl_progressbar: progress 100%"));
		assertTrue(screen.contains("eudl_image: (image 48x60)"));
	}
}
