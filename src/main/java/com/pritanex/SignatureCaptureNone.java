/*
 * Signature capture technology that reports no support; every hook does nothing, and
 * getEnterPassthroughCommand returns null.
 */
package com.pritanex;

// SignatureCaptureTechnology that doesn't support signature capture
class SignatureCaptureNone extends SignatureCaptureTechnology {

	@Override
	public boolean isSignatureCaptureSupported() {
		return false;
	}

	@Override
	String getDebugName() {
		return "SignatureCaptureNone";
	}
	
	void updatePrefs() throws PritanexNotConnectedException { }
	protected void dispose() { }
	void handleStatusChange(byte[] filledStatus, boolean notifyOnly) { }
	protected byte[] getEnterPassthroughCommand() { return null; }
	
}
