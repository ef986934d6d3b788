package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * The PritanexISO14443BHelper class offers simplified access to ISO14443 type B proxcards.
 * 
 * <h3>Usage (T=CL)</h3>
 * 
 * For T=CL operation the following calls look like this (simplified):
 * <ol>
 * 	<li>powerup</li>
 * 	<li>findPICC</li>
 * 	<li>selectPICC</li>
 * 	<li>use of PritanexISO14443Part4 for exchanging data with card</li>
 * 	<li>powerdown</li>
 * </ol>
 * 
 */
public class PritanexISO14443BHelper {		
	
	/**
	 * Instance for internally storing functions of this Object. 
	 */
	static PritanexISO14443BHelper instance  = new PritanexISO14443BHelper();
	
	
	/**
	 * Returns instance of this class. Required for Singleton.
	 * @return Instance of PritanexISO14443BHelper class 
	 */
	public static PritanexISO14443BHelper getInstance()
	{
		return instance;
	}

	
	/**
	 * Hidden constructor for Singleton
	 */
	private PritanexISO14443BHelper()
	{
		
	}		
	
	/**
	 * Check if Pritanex has this functionality
	 * 
	 * @return true if exists this functionality, otherwise false
	 */
	public boolean isPritanexISO14443BHelperSupported()
	{
		RemotePritanexException exception = new RemotePritanexException();
		boolean supported = false;
		try
		{			
			// As with the other support checks, errors placed in exception are never read and a
			// dead service yields false.
			supported = PritanexRemote.getServiceAPI().PritanexISO14443BHelper_isPritanexISO14443BHelperSupported(Pritanex.getToken(), exception);
				
		}
		catch (DeadObjectException e) {}
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		return supported;
	}
	
	/**
	 * Finds a PICC in the field.
	 * 
	 * @return byte[] data of the found PICC
	 * @throws PritanexIOException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 *  
	 */
	public byte[] findPICC() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException,  PritanexIOException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// findPICC takes no AFI, unlike REQB; any filtering is left to the service.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443BHelper_findPICC(Pritanex.getToken(), exception);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		// Error checks run in this order before ret is returned, so a failed search throws rather
		// than handing back partial data.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
		return ret;
		
	}
	
	
	/**
	 * Selects the chip matching the given application data protocol info.
	 * 
	 * @param appDataProtocolInfo application data protocol info
	 * @return byte[] selected chip
	 * @throws PritanexIOException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 * 
	 */
	public byte[] selectPICC(byte[] appDataProtocolInfo) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// appDataProtocolInfo is forwarded unchanged; its expected layout is decided by the
			// service.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443BHelper_selectPICC(Pritanex.getToken(), exception, appDataProtocolInfo);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
		return ret;
	}
}
