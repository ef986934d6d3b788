/*
 * Captures a handwritten signature from the device's digitiser. startCapture takes exclusive
 * access to the device, switches it into capture mode, creates a 300x258 bitmap and starts two
 * threads. The capture thread reads packed records and decodes 12-bit x/y points. It drops points
 * at the start and end of each stroke, maps the rest into the unit square, then draws each batch
 * onto the bitmap and adds it to an event queue. The dispatcher thread empties that queue in order
 * and forwards points, pen-up and stop events. currentPoints and eventQueue are the state the two
 * threads share.
 */
package com.pritanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

class SignatureCaptureProprietary extends SignatureCaptureTechnology {
	private captureProcess captureThread = new captureProcess();
	private eventQueueDispatcher eventQueueThread = new eventQueueDispatcher();
	private Canvas bitmapCanvas;
	/**
	 * True while a stroke is being drawn, so the next batch can be joined to lastPoint; a pen-up
	 * sets it back to false.
	 */
	private boolean penWasDown = false;
	private PritanexSignatureCapturePoint lastPoint = null;
	private Bitmap drawBitmap = null;
	/**
	 * Points decoded since the last flush; PenPoints turns them into one event and clears them.
	 */
	private final Vector<PritanexSignatureCapturePoint> currentPoints = new Vector<PritanexSignatureCapturePoint>();
	private final Vector<Event> eventQueue = new Vector<Event>();
	/**
	 * Number of leading points seen in the current stroke; the end-of-stroke marker sets it back
	 * to zero.
	 */
	private int penDownCount = 0;
	/**
	 * Set when a stroke begins in the top-right corner before capture has started; such a stroke
	 * is neither processed nor drawn.
	 */
	private boolean ignoreStroke = false;
	private boolean captureStarted = false;
	/**
	 * Number of trailing points removed from the pending batch when a stroke ends.
	 */
	private static int cropLastPenPoints = 10;
	/**
	 * Number of leading points of a stroke that are counted but never turned into drawn points.
	 */
	private static int cropFirstPenPoints = 30;

	@Override
	public boolean isSignatureCaptureSupported() {
		return true;
	}

	@Override
	String getModelSuffix() {
		return "-SIG";
	}

