package com.pritanex;

/**
 * Class for reading a MRTD (Machine Readable Travel Document). 
 */
public class MRTD {

	/**
	 * An eager singleton made in the static block; the constructor is private.
	 */
	private static final MRTD instance;
	static {
		instance = new MRTD();
	}

	private MRTD() {
	}

	public static MRTD getInstance() {
		return instance;
	}

	/**
	 * Returns true if MRTD scanning is supported.
	 */
	static boolean isPritanexMRTDSupportedImpl() {
		return ISO14443Part4.isISO14443Part4Supported();
	}

	/**
	 * Reads data from MRTD and returns BER TLV representation of the data.
	 * 
	 * @param trackData
	 *            the travel document Machine Readable Zone (MRZ) 1 and 2 line
	 *            embossment or 3 line embossment codes (one string separated by
	 *            line feed characters).
	 * @param fileID
	 *            the ID of the file to read from the MRTD. 
	 * @return the data read from the MRTD as a PritanexBerTlv object. 
	 */
	public PritanexBerTlv getDataFromMRZ(String trackData, int fileID)
			throws PritanexIOException, PritanexFunctionNotSupportedException,
			PritanexBusyException, PritanexNotConnectedException,
			PritanexProxcardNoCardInFieldException {
		try {
			PritanexBerTlv output;

			if (trackData == null) {
				throw new IllegalArgumentException(
						"Track data cannot be null.");
			}

			// The MRZ lines are used to create the ICAO 9303 secure document session.
			SecureDocSession session = new SecureDocSession(trackData, SecureDocSession.DocumentType.ICAO9303);
			try {
				output = SecureDocument.getInstance()
						.getDataFromMRZ(session, fileID);
			} catch (PritanexSmartcardException e) {
				throw new PritanexIOException("Encountered unknown error.");
			} catch (PritanexSmartcardNoCardPresentException e) {
				throw new PritanexIOException("Encountered unknown error.");
			}
			return output;
		} finally {
			// The field is always powered down, even when reading or the null check throws.
			powerDown();
		}
	}

	/**
	 * Turns off the antenna, which deactivates a previously selected PICC.
	 */
	static void powerDown() throws PritanexFunctionNotSupportedException,
			PritanexNotConnectedException, PritanexBusyException {
		ISO14443Part4.powerdownImpl();
	}
}
