/*
 * Drives the Barcode Demo against the device from DeviceTestBase. host taps buttons,
 * device.command makes the device report a button, barcode or document, and the test waits for the
 * screen to show the result. Preference changes in the demo tests go through host.call, off the
 * main thread, while the looper keeps running. The last test calls BarcodePostProcess directly, so
 * each assertion there depends on every preference set before it in that test.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritanex.preferences.PritanexBarcodePreferences;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BarcodeTest extends DeviceTestBase {
	/**
	 * Two machine-readable zone lines joined by a space; the passport test turns the space into a
	 * newline to match the screen.
	 */
	static final String PASSPORT = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<< L898902C36UTO7408122F1204159ZE184226B<<<<<10";

	/** The N5600 imager alone. */
	private void openBarcodeDemo() throws Exception {
		connect(5, 7, 0, 0, 0, 0);
		openDemo("Barcode Demo");
	}

	@Test
	public void scanButtonShowsTheBarcodeAndItsSymbologyOrTimesOut() throws Exception {
		openBarcodeDemo();
		host.tap("scanBarcodeButton");
		// The barcode is sent only once the screen shows the scan has been triggered.
		host.waitForText("Triggered", 5);
		device.command("barcode EAN13 5012345678900");
		assertTrue(host.waitForText("Symbology: EAN13", 5).contains("Barcode data: 5012345678900"));

		host.call(() -> {
			Pritanex.getInstance().setIntPreference(PritanexBarcodePreferences.scanTimeoutInt, 1000);
			Pritanex.getInstance().savePreferences();
			return null;
		});
		// With no barcode sent, this scan ends on the timeout just saved.
		host.tap("scanBarcodeButton");
		assertTrue(host.waitForText("textViewStatus: Timed out", 5).contains("textViewStatus: Timed out"));
	}

	@Test
	public void theDevicesButtonTriggersAScan() throws Exception {
		openBarcodeDemo();
		device.command("left press");
		host.waitForText("Triggered", 5);
		device.command("barcode QR hello world");
		assertTrue(host.waitForText("Symbology: QR", 5).contains("Barcode data: hello world"));
		device.command("left release");
	}

	@Test
	public void presentationModeReadsEveryBarcodeShownUntilItIsSwitchedOff() throws Exception {
		openBarcodeDemo();
		host.tap("presentationModeButton");
		host.waitForText("Disable presentation mode", 5);
		host.waitFor(0.5);
		device.command("barcode CODE39 ABC123");
		assertTrue(host.waitForText("Barcode data: ABC123", 5).contains("Symbology: CODE39"));
		device.command("barcode EAN8 12345670");
		assertTrue(host.waitForText("Barcode data: 12345670", 5).contains("Symbology: EAN8"));

		host.tap("presentationModeButton");
		host.waitForText("Enable presentation mode", 5);
		host.waitFor(1);
		device.command("barcode CODE39 XYZ");
		// waitForText returns the screen even without XYZ, so this checks that no read appeared
		// within a second.
		assertFalse(host.waitForText("XYZ", 1).contains("XYZ"));
	}

	@Test
	public void passportAndDrivingLicenceButtonsReadTheirMachineReadableZones() throws Exception {
		openBarcodeDemo();
		device.command("document " + PASSPORT);
		host.tap("scanPassportButton");
		String mrz = "textViewDemoData2: " + PASSPORT.replace(' ', '\n');
		assertTrue(host.waitForText(mrz, 8).contains(mrz));

		device.command("document D1NLD1SPECI20142NLD6503101<<<<<");
		host.tap("scanNetherlandsDLButton");
		assertTrue(host.waitForText("textViewDemoData2: D1NLD1", 8).contains("textViewDemoData2: D1NLD1SPECI"));
	}

	@Test
	public void barcodePreferencesReformatTheScannedData() throws Exception {
		openBarcodeDemo();
		host.call(() -> {
			Pritanex.getInstance().setBoolPreference("Symb.UPCA.UPCAtoEAN13ReformatBool false", true);
			Pritanex.getInstance().savePreferences();
			return null;
		});
		device.command("barcode UPCA 012345678905");
		host.tap("scanBarcodeButton");
		assertTrue(host.waitForText("Symbology: UPCA", 5).contains("Barcode data: 0012345678905"));
	}

	/**
	 * Appends " as" and the new symbology number when processing changed it, e.g. "]c1012345" read
	 * as CODE128 gives "]c1012345 as 56".
	 */
	private static String processed(String barcode, int symbology) {
		BarcodeDataType data = new BarcodeDataType(barcode, symbology);
		BarcodePostProcess.postProcessBarcodeData(data);
		return data.barcode + (data.symbology != symbology ? " as " + data.symbology : "");
	}

	/**
	 * Set on the test thread and saved at once, so the next processed call sees it.
	 */
	private static void set(String preference, boolean value) {
		PritanexBase.instance.setBoolPreference(preference, value);
		PritanexBase.instance.savePreferences();
	}

	@Test
	public void postProcessingRulesAndSymbologyNames() throws Exception {
		// start is needed only for the preferences; no device is connected.
		host.start();
		int upca = PritanexBarcodeSymbology.UPCA, upce = PritanexBarcodeSymbology.UPCE, ean13 = PritanexBarcodeSymbology.EAN13;
		assertEquals("012345678905", processed("012345678905", upca));
		set("Symb.UPCA.UPCAtoEAN13ReformatBool false", true);
		assertEquals("0012345678905", processed("012345678905", upca));
		set("Symb.UPCA.txNumberSystemDigitBool true", false);
		set("Symb.UPCA.txCheckDigitBool true", false);
		// With both digits off, 012345678905 loses its first and last digit.
		assertEquals("1234567890", processed("012345678905", upca));

		set("Symb.UPCE.UPCEtoUPCAReformatBool false", true);
		// The four reads cover the UPC-E expansion by last data digit: 0 for 0 to 2, then 3, 4,
		// and 9 for 5 to 9.
		assertEquals("012000003455", processed("01234505", upce));
		assertEquals("012300000455", processed("01234535", upce));
		assertEquals("012340000055", processed("01234545", upce));
		assertEquals("012345000095", processed("01234595", upce));
		set("Symb.UPCE.txCheckDigitBool true", false);
		assertEquals("01234500009", processed("01234595", upce));

		set("Symb.EAN13.ISBNConversionBool false", true);
		set("Symb.EAN13.ISSNConversionBool false", true);
		// An ISBN gets its ten-digit form with a new check digit, a 977 prefix gives an ISSN, and
		// other EAN-13s pass unchanged.
		assertEquals("0306406152", processed("9780306406157", ean13));
		assertEquals("12345679", processed("9771234567003", ean13));
		assertEquals("5012345678900", processed("5012345678900", ean13));
		set("Symb.EAN8.EAN8toEAN13ReformatBool false", true);
		assertEquals("0000012345670", processed("12345670", PritanexBarcodeSymbology.EAN8));

		set("Symb.Code39.fullASCIIReformatBool false", true);
		// In full ASCII, a + before a letter makes it lowercase and /O is a slash.
		assertEquals("hello/%", processed("+H+E+L+L+O/O%", PritanexBarcodeSymbology.CODE39));
		set("Symb.Code39.calcCheckDigitBool false", true);
		assertEquals("AB", processed("ABC", PritanexBarcodeSymbology.CODE39));

		// a Code 128 read that starts with the EAN-128 identifier is EAN-128
		assertEquals("]c1012345 as 56", processed("]c1012345", PritanexBarcodeSymbology.CODE128));
		assertEquals("]c1012345", processed("012345", PritanexBarcodeSymbology.EAN128));
		set("Symb.Code128.txEan128IdentifierBool true", false);
		// With the identifier off, the leading ]C1 is dropped.
		assertEquals("012345", processed("]C1012345", PritanexBarcodeSymbology.EAN128));

		// By default an A reads as X; with the conversion on, X reads as A.
		assertEquals("12X4", processed("12A4", PritanexBarcodeSymbology.PLESSEY));
		set("Symb.Plessey.xToAConversionBool false", true);
		assertEquals("12A4", processed("12X4", PritanexBarcodeSymbology.PLESSEY));

		// Each public static int must map back to its own field name, so a new symbology needs a
		// name too.
		for (Field f : PritanexBarcodeSymbology.class.getFields())
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class)
				assertEquals(f.getName(), PritanexBarcodeSymbology.getSymbologyStringFromIndex(f.getInt(null)));
		assertEquals("UNKNOWN", PritanexBarcodeSymbology.getSymbologyStringFromIndex(0));
	}
}
