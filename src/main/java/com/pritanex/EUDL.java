package com.pritanex;

public class EUDL {
	
	private static final EUDL instance = new EUDL();
	
	private EUDL() {
		
	}
	
	/** Gets the instance of the Pritanex document module {@link EUDL} */
	public static EUDL getInstance() {
		return instance;
	}
	
	static boolean isPritanexEUDLSupportedImpl() {
		// EUDL support follows smartcard support; it needs no module of its own.
		return PritanexBase.instance.smartcard.module.isSmartcardSupported();
	}
	
	/** Retrieves the data of a file contained on the card.
	 * @param trackData the static track data encoded in MRZ.
	 * @param fileID fileID containing the data.
	 * @return the file data as BER-TLV.
	 * @throws PritanexIOException Encountered unknown error.
	 * @throws PritanexBusyException Document Module is busy.
	 * @throws PritanexNotConnectedException Pritanex device is not connected.
	 * @throws PritanexSmartcardException Card is malformed.
	 * @throws PritanexSmartcardNoCardPresentException The smart card is not present.
	 * @throws PritanexFunctionNotSupportedException Function is not supported */
	public PritanexBerTlv getDataFromMRZ(String trackData, int fileID) throws PritanexIOException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNotConnectedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException {
		if (trackData == null) {
			throw new IllegalArgumentException("Track data cannot be null.");
		}
		
		// A new session is built for each call, so no keys or SSC carry over between reads.
		SecureDocSession session = new SecureDocSession(trackData, SecureDocSession.DocumentType.EUDL);
		try {
			return SecureDocument.getInstance().getDataFromMRZ(session, fileID);
		}
		catch (PritanexProxcardNoCardInFieldException e) {
			throw new PritanexIOException("Encountered unknown error.");
		}
	}
	
}
