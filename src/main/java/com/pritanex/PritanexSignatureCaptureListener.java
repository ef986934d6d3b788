/*
 * Start and stop presses bracket a capture; pen points arrive as arrays, and pen-up marks the pen
 * being lifted.
 */
package com.pritanex;

/**
 * Your class must implement this interface in order to recieve signature capture events.
 */
public interface PritanexSignatureCaptureListener {

	public void signatureCaptureStartPressed();

	public void signatureCaptureStopPressed();

	public void signatureCapturePenPoints(PritanexSignatureCapturePoint[] points);

	public void signatureCapturePenUp();
}
