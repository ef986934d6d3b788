package com.pritanex;

/**
 * Driver for the engine with module number 4. It talks to the engine through passthrough menu
 * commands, each framed as SYN 'M' CR, body, then a footer.
 */
public class BarcodeN4300Laser extends BarcodeTechnology
{
	private final static byte ACK = 0x06;
	private final static byte NACK = 0x15;
	private final static byte CR = 0x0d;
	private final static byte SYN = 0x16;
	/**
	 * A command ending in "!" changes only the running settings, while one ending in "." is stored
	 * in EEPROM.
	 */
	private final static String menuCommandFooterVolatile = "!";
	private final static String menuCommandFooterEeprom = ".";
	private final static String menuCommandHeader = new String(new byte[] {SYN, (byte) 'M', CR});

	@Override
	int getModelModuleNumber()
	{
		return 4;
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
	
	private boolean wakeupEngine() throws PritanexNotConnectedException, PritanexBusyException
	{
		// Keep querying the engine until it gives the expected response, or the retries run out.
		int retry = 30;
		
		// The pre-decrement allows at most 29 queries. retry only reaches 0 when every attempt
		// fails, because a match breaks out with retry at 1 or more.
		while (--retry > 0)
		{
			PritanexBase.purge(this);

			// Query the baud rate setting
			PritanexBase.sendPassthrough(this, (menuCommandHeader + "232BAD?" + menuCommandFooterVolatile).getBytes());
			Util.sleep(100);
			byte[] rec = PritanexBase.read(this, 0);
			
			// Have we got the expected response - when it's correct we'll receive
			// 0xd1, "232BAD9", ACK, "!"
			if (Util.compareArrays(rec, new byte[] {(byte) 0xd1, 0x32, 0x33, 0x32, 0x42, 0x41, 0x44, 0x39, 0x06, 0x21}))
			{
				break;
			}
		}

		// Purging here discards any late replies so they are not taken for barcode data.
		PritanexBase.purge(this);

		// Returns true only when the expected reply was seen.
		return retry != 0;
	}

	@Override
	protected boolean checkForReceivedBarcode(BarcodeDataType barcodeData)
			throws PritanexNotConnectedException, PritanexBusyException
	{
		// Check to see if we have data received
		byte[] data = PritanexBase.read(this, 0);
		
		if (data == null)
		{
			return false;
		}

		// A barcode arrives as a packet starting d1 16 fe, followed by a 4 byte little endian length and 0d.
		// The packet may be split over several reads, each of which starts with d1.
		
		// Check that there is enough data for the packet header
		if (data.length < 8)
		{
			return false;
		}
		
		if (Util.unsigned(data[0]) != 0xd1)
		{
			return false;
		}
		
		// Check to see if we have part of the linear barcode data
		if ((data[1] != 0x16) || (Util.unsigned(data[2]) != 0xfe))
		{
			return false;
		}
		
		// The length counts the bytes after the 8 byte header. For example, length bytes 20 00 00
		// 00 give 32, so the full packet is 40 bytes.
		long packetLength = Util.unsigned(data[3]) + Util.unsigned(data[4]) * 256 + Util.unsigned(data[5]) * 256 * 256 + Util.unsigned(data[6]) * 256 * 256 * 256;
		
		// Check to see if we have at least the start of the linear data
		if (Util.unsigned(data[7]) != 0x0d)
		{
			return false;    
		}
		
		// Keep reading until the whole packet has arrived
		byte[] rec;

		// Each pass waits up to 100 ms. An empty read, or a read that does not start with d1,
		// abandons the packet and discards what was collected.
		while (data.length < 8 + packetLength)
		{
			rec = PritanexBase.read(this, 100);
			
			if (rec != null && rec.length > 0)
			{
				// check the first byte, if it's not 0xd1 then it's not a continuation of the laser barcode packet
				if (Util.unsigned(rec[0]) != 0xd1)
				{
					return false;
				}
				
				// OK it might be part of it so append it on
				byte [] newData = new byte[data.length + rec.length - 1];
				
				System.arraycopy(data, 0, newData, 0, data.length);
				// Only the leading d1 marker of a continuation read is dropped. The rest is
				// appended directly after the earlier data.
				System.arraycopy(rec, 1, newData, data.length, rec.length - 1);
				data = newData;
			}
			else
			{
				// If we've not got any more data then we can't be getting a linear barcode after all
				return false;
			}
		}
			
		// Check that there is enough data for a packet
		if (data.length < 22)
		{
			return false;
		}

		if ((data[8] != 0x4d) || (data[9] != 0x53) || (data[10] != 0x47) || (data[11] != 0x47) || (data[12] != 0x45) || (data[13] != 0x54))
		{
			// no 'MSGGET' text so we don't have a barcode
			return false;
		}

		if (Util.unsigned(data[21]) != 0x1d)
		{
			return false;
		}
		
		// Bytes past 8 + packetLength are ignored. With the 40 byte example, the barcode is the 18
		// characters at offsets 22 to 39.
		barcodeData.barcode = new String(data, 22, (int) packetLength + 8 - 22);
		
		int SymbolID = Util.unsigned(data[18]);
		int AimID = Util.unsigned(data[19]);
		int modifier = Util.unsigned(data[20]);
		
		// The IDs are read only after the whole packet has arrived and been checked.
		barcodeData.symbology = translateAimToPritanexSymbology(SymbolID, AimID, modifier);
		return true;
	}

	/**
	 * Maps the engine IDs to a Pritanex symbology code, chosen mainly by the AIM ID. Any AIM ID not
	 * listed gives 90.
	 */
	private int translateAimToPritanexSymbology(int symbolID, int aimID, int symbolMod)
	{
		// The engine reports the symbol ID, AIM ID and modifier of the decoded barcode.
		// These don't match the Pritanex symbology codes so they are translated here.
		// Unrecognised types are reported as 90.
		int symbology = 69;
		
		switch(aimID)
		{
			case '0':
				symbology = 48;
				break;
			case 'A':
				symbology = 75;
				break;
			case 'B':
				symbology = 84;
				break;
			case 'C':
				symbology = 56;

				// A symbol ID of 'j' selects the other type
				if (symbolID == 'j')
				{
					symbology = 66;
				}
				break;
			case 'D':
				symbology = 49;
				break;
			case 'E':
				// A symbol ID of 'E' keeps the initial value
				if (symbolID != 'E')
				{
					if (symbolID == 'c')
					{
						symbology = 65;
					}
					else
					{
						if (symbolMod == '4')
						{
							symbology = 71;
						}
						else
						{
							symbology = 70;
						}
					}
				}
				break;
			case 'F':
				symbology = 67;
				break;
			case 'G':
				symbology = 76;
				break;
			case 'H':
				symbology = 74;
				break;
			case 'I':
				symbology = 73;
				break;
			case 'K':
				symbology = 54;
				break;
			case 'L':
				symbology = 42;

				// A symbol ID of 'R' selects ISBT128
				if (symbolID == 'R')
				{
					symbology = 117;
				}
				break;
			case 'M':
				symbology = 77;
				break;
			case 'N':
				symbology = 90;
				break;
			case 'O':
				// Field 2 of the modifier distinguishes between the types
				symbology = 68;
				if (symbolMod == '4')
				{
					symbology = 72;
				}
				break;
			case 'P':
				symbology = 80;
				break;
			case 'Q':
				symbology = 113;
				break;
			case 'R':
				symbology = 83;
				break;
			// 'R' and 'S' both map to 83.
			case 'S':
				symbology = 83;
				break;
			case 'T':
				symbology = 57;
				break;
			case 'U':
				symbology = 120;
				break;
			case 'X':
				// Various symbologies map to AIM ID X depending on the symbol ID
				if (symbolID == 'A')
				{
					symbology = 97;
				}
				else
				{
					if (symbolID == 'm')
					{
						symbology = 88;
					}
					else
					{
						if (symbolID == 'P')
						{
							symbology = 112;
						}
						else
						{
							symbology = 90;
						}
					}
				}
				break;
			case 'Z':
				symbology = 68;
				break;
			case 'd':
				symbology = 100;
				break;
			case 'e':
				symbology = 82;
				break;
			case 'z':
				symbology = 122;
				break;
				
			default:
				symbology = 90;
				break;
		}
		
		return symbology;
	}
	
	@Override
	protected void turnOnEngine() throws PritanexNotConnectedException, PritanexBusyException
	{
		PritanexBase.sendPassthrough(this, (byte) SYN, (byte) 0x54, (byte) 13);
	}

	@Override
	protected void turnOffEngine() throws PritanexNotConnectedException, PritanexBusyException
	{
		PritanexBase.sendPassthrough(this, (byte) SYN, (byte) 0x55, (byte) 13);
	}

	@Override
	String getDebugName()
	{
		return "BarcodeN4300Laser";
	}

	/**
	 * Checks the stored RS232 timeout values and rewrites them to EEPROM only when the reply
	 * differs. This avoids an EEPROM write on every update.
	 */
	void checkEepromSettings() throws PritanexNotConnectedException, PritanexBusyException
	{
		// Get the current RS232 timeout
		String readTimeoutSetting = menuCommandHeader + "232LPT?;SDRTIM?;" + menuCommandFooterEeprom;
		// This is the exact reply expected when the stored values already equal 15 and 1, the same
		// values the set command below writes.
		byte [] expectedResponse = new byte[] {0x32, 0x33, 0x32, 0x4C, 0x50, 0x54, 0x31, 0x35, ACK, 0x3B, 0x53, 0x44, 0x52, 0x54, 0x49, 0x4D, 0x31, ACK, 0x2E};
		
		PritanexBase.purge(this);
		PritanexBase.sendPassthrough(this, readTimeoutSetting.getBytes());
		
		byte [] response = PritanexBase.readPassthrough(this, expectedResponse.length, 100);
		
		if (!Util.compareArrays(response, expectedResponse))
		{
			// If it wasn't what we expected then set it
			String setTimeoutSetting = menuCommandHeader + "232LPT15;SDRTIM1;" + menuCommandFooterEeprom;
			PritanexBase.sendPassthrough(this, setTimeoutSetting.getBytes());
			// Reading for up to 500 ms and then purging drains the engine's acknowledgement before
			// the next command.
			PritanexBase.read(this, 500);
			PritanexBase.purge(this);
		}
	}
	
	@Override
	void updatePrefs() throws PritanexNotConnectedException
	{
		String group1;
		String group2;

		try
		{
			Logging.log("N4300 update prefs");
			enterPassthrough();
			
			// Wakeup the engine first.
			wakeupEngine();
			
			// Wakeup and the EEPROM check run before the symbology settings, so the engine is
			// responsive when the settings arrive.
			checkEepromSettings();
			
			// Build up the barcode settings to send to the laser engine
			group1 = menuCommandHeader + 
			"DECHDR1;TRGSTO0;232CTS1" + 
			";E13AD2" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.addOn2DigitBool false")) + 
				",AD5" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.addOn5DigitBool false")) + 
				",ARQ" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.requireAddOnsBool false")) + 
				",ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.enabledBool true")) + 
				";EA8ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN8.enabledBool true")) + 
				";UPAENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.UPCA.enabledBool true")) + 
				";UPEEN0" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.UPCE.enabledBool true")) + 
				",EN1" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.UPCE.enabledBool true")) + 
				";128ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code128.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Code128.minimumLengthInt 1") + 
				";C39ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code39.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Code39.minimumLengthInt 1") + 
				";C93ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code93.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Code93.minimumLengthInt 1") + 
				";C11ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code11.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Code11.minimumLengthInt 2") + 
				";CBRENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Codabar.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Codabar.minimumLengthInt 3") + 
				";16KENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code16k.enabledBool false")) + ",MIN1" + 
				";I25ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Interleaved25.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Interleaved25.minimumLengthInt 4") + 
				";R25ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Industrial25.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Industrial25.minimumLengthInt 2") + 
				";X25ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Matrix25.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Matrix25.minimumLengthInt 4") + 
				";MSIENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.MSI.enabledBool false")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.MSI.minimumLengthInt 3") + 
			menuCommandFooterVolatile;
	
			// The settings are split into two commands, each framed and ended with the volatile
			// footer. Because of that footer, they must be resent after the engine loses power.
			group2 = menuCommandHeader + 
			";PLSENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Plessey.enabledBool true")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.Plessey.minimumLengthInt 4") + 
				";PDFENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.PDF417.enabledBool true")) + 
				";TELENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Telepen.enabledBool true")) + 
				";TELOLD" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Telepen.decodeAsASCIIBool true")) + 
				";AUSENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.AusPost.enabledBool false")) + 
				";AZTENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Aztec.enabledBool true")) + 
				";BPOENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.British.enabledBool false")) + 
				";CANENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Canadian.enabledBool false")) + 
				";CPCENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.ChinaPostage.enabledBool false")) + 
				",MIN" + PritanexBase.instance.getIntPreference("Symb.ChinaPostage.minimumLengthInt 4") + 
				";CBFENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.CodablockF.enabledBool false")) + ",MIN1" + 
				";CPNENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Coupon.enabledBool false")) + 
				";IDMENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.DataMatrix.enabledBool true")) + 
				";COMENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EANComposite.enabledBool false")) + 
				";JAPENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Japanese.enabledBool false")) + 
				";KPCENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Korea.enabledBool false")) + 
				",MIN4" + 
				";MAXENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Maxicode.enabledBool false")) + 
				";KIXENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Netherlands.enabledBool false")) + 
				";PLNENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Planet.enabledBool false")) + 
				";POSENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Posi.enabledBool false")) + 
				",MIN4" + 
				";NETENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Postnet.enabledBool false")) + 
				";QRCENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.QRCode.enabledBool true")) + 
				";RSSENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.RSS14.enabledBool true")) + 
				";T39ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.TLC.enabledBool false")) + 
				";TRIENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Trioptic.enabledBool false")) + 
				";MPDENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.MicroPDF417.enabledBool true")) + 
			menuCommandFooterVolatile;
			
			// Each group is followed by a 500 ms read and a purge, so its reply is not mixed with
			// the next group's.
			PritanexBase.purge(this);
			PritanexBase.sendPassthrough(this, group1.getBytes());
			PritanexBase.read(this, 500);
			PritanexBase.purge(this);
	
			PritanexBase.sendPassthrough(this, group2.getBytes());
			PritanexBase.read(this, 500);
			PritanexBase.purge(this);
		}
		catch (PritanexBusyException e)
		{
			return;
		}
		finally
		{
			// Passthrough is exited even on the early return after PritanexBusyException.
			exitPassthrough();
			
		}
	}

	/**
	 * Menu commands expect 1 or 0 for boolean fields.
	 */
	private String bool2Int(boolean in)
	{
		return in ? "1" : "0";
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
