/*
 * Callbacks for one barcode scan: triggered, scanned with the text and a symbology code, timed
 * out, or stopped.
 */
package com.pritanex;

/**
 * Your class must implement this interface in order to recieve barcode scan events.
 */
public interface PritanexBarcodeListener {

	public void barcodeTriggeredEvent();

	public void barcodeScannedEvent(String barcode, int symbologyType);

	public void barcodeTimeoutEvent();

	public void barcodeScanningStopped();
}
