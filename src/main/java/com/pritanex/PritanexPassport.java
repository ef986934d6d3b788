package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * The Passport class supports Passport Reading by connecting to the PritanexService. It is a
 * singleton.
 * 
 */

public class PritanexPassport {

	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private final static PritanexPassport instance = new PritanexPassport();

	/**
	 * One static list is shared by all users of the singleton, and every listener receives each
	 * passport read.
	 */
	private static final EventListenerList<PritanexPassportListener> eventHandlers = new EventListenerList<PritanexPassportListener>();

	private PritanexPassport() {
	}

	/***************************************** EVENT METHODS *********************************/

	static void dispatchPassportReadEvent(final String passportData) {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexPassportListener>() {
			public void run(PritanexPassportListener listener) {
				listener.passportReadEvent(passportData);
			}
		});
	}

	/**
	 * Get the singleton instance of the Passport class.
	 * 
	 * @return The Passport instance
	 */
	public final static PritanexPassport getInstance() {
		return instance;
	}

	/**
	 * Add event listeners to this class in order to pick up the passport
	 * events.
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public final void addEventListener(PritanexPassportListener listener) {
		eventHandlers.addListener(listener);
	}

	/**
	 * Remove event listeners from this class.
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public final void removeEventListener(PritanexPassportListener listener) {
		eventHandlers.removeListener(listener);
	}

	/**
	 * Test scanner to see if passport is supported. Function is intended to
	 * allow a GUI depending on if Passport is supported in hardware.
	 * 
	 * @return True if supported
	 */
	public final boolean isPassportSupported() {
		boolean ret = false;
		try {
			// A DeadObjectException leaves the result false, while any other RemoteException is
			// raised as PritanexNotOpenException, the same pattern as the other readers.
			ret = PritanexRemote.getServiceAPI().Passport_isPassportSupported(
					Pritanex.getToken());
		} catch (DeadObjectException ex) {
			// ignore return false - no PritanexService is connected
		} catch (RemoteException ex) {
			throw new PritanexNotOpenException();
		}
		return ret;
	}

}
