/*
 * Routes the generic Comms operations to one of several CommsModule instances, chosen by the index
 * that CommsSelector reports. An index of -1 means none is selected: sends then throw
 * PritanexNotConnectedException and isConnected returns false. Pause, resume and close are passed
 * on to each non-null module.
 */
package com.pritanex;

import android.content.Context;

class CommsArbitrator extends Comms {
	public final CommsEventHandler eventHandler;
	public final CommsSelector commsSelector;
	private final CommsModule[] communicators;

	CommsArbitrator(Context context, CommsEventHandler eventHandler) {
		super(eventHandler);

		this.eventHandler = eventHandler;
		if (this.eventHandler == null) {
			throw new NullPointerException();
		}

		// The selector must exist before getModuleList is called, and the indices from getSelector
		// are used directly as positions in this array.
		this.commsSelector = new CommsSelector(context, this);

		// Get the different communication modules
		this.communicators = commsSelector.getModuleList();
	}

	/**
	 * Pauses every module except the one at index exclude; with -1 or an index out of range, every
	 * module is paused.
	 */
	protected void pauseInstancesOtherThan(int exclude) {
		for (int i = 0; i < communicators.length; i++) {
			if (i == exclude) {
				continue;
			}

			if (communicators[i] != null) {
				communicators[i].pauseImpl();
			}
		}
	}

	protected void resumeInstances() {
		for (int i = 0; i < communicators.length; i++) {
			if (communicators[i] != null) {
				communicators[i].resumeImpl();
			}
		}
	}

	/*
	 * Implement abstract functions from Comms
	 */

	@Override
	protected boolean isConnected() {
		int target = commsSelector.getSelector();
		return target == -1 ? false : communicators[target].isConnected();
	}

	@Override
	protected void sendImpl(byte... data) throws PritanexNotConnectedException {
		int target = commsSelector.getSelector();
		if (target == -1) {
			throw new PritanexNotConnectedException();
		}

		communicators[target].sendImpl(data);
	}

	@Override
	protected void sendImmediateImpl(byte... data) throws PritanexNotConnectedException {
		int target = commsSelector.getSelector();
		if (target == -1) {
			throw new PritanexNotConnectedException();
		}

		// Both send paths call the module's sendImpl.
		communicators[target].sendImpl(data);
	}

	@Override
	protected void closeImpl() {
		// Close all modules
		for (int i = 0; i < communicators.length; i++) {
			if (communicators[i] != null) {
				communicators[i].closeImpl();
			}
		}
		// Set selector to none
		commsSelector.setSelector(-1);
		// Resume all modules
		resumeInstances();
	}

	@Override
	protected void pauseImpl() {
		for (int i = 0; i < communicators.length; i++) {
			if (communicators[i] != null) {
				communicators[i].pauseImpl();
			}
		}
	}

	@Override
	protected void resumeImpl() {
		for (int i = 0; i < communicators.length; i++) {
			if (communicators[i] != null) {
				communicators[i].resumeImpl();
			}
		}
	}

}
