package com.pritanex;

import android.os.RemoteException;

abstract class BarcodeTechnology extends Technology {
	
	/**
	 * This thread runs one scan: it turns the engine on, polls every 50 ms until a barcode
	 * arrives, the timeout expires or the thread is stopped, and then cleans up.
	 */
	protected final RestartableThread scanThread = new RestartableThread() {
		@Override
		public void run() {
			final BarcodeDataType barcodeData = new BarcodeDataType();
			long timeout;

			try {
				try {
					long scanStartTime;
					enterPassthrough();
					PritanexBase.turnOnOrangeLED();
					turnOnEngine();
					dispatchTriggeredEvent();
					scanStartTime = System.currentTimeMillis();
					// The timeout is in milliseconds, with a default of 5000, and it counts from
					// after the triggered event.
					timeout = PritanexBase.instance.getIntPreference(
							"PritanexBarcodePreferences.scanTimeoutInt 5000");
					while(scanThread.isThreadStillRunning()) {
						Util.sleep(50L);
						if(checkForReceivedBarcode(barcodeData)) {
							turnOffEngine();
							PritanexBase.turnOnBlueLED();
							if(PritanexBase.instance.getBoolPreference(
									"PritanexBarcodePreferences.vibrateOnScanBool true")) {
								Util.vibrate();
							}
							if(PritanexBase.instance.getBoolPreference(
									"PritanexBarcodePreferences.beepOnScanBool true")) {
								Util.beep();
							}							
							// Returning from here still runs the finally block, which delivers the
							// scanned event.
							return;
						}
						if(System.currentTimeMillis() - scanStartTime > timeout) {
							dispatchTimeoutEvent();
							return;
						}
					}
				} catch(PritanexNotConnectedException e) {
				} finally {
					try {
						turnOffEngine();
						PritanexBase.turnOffOrangeLED();
						exitPassthrough();
						if(barcodeData.barcode.length() != 0) {
							dispatchScannedEvent(barcodeData);
						}
					} catch(PritanexNotConnectedException e) {
					} catch(PritanexBusyException e2) {}
					scanThread.stopThread();
					dispatchStoppedEvent();
				}
			} catch(PritanexBusyException e) {
			}
		}
	};
	
	@Override
	String getModelSuffix() {
		return "";
	}
	
	@Override
	protected void dispose() {
		scanThread.stopThread();
	}
	
	protected final void dispatchTriggeredEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
			@Override
			public void run(IPritanexCallback callback) throws RemoteException {
				callback.barcodeTriggeredEvent();
			}
		});
	}
	
	/**
	 * Post-processing changes barcodeData before the callback reads it, so listeners get the
	 * converted text.
	 */
	protected final void dispatchScannedEvent(final BarcodeDataType barcodeData) {
		BarcodePostProcess.postProcessBarcodeData(barcodeData);
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
			@Override
			public void run(IPritanexCallback callback) throws RemoteException {
				callback.barcodeScannedEvent(barcodeData.barcode, barcodeData.symbology);
			}
		});
	}
	
	protected final void dispatchTimeoutEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
			@Override
			public void run(IPritanexCallback callback) throws RemoteException {
				callback.barcodeTimeoutEvent();
			}
		});
	}
	
	protected final void dispatchStoppedEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
			@Override
			public void run(IPritanexCallback callback) throws RemoteException {
				callback.barcodeStoppedEvent();
			}
		});
	}

	/**
	 * Start or stop a barcode scan. With mode true a scan thread is started that fires the
	 * barcode triggered event, then the scanned or timeout event as appropriate, and finally
	 * the stopped event. With mode false a running scan is stopped. Calls that do not change
	 * the scanning state do nothing.
	 *
	 * <br><br>
	 * <b>Note:</b> Barcode trigger is only supported by certain models, others throw a <b><i>PritanexFunctionNotSupportedException</i></b>.
	 * It is recommended to use one of the isXXXSupported methods to avoid errors.
	 * 
	 * */
	public void trigger(boolean mode)
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		if(!isBarcodeSupported()) {
			throw new PritanexFunctionNotSupportedException();
		}
		// The state check and the start or stop happen under the PritanexBase lock, so two
		// concurrent triggers cannot both start a thread.
		synchronized(PritanexBase.instance) {
			if(mode != scanThread.isThreadStillRunning()) {
				if(mode) {
					// Exclusive access is acquired before the thread starts. If it throws
					// PritanexBusyException, no scan starts.
					PritanexBase.acquireExclusiveAccess(this);
					scanThread.startThread("barcode scan thread");
				} else {
					// The orange LED is turned off at once on a manual stop. The thread's finally
					// block turns it off again.
					PritanexBase.turnOffOrangeLED();
					scanThread.stopThread();
				}
			}
		}
	}

	/**
	 * Take a photo and return the result.
	 * 
	 * @return This function takes a photo and returns a byte array containing the
	 *         JPeG image data.
	 * 
	 * <br><br>
	 * <b>Note:</b> Imaging is only supported by certain models, others throw a <b><i>PritanexFunctionNotSupportedException</i></b>.
	 * It is recommended to use one of the isXXXSupported methods to avoid errors.
	 */
	public byte[] takePhoto()
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		PritanexBase.throwsPritanexNotConnectedException();
		throw new PritanexFunctionNotSupportedException();
	}

	/**
	 * Scan the OCR Text.
	 * 
	 * @param lights If true, it will turn on the flash (or torch) to light up the text.
	 * If false, will not use any additional flash to improve readings.
	 * @param type Type of OCR scan.
	 * 
	 * @return The scanned data.
	 * 
	 * <br><br>
	 * <b>Note:</b> OCR scan is only supported by certain models, others throw a <b><i>PritanexFunctionNotSupportedException</i></b>.
	 * It is recommended to use one of the isXXXSupported methods to avoid errors.
	 * 
	 */
	public String scanOCR(boolean lights, String type) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		throw new PritanexFunctionNotSupportedException();
	}

	/**
	 * Presentation Mode. Presentation Mode allows the pritanex to scan barcodes automatically when
	 * present without the need to press the trigger.
	 * 
	 * @param enable Turn on or off presentation mode.
	 * 
	 * <br><br>
	 * <b>Note:</b> Presentation Mode is only supported by certain models, others throw a <b><i>PritanexFunctionNotSupportedException</i></b>.
	 * It is recommended to use one of the isXXXSupported methods to avoid errors.
	 * 
	 */
	public void presentationMode(boolean enable) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		throw new PritanexFunctionNotSupportedException();
	}

	public abstract boolean isBarcodeSupported();

	/**
	 * Check if this device and SPP version supports ocr scanning.
	 *
	 * @return true if this device and SPP support ocr scanning.
	 */
	public abstract boolean isOCRSupported();

	/**
	 * Check if this device and SPP version supports imaging (taking photos).
	 *
	 * @return true if this device and SPP support imaging.
	 */
	public abstract boolean isImagerSupported();
	
	protected abstract void turnOnEngine() throws PritanexNotConnectedException, PritanexBusyException;
	
	protected abstract void turnOffEngine() throws PritanexNotConnectedException, PritanexBusyException;
	
	protected abstract boolean checkForReceivedBarcode(BarcodeDataType barcodeData) throws PritanexNotConnectedException, PritanexBusyException;
	
	abstract int getModelModuleNumber();
}
