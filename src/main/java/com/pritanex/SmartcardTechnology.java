package com.pritanex;

/**
 * One subclass per smartcard hardware variant; SmartcardNone stands for devices without smartcard
 * support.
 */
abstract class SmartcardTechnology extends Technology {
	
	public abstract boolean isSmartcardInserted() throws PritanexNotConnectedException;

	/**
	 * Returns true if smartcard is supported
	 */
	public abstract boolean isSmartcardSupported();
	
	/**
	 * Starts a smartcard session.
	 * 
	 * This should activate (reset) the smartcard and read out
	 * the ATR thereby preparing the smartcard for further communication.
	 */
	public abstract PritanexSmartcardSession startSession()
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexIOException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException;
	
	/**
	 * Stops a smartcard session.
	 */
	public abstract void stopSession(PritanexSmartcardSession session)
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexIOException, PritanexBusyException;

	/**
	 * Exchanges an APDU with the smartcard
	 */
	public abstract PritanexResponseAPDU exchangeAPDU(
			PritanexSmartcardSession session, PritanexAPDU commandAPDU)
			throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
			PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException;
	
	/**
	 * Exchanges PPS with the smartcard
	 */
	public abstract void exchangePPS(PritanexSmartcardSession session, int pps1)
			throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
					PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
					PritanexBusyException;	

	@Override
	String getModelSuffix() {
		return "";
	}

	/**
	 * Default of 0; subclasses that identify a module number override it.
	 */
	int getModelModuleNumber() {
		return 0;
	}

}
