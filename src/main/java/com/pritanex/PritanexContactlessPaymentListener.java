/*
 * Callbacks for one payment scan: triggered, card read with PAN, UID, credit flag and card type,
 * timed out, or stopped.
 */
package com.pritanex;

/**
 * Your class must implement this interface in order to recieve contactless payment card events.
 */
public interface PritanexContactlessPaymentListener {

	public void paymentCardScanTriggerEvent();

	public void paymentCardScannedEvent(byte[] pan, byte[] cardUID, boolean isCreditCard, int cardType);

	public void paymentCardScanTimeoutEvent();

	public void paymentCardScanningStopped();
}
