package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/** 
 * Reading of contactless credit/debit payment cards.
 * 
 * Use the simple API to allow NFC to trigger the reading of standard 
 * debit and credit card payment data.
 *
 */ 

public class PritanexContactlessPayment {

	/**
	 * Eager singleton; the listener list below is static, so listeners are shared by every caller.
	 */
	private final static PritanexContactlessPayment instance = new PritanexContactlessPayment();
	
	private final static EventListenerList<PritanexContactlessPaymentListener> eventHandlers = new EventListenerList<PritanexContactlessPaymentListener>();
	
	/**
	 * The dispatch methods are package-private; they are called from inside the package when the
	 * service reports an event, and each one runs its callback on every registered listener.
	 */
	static void dispatchTriggeredEvent() {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>() {
			@Override
			public void run(PritanexContactlessPaymentListener listener) {
				listener.paymentCardScanTriggerEvent();
			}});
	}
	
	/**
	 * Parameters are final so the anonymous runner can capture them; the arrays are passed to
	 * listeners as they are.
	 */
	static void dispatchScannedEvent(final byte[] pan,final byte[]cardID,final boolean isCreditCard,final int cardType) {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>() {
			@Override
			public void run(PritanexContactlessPaymentListener listener) {
				listener.paymentCardScannedEvent(pan,cardID,isCreditCard,cardType);

			}});
	}
	
	static void dispatchTimeoutEvent() {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>() {
			@Override
			public void run(PritanexContactlessPaymentListener listener) {
				listener.paymentCardScanTimeoutEvent();
			}});
	}
	
	static void dispatchStoppedEvent() {
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexContactlessPaymentListener>() {
			@Override
			public void run(PritanexContactlessPaymentListener listener) {
				listener.paymentCardScanningStopped();
			}});
	}
	
	private PritanexContactlessPayment() {		
	}
	
	/**
	 * Gets the single instance of this singleton class.
	 * @return	Returns the single instance of this class.
	 */
	public static PritanexContactlessPayment getInstance() {
		return instance;
	}

	
	/**
	 * Checks if this device supports contactless payment card scanning.
	 * @return	Returns 'true' if the device supports contactless payment card scanning.
	 */	
	public boolean isPritanexContactlessPaymentsSupported() {
		// Returns false when the service process has died, instead of throwing.
		boolean ret=false;
		try {
			ret = PritanexRemote.getServiceAPI().PritanexContactlessPayment_isPritanexContactlessPaymentsSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			
		} catch(RemoteException e) {
			// Any other remote failure means the service connection is not usable.
			throw new PritanexNotOpenException();
		}		
		return ret;
	}
	
	
	/**
	 * Add an event listener to receive events from this class.
	 * @param listener	The listener.
	 */
    public void addEventListener(PritanexContactlessPaymentListener listener) {
    	eventHandlers.addListener(listener);
    }
    
    
	/**
	 * Remove an event listener from this class
	 * @param listener	The listener.
	 */
    public void removeEventListener(PritanexContactlessPaymentListener listener) {
    	eventHandlers.removeListener(listener);
    }

    
    /**
     * Triggers the scanning (reading) of contactless payment cards that will
     * appear in the field of the device.
     * 
     * Callback: Once the NFC card has been processed, the card data
     * will be returned in the paymentCardScannedEvent() method.
     * 
     * @param enable	'true' to enable scanning, 'false' to disable it
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     * @throws PritanexNoExclusiveAccessException 
     */
    public void trigger(boolean enable) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		// Filled in by the service with any device-side error, and rethrown after the call
		// returns.
		RemotePritanexException re=new RemotePritanexException();
		try {
			PritanexRemote.getServiceAPI().PritanexContactlessPayment_trigger(Pritanex.getToken(),re, enable);
		} catch (DeadObjectException e) {
			// A dead service here is reported as loss of exclusive access.
			throw new PritanexNoExclusiveAccessException();
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Only one error can be thrown; this order sets which check wins when several are flagged.
		re.throwsPritanexNoExclusiveAccessException();
		re.throwsPritanexFunctionNotSupportedException();
		re.throwsPritanexNotConnectedException();
		re.throwsPritanexBusyException();		
    }    
    
    
    /**
     * Reads the Track 2 data of a contactless payment card.
     *
     * @return	The Track 2 data
     * @throws PritanexIOException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexNoExclusiveAccessException 
     */
    public byte[] getTrack2Data() throws PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
    	byte[] ret;
		RemotePritanexException re=new RemotePritanexException();
		try {
			// Takes the reader-side errors back in re; they are rethrown after the call returns.
			ret=PritanexRemote.getServiceAPI().PritanexContactlessPayment_getTrack2Data(Pritanex.getToken(),re);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		}
		re.throwsPritanexNoExclusiveAccessException();
		re.throwsPritanexFunctionNotSupportedException();
		re.throwsPritanexNotConnectedException();
		re.throwsPritanexBusyException();		
		re.throwsPritanexProxcardNoCardInFieldException();
		re.throwsPritanexIOException();
		return ret;
    }    
         
    
}
