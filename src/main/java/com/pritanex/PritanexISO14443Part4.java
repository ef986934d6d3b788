package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * PritanexISO14443Part4 is used to be able to read and write data to a contactless smart card.
 */
public class PritanexISO14443Part4 {
    
	/**
	 * Internally stores functions for this object. 
	 */
	private static PritanexISO14443Part4 instance = new PritanexISO14443Part4(); 
	
	/**
	 * Return the current instance of the object
	 * @return instance of PritanexISO14443Part4
	 */
	public static PritanexISO14443Part4 getInstance(){
		return instance;
	}
	
	/**
	 * Hidden constructor for Singleton
	 */
    private PritanexISO14443Part4() {
    }

	/**
	 * Check if Pritanex has this functionality
	 * 
	 * @return true if exists this functionality, otherwise false
	 */
	public boolean isPritanexISO14443Part4Supported(){		
		boolean supported = false;
		try
		{			
			// This support call takes no exception holder, so the service can report support only
			// through its return value.
			supported = PritanexRemote.getServiceAPI().GrabbaISO14443Part4_isGrabbaISO14443Part4Supported(Pritanex.getToken());				
		}
		catch (DeadObjectException e) {}
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		return supported;        
	}	

    /**
     * <p>Find and select a compatible smart card.</p>
     * @return true if a card was selected, otherwise false.
     * @throws PritanexBusyException if the system is busy
     * @throws PritanexNotConnectedException if the device is not connected.
     * @throws PritanexFunctionNotSupportedException if this feature is not supported
     * @throws PritanexIOException if an I/O error occurs
     * @throws PritanexProxcardNoCardInFieldException if the proximity card is not in the field
     * @throws PritanexNoExclusiveAccessException 
     */
    public boolean selectCard() throws PritanexBusyException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
  		RemotePritanexException exception = new RemotePritanexException();;
		boolean ret;
		try
		{			
			// A false return means no card was selected without any error; callers must check it
			// as well as catching the exceptions.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443Part4_selectCard(Pritanex.getToken(), exception);				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();	
		
		return ret;
    }

    /**
     * Send an application protocol data unit (APDU) command APDU to the PICC and return the response APDU from the PICC.
     * @param apdu an application protocol data unit (APDU) or bytestring.
     * @return Response from PICC
     * @throws PritanexBusyException if the system is busy
     * @throws PritanexNotConnectedException if the device is not connected.
     * @throws PritanexFunctionNotSupportedException if this feature is not supported
     * @throws PritanexIOException if an I/O error occurs or the response is too short
     * @throws PritanexProxcardNoCardInFieldException if the proximity card is not in the field
     * @throws PritanexNoExclusiveAccessException 
     */
    public PritanexResponseAPDU exchangeAPDU( PritanexAPDU apdu )  throws PritanexBusyException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException{
 		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// apdu must not be null, or getAPDU throws NullPointerException before anything is
			// sent.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443Part4_exchangeData(Pritanex.getToken(), exception, apdu.getAPDU());			
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		// The status-byte check below runs only after all reported service errors, so a service
		// error always wins over a short reply.
		exception.throwsPritanexIOException();

		// A response APDU holds at least the two status bytes
		if ( ret == null || ret.length < 2 )
			throw new PritanexIOException();

		// Reaching here guarantees at least two bytes, for example a bare 90 00 status with no
		// data.
		return new PritanexResponseAPDU(ret);
    }

    /**
     * Lower the HF RF supply of the current port.
     * @throws PritanexBusyException if the system is busy
     * @throws PritanexNotConnectedException if the device is not connected.
     * @throws PritanexFunctionNotSupportedException if this feature is not supported
     * @throws PritanexNoExclusiveAccessException 
     */
    public void powerdown() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
  		RemotePritanexException exception = new RemotePritanexException();
		try
		{			
			 // Errors are checked in a different order than in exchangeAPDU, with support checked
			 // before connection.
			 PritanexRemote.getServiceAPI().PritanexISO14443Part4_powerdown(Pritanex.getToken(), exception);				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();		
    }
}
