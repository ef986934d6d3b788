/*
 * Checks PritanexUtil.decodeJpeg2k on a JPEG 2000 file placed inside a larger buffer. The decoded
 * bytes go to BitmapFactory, and the image size and two pixel colours confirm that the given range
 * was decoded. No device is connected; the app host alone runs the call.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Jpeg2kTest {
	/**
	 * Started inside the test and stopped after each one in tearDown.
	 */
	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theServiceDecodesAJpeg2000FaceImageInsideALargerBufferAndNothingFromOtherBytes() throws Exception {
		host.start();
		// the face image (a brown oval on light blue, 48x60) after a data group's 5 header bytes
		byte[] face = Files.readAllBytes(Paths.get("stubs/device/face.jp2"));
		// Five zero bytes before the image and three after it, so decoding must respect both
		// offset and length.
		final byte[] data = new byte[5 + face.length + 3];
		System.arraycopy(face, 0, data, 5, face.length);
		byte[] bmp = host.call(() -> PritanexUtil.decodeJpeg2k(data, 5, face.length));
		Bitmap image = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
		assertEquals(48, image.getWidth());
		assertEquals(60, image.getHeight());
		// Pixels are compared as ARGB ints, one inside the oval and one in the bottom-left corner.
		assertEquals(0xFF963C14, image.getPixel(24, 28));
		assertEquals(0xFFC8DCFF, image.getPixel(0, 59));

		// the bytes of a broken image decode to nothing, of which BitmapFactory makes no image
		bmp = host.call(() -> PritanexUtil.decodeJpeg2k(data, 5, face.length / 2));
		assertNull(BitmapFactory.decodeByteArray(bmp, 0, bmp.length));
	}
}
