package com.pritanex;

/**
 * Driver for the engine with module number 5. It decodes only barcodes. Data comes back as raw
 * passthrough text with no symbology information.
 */
class BarcodeMetrologicIS4920 extends BarcodeTechnology
{

	@Override
	int getModelModuleNumber()
	{
		return 5;
	}

	@Override
	public boolean isBarcodeSupported()
	{
		return true;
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
		// Decoded data comes back in passthrough format
		boolean received = false;
		
		// Check to see if we have data received
		byte[] rec = PritanexBase.readPassthroughUntilSilent(this, 0, 50);
		
		// An empty read means nothing was scanned, so barcodeData is left untouched.
		if (rec.length != 0)
		{
			// Convert the returned bytes into a string
			String barcode = new String(rec);
			
			
			// The CR LF terminator is stripped only when both bytes are present at the end. A lone
			// CR or LF stays in the barcode.
			if (barcode.endsWith("\r\n"))
			{
	            // remove the last \r\n 
				barcode = barcode.substring(0, barcode.length() - 2);
			}
			
			barcodeData.barcode = barcode;
			// The engine reports no symbology, so every scan is tagged 90, the same value used for
			// unrecognised types elsewhere.
			barcodeData.symbology = 90;
				
			received = true;
		}
		
		return received;
	}

	@Override
	protected void turnOnEngine() throws PritanexNotConnectedException, PritanexBusyException
	{
		// $72 $01 turns the laser on
		PritanexBase.send(this, (byte) 'r', (byte) 0x01);
	}

	@Override
	protected void turnOffEngine() throws PritanexNotConnectedException, PritanexBusyException
	{
		PritanexBase.send(this, (byte) 'r', (byte) 0x00);
	}

	@Override
	String getDebugName()
	{
		return "BarcodeMetrologicIS4920";
	}
	
	@Override
	void updatePrefs() throws PritanexNotConnectedException
	{
		// Settings on this barcode engine do not take immediate effect. 
		// A stop/start moves things along, but we still need a 6 second delay.
		try
		{
			// Settings do not take effect until the laser is cycled. The laser is switched on for
			// 100 ms, switched off, then the engine is given 6 seconds before passthrough is left.
			enterPassthrough();
			PritanexBase.send(this, (byte) 'r', (byte) 0x01);
			Util.sleep(100);
			PritanexBase.send(this, (byte) 'r', (byte) 0x00);
			Util.sleep(6000);
			
			exitPassthrough();
		}
		catch (PritanexBusyException e) {}
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange)
	{
		// Do nothing so we don't leave the laser turned on
	}

	@Override
	protected byte[] getEnterPassthroughCommand()
	{
		return new byte[] {(byte) 'k'};
	}

}
