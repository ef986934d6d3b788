/*
 * Drives the signature pad, first through the demo screen and then through
 * PritanexSignatureCapture with a listener. The demo tests tap buttons or send pad commands, then
 * check the screen and the drawn bitmap. The listener test sends raw pad packets and records the
 * events and points it gets. Capture must have started on the device before strokes are sent,
 * which the wait on 0x91 ensures; otherwise the pad answers that it is not capturing.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drawn with Android's own graphics, so that the signature's pixels can be counted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureCaptureTest extends DeviceTestBase {

	@Test
	public void signatureCaptureDemoDrawsAndClearsASignatureBetweenItsStartAndStopButtons() throws Exception {
		connect(5, 0, 0, 0, 0, 0x40);
		openDemo("Signature Capture Demo");
		host.tap("signatureCapture_start");
		host.waitForText("Signature capture started", 5);
		waitUntil(0x91, 1);
		device.command("pad stroke 1000,1000 3000,1000 3000,3000");
		String screen = host.waitForText("Pen up", 10);
		// The stroke is drawn into a 300x258 image, and more than 100 non-zero pixels show that
		// lines were drawn.
		assertTrue(screen.contains("signaturefield: (image 300x258)"));
		assertTrue(drawnPixels() > 100);

		host.tap("signatureCapture_clear");
		// Clear must reach the device, which the count at 0x91 reaching 2 shows, before the field
		// is checked for being empty.
		waitUntil(0x91, 2);
		host.waitFor(0.5);
		assertFalse(host.screen().contains("signaturefield"));
		assertEquals(0, drawnPixels());

		host.tap("signatureCapture_stop");
		assertTrue(host.waitForText("Signature capture stopped", 5).contains("Signature capture stopped"));
		host.waitFor(0.5);
		// After stop the pad refuses strokes, which proves the stop reached the device.
		assertEquals("the pad is not capturing: nothing sent", device.command("pad stroke 1000,1000 3000,3000"));
	}

	@Test
	public void thePadsStartKeyAndOkAreaStartAndStopTheDemo() throws Exception {
		connect(5, 0, 0, 0, 0, 0x40);
		openDemo("Signature Capture Demo");
		device.command("pad start");
		host.waitForText("Signature capture started", 5);
		waitUntil(0x91, 1);
		device.command("pad ok");
		assertTrue(host.waitForText("Signature capture stopped", 5).contains("Signature capture stopped"));
		host.waitFor(0.5);
		// After the OK key the device is likewise no longer capturing.
		assertEquals("the pad is not capturing: nothing sent", device.command("pad ok"));
	}

	/**
	 * The listener fills these lists and the test reads them while capture runs; copy-on-write
	 * lets both use them without locking.
	 */
	private final List<PritanexSignatureCapturePoint> points = new CopyOnWriteArrayList<>();
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Records start, stop and pen-up in the order they arrive, and every point of every batch.
	 */
	private final PritanexSignatureCaptureListener listener = new PritanexSignatureCaptureListener() {
		public void signatureCaptureStartPressed() {
			events.add("start");
		}

		public void signatureCaptureStopPressed() {
			events.add("stop");
		}

		public void signatureCapturePenPoints(PritanexSignatureCapturePoint[] p) {
			for (PritanexSignatureCapturePoint point : p)
				points.add(point);
		}

		public void signatureCapturePenUp() {
			events.add("pen up");
		}
	};

	@Test
	public void penSamplesBecomePointsAfterTheFirstAndBeforeTheLastOfAStroke() throws Exception {
		connect(5, 0, 0, 0, 0, 0x40);
		// The listener is added before capture starts, so that no event is missed.
		PritanexSignatureCapture.getInstance().addEventListener(listener);
		host.call(() -> {
			PritanexSignatureCapture.getInstance().startCapture();
			return null;
		});
		waitUntil(0x91, 1);

		// a stroke from the pad's start corner, before capture has started, gives no points
		padSends(55, 0xe10, 0x12c, 0);
		waitForEvents("pen up");
		assertTrue(points.isEmpty());

		// 55 samples at raw x 3000, y 1000, with two bytes before them that are skipped: the
		// first 31 and the last 10 samples are dropped; x and y are swapped as they are calibrated
		padSends(55, 0xbb8, 0x3e8, 2);
		waitForEvents("pen up", "pen up");
		// Of the 55 samples, 31 are dropped at the start and 10 at the end, so 55 - 31 - 10 = 14
		// points remain.
		assertEquals(14, points.size());
		assertEquals(0.229, points.get(0).x, 0.002);
		assertEquals(0.772, points.get(0).y, 0.002);

		// the thirtieth sample of a stroke in the OK area stops
		padSends(55, 0xed8, 0xf3c, 0);
		// In the OK-area stroke, stop arrives before that stroke's own pen up.
		waitForEvents("pen up", "pen up", "stop", "pen up");
	}

	/**
	 * A stroke of samples at one place, after some other bytes in each D1 packet: the first 30 in
	 * packets of 10, the rest with the pen-up in one packet.
	 */
	private void padSends(int samples, int x, int y, int before) {
		// n steps by 10; at n 30 the packet takes all remaining samples and sets n to samples,
		// which ends the loop.
		for (int n = 0; n < samples; n += 10) {
			List<Integer> packet = new ArrayList<>();
			packet.add(0xD1);
			for (int i = 0; i < before; i++)
				packet.add(0);
			// For 55 samples this gives packets of 10, 10 and 10, then samples 30 to 54, 25 in
			// all, followed by the pen-up.
			for (int i = n; i < (n < 30 ? n + 10 : samples); i++) {
				// Two 12-bit values are packed into three bytes: x 0xBB8 and y 0x3E8 give BB, 83
				// and E8.
				packet.add(x >> 4);
				packet.add((x & 0xf) << 4 | y >> 8);
				packet.add(y & 0xff);
			}
			if (n >= 30) {
				// Three 0xFF bytes mark pen up.
				packet.addAll(List.of(0xFF, 0xFF, 0xFF));
				n = samples;
			}
			device.send(packet.stream().mapToInt(Integer::intValue).toArray());
		}
	}

	private void waitForEvents(String... expected) {
		// Polls up to 50 times every tenth of a second until enough events have arrived. It then
		// waits 0.2 s more, so that an extra event fails the exact comparison.
		for (int i = 0; i < 50 && events.size() < expected.length; i++)
			host.waitFor(0.1);
		host.waitFor(0.2);
		assertEquals(List.of(expected), events);
	}

	private int drawnPixels() {
		ImageView view = (ImageView) host.activity().findViewById(R.id.signaturefield);
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int drawn = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) != 0)
					drawn++;
		return drawn;
	}
}
