package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Desfire operations on the proximity card (RFID/NFC) reader
*/ 

public class PritanexDesfire {
	/**
	 * Eager singleton; every caller shares this instance.
	 */
	static PritanexDesfire instance = new PritanexDesfire(); 
	private PritanexDesfire() {
		
	}
	public static PritanexDesfire getInstance() {
		return instance;
	}
	
	/**
	 * Checks if this device supports Desfire operations.
	 * @return	Returns 'true' if Desfire is supported.
	 */
	public boolean isPritanexDesfireSupported() {
		// Returns false if the service died rather than throwing.
		boolean ret=false;
		try {
			ret = PritanexRemote.getServiceAPI().PritanexDesfire_isSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		}		
		return ret;

	}
	
	
	/**
	 * Load a key in to the Desfire reader.
    *
    * <B>Important</B>: keys <B>must</B> be loaded in to Pritanex before Desfire authentication is attempted.
	 * 
	 * If you load a volatile key then you need to load the key after every power-on.
    *   
	 * @param isPersistent	set to 'true' for permanent keys, 'false' for volatile keys
	 * @param keyRefOID		A 4 bytes long <a href="http://en.wikipedia.org/wiki/Object_identifier">ASN.1</a> OID used as reference to the key. 
	 * @param keyValue		The actual key value
	 * @throws PritanexFunctionNotSupportedException	Thrown if the feature is not supported
	 * @throws PritanexNotConnectedException			Thrown if not connected to Pritanex when trying to do the operation
	 * @throws PritanexBusyException					Thrown when Pritanex is scanning
	 * @throws PritanexIOException						Thrown when a HW error occurs
	 * @throws PritanexNoExclusiveAccessException		Thrown if run without exclusive reader access
	 * @see	Pritanex#createExclusiveMode()
	 */
	public void loadKey(boolean isPersistent , byte[] keyRefOID, byte[] keyValue) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException , PritanexNoExclusiveAccessException {
		 RemotePritanexException re= new RemotePritanexException();
		try {
			// Keys go through the Mifare load call; this is the key store that authenticate refers
			// to by keyRefOID.
			PritanexRemote.getServiceAPI().PritanexMifare_loadKey(isPersistent, keyRefOID, keyValue, Pritanex.getToken(), re);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
    	// The exclusive-access check comes first, so it wins over the other flagged errors.
    	re.throwsPritanexNoExclusiveAccessException();
	    re.throwsPritanexNotConnectedException();
	    re.throwsPritanexFunctionNotSupportedException();
	    re.throwsPritanexBusyException();
	    re.throwsPritanexIOException();
	
    }
	
	
	/**
     * Select Desfire card.
     * @return 				The ATR of the selected card
     * @throws 	PritanexFunctionNotSupportedException		Thrown if the feature is not supported
	 * @throws PritanexNotConnectedException				Thrown if not connected to Pritanex when trying to do the operation
	 * @throws PritanexBusyException						Thrown when Pritanex is scanning
	 * @throws PritanexIOException							Thrown when a HW error occurs
     * @throws	PritanexProxcardNoCardInFieldException	Thrown if a smart card is not found
	 * @throws PritanexNoExclusiveAccessException			Thrown if run without exclusive reader access
	 * @see	Pritanex#createExclusiveMode()
     */
    public byte[] selectCard() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
		// Returns the ATR the service gives back. A missing card is only reported through the
		// declared exceptions that re rethrows.
		byte[] returnData;
		 RemotePritanexException re= new RemotePritanexException();
		try {
			returnData = PritanexRemote.getServiceAPI().PritanexDesfire_selectCard(Pritanex.getToken(), re);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
    	re.throwsPritanexNoExclusiveAccessException();
	    re.throwsPritanexNotConnectedException();
	    re.throwsPritanexFunctionNotSupportedException();
	    re.throwsPritanexBusyException();
	    re.throwsPritanexIOException();
	    re.throwsPritanexProxcardNoCardInFieldException();
    	return returnData;
    }
    
    
    /**
     * Select application folder in a selected Desfire card. 
     * 
     * <PRE>
     * A successful card select must be done before running this method.
     * </PRE>
     * 
     * 
     * @param appID			A 3 bytes long application ID parameter.
     * @throws 	PritanexFunctionNotSupportedException		Thrown if the feature is not supported
     * @throws PritanexNotConnectedException				Thrown if not connected to Pritanex when trying to do the operation
     * @throws PritanexBusyException						Thrown when Pritanex is scanning
     * @throws PritanexIOException						Thrown when a HW error occurs
     * @throws PritanexProxcardNoCardInFieldException		Thrown if a smart card is not found
     * @throws PritanexNoExclusiveAccessException			Thrown if run without exclusive reader access
     * @see	Pritanex#createExclusiveMode()
     */
    public void selectApp( byte[] appID ) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
    	 // The app ID is passed on unchecked; its length is not validated here.
    	 RemotePritanexException re= new RemotePritanexException();
    	try {
			PritanexRemote.getServiceAPI().PritanexDesfire_selectApp(Pritanex.getToken(), re,appID);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
    	re.throwsPritanexNoExclusiveAccessException();
	    re.throwsPritanexNotConnectedException();
	    re.throwsPritanexFunctionNotSupportedException();
	    re.throwsPritanexBusyException();
	    re.throwsPritanexIOException();

	}
    
	
    /**
     * Authenticate with the specified key on a selected folder in a Desfire card.
     * A key must be loaded and the corresponding App selected with #selectApp() before this method is called.
     * 
     * Important: keys MUST be loaded in to Pritanex, see loadKey() method.
     *
     * @param keyNumber			The number of the key in the Desfire card
     * @param keyRefOID			A 4 bytes long <a href="http://en.wikipedia.org/wiki/Object_identifier">ASN.1</a> OID used as reference to a previously loaded key.
     * @param keyDivAlgorithm	The key diversification algorithm
     * @param initialValue		Source data to the key diversification algorithm. 
	 * Set to 'null' if key diversification is not used
     * @param isISO				Selects ISO/IEC 14443-4 command framing
     * @param authAlgorithm		The authentication algorithm
     * @throws PritanexFunctionNotSupportedException	Thrown if the feature is not supported
     * @throws PritanexNotConnectedException			Thrown if not connected to Pritanex when trying to do the operation
     * @throws PritanexBusyException					Thrown when Pritanex is scanning
     * @throws PritanexIOException					Thrown when a HW error occurs
     * @throws PritanexProxcardNoCardInFieldException	Thrown if a smart card is not found
     * @throws PritanexNoExclusiveAccessException		Thrown if run without exclusive reader access
     * @see	Pritanex#createExclusiveMode()
     */
    public void authenticate( int keyNumber, byte[] keyRefOID, int keyDivAlgorithm, byte[] initialValue, boolean isISO, int authAlgorithm ) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException{
    	 RemotePritanexException re= new RemotePritanexException();
    	try {
			// keyNumber, keyDivAlgorithm and authAlgorithm are cast to byte, so only the low 8
			// bits are sent; for example 0x101 becomes 0x01.
			PritanexRemote.getServiceAPI().PritanexDesfire_authenticate(Pritanex.getToken(), re, (byte)keyNumber, keyRefOID, (byte)keyDivAlgorithm, initialValue, isISO, (byte) authAlgorithm);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e) {
			throw new PritanexNotOpenException();
		}
    	re.throwsPritanexNoExclusiveAccessException();
	    re.throwsPritanexNotConnectedException();
	    re.throwsPritanexFunctionNotSupportedException();
	    re.throwsPritanexBusyException();
	    re.throwsPritanexIOException();

    }	
	
    /**
     * Read data in a selected file in a Desfire card 
     * 
     * @param fileNumber		The number of the file to read
     * @param fileOffset		Offset into the file
     * @param readLength		The length of data bytes to read
     * @param readMode			The read mode
     * @return					The content of the file
     * @throws PritanexFunctionNotSupportedException	Thrown if the feature is not supported
     * @throws PritanexNotConnectedException			Thrown if not connected to Pritanex when trying to do the operation
     * @throws PritanexBusyException					Thrown when Pritanex is scanning
     * @throws PritanexIOException					Thrown when a HW error occurs
     * @throws PritanexProxcardNoCardInFieldException	Thrown if a smart card is not found
     * @throws PritanexNoExclusiveAccessException		Thrown if run without exclusive reader access
     * @see	Pritanex#createExclusiveMode()
    */
   public byte[] readData( byte fileNumber, int fileOffset, int readLength, byte readMode ) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
	   byte[] returnData;
	   // The file data comes back from the service. Offset and length are not checked before the
	   // call.
	   RemotePritanexException re = new RemotePritanexException();
	   try {
		     // If the service flags an error, returnData is discarded, because the exception is
		     // thrown before the return.
		     returnData = PritanexRemote.getServiceAPI().PritanexDesfire_readData(Pritanex.getToken(), re, fileNumber,fileOffset,readLength,readMode);
	   } catch (DeadObjectException e) {
			   throw new PritanexNoExclusiveAccessException();
	   } catch (RemoteException e) { 
			   throw new PritanexNotOpenException();
	   }
	   re.throwsPritanexNoExclusiveAccessException();
	   re.throwsPritanexNotConnectedException();
	   re.throwsPritanexFunctionNotSupportedException();
	   re.throwsPritanexBusyException();
	   re.throwsPritanexIOException();
	   re.throwsPritanexProxcardNoCardInFieldException();
	   return returnData;
   }
    
