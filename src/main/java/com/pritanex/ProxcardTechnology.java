/*
 * Base for proxcard modules. trigger starts or stops one background scan thread, which enters
 * passthrough, starts the subclass scan and polls checkForReceivedProxcard. Polling ends when a
 * card arrives, the timeout preference passes or the thread is stopped. Results reach remote
 * clients as callback events dispatched through the service API. Subclasses supply the start, stop
 * and poll steps and say whether scanning is supported.
 */
package com.pritanex;

import android.os.RemoteException;

abstract class ProxcardTechnology extends Technology {
	/**
	 * The thread is created once and restarted by trigger. PritanexBusyException and
	 * PritanexNotConnectedException end a run quietly, and the finally block still turns the
	 * orange LED off, sends the stopped event and leaves passthrough.
	 */
	private final RestartableThread scanThread =
		new RestartableThread() {
			public void run() {
				PritanexProxcardDataType proxcardData = new PritanexProxcardDataType();
				boolean cardFound = false;
				try {
					enterPassthrough();
					PritanexBase.turnOnOrangeLED();
					startScanning();
					dispatchTriggeredEvent();
					TickTimer t = new TickTimer();
					long timeout = PritanexBase.instance.getIntPreference("PritanexProxcardPreferences.scanTimeoutInt 5000");
					while (true) {
						// Checked on each 50 ms pass, so stopThread ends the loop without a card
						// or a timeout.
						if (!scanThread.isThreadStillRunning())
							return;
						Util.sleep(50);
						if (checkForReceivedProxcard(proxcardData)) {
							PritanexBase.turnOnBlueLED();
							stopScanning();
							if (PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.vibrateOnScanBool true"))
								Util.vibrate();
							if (PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.beepOnScanBool true"))
								Util.beep();
							cardFound = true;
							return;
						}
						// The timeout counts from just after scanning starts.
						if (t.get() > timeout) {
							stopScanning();
							dispatchTimeoutEvent();
							return;
						}
					}
				} catch (PritanexBusyException e) {
				} catch (PritanexNotConnectedException e) {
				} finally {
					try {
						PritanexBase.turnOffOrangeLED();
					} catch (PritanexNotConnectedException e) { }
					dispatchStoppedEvent();
					exitPassthrough();
					// The scanned event goes out last, after the stopped event and the passthrough
					// exit.
					if (cardFound)
						dispatchScannedEvent(proxcardData);
				}
			}
		};
	String getModelSuffix() { return ""; }
	protected void dispose() {
		scanThread.stopThread();
	}
	
	
	abstract int getModelModuleNumber();
	
	
	final protected void dispatchTriggeredEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() { 
					public void run(IPritanexCallback callback) throws RemoteException {
						callback.proxcardTriggeredEvent();
					}
				});
	}
	final protected void dispatchScannedEvent(final PritanexProxcardDataType data) {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() { 
					public void run(IPritanexCallback callback) throws RemoteException {
						callback.proxcardScannedEvent(data.uid, data.type);
					}
				});
	}
	final protected void dispatchTimeoutEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() { 
					public void run(IPritanexCallback callback) throws RemoteException {
						callback.proxcardTimeoutEvent();
					}
				});
	}
	final protected void dispatchStoppedEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() { 
					public void run(IPritanexCallback callback) throws RemoteException {
						callback.proxcardStoppedEvent();
					}
				});
	}
	public void trigger(boolean mode)
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		if (!isProxcardSupported())
			throw new PritanexFunctionNotSupportedException();
		// Only a change of state acts, so starting while already running or stopping while idle is
		// ignored. Exclusive access is taken before the thread starts.
		if (mode != scanThread.isThreadStillRunning()) {
	    	if (mode) {
	    		PritanexBase.acquireExclusiveAccess(this);
	    		scanThread.startThread("proxcard scan thread");
	    	}
	    	else {
	    		scanThread.stopThread();
	    	}
		}
	}
	/**
	 * Default rendering is plain hex; ProxcardEprox replaces it with a decoded form.
	 */
	public String formatAsString(byte[] data) throws PritanexNotConnectedException {
		PritanexBase.throwsPritanexNotConnectedException();
		return PritanexUtil.getHexString(data);
	}
	protected abstract void startScanning() throws PritanexBusyException, PritanexNotConnectedException;
	protected abstract void stopScanning() throws PritanexBusyException, PritanexNotConnectedException;
	protected abstract boolean checkForReceivedProxcard(PritanexProxcardDataType proxcardData) throws PritanexBusyException, PritanexNotConnectedException;
	public abstract boolean isProxcardSupported();
}
