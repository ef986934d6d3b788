package com.pritanex;

public class Desfire {
	
	/**
	 * Desfire is only supported on iClass SE devices.
	 * @return If Desfire is supported on this device.
	 */
	 static boolean isDesfireSupported() {
		// Desfire support is tied to the iClass SE module, so this reports that module's support.
		return HIDiClassSE.isPritanexHIDiClassSESupportedImpl();
	}
	
	/** Scans the Proxcard field for Desfire card(s).
	 * @return the UID of selected card
	 * @throws PritanexProxcardNoCardInFieldException No card in field
	 * @throws PritanexIOException I/O error
	 * @throws PritanexBusyException API/scanner is busy
	 * @throws PritanexFunctionNotSupportedException Desfire isn't supported */
	public static byte[] selectCard() throws PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexFunctionNotSupportedException {
		// Every operation here checks the connection first, then wraps the iClass SE call in enter
		// and exit passthrough.
		if (!PritanexBase.instance.isPritanexAPIConnected()) {
			throw new PritanexNotConnectedException();
		}
		
		ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
		PritanexProxcardDataType data = new PritanexProxcardDataType();
		
		// Passthrough is entered outside the try, so if enterPassthrough throws, exitPassthrough
		// is not called.
		iclassSE.enterPassthrough();
		try {
			iclassSE.scanFieldForCard(data, ProxcardiClassSE.frameProtocol_ISO14443A);
		}
		finally {
			iclassSE.exitPassthrough();
		}
		
		// If the scan does not throw, the uid is whatever the scan stored in data.
		return data.uid;
	}
	
	/**
	 * Selects the application with the given App ID.
	 * @param appID the App ID for select.
	 * @throws PritanexIOException I/O error
	 * @throws PritanexProxcardNoCardInFieldException No card in field
	 * @throws PritanexNotConnectedException Device not connected
	 * @throws PritanexBusyException API/scanner is busy
	 * @throws PritanexFunctionNotSupportedException Desfire isn't supported */
	public static void selectApp(byte[] appID) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		if (!PritanexBase.instance.isPritanexAPIConnected()) {
			throw new PritanexNotConnectedException();
		}
		
		ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
		
		iclassSE.enterPassthrough();
		try {
			iclassSE.desfireSelect(appID);
		}
		finally {
			iclassSE.exitPassthrough();
		}
	}
	
	/**
	 * Loads a key.
	 * @param isPersistent true to load the key into persistent storage
	 * @param keyRefOID reference of the key
	 * @param keyValue key value.
	 * @throws PritanexIOException I/O error
	 * @throws PritanexNotConnectedException Device not connected
	 * @throws PritanexBusyException API/scanner is busy
	 * @throws PritanexFunctionNotSupportedException Desfire isn't supported */
	public static void loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		if (!PritanexBase.instance.isPritanexAPIConnected()) {
			throw new PritanexNotConnectedException();
		}
		
		ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
		
		iclassSE.enterPassthrough();
		try {
			iclassSE.loadKey(isPersistent, keyRefOID, keyValue);
		}
		finally {
			iclassSE.exitPassthrough();
		}
	}
	
	/** Authenticate with a given key.
	 * @param keyNumber the key number on the card.
	 * @param keyRefOID reference of the key to authenticate with.
	 * @param keyDivAlgorithm the key diversification algorithm.
	 * @param initialValue the data used in key diversification.
	 * @param isISO true for ISO authentication.
	 * @param authAlgorithm the authentication algorithm.
	 * @throws PritanexIOException I/O error
	 * @throws PritanexProxcardNoCardInFieldException No card in field
	 * @throws PritanexNotConnectedException Device not connected
	 * @throws PritanexBusyException API/scanner is busy
	 * @throws PritanexFunctionNotSupportedException Desfire isn't supported */
	public static void authenticate(byte keyNumber, byte[] keyRefOID, byte keyDivAlgorithm, byte[] initialValue, boolean isISO, byte authAlgorithm) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
		if (!PritanexBase.instance.isPritanexAPIConnected()) {
			throw new PritanexNotConnectedException();
		}
		
		ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
		
		iclassSE.enterPassthrough();
		try {
			iclassSE.desfireAuth(keyNumber, keyRefOID, keyDivAlgorithm, initialValue, isISO, authAlgorithm);
		}
		finally {
			iclassSE.exitPassthrough();
		}
	}
	
	/** Reads data from file.
	 * @param fileNumber the file number to read.
	 * @param fileOffset offset in file in bytes to read from.
	 * @param readLength length of read data in bytes.
	 * @param readMode the communication mode for reading data.
	 * @return the read data.
	 * @throws PritanexIOException I/O error
	 * @throws PritanexProxcardNoCardInFieldException No card in field
	 * @throws PritanexNotConnectedException Device not connected
	 * @throws PritanexBusyException API/scanner is busy
	 * @throws PritanexFunctionNotSupportedException Desfire isn't supported */
	public static byte[] readData(byte fileNumber, int fileOffset, int readLength, byte readMode) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
		if (!PritanexBase.instance.isPritanexAPIConnected()) {
			throw new PritanexNotConnectedException();
		}
		
		ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
		
		iclassSE.enterPassthrough();
		// The value is returned from inside the try, so passthrough is still exited before the
		// caller receives the data.
		try {
			return iclassSE.desfireReadData(fileNumber, fileOffset, readLength, readMode);
		}
		finally {
			iclassSE.exitPassthrough();
		}
	}
	
	/** Write data.
	 * @param fileNumber the file number to write.
	 * @param fileOffset offset in file to start writing at.
	 * @param data data to write.
	 * @param writeMode the communication mode for writing data.
	 * @param commitFlag true to commit after data write.
	 * @throws PritanexIOException I/O error
	 * @throws PritanexProxcardNoCardInFieldException No card in field
	 * @throws PritanexNotConnectedException Device not connected
	 * @throws PritanexBusyException API/scanner is busy
	 * @throws PritanexFunctionNotSupportedException Desfire isn't supported */
	public static void writeData(byte fileNumber, int fileOffset, byte[] data, byte writeMode, boolean commitFlag) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
		if (!PritanexBase.instance.isPritanexAPIConnected()) {
			throw new PritanexNotConnectedException();
		}
		
		ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
		
		iclassSE.enterPassthrough();
		try {
			// commitFlag is forwarded unchanged; whether a write without commit is kept is decided
			// by the card.
			iclassSE.desfireWriteData(fileNumber, fileOffset, data, writeMode, commitFlag);
		}
		finally {
			iclassSE.exitPassthrough();
		}
	}

}
