/*
 * Static entry points for UHF tag work, delegating to the ProxcardThingMagic singleton. Each
 * method enters passthrough, runs one read or write, and exits passthrough in finally. Exclusive
 * access taken on entry is therefore released even when the tag operation throws. enterPassthrough
 * sits before each try, so if it fails exitPassthrough is not called. In that case
 * Technology.enterPassthrough itself releases access when its send fails.
 */
package com.pritanex;

class UHF {
	
	static boolean isPritanexUHFSupportedImpl() {
		return ProxcardThingMagic.isPritanexUHFSupported();
	}
	
	static byte[] readTagData(int memoryBank, int wordAddress, int wordCount, int password) throws PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException {
		ProxcardThingMagic thingmagic = ProxcardThingMagic.getInstance();
		// Entering passthrough acquires exclusive access, so no other technology can talk to the
		// device until exitPassthrough runs.
		thingmagic.enterPassthrough();
		try {
			return thingmagic.thingMagicReadCard(memoryBank, wordAddress, wordCount, password);
		} finally {
			thingmagic.exitPassthrough();
		}
	}
	
	static void writeTagData(int memoryBank, int wordAddress, byte[] data, int password) throws PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException {
		ProxcardThingMagic thingmagic = ProxcardThingMagic.getInstance();
		thingmagic.enterPassthrough();
		try {
			thingmagic.thingMagicWriteCard(memoryBank, wordAddress, data, password);
		} finally {
			thingmagic.exitPassthrough();
		}
	}
	
	static PritanexProxcardDataType[] readMultipleTags(byte selectOptions, int timeout, int address, int matchLength, byte[] matchData, boolean invertMatch) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException, PritanexProxcardNoCardInFieldException {
		ProxcardThingMagic thingmagic = ProxcardThingMagic.getInstance();
		thingmagic.enterPassthrough();
		try {
			// This overload reads without a password by passing 0 to the shared implementation.
			return thingmagic.thingMagicReadTagMultiple(selectOptions, timeout, address, matchLength, matchData, invertMatch, 0);
		} finally {
			thingmagic.exitPassthrough();
		}
	}
	
	static PritanexProxcardDataType[] readMultipleTags(byte selectOptions, int timeout, int address, int matchLength, byte[] matchData,  boolean invertMatch, int password) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException, PritanexProxcardNoCardInFieldException {
		ProxcardThingMagic thingmagic = ProxcardThingMagic.getInstance();
		thingmagic.enterPassthrough();
		try {
			return thingmagic.thingMagicReadTagMultiple(selectOptions, timeout, address, matchLength, matchData, invertMatch, password);
		} finally {
			thingmagic.exitPassthrough();
		}
	}
	
	static PritanexProxcardDataType[] readMultipleData(int memoryBank, int wordAddress, int wordCount, int password, int timeout, byte selectOptions, int matchAddress, int matchLength, byte[] matchData, boolean invertMatch) throws PritanexNotConnectedException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexBusyException {
		ProxcardThingMagic thingmagic = ProxcardThingMagic.getInstance();
		thingmagic.enterPassthrough();
		try {
			return thingmagic.readMultipleData(memoryBank, wordAddress, wordCount, password, timeout, selectOptions, matchAddress, matchLength, matchData, invertMatch);
		} finally {
			thingmagic.exitPassthrough();
		}
	}
	
}