	@Override
	String getDebugName() {
		return "SignatureCaptureProprietary";
	}

	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		// Nothing to do here
	}

	@Override
	protected void dispose() {
		// Nothing to do here
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {
		// Bit 0 of the second status byte signals a start; status must hold at least two bytes.
		if ((status[1] & 1) != 0) {
			dispatchStartEvent();
		}
	}

	@Override
	protected void enterPassthrough() throws PritanexNotConnectedException,
			PritanexBusyException {
		// Acquire handle
		PritanexBase.acquireExclusiveAccess(this);
		// If sending fails, exclusive access is released before rethrowing, so the device is not
		// left locked.
		try {
			PritanexBase.send(this, (byte) 0x73);
			PritanexBase.send(this, (byte) 0x91);
			// Turn on orange light
			PritanexBase.turnOnOrangeLED();
		} catch (PritanexNotConnectedException | PritanexBusyException e) {
			PritanexBase.releaseExclusiveAccess(this);
			throw e;
		}
	}

	@Override
	protected void exitPassthrough() {
		// Turning off the light is best-effort, so super.exitPassthrough still runs even if that
		// call fails.
		try {
			// Turn off orange light
			PritanexBase.turnOffOrangeLED();
		} catch (Exception e) {
			// Ignore
		}
		super.exitPassthrough();
	}

	@Override
	protected byte[] getEnterPassthroughCommand() {
		// Our startCapture() implementation is special
		return null;
	}

	@Override
	public void startCapture() throws PritanexNotConnectedException,
			PritanexBusyException {
		enterPassthrough();
		Logging.log("Starting signature capture.");
		// Each capture gets a new bitmap, so getSignatureBitmap returns null until the first
		// start. drawLineSegment scales points to this size.
		drawBitmap = Bitmap.createBitmap(300, 258,
				Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(drawBitmap);
		// Clears points left over from an earlier session before the capture thread starts adding
		// to the list.
		synchronized (currentPoints) {
			currentPoints.removeAllElements();
		}
		captureThread.startThread("SignatureCaptureThread");
		eventQueueThread.startThread("SignatureCaptureEventThread");
	}

	@Override
	public void stopCapture() {
		Logging.log("Stopping signature capture.");

		// Only stop if both threads are actually running
		if (captureThread.isThreadStillRunning()
				&& eventQueueThread.isThreadStillRunning()) {
			exitPassthrough();

			// Don't use blocking stopping here
			captureThread.stopThread();
			eventQueueThread.stopThread();
			// Resetting this means the next capture applies the corner rule again.
			captureStarted = false;

			// Emptying the queues keeps stale points and events from being sent after a restart.
			synchronized (currentPoints) {
				currentPoints.removeAllElements();
			}
			synchronized (eventQueue) {
				eventQueue.removeAllElements();
			}
		}
	}

	@Override
	public Bitmap getSignatureBitmap() {
		return drawBitmap;
	}

	private void readPoints() throws PritanexBusyException,
			PritanexNotConnectedException {

		// Only whole 3-byte groups are decoded, counted from the end of the record. For a 7-byte
		// record, points = 2 and decoding starts at index 1; for an 8-byte record it starts at
		// index 2.
		byte[] rec = PritanexBase.read(this, 100L);
		if (rec.length > 1) {
			int points;
			points = (rec.length - 1) / 3;
			for (int start_idx = rec.length - points * 3; start_idx < rec.length; start_idx += 3) {
				// Each point is packed as 12-bit x and 12-bit y
				int x0 = (rec[start_idx] & 0xff) << 4
						| (rec[start_idx + 1] & 0xf0) >>> 4;
				// Example: bytes AB CD EF (hex) decode to x = 0xABC and y = 0xDEF.
				int y0 = (rec[start_idx + 1] & 0xf) << 8
						| (rec[start_idx + 2] & 0xff);

				// Both coordinates at 0xfff mark the end of a stroke. The last cropLastPenPoints
				// points are removed, the rest are flushed, and a pen-up is queued.
				if (x0 == 0xfff && y0 == 0xfff) {
					for (int i = 0; i < cropLastPenPoints; i++)
						if (currentPoints.size() > 0) {
							currentPoints
									.removeElementAt(currentPoints.size() - 1);
						}
					PenPoints();
					PenUp();
					penDownCount = 0;

				} else {
					// The counter stops at 30 and returns, and the next point raises it to 31. So
					// the first 31 points of each stroke are never processed, and only the 32nd
					// and later points reach processPoint.
					if (penDownCount > cropFirstPenPoints) {
						if (!ignoreStroke || captureStarted)
							processPoint(x0, y0);
					} else {
						penDownCount++;
						// A stroke starting in this corner before capture has
						// started is ignored
						if (x0 > 3400 && y0 < 550 && currentPoints.isEmpty()
								&& !captureStarted)
							ignoreStroke = true;
						else {
							ignoreStroke = false;
							captureStarted = true;
						}

						// The early return skips any remaining points in this record and the final
						// PenPoints flush for it.
						if (penDownCount == cropFirstPenPoints) {
							// Tapping the OK area at the beginning of a stroke
							// dispatches a stop event
							if (x0 > 3420 && y0 > 3560)
								dispatchStopEvent();
							return;
						}
					}
				}
			}
			PenPoints();
		}
	}

	private void processPoint(int x0, int y0) {
		// Map raw digitiser coordinates to the range 0 to 1
		int n = 1;
		float a20 = 0.00027920707F;
		float a21 = -7.6390444e-07F;
		float a10 = -0.0459393F;
		float a22 = 7.0255037e-06F;

		float b20 = 1.5071104e-06F;
		float b21 = 0.0002773083F;
		float b10 = -0.047391083F;
		float b22 = 3.2280918e-06F;

		// A rational mapping with fixed coefficients: the a-terms give y, the b-terms give x, and
		// both share one denominator. Values outside 0..1 are then clamped.
		float y = (a20 * x0 + a21 * y0 + a10) / (a22 * x0 + b22 * y0 + n);
		float x = (b20 * x0 + b21 * y0 + b10) / (a22 * x0 + b22 * y0 + n);

		if (x < 0)
			x = 0;
		if (x > 1)
			x = 1;
		if (y < 0)
			y = 0;
		if (y > 1)
			y = 1;

		PritanexSignatureCapturePoint point = new PritanexSignatureCapturePoint(x,
				y);
		currentPoints.addElement(point);
	}

	private void PenPoints() {
		if (currentPoints.size() != 0) {
			// The pending points are copied into an array so the list can be cleared while the
			// event keeps its own array.
			PritanexSignatureCapturePoint[] eventPoints = new PritanexSignatureCapturePoint[currentPoints
					.size()];
			for (int i = 0; i < eventPoints.length; i++) {
				eventPoints[i] = currentPoints.elementAt(i);
			}
			updateDrawBitmap(eventPoints);
			currentPoints.removeAllElements();

			synchronized (eventQueue) {
				eventQueue.addElement(new Event(eventPoints));
				// Wakes the dispatcher if it is waiting on an empty queue.
				eventQueue.notifyAll();
			}
		}
	}

	private void updateDrawBitmap(PritanexSignatureCapturePoint[] points) {
		// Points of an ignored stroke are still queued by PenPoints but are not drawn.
		if (points == null || points.length == 0 || ignoreStroke) {
			Logging.log("Points was null or invalid in updateDrawBitmap");
			return;
		}

		// Joins this batch to the last point of the previous batch, so a stroke split across reads
		// stays continuous.
		if (penWasDown && lastPoint != null) {
			drawLineSegment(lastPoint, points[0]);
		}
		lastPoint = points[0];

		for (int i = 1; i < points.length; ++i) {
			drawLineSegment(lastPoint, points[i]);
			lastPoint = points[i];
		}

		penWasDown = true;
	}

	private void handlePenUpForDrawBitmap() {
		penWasDown = false;
		lastPoint = null;
	}

	protected void StopEvent() {
		handlePenUpForDrawBitmap();
		synchronized (eventQueue) {
			// Event(false, true) is a stop event; the constructor rejects pen-up and stop
			// together.
			eventQueue.addElement(new Event(false, true));
			eventQueue.notifyAll();
		}
	}

	protected void PenUp() {
		handlePenUpForDrawBitmap();
		synchronized (eventQueue) {
			eventQueue.addElement(new Event(true, false));
			eventQueue.notifyAll();
		}
	}

	private class captureProcess extends RestartableThread {
		@Override
		public void run() {
			Logging.log("Starting captureProcess");
			// Reads until the thread is stopped; any PritanexException from a read also ends the
			// loop.
			while (captureThread.isThreadStillRunning()) {
				try {
					readPoints();

				} catch (PritanexException e) {
					break;
				}

				Thread.yield();
			}
		}
	}

	private static class Event {
		private final PritanexSignatureCapturePoint[] points;
		private final boolean penUp;
		private final boolean stop;

		public Event(PritanexSignatureCapturePoint[] points) {
			this.points = points;
			this.penUp = false;
			this.stop = false;
		}

		public Event(boolean penUp, boolean stop) {
			// An event has either points, a pen-up or a stop; asking for both pen-up and stop
			// throws.
			if (penUp && stop)
				throw new IllegalArgumentException();

			this.penUp = penUp;
			this.stop = stop;
			this.points = null;
		}

		public boolean isPenUp() {
			return penUp;
		}

		public boolean isStop() {
			return stop;
		}

		public boolean isPoints() {
			return points != null;
		}

		public PritanexSignatureCapturePoint[] getPoints() {
			return points;
		}
	}

	private class eventQueueDispatcher extends RestartableThread {
		private void dispatchEvent(Event nextEvent) {
			if (nextEvent.isPoints()) {
				dispatchPenPoints(nextEvent.getPoints());
			} else if (nextEvent.isPenUp()) {
				dispatchPenUp();
			} else if (nextEvent.isStop()) {
				dispatchStopEvent();
			}
		}

		@Override
		public void run() {
			Logging.log("Starting eventQueueDispatcher");
			while (eventQueueThread.isThreadStillRunning()) {
				Event nextEvent = null;
				// Events are taken in arrival order, and the thread waits under the queue's
				// monitor when the queue is empty.
				synchronized (eventQueue) {
					if (eventQueue.size() > 0) {
						nextEvent = eventQueue.firstElement();
						eventQueue.removeElementAt(0);
					} else {
						try {
							eventQueue.wait();
						} catch (InterruptedException e) {
							// We were probably asked to stop. Go through the
							// loop condition again before proceeding.
						}
					}
				}
				// Dispatch runs outside the lock, so the capture thread is not blocked by
				// callbacks. The running check again keeps an event taken just before a stop from
				// being sent.
				if (nextEvent != null) {
					if (eventQueueThread.isThreadStillRunning())
						dispatchEvent(nextEvent);
				}
			}
		}
	}

	void drawLineSegment(PritanexSignatureCapturePoint a,
			PritanexSignatureCapturePoint b) {
		// Scales unit-square points to the canvas size and draws with default Paint settings.
		float x0 = (a.x * bitmapCanvas.getWidth());
		float y0 = (a.y * bitmapCanvas.getHeight());
		float x1 = (b.x * bitmapCanvas.getWidth());
		float y1 = (b.y * bitmapCanvas.getHeight());

		float[] points = new float[] { x0, y0, x1, y1 };
		Paint paint = new Paint();
		bitmapCanvas.drawLines(points, paint);
	}
}
