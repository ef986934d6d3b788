/*
 * Used when no proxcard module is fitted: each override does nothing or returns an empty value, no
 * card is ever reported, and isProxcardSupported returns false so trigger refuses to scan.
 */
package com.pritanex;

class ProxcardNone extends ProxcardTechnology {
	String getModelSuffix() { return ""; }
	String getDebugName() { return "ProxcardNone"; }
	void updatePrefs() throws PritanexNotConnectedException { }
	protected void dispose() { }
	void handleStatusChange(byte[] status, boolean finalChange) { }
	protected byte[] getEnterPassthroughCommand() { return null; }
	int getModelModuleNumber() { return 0x00; }

	protected void startScanning() { }
	protected void stopScanning() { }
	protected boolean checkForReceivedProxcard(PritanexProxcardDataType proxcardData) { return false; }
	public boolean isProxcardSupported() { return false; }
}
