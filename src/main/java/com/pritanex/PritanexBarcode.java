package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * <p>This class allows you to control the barcode scanner / camera.
 * <br>
 * <p>This is a singleton class - call PritanexBarcode.getInstance().
 */
public final class PritanexBarcode {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static final PritanexBarcode instance = new PritanexBarcode();
	/**
	 * Static rather than per instance, so every listener added through the singleton shares one
	 * list used by the dispatch methods.
	 */
	private static final EventListenerList<PritanexBarcodeListener> eventHandlers = new EventListenerList<PritanexBarcodeListener>();

	/**
	 * Called from inside the package when the service reports an event; each dispatch hands the
	 * event to every registered listener.
	 */
	static void dispatchTriggeredEvent(){
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
      public void run(PritanexBarcodeListener e) {
      	e.barcodeTriggeredEvent();
      }
    });
	}

	/**
	 * Parameters are final so the anonymous runner can capture them for each listener.
	 */
	static void dispatchScannedEvent(final String barcode, final int symbologyType){
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
      public void run(PritanexBarcodeListener e) {
      	e.barcodeScannedEvent(barcode, symbologyType);
      }
    });
	}

	static void dispatchTimeoutEvent(){
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
      public void run(PritanexBarcodeListener e) {
      	e.barcodeTimeoutEvent();
      }
    });
	}

	static void dispatchStoppedEvent(){
		eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
      public void run(PritanexBarcodeListener e) {
      	e.barcodeScanningStopped();
      }
    });
	}

	private PritanexBarcode() {

	}

	/**
	 * Gets the singleton.
	 *
	 * @return Returns a reference to the singleton.
	 */
	public static PritanexBarcode getInstance() {
		return instance;
	}

	/**
	 * Add an event listener
	 *
	 * @param listener the listener to add
	 */
	public void addEventListener(PritanexBarcodeListener listener) {
		eventHandlers.addListener(listener);
	}

	/**
	 * Remove an event listener
	 *
	 * @param listener the listener to remove
	 */
	public void removeEventListener(PritanexBarcodeListener listener) {
		eventHandlers.removeListener(listener);
	}

	/**
	 * Determines if this device supports barcode scanning.
	 * @return True if barcode scanning is supported.
	 */
	public boolean isBarcodeSupported(){
		// Stays false when the service has died, so callers see "unsupported" rather than an
		// exception.
		boolean ret = false;
		try {
			ret = PritanexRemote.getServiceAPI().Barcode_isBarcodeSupported(Pritanex.getToken());
		} catch(DeadObjectException doe){
			// The service is gone; report as unsupported.
		} catch (RemoteException e) {
			// Any other remote failure is reported as the SDK not being open.
			throw new PritanexNotOpenException();
		}

		return ret;
	}

	/**
	 * Determines if this device supports an imager / camera.
	 * @return True if an imager is supported.
	 */
	public boolean isImagerSupported(){
		boolean ret = false;
		try {
			ret = PritanexRemote.getServiceAPI().Barcode_isImagerSupported(Pritanex.getToken());
		} catch(DeadObjectException doe){
			// The service is gone; report as unsupported.
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

		return ret;
	}

	/**
	 * Determines if this device supports OCR.
	 * @return True if OCR operations are supported.
	 */
	public boolean isOCRSupported(){
		boolean ret = false;
		try {
			ret = PritanexRemote.getServiceAPI().PritanexBarcode_isOCRSupported(Pritanex.getToken());
		} catch(DeadObjectException doe){
			// The service is gone; report as unsupported.
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

		return ret;
	}

	/**
	 * Starts or stops triggering the barcode scan.
	 * @param enable If true, triggers the scan. If false, stops scanning.
	 * @throws PritanexFunctionNotSupportedException Thrown if the app does not support scanning.
	 * @throws PritanexNotConnectedException 	Thrown if the device is not connected.
	 */
	public void trigger(boolean enable) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException{
		// The service fills in this holder instead of throwing across the process boundary; it is
		// checked only after the call returns.
		RemotePritanexException pritanexException = new RemotePritanexException();
		try {
			PritanexRemote.getServiceAPI().Barcode_trigger(Pritanex.getToken(), pritanexException, enable);
		} catch(DeadObjectException doe){
			// In the action calls a dead service is reported as lost exclusive access, unlike the
			// query calls, which return false.
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

		// The order of these checks sets which error the caller sees when the service reports more
		// than one.
		pritanexException.throwsPritanexNoExclusiveAccessException();
		pritanexException.throwsPritanexFunctionNotSupportedException();
		pritanexException.throwsPritanexNotConnectedException();
		pritanexException.throwsPritanexBusyException();
	}

	/**
	 * Captures a new photo.
	 * @return Image data captured.
	 * @throws PritanexFunctionNotSupportedException Thrown if the app does not support taking photos.
	 * @throws PritanexNotConnectedException Thrown if the device is not connected.
	 * @throws PritanexNoExclusiveAccessException Thrown if you do not have permission to make this call.
	 */
	public byte[] takePhoto() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException, PritanexIOException {
		RemotePritanexException pritanexException = new RemotePritanexException();
		byte[] ret;
		try {
			ret = PritanexRemote.getServiceAPI().Barcode_takePhoto(Pritanex.getToken(), pritanexException);
		} catch(DeadObjectException doe){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

		pritanexException.throwsPritanexNoExclusiveAccessException();
		pritanexException.throwsPritanexFunctionNotSupportedException();
		pritanexException.throwsPritanexNotConnectedException();
		pritanexException.throwsPritanexBusyException();
		// The return value is only handed back when none of the reported errors was set.
		pritanexException.throwsPritanexIOException();

		return ret;
	}

	/**
	 * Scans optical text.
	 * @param lights -- Lights flag passed to the service.
	 * @param type -- The type of text to scan.
	 * @return The text read by the service.
	 * @throws PritanexFunctionNotSupportedException Thrown if the app does not support scanning optical text.
	 * @throws PritanexNotConnectedException Thrown if the device is not connected.
	 * @throws PritanexNoExclusiveAccessException Thrown if you do not have permission to make this call.
	 */
	public String scanOCR(boolean lights, String type) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		RemotePritanexException pritanexException = new RemotePritanexException();

		String ret;
		try {
			// The lights flag and type string are passed to the service unchanged; this method
			// does not check them.
			ret = PritanexRemote.getServiceAPI().PritanexBarcode_scanOCR(Pritanex.getToken(), pritanexException, lights, type);
		} catch(DeadObjectException doe){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

		pritanexException.throwsPritanexNoExclusiveAccessException();
		pritanexException.throwsPritanexFunctionNotSupportedException();
		pritanexException.throwsPritanexNotConnectedException();
		pritanexException.throwsPritanexBusyException();

		return ret;
	}

	/**
	 * Enables or disables "Presentation mode."
	 * 
	 * @param enable - If true, enables presentation mode.  If false, disables presentation mode.
	 */
	public void presentationMode(boolean enable) throws PritanexNoExclusiveAccessException, PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException{
		RemotePritanexException pritanexException = new RemotePritanexException();
		
		try {
			PritanexRemote.getServiceAPI().PritanexBarcode_presentationMode(Pritanex.getToken(), pritanexException, enable);
		} catch(DeadObjectException doe){
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}

		pritanexException.throwsPritanexNoExclusiveAccessException();
		pritanexException.throwsPritanexFunctionNotSupportedException();
		pritanexException.throwsPritanexNotConnectedException();
		pritanexException.throwsPritanexBusyException();	
	}
}