    /** Write data in a selected file in a Desfire card 
    * 
    * @param fileNumber		The number of the file to write
    * @param fileOffset		Offset into the file
    * @param data			The data to write
    * @param writeMode		The write mode
    * @param commitFlag		Set to 'true' to commit the write
    * @throws PritanexFunctionNotSupportedException	Thrown if the feature is not supported
    * @throws PritanexNotConnectedException			Thrown if not connected to Pritanex when trying to do the operation
    * @throws PritanexBusyException					Thrown when Pritanex is scanning
    * @throws PritanexIOException					Thrown when a HW error occurs
    * @throws PritanexProxcardNoCardInFieldException	Thrown if a smart card is not found
    * @throws PritanexNoExclusiveAccessException		Thrown if run without exclusive reader access
    * @see	Pritanex#createExclusiveMode()
   */
  public void writeData( byte fileNumber, int fileOffset, byte[] data, byte writeMode, boolean commitFlag ) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
	   // Whether the write is committed is decided by commitFlag and carried out by the service.
	   RemotePritanexException re = new RemotePritanexException();
	   try {
		   	PritanexRemote.getServiceAPI().PritanexDesfire_writeData(Pritanex.getToken(), re, fileNumber,fileOffset, data,writeMode, commitFlag);
	   } catch (DeadObjectException e) {
			   throw new PritanexNoExclusiveAccessException();
	   } catch (RemoteException e) { 
			   throw new PritanexNotOpenException();
	   }
	   // This order decides which error is thrown when several are flagged.
	   re.throwsPritanexNoExclusiveAccessException();
	   re.throwsPritanexNotConnectedException();
	   re.throwsPritanexFunctionNotSupportedException();
	   re.throwsPritanexBusyException();
	   re.throwsPritanexIOException();
  }
  
}
