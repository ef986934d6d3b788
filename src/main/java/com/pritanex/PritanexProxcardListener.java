/*
 * Callbacks for one proxcard scan: triggered, scanned with the card bytes and a type code, timed
 * out, or stopped.
 */
package com.pritanex;

/**
 * Your class must implement this interface in order to recieve proxcard scan events.
 */
public interface PritanexProxcardListener {

	public void proxcardScanTriggerEvent();

	public void proxcardScannedEvent(byte[] data, int type);

	public void proxcardScanTimeoutEvent();

	public void proxcardScanningStopped();
}
