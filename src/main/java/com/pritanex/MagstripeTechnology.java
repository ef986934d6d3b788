package com.pritanex;

import android.os.RemoteException;

/**
 * MagstripeTechnology class for the Magnetic Strip Technology (MST).
 * This is an abstract class used to create concrete subclasses for
 * each MST type (e.g. none, Magtek)
 */
abstract class MagstripeTechnology extends Technology {
	// Used to dispatch events with decoded magstripe track data
	protected void dispatchMagstripeReadEvent(final byte[] track1,
			final byte[] track2, final byte[] track3) {
		// The track arrays are captured by the runner and passed to the callback as given.
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() {
					@Override
					public void run(IPritanexCallback callback)
							throws RemoteException {
						Logging.log("callback magstripe read");
						Logging.log("track 1: "
								+ PritanexUtil.getHexString(track1));
						Logging.log("track 2: "
								+ PritanexUtil.getHexString(track2));
						Logging.log("track 3: "
								+ PritanexUtil.getHexString(track3));
						callback.magstripe_magstripeReadEvent(track1, track2,
								track3);
					}
				});
	}

	// Used to dispatch events with raw magstripe track data
	protected void dispatchMagstripeRawReadEvent(final byte[] track1,
			final byte[] track2, final byte[] track3) {

		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
				new RemotePritanexEventRunner() {
					@Override
					public void run(IPritanexCallback callback)
							throws RemoteException {
						Logging.log("callback magstripe raw read");
						// Errors from the raw callback are logged and not rethrown, unlike the
						// decoded-read dispatch.
						try {
							callback.magstripe_magstripeRawReadEvent(track1,
									track2, track3);
						} catch (Throwable t) {
							Logging.log("when trying to call magstripe_magstripeRawReadEvent:"
									+ t.toString());
						}
					}
				});

	}

	abstract int getModelModuleNumber();

	// Returns true if magstripe reading is supported
	public abstract boolean isMagstripeSupported();
}
