package com.pritanex;

/**
 * Classes should implement this interface if they are to receive smartcard events. Call the PritanexSmartcard.addEventListener() function, passing
 * an object implementing this interface as an argument to start receiving events from the smartcard backend.
 */
public interface PritanexSmartcardListener
{
	/**
	 * Called when a smartcard is inserted.
	 */
	void smartcardInsertedEvent();
	/**
	 * Called when a smartcard is removed.
	 */
	void smartcardRemovedEvent();
}
