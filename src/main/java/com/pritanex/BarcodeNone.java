/*
 * Does-nothing engine for model module number 0: it reports no barcode, imager or OCR support,
 * never yields a barcode, and its engine, preference and status hooks are empty.
 */
package com.pritanex;

class BarcodeNone extends BarcodeTechnology
{
	@Override
	int getModelModuleNumber()
	{
		return 0;
	}

	@Override
	public boolean isBarcodeSupported()
	{
		return false;
	}

	@Override
	public boolean isImagerSupported()
	{
		return false;
	}

	@Override
	public boolean isOCRSupported()
	{
		return false;
	}

	@Override
	protected boolean checkForReceivedBarcode(BarcodeDataType barcodeData)
			throws PritanexNotConnectedException, PritanexBusyException
	{
		// barcodeData is left untouched, so each poll reports no scan.
		return false;
	}

	@Override
	protected void turnOnEngine() throws PritanexNotConnectedException, PritanexBusyException {}

	@Override
	protected void turnOffEngine() throws PritanexNotConnectedException, PritanexBusyException {}

	@Override
	void updatePrefs() throws PritanexNotConnectedException {}
	
	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {}

	@Override
	String getDebugName()
	{
		return "BarcodeNone";
	}

	@Override
	protected byte[] getEnterPassthroughCommand()
	{
		// Returns null rather than an empty array, as there is no passthrough entry command.
		return null;
	}


}
