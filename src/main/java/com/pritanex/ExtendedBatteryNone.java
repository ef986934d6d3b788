/*
 * Models a device with no extended battery: it reports the feature as unsupported, returns an
 * empty model suffix, ignores preference updates and status data, and releases nothing on dispose.
 * Reading or setting the mode throws PritanexFunctionNotSupportedException.
 */
package com.pritanex;

/**
 * Subclass of ExtendedBatteryTechnology for devices that do not have an
 * extended battery technology.
 */
class ExtendedBatteryNone extends ExtendedBatteryTechnology{

	protected ExtendedBatteryNone() {
	}

	@Override
	protected void dispose() {
		// Do nothing.
	}

	@Override
	String getModelSuffix() {
		return "";
	}

	@Override
	String getDebugName() {
		return "ExtendedBatteryNone";
	}

	@Override
	public boolean isExtendedBatterySupported() {
		return false;
	}

	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		// Do nothing.
	}

	@Override
	void handleStatusChange(byte[] data, boolean broadcast) {
		// Do nothing.
	}

	@Override
	public void setMode(int mode) throws PritanexBusyException,
			PritanexNotConnectedException, PritanexFunctionNotSupportedException {
		throw new PritanexFunctionNotSupportedException();
	}

	@Override
	public int getMode() throws PritanexBusyException,
			PritanexNotConnectedException, PritanexFunctionNotSupportedException,
			PritanexIOException {
		throw new PritanexFunctionNotSupportedException();
	}
}
