/*
 * Drives a scan engine over a passthrough link by sending menu command strings and parsing its
 * framed replies. Most operations follow the same order: enter passthrough, wake the engine,
 * purge, send a command, read back and discard or check the reply, then exit passthrough.
 * checkForReceivedBarcode reassembles a framed packet into barcode text plus a symbology code;
 * scanOCR and the presentation-mode thread both poll it. updatePrefs pushes symbology settings
 * built from stored preferences and records whether OCR is available, which later gates scanOCR,
 * the noise-reduction flag and DECMOD. takePhoto chains a snapshot command and an image ship
 * command and returns the raw image bytes.
 */
package com.pritanex;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class BarcodeAreaImager extends BarcodeTechnology {
	private static final byte SYN = 22;
	private static final byte CR = 13;

	private static final String menuCommandFooterVolatile = "!";
	private static final String menuCommandFooterEeprom = ".";

	/**
	 * Every menu command starts with this header and ends with one of the two footers above; the
	 * "!" footer is used for all settings except the EEPROM check in checkEepromSettings, which
	 * uses ".".
	 */
	private static final String menuCommandHeader = new String(new byte[] { SYN, 77, CR }); // SYN-M-CR

	/**
	 * Reply status bytes: checkEepromSettings and wakeupEngine expect ACK inside the engine's
	 * echo, and takePhoto checks the second-to-last reply byte for ACK or NACK.
	 */
	private static final byte ACK = 0x06;
	private static final byte NACK = 0x15;

	/**
	 * Set to true only by updatePrefs when the engine version reply qualifies; it is never cleared
	 * in this class.
	 */
	private boolean OCRSupported = false;
	/**
	 * Holds the running presentation thread, or null when none runs; the thread sets it itself
	 * once it has entered passthrough and clears it in its finally block.
	 */
	private Thread presentationModeScanThread = null;
	/**
	 * Loop flag for the presentation thread; presentationMode(false) clears it so the loop ends
	 * and the trigger mode is restored.
	 */
	private boolean presentationModeRunning = false;

	@Override
	int getModelModuleNumber() {
		return 4;
	}

	@Override
	public boolean isBarcodeSupported() {
		return true;
	}

	@Override
	public boolean isImagerSupported() {
		return true;
	}

	@Override
	public boolean isOCRSupported() {
		return OCRSupported;
	}
	@Override
	protected void turnOnEngine() throws PritanexNotConnectedException, PritanexBusyException {
		// The engine is woken first so the trigger command reaches a responsive engine.
		wakeupEngine();
		PritanexBase.sendPassthrough(this, SYN, (byte) 'T', CR); // SYN-T-CR
	}

	@Override
	protected void turnOffEngine() throws PritanexNotConnectedException, PritanexBusyException {
		PritanexBase.sendPassthrough(this, SYN, (byte) 'U', CR); // SYN-U-CR
	}

	@Override
	protected byte[] getEnterPassthroughCommand() {
		return new byte[]{0x6b}; //'k'
	}

	@Override
	protected boolean checkForReceivedBarcode(BarcodeDataType barcodeData) throws PritanexNotConnectedException, PritanexBusyException {

		// Returns false at once when the first read yields nothing or a frame shorter than the
		// 22-byte header, so callers can poll this in a loop.
		byte[] data = PritanexBase.read(this, 0);

		if(data == null)
			return false;

		if(data.length < 22)
			return false;
		if(Util.unsigned(data[0]) != 0xd1)
			return false;
		if((data[1] != SYN) || (Util.unsigned(data[2]) != 0xfe))
			return false;
		// Bytes 3..6 hold the payload length in little-endian order; for example 0x10 0x00 0x00
		// 0x00 gives 16, so the whole frame needs 8 + 16 = 24 bytes.
		long packetLength = (Util.unsigned(data[3]) + (Util.unsigned(data[4]) * 256) + (Util.unsigned(data[5]) * 256 * 256) + (Util.unsigned(data[6]) * 256 * 256 * 256));
		if(Util.unsigned(data[7]) != CR)
			return false;

		// Keeps reading until the frame is complete; each continuation chunk must start with the
		// same lead byte as the first read, which is dropped before the rest is appended, and any
		// other chunk makes the whole check fail.
		while(data.length < 8 + packetLength) {
			byte[] rec = PritanexBase.read(this, 100);
			if((rec.length > 0) && (Util.unsigned(rec[0]) == 0xd1)) {
				byte[] newData = new byte[data.length + rec.length - 1];
				
				System.arraycopy(data, 0, newData, 0, data.length);
				System.arraycopy(rec, 1, newData, data.length, rec.length - 1);
				data = newData;
			}
			else {
				return false;
			}
		}

		// After the 8-byte frame header the payload must begin with the text MSGGET, and byte 21
		// must hold the separator value checked below before any text is taken.
		if((data[8] != 'M') || (data[9] != 'S') || (data[10] != 'G') || (data[11] != 'G') || (data[12] != 'E') || (data[13] != 'T'))
			return false;

		if((data[21]) != 29)
			return false;

		try {
			// The text runs from byte 22 to the end of the frame, so its length is packetLength -
			// 14; with packetLength 20 the frame is 28 bytes and the text is bytes 22..27, six
			// characters. ISO-8859-1 is a standard charset, so the catch below is not reached in
			// practice.
			barcodeData.barcode = new String(data, 22, (int)packetLength + 8 - 22, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Bytes 18, 19 and 20 hold the symbol ID, the AIM ID and the modifier that
		// translateAimToPritanexSymbology combines.
		int SymbolID = Util.unsigned(data[18]);
		int AimID = Util.unsigned(data[19]);
		int modifier = Util.unsigned(data[20]);

		int symbolology = translateAimToPritanexSymbology(SymbolID, AimID, modifier);
		barcodeData.symbology = symbolology;

		return true;
	}

	/**
	 * Maps the engine's AIM ID to the library's symbology code, switching on the AIM ID first;
	 * only the 'E', 'C', 'X', 'L' and 'O' cases also look at the symbol ID or modifier to pick
	 * between codes. Any AIM ID not listed gives 'Z'.
	 */
	private int translateAimToPritanexSymbology(int symbolID, int aimID, int symbolMod) {
		char result;
		switch(aimID) {
		case 'T':
			result = (char)57;
			break;
		case 'G':
			result = (char)76;
			break;
		case 'E':
			// For AIM 'E', symbol ID 'E' and 'c' each have their own code; any other symbol ID
			// falls through to a choice made by whether the modifier is '4'.
			if(symbolID == 'E') {
				result = (char)69;
				break;
			} else if(symbolID == 'c') {
				result = (char)65;
				break;
			} else {
				if(symbolMod == '4') {
					result = (char)71;
					break;
				} else {
					result = (char)70;
					break;
				}
			}
		case 'd':
			result = (char)100;
			break;
		case 'z':
			result = (char)122;
			break;
		case 'D':
			result = (char)49;
			break;
		case 'R':
			result = (char)83;
			break;
		case 'M':
			result = (char)77;
			break;
		case 'P':
			result = (char)80;
			break;
		case 'Q':
			result = (char)113;
			break;
		case 'H':
			result = (char)74;
			break;
		case 'C':
			if(symbolID != 'j') {
				result = (char)56;
				break;
			} else {
				result = (char)66;
				break;
			}
		case 'B':
			result = (char)84;
			break;
		case 'X':
			// For AIM 'X', symbol ID 'A', 'm' and 'P' each map to their own code and every other
			// symbol ID gives 90, the same value as an unknown AIM ID.
			if(symbolID != 'A') {
				if(symbolID == 'm') {
					result = (char)88;
					break;
				} else {
					if(symbolID == 'P') {
						result = (char)112;
						break;
					} else {
						result = (char)90;
						break;
					}
				}
			} else {
				result = (char)97;
				break;
			}
		case 'I':
			result = (char)73;
			break;
		case 'U':
			result = (char)120;
			break;
		case 'L':
			if(symbolID == 'R') {
				result = (char)117;
				break;
			} else {
				result = (char)42;
				break;
			}
		case 'N':
			result = (char)90;
			break;
		case 'O':
			if(symbolMod == '4') {
				result = (char)72;
				break;
			} else {
				result = (char)68;
				break;
			}
		case '0':
			result = (char)48;
			break;
		case 'K':
			result = (char)54;
			break;
		case 'A':
			result = (char)75;
			break;
		case 'Z':
			result = (char)68;
			break;
		case 'F':
			result = (char)67;
			break;
		case 'e':
			result = (char)82;
		break;
		case 'S':
			result = (char)83;
			break;
		default:
			result = 'Z';
			break;
		}
		return result;
	}

	private boolean wakeupEngine() throws PritanexNotConnectedException, PritanexBusyException {
		// The pre-decrement test makes this loop run 29 times, not 30: retry becomes 29 on the
		// first check and the loop stops when it reaches 0. Each attempt purges stale input, sends
		// a query, waits 100 ms and compares the whole reply with a fixed expected echo.
		for(int retry = 30; --retry > 0;) {
			PritanexBase.purge(this);
			PritanexBase.sendPassthrough(this, (menuCommandHeader + "232BAD?" + menuCommandFooterVolatile).getBytes());
			Util.sleep(100);
			byte[] rec = PritanexBase.read(this, 0);
			if(Util.compareArrays(rec, new byte[]{-47, '2', '3', '2', 'B', 'A', 'D', '9', ACK, '!'})) {
				// On a match the input is purged again so the echo is not read as data by the next
				// command.
				PritanexBase.purge(this);
				return true;
			}
		}

		PritanexBase.purge(this);
		return false;
	}

	/**
	 * Turns a boolean preference into the "1" or "0" flag used in menu command values.
	 */
	private String bool2Int(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * Queries two stored settings and compares the reply byte for byte with a fixed expected
	 * reply; any difference, including a short or missing reply, makes it write both settings with
	 * the "." footer.
	 */
	void checkEepromSettings() throws PritanexNotConnectedException, PritanexBusyException {
		String readTimeoutSetting = menuCommandHeader + "232LPT?;SDRTIM?;" + menuCommandFooterEeprom;

		byte[] expectedResponse = new byte[]{50, 51, 50, 76, 80, 84, 49, 53, ACK, 59, 83, 68, 82, 84, 73, 77, 49, ACK, 46};

		PritanexBase.purge(this);
		PritanexBase.sendPassthrough(this, readTimeoutSetting.getBytes());
		byte[] response = PritanexBase.readPassthrough(this, expectedResponse.length, 100);

		if(!Util.compareArrays(response, expectedResponse)) {
			String setTimeoutSetting = menuCommandHeader + "232LPT15;SDRTIM1;" + menuCommandFooterEeprom;
			PritanexBase.sendPassthrough(this, setTimeoutSetting.getBytes());
			// The reply to the write is read with a 500 ms limit and then purged without being
			// checked.
			PritanexBase.read(this, 500);

			PritanexBase.purge(this);
		}
	}

	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		try {
			enterPassthrough();
			wakeupEngine();

			checkEepromSettings();

			String checkVersion = menuCommandHeader + "ENGREV?" + menuCommandFooterVolatile;
			PritanexBase.purge(this);
			PritanexBase.sendPassthrough(this, checkVersion.getBytes());
			byte response[] = PritanexBase.read(this, 500);
			PritanexBase.purge(this);
			if(response.length >= 3) {
				// The first reply byte and the last two bytes are dropped and the rest is split on
				// runs of spaces; for example a body of "A 6 B" gives tokens A, 6, B, and since
				// the second token is "6", OCR is marked as supported.
				String versions[] = new String(Arrays.copyOfRange(response, 1, response.length - 2)).split("[ ]+");
				if(versions.length >= 2 && versions[1].equals("6"))
					OCRSupported = true;
			}

			// Setting entries are joined with ";" and options for one symbology with ","; both
			// UPC-E flags (EN0 and EN1) come from the same enabled preference.
			String group1 =
					menuCommandHeader + // "Command header (SYN-M-CR)"
					"DECHDR1;" + // "Decode header on"
					"TRGSTO0;" + // "Trigger stops decode"
					"232CTS1;" + // "RS232 CTS enabled"
					"E13AD2" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.addOn2DigitBool false")) +
					",AD5" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.addOn5DigitBool false")) +
					",ARQ" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.requireAddOnsBool false")) +
					",ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN13.enabledBool true")) + ";" +
					"EA8ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.EAN8.enabledBool true")) + ";" +
					"UPAENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.UPCA.enabledBool true")) + ";" +
					"UPEEN0" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.UPCE.enabledBool true")) +
					",EN1" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.UPCE.enabledBool true")) + ";" +
					"128ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code128.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Code128.minimumLengthInt 1") + ";" +
					"C39ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code39.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Code39.minimumLengthInt 1") + ";" +
					"C93ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code93.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Code93.minimumLengthInt 1") + ";" +
					"C11ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code11.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Code11.minimumLengthInt 2") + ";" +
					"CBRENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Codabar.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Codabar.minimumLengthInt 3") + ";" +
					"16KENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Code16k.enabledBool false")) +
					",MIN1;" + // minimum length is a constant
					"I25ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Interleaved25.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Interleaved25.minimumLengthInt 4") + ";" +
					"R25ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Industrial25.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Industrial25.minimumLengthInt 2") + ";" +
					"X25ENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Matrix25.enabledBool true")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.Matrix25.minimumLengthInt 4") + ";" +
					"MSIENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.MSI.enabledBool false")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.MSI.minimumLengthInt 3") +
					menuCommandFooterVolatile;
			// This group starts each entry with ";", right after the header, unlike group1.
			String group2 = 
					menuCommandHeader + // "Command header (SYN-M-CR)"
					";PLSENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Plessey.enabledBool true")) +
					";PLSMIN" + PritanexBase.instance.getIntPreference("Symb.Plessey.minimumLengthInt 4") +
					";PLSCHK" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Plessey.txCheckDigitBool false")) +
					";PDFENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.PDF417.enabledBool true")) +
					";TELENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Telepen.enabledBool true")) +
					";TELOLD" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Telepen.decodeAsASCIIBool true")) +
					";AUSENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.AusPost.enabledBool false")) +
					";AZTENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Aztec.enabledBool true")) +
					";BPOENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.British.enabledBool false")) +
					";CANENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.Canadian.enabledBool false")) +
					";CPCENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.ChinaPostage.enabledBool false")) +
					",MIN" + PritanexBase.instance.getIntPreference("Symb.ChinaPostage.minimumLengthInt 4") +
					";CBFENA" + bool2Int(PritanexBase.instance.getBoolPreference("Symb.CodablockF.enabledBool false")) +
					",MIN1" + // min length is a constant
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

			PritanexBase.purge(this);
			PritanexBase.sendPassthrough(this, group1.getBytes());
			// Each group is followed by a 500 ms read and a purge so its replies do not mix with
			// the next group's.
			PritanexBase.read(this, 500); //to clear out any potential acks
			PritanexBase.purge(this);
			PritanexBase.sendPassthrough(this, group2.getBytes());
			PritanexBase.read(this, 500); //to clear out any potential acks

			String group3 = menuCommandHeader + // "Command header (SYN-M-CR)"
					"OCRENA0";

			// DECMOD is sent only when OCR is not supported; OCR itself is always switched off in
			// this group, and loadOCRPrefs turns it back on for an OCR scan.
			if(!OCRSupported)
				group3 += 
					";DECMOD" + PritanexBase.instance.getIntPreference("PritanexBarcodePreferences.x400SearchModeInt 0");

			group3 += ";TRGMOD0" + // trigger mode = "Level mode"
					menuCommandFooterVolatile;

			PritanexBase.sendPassthrough(this, group3.getBytes());
			PritanexBase.read(this, 500); //to clear out any potential acks
			PritanexBase.purge(this);

			exitPassthrough();
		} catch(PritanexBusyException e) {
			// If we're busy, skip updating prefs
		}
	}

	@Override
	public void presentationMode(boolean enable) throws PritanexFunctionNotSupportedException, PritanexBusyException
	{
		if(!isImagerSupported())
			throw new PritanexFunctionNotSupportedException();

		if(PritanexBase.instance.barcode.module.scanThread.isThreadStillRunning())
			throw new PritanexBusyException();

		if(enable) {
			// A new thread starts only when none is recorded; because the thread records itself
			// only after entering passthrough, run repeats the null check.
			if(presentationModeScanThread == null) {
				Logging.log("Starting presentation mode");
				PresentationModeThread thread = new PresentationModeThread(this);
				thread.start();
			}
		}
		else {
			Logging.log("Stopping presentation mode");
			// Only the flag is cleared here; the running thread sees it, restores level trigger
			// mode and exits passthrough itself.
			presentationModeRunning = false;
		}
	}

	/**
	 * Background loop for presentation mode; as an inner class it shares
	 * presentationModeScanThread and presentationModeRunning with the enclosing imager.
	 */
	private class PresentationModeThread extends Thread {
		Technology barcodeTechnology;

		PresentationModeThread(Technology barcodeTechnology) {
			this.barcodeTechnology = barcodeTechnology;
		}

		@Override
		public void run() {
			if(presentationModeScanThread == null) {
				try {
					enterPassthrough();

					presentationModeRunning = true;
					presentationModeScanThread = currentThread();

					String triggerMode = menuCommandHeader + // "Command header (SYN-M-CR)"
							"TRGMOD3" + // trigger mode = "presentation mode"
							menuCommandFooterVolatile;

					PritanexBase.sendPassthrough(barcodeTechnology, triggerMode.getBytes());
					PritanexBase.read(barcodeTechnology, 500); //to clear out any potential acks
					PritanexBase.purge(barcodeTechnology);

					// Polls checkForReceivedBarcode without a delay between attempts. Each decoded
					// barcode lights the blue LED, is dispatched, and then gives vibrate and beep
					// feedback when those preferences are on.
					while(presentationModeRunning) {
						BarcodeDataType scannedBarcode = new BarcodeDataType();

						if(checkForReceivedBarcode(scannedBarcode)) {
							PritanexBase.turnOnBlueLED();
							dispatchScannedEvent(scannedBarcode);

							if(PritanexBase.instance.getBoolPreference("PritanexBarcodePreferences.vibrateOnScanBool true"))
								Util.vibrate();

							if(PritanexBase.instance.getBoolPreference("PritanexBarcodePreferences.beepOnScanBool true"))
								Util.beep();
						}
					}

					// After the loop ends, the level trigger mode and header settings that
					// updatePrefs normally sends are restored.
					String triggerMode1 = menuCommandHeader + // "Command header (SYN-M-CR)"
							"DECHDR1;" + // "Decode header on"
							"TRGMOD0" + // trigger mode = "Level mode"
							";TRGSTO0;232CTS1" + // "RS232 CTS enabled"
							menuCommandFooterVolatile;
					PritanexBase.sendPassthrough(barcodeTechnology, triggerMode1.getBytes());
					PritanexBase.read(barcodeTechnology, 500); //to clear out any potential acks
					PritanexBase.purge(barcodeTechnology);
				} catch(PritanexException e) {
					// nothing to do; the finally block cleans up
				} finally {
					// Runs after success or any PritanexException, so a new presentation thread
					// can start and passthrough is always exited.
					presentationModeScanThread = null;
					exitPassthrough();
				}
			}
		}
	}

	@Override
	public byte[] takePhoto() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		if(!isImagerSupported())
			throw new PritanexFunctionNotSupportedException();

		// Sends a snapshot command first and only asks the engine to ship the image if the
		// snapshot reply carries ACK in its second-to-last byte.
		enterPassthrough();
		wakeupEngine();

		String commands = getIMGSNAPCommand();
		PritanexBase.purge(this);
		PritanexBase.sendPassthrough(this, commands.getBytes());
		// Waits up to 5 s for the snapshot reply. The second-to-last byte must be ACK, otherwise
		// an empty array is returned. This check assumes the reply is at least 2 bytes long.
		byte[] response = PritanexBase.read(this, 5000);

		// An empty snapshot reply skips the ship step and returns an empty array after exiting
		// passthrough.
		if(response.length > 0) {
			if(response[response.length - 2] != ACK) {
				exitPassthrough();
				return new byte[0];
			}
			
			commands = getIMGSHIPCommand();
			PritanexBase.purge(this);
			PritanexBase.sendPassthrough(this, commands.getBytes());
			
			// turn on the orange led so the customer knows we're taking a picture
			PritanexBase.turnOnOrangeLED();

			ByteArrayOutputStream photo = new ByteArrayOutputStream();

			// The image transfer isn't followed by an ACK, so read until the engine goes silent.
			byte[] packet = PritanexBase.readPassthroughUntilSilent(this, 1000, 50);
			
			photo.write(packet, 0, packet.length);
			
			// turn off the orange led now that the customer has a picture to look at!
			PritanexBase.turnOffOrangeLED();
			
			exitPassthrough();

			// Bytes are returned only when something was received. A NACK in the second-to-last
			// byte throws instead of returning the bytes, and no data gives an empty array.
			if(photo.size() > 0) {
				byte[] v = photo.toByteArray();

				if(v[v.length - 2] == NACK)
					throw new PritanexIOException("Error: Scan engine returned a NAK on image transfer.");

				return v;
			}
		} else {
			exitPassthrough();
		}

		return new byte[0];
	}

	/**
	 * Builds the snapshot command by appending each stored imaging preference as a number followed
	 * by its one-letter field tag, ending with "%" and the volatile footer.
	 */
	private String getIMGSNAPCommand() {
		String Command = menuCommandHeader +
						 "IMGSNP" + PritanexBase.instance.getIntPreference("ImagerSnapPreferences.ImagingStyleInt 1") +
						 "P0" +
						 "B0" +
						 "T" + bool2Int(PritanexBase.instance.getBoolPreference("ImagerSnapPreferences.LEDStateBool false")) +
						 "L" + PritanexBase.instance.getIntPreference("ImagerSnapPreferences.exposureInt 200") +
						 "E" + PritanexBase.instance.getIntPreference("ImagerSnapPreferences.gainInt 4") +
						 "G" + PritanexBase.instance.getIntPreference("ImagerSnapPreferences.whiteTargetValueInt 90") +
						 "W" + PritanexBase.instance.getIntPreference("ImagerSnapPreferences.deltaForAcceptanceInt 25") +
						 "D" + PritanexBase.instance.getIntPreference("ImagerSnapPreferences.updateTriesInt 6") +
						 "U" + PritanexBase.instance.getIntPreference("ImagerSnapPreferences.targetSetPointPercentageInt 50") +
						 "%" +
						 menuCommandFooterVolatile;

		return Command;
	}

	/**
	 * Builds the ship command in the same value-then-tag form. Optional fields are appended only
	 * when they are set or differ from their defaults, so the command stays short with default
	 * settings.
	 */
	private String getIMGSHIPCommand() {

		String Command = menuCommandHeader +
			     "IMGSHP0" +
			     "P" + bool2Int(PritanexBase.instance.getBoolPreference("ImagerShipPreferences.infinityFilterBool false")) +
			     "A" + bool2Int(PritanexBase.instance.getBoolPreference("ImagerShipPreferences.compensationBool false")) +
			     "C" + PritanexBase.instance.getIntPreference("ImagerShipPreferences.skipPixelInt 1") +
			     "S" + PritanexBase.instance.getIntPreference("ImagerShipPreferences.pixelDepthInt 8") +
			     "D" + PritanexBase.instance.getIntPreference("ImagerShipPreferences.edgeSharpenInt 0") +
			     "E" + PritanexBase.instance.getIntPreference("ImagerShipPreferences.fileFormatInt 6") +
			     "F" + bool2Int(PritanexBase.instance.getBoolPreference("ImagerShipPreferences.histogramStretchBool false")) +
			     "H";

		if(PritanexBase.instance.getBoolPreference("ImagerShipPreferences.invertImageXAxisBool false"))
		   Command += "1" + "IX";

		if(PritanexBase.instance.getBoolPreference("ImagerShipPreferences.invertImageYAxisBool false"))
			Command += "1" + "IY";

		// The noise reduction flag is sent only when updatePrefs found OCR support.
		if(isOCRSupported() &&
				PritanexBase.instance.getBoolPreference("ImagerShipPreferences.noiseReductionBool false"))
		   Command += "1" + "IF";

		if(PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropLeftInt 0") != 0)
		   Command += PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropLeftInt 0") + "L";

		// Crop bounds are sent only when they differ from 0, 639, 0 and 479 for left, right, top
		// and bottom.
		if(PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropRightInt 639") != 639)
			Command += PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropRightInt 639") + "R";

		if(PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropTopInt 0") != 0)
		   Command += PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropTopInt 0") + "T";

		if(PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropBottomInt 479") != 479)
		   Command += PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropBottomInt 479") + "B";

		if(PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropMarginInt 0") != 0)
		   Command += PritanexBase.instance.getIntPreference("ImagerShipPreferences.cropMarginInt 0") + "M";

		Command += PritanexBase.instance.getIntPreference("ImagerShipPreferences.rotateImageInt 0") +
				   "IR" + PritanexBase.instance.getIntPreference("ImagerShipPreferences.jpegImageQualityInt 50") +
				   "J" + PritanexBase.instance.getIntPreference("ImagerShipPreferences.gammaCorrectionInt 0") +
				   "K" + PritanexBase.instance.getIntPreference("ImagerShipPreferences.documentImageFilterInt 0") +
				   "U" + bool2Int(PritanexBase.instance.getBoolPreference("ImagerShipPreferences.blurImageBool false")) +
				   "V" + bool2Int(PritanexBase.instance.getBoolPreference("ImagerShipPreferences.histogramShipBool false")) +
				   "W" + menuCommandFooterVolatile;

		return Command;
	}

	@Override
	public String scanOCR(boolean bright, String ocr_type) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		if(!isOCRSupported())
			throw new PritanexFunctionNotSupportedException();

		enterPassthrough();
		wakeupEngine();

		loadOCRPrefs(bright, ocr_type);
		dispatchTriggeredEvent();
		turnOnEngine();
		TickTimer scanTime = new TickTimer();
		// The timeout comes from the scan timeout preference, 5000 ms by default, and is compared
		// with the elapsed time on scanTime.
		long timeout = PritanexBase.instance.getIntPreference("PritanexBarcodePreferences.scanTimeoutInt 5000");

		PritanexBase.turnOnOrangeLED();
		BarcodeDataType OCRText = new BarcodeDataType();
		// Polls every 50 ms. A result ends the loop before the timeout check, so a barcode that
		// arrives on the last pass still counts.
		while(true) {
			Util.sleep(50);

			try { if(checkForReceivedBarcode(OCRText)) {
				PritanexBase.turnOnBlueLED();
				dispatchScannedEvent(OCRText);
				break;
			}} catch(PritanexNotConnectedException e) {
				// if we timeout talking to our device, eat the error and ignore: the subsequent timeout
				// check will dispatch and exit the barcode scanning loop
			}

			if(scanTime.get() > timeout)
			{
				dispatchTimeoutEvent();
				break;
			}
		}

		PritanexBase.turnOffOrangeLED();
		turnOffEngine();
		exitPassthrough();
		updatePrefs();

		// On timeout no text was parsed, so the value returned is whatever BarcodeDataType starts
		// with.
		return OCRText.barcode;
	}

	/**
	 * Switches the engine to OCR-only decoding and selects an OCR template from ocr_type. Only
	 * "Passport", "MICR", "NDL" or a custom template string starting with "1" are accepted.
	 */
	private void loadOCRPrefs(boolean bright, String ocr_type) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		String commands = menuCommandHeader + // "Command header (SYN-M-CR)"
				";TRGSTO0;" + // "Trigger stops decode"
				"232CTS1" + // "RS232 CTS enabled"
				";ALLENA" + "0" + // disable all symbologies
				";OCRENA" + "1" + // enable ocr
				";ROTATN0"; // no image rotation

		if(bright)
			commands += ";SCNLED1";
		else
			commands += ";SCNLED0";

		boolean validtype = false;
		if(ocr_type.equals("Passport")) {
			validtype = true;
			// Each accepted branch adds its own "!" footer, so the command is complete only when
			// one branch matched.
			commands += ";OCRATS2!";
		}
		else if(ocr_type.equals("MICR")) {
			validtype = true;
			commands += ";OCRATS16!";
		}
		else if(ocr_type.equals("NDL")) {
			validtype = true;
			commands += ";OCRATS1;OCRTMP\"12x44x4C7E24x4Ex4Cx4450\"!";
		}
		else if(ocr_type.startsWith("1")) {
			validtype = true;
			// A custom template is sent quoted as given, for example ocr_type "1x" becomes
			// ;OCRATS1;OCRTMP"1x"!.
			String s = "OCRTMP" + "\"" + ocr_type  + "\"";
			commands += ";OCRATS1;" + s + "!";
		}

		// An unknown type exits passthrough before throwing, because the caller entered it and
		// will not get to exit it.
		if(!validtype) {
			exitPassthrough();
			throw new PritanexFunctionNotSupportedException();
		}

		PritanexBase.purge(this);
		PritanexBase.sendPassthrough(this, commands.getBytes());
		PritanexBase.read(this, 500); //to clear out any potential acks
		PritanexBase.purge(this);
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {
	}

	@Override
	String getDebugName() {
		return "BarcodeAreaImager";
	}
}
