/*
 * Smartcard technology used when no smartcard module is present, and the default held by
 * SmartcardTechnologyContainer. It reports smartcards as unsupported. Each session, exchange and
 * presence call first runs PritanexBase.throwsPritanexNotConnectedException, so any exception that
 * check raises takes precedence. Only after the check does a call return false or throw the
 * unsupported-function exception. Status changes, preference updates and disposal do nothing.
 */
package com.pritanex;

/**
 * Represents the (complete) absence of smartcard support.
 * 
 */
class SmartcardNone extends SmartcardTechnology {

	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		// Do nothing
	}

	@Override
	protected void dispose() {
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {
		// Do nothing
	}

	@Override
	String getDebugName() {
		return "SmartcardNone";
	}

	@Override
	protected byte[] getEnterPassthroughCommand() {
		// Null makes Technology.enterPassthrough take exclusive access but send no command.
		return null;
	}

	@Override
	public boolean isSmartcardInserted() throws PritanexNotConnectedException {
		// After the connection check this answers false instead of throwing unsupported, so
		// callers polling for a card just see none.
		PritanexBase.throwsPritanexNotConnectedException();
		return false;
		
	}

	@Override
	public boolean isSmartcardSupported() {
		// Callers can check this first to avoid the unsupported-function exceptions thrown below.
		return false;
	}

	@Override
	public PritanexSmartcardSession startSession()
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexIOException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		// The connection check runs first, so a caller may see either exception depending on
		// connection state.
		throw new PritanexFunctionNotSupportedException();
	}

	@Override
	public void stopSession(PritanexSmartcardSession session)
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexIOException, PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		throw new PritanexFunctionNotSupportedException();
	}

	@Override
	public PritanexResponseAPDU exchangeAPDU(PritanexSmartcardSession session,
			PritanexAPDU commandAPDU)
			throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
			PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
			PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		throw new PritanexFunctionNotSupportedException();
	}

	@Override
	public void exchangePPS(PritanexSmartcardSession session, int pps1)
			throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
			PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
			PritanexBusyException {
		PritanexBase.throwsPritanexNotConnectedException();
		throw new PritanexFunctionNotSupportedException();
	}

}
