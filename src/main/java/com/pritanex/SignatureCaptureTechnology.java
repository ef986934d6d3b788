/*
 * Base class for signature-capture modules. The capture operations throw
 * PritanexFunctionNotSupportedException unless a subclass overrides them. The four dispatch
 * helpers each wrap one callback method in a RemotePritanexEventRunner and pass it to the service
 * API's dispatchRemotePritanexEvent. Subclasses call these helpers to report start, stop,
 * pen-point and pen-up events.
 */
package com.pritanex;

import android.graphics.Bitmap;
import android.os.RemoteException;

abstract class SignatureCaptureTechnology extends Technology {
	@Override
	String getModelSuffix() {
		return "";
	}

	public abstract boolean isSignatureCaptureSupported();
	/**
	 * Subclasses that support capture override startCapture, getSignatureBitmap and stopCapture
	 * together.
	 */
	protected void startCapture() throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException {
		throw new PritanexFunctionNotSupportedException();
	}
	protected Bitmap getSignatureBitmap() throws PritanexFunctionNotSupportedException {
		throw new PritanexFunctionNotSupportedException();
	}
	protected void stopCapture() throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException {
		throw new PritanexFunctionNotSupportedException();
	}

	protected void dispatchStartEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() {
					@Override
					public void run(IPritanexCallback callback)
							throws RemoteException {
						callback.signatureCapture_startedEvent();
					}
				});
	}

	protected void dispatchStopEvent() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() {
					@Override
					public void run(IPritanexCallback callback)
							throws RemoteException {
						callback.signatureCapture_stoppedEvent();
					}
				});

	}

	/**
	 * The array handed to the callback is the one passed in here.
	 */
	protected void dispatchPenPoints(
			final PritanexSignatureCapturePoint[] points) {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() {
					@Override
					public void run(IPritanexCallback callback)
							throws RemoteException {

						callback.signatureCapture_penPointsEvent(points);
					}
				});
	}

	protected void dispatchPenUp() {
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() {
					@Override
					public void run(IPritanexCallback callback)
							throws RemoteException {
						callback.signatureCapture_penUpEvent();
					}
				});
	}
}
