/*
 * Tests the imager demo against a Device with only the imager fitted. It covers full-size photos,
 * photos saved to disk or cropped through preferences, and the repeating view finder. It also
 * checks that failed or unsupported requests still let later calls reach the device. The device's
 * count at 0x6B tells how many frames it was asked for.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pritanex.preferences.PritanexBarcodePreferences.ImagerShipPreferences;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

public class ImagerTest extends DeviceTestBase {

	/** The N5600 imager alone. */
	private void openImagerDemo() throws Exception {
		connect(5, 7, 0, 0, 0, 0);
		openDemo("Imager Demo");
	}

	@Test
	public void imagerDemoTakesAPhotoSavesItWhenTickedAndCropsIt() throws Exception {
		openImagerDemo();
		host.tap("takePhotoButton");
		assertTrue(host.waitForText("Photo taken", 10).contains("imageView: (image 640x480)"));

		// the phone's storage is the working directory's sdcard/, where the photo stays
		File saved = new File("sdcard/DCIM/Camera/PritanexImager-1.jpeg");
		// Deleting first makes sure the file read below comes from this photo.
		saved.delete();
		host.tap("chkSave");
		host.tap("takePhotoButton");
		assertTrue(host.waitForText("Photo saved", 10).contains("Photo saved as /DCIM/Camera/PritanexImager-1.jpeg"));
		assertEquals(640, ImageIO.read(saved).getWidth());
		saved.delete();

		// Unticks save so that the cropped photo is not written.
		host.tap("chkSave");
		host.call(() -> {
			// The right and bottom crop edges are inclusive: columns 0 to 319 give 320 pixels and
			// rows 0 to 239 give 240, the size expected after the next photo.
			Pritanex.getInstance().setIntPreference(ImagerShipPreferences.cropRightInt, 319);
			Pritanex.getInstance().setIntPreference(ImagerShipPreferences.cropBottomInt, 239);
			Pritanex.getInstance().savePreferences();
			return null;
		});
		host.tap("takePhotoButton");
		assertTrue(host.waitForText("(image 320x240)", 10).contains("(image 320x240)"));
	}

	@Test
	public void viewFinderShowsFramesUntilSwitchedOff() throws Exception {
		openImagerDemo();
		host.tap("toggleViewFinder");
		assertTrue(host.waitForText("(image 64x48)", 10).contains("(image 64x48)"));
		// While the view finder runs, the count must rise by more than one within a second, so
		// frames keep being fetched.
		int photos = device.received[0x6B];
		host.waitFor(1);
		assertTrue(device.received[0x6B] > photos + 1);
		host.tap("toggleViewFinder");
		// The wait lets any request in flight finish before the count is taken, so the later
		// equality shows that nothing more is asked for.
		host.waitFor(1);
		photos = device.received[0x6B];
		host.waitFor(1);
		assertEquals(photos, device.received[0x6B]);
	}

	@Test
	public void aFailedPhotoOrAnUnknownOcrTypeFreesTheDevice() throws Exception {
		openImagerDemo();
		device.command("photo stubs/device/none.jpg");
		host.tap("takePhotoButton");
		assertTrue(host.waitForText("Error while taking photo.", 10).contains("Error while taking photo."));
		// A battery reading after the failed photo shows that the device answers other calls
		// again.
		assertEquals(3.9, host.call(() -> PrivateAPI.getBatteryVoltage()), 0.01);
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> host.call(() -> PritanexBarcode.getInstance().scanOCR(true, "Unknown")));
		assertTrue(e.getCause() instanceof PritanexFunctionNotSupportedException);
		assertEquals(3.9, host.call(() -> PrivateAPI.getBatteryVoltage()), 0.01);
	}
}
