/*
 * Adapts the iClass reader to the inherited SE command set, mapping each call onto its iClass
 * counterpart. The only state is the selected key slot, which starts at 1. selectReaderKey changes
 * which key a later selectCard authenticates with, while loadKey names its slot explicitly. Both
 * static methods look the module up through PritanexBase.instance.proxcard, so they succeed only
 * while the attached proxcard module is this class.
 */
package com.pritanex;

/**
 * HID iClass reader. It speaks the same commands as the iClass SE reader, so it is driven through
 * ProxcardiClassSE: reader key slots 1-16 are the SE key references 03 00 23 to 03 00 32, and
 * a card is selected in book 0, page 0. It is no SE module: ProxcardiClassSE.getInstance refuses it.
 */
class ProxcardiClass extends ProxcardiClassSE {
	private int selectedKeySlot = 1;

	/**
	 * @return <code>true</code> if the attached proxcard module is an iClass module.
	 */
	static boolean isPritanexHIDiClassSupported() {
		return PritanexBase.instance.proxcard.module instanceof ProxcardiClass;
	}

	/**
	 * @return The attached proxcard module as an iClass module.
	 * @throws PritanexFunctionNotSupportedException If the attached module is not an iClass module.
	 */
	static ProxcardiClass getInstance() throws PritanexFunctionNotSupportedException {
		if (!isPritanexHIDiClassSupported())
			throw new PritanexFunctionNotSupportedException();
		return (ProxcardiClass) PritanexBase.instance.proxcard.module;
	}

	@Override
	String getModelSuffix() {
		return "";
	}

	@Override
	String getDebugName() {
		return "ProxcardiClass";
	}

	private static byte[] keyReference(int keySlot) {
		// Slot 1 gives 03 00 23 and slot 16 gives 03 00 32; the slot is not range-checked here, so
		// callers keep it within 1 to 16.
		return new byte[] { 0x03, 0x00, (byte) (0x23 + keySlot - 1) };
	}

	/**
	 * Selects the card in the field and, for authentication 1 or 2, authenticates to application
	 * area 1 (debit key) or 2 (credit key) with the selected reader key.
	 * @return the card's answer to the select
	 */
	byte[] selectCard(int authentication) throws PritanexIOException, PritanexProxcardNoCardInFieldException,
			PritanexNotConnectedException, PritanexBusyException {
		byte[] ret = iClassSelect(0, 0);
		// Any other value, such as 0, skips authentication and returns only the select answer; the
		// reader key comes from the slot last chosen with selectReaderKey.
		if (authentication == 1 || authentication == 2)
			iClassAuthentication(authentication == 1, keyReference(selectedKeySlot), new byte[0]);
		return ret;
	}

	void loadKey(int keySlot, byte[] key) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException {
		// Loading a key into a slot does not select that slot; selectReaderKey does.
		loadKey(false, keyReference(keySlot), key);
	}

	void selectReaderKey(int keySlot) {
		// Only stored; it takes effect at the next selectCard that authenticates.
		selectedKeySlot = keySlot;
	}

	byte[] readBlock(int blockNumber) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException,
			PritanexProxcardNoCardInFieldException {
		return iClassReadBlock(blockNumber);
	}

	void writeBlock(int blockNumber, byte[] data) throws PritanexIOException, PritanexNotConnectedException,
			PritanexBusyException, PritanexProxcardNoCardInFieldException {
		iClassWriteBlock(blockNumber, data);
	}
}
