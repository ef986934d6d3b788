package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * The PritanexISO14443B class gives access to the ISO14443 type B proxcard functions.
 * 
 * <h3>Usage (T=CL)</h3>
 * 
 * For T=CL operation the following calls look like this (simplified):
 * <ol>
 * 	<li>powerup</li>
 * 	<li>REQB</li>
 * 	<li>ATQB</li>
 * 	<li>ATTRIB</li>
 * 	<li>use of PritanexISO14443Part4 for exchanging data with card</li>
 * 	<li>deselectPICC, once done with card operation</li>
 * 	<li>powerdown</li>
 * </ol>
 * 
 */
public class PritanexISO14443B {		
	
	/**
	 * Instance for internally storing functions of this Object. 
	 */
	static PritanexISO14443B instance  = new PritanexISO14443B();
	
	
	/**
	 * Returns instance of this class. Required for Singleton.
	 * @return Instance of PritanexISO14443B class 
	 */
	public static PritanexISO14443B getInstance()
	{
		// The single instance is created eagerly when the class loads, so every caller shares the
		// same object and holds no per-caller state.
		return instance;
	}

	
	/**
	 * Hidden constructor for Singleton
	 */
	private PritanexISO14443B()
	{
		
	}		
	
	/**
	 * Check if Pritanex has this functionality
	 * 
	 * @return true if exists this functionality, otherwise false
	 */
	public boolean isPritanexISO14443BSupported()
	{
		// Only the remote call can change supported; if it fails with DeadObjectException the
		// method reports false instead of throwing.
		RemotePritanexException exception = new RemotePritanexException();
		boolean supported = false;
		try
		{			
			// The out-parameter exception is never checked here, so any error the service reports
			// is ignored and the result stays as returned.
			supported = PritanexRemote.getServiceAPI().PritanexISO14443B_isPritanexISO14443BSupported(Pritanex.getToken(), exception);
				
		}
		catch (DeadObjectException e) {}
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		return supported;
	}
	
	/**
	 * Checks if there is a card in the field. 
	 * @param afi application family identifier
	 * @return byte[] returns ATQB
	 * @throws PritanexIOException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 * 
	 */
	public byte[] REQB(byte afi) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException
	{
		// A fresh holder per call keeps errors from one request from leaking into the next on the
		// shared singleton.
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// The service fills exception instead of throwing across the binder boundary; it must
			// be inspected after the call before ret is trusted.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443B_REQB(Pritanex.getToken(), exception, afi);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		// The checks run in a fixed order, so when the service reports several errors at once the
		// caller sees only the first one in this list.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		exception.throwsPritanexIOException();
		return ret;
	}
	
	
	/**
	 * Sends WUPB command to Pritanex.
	 * 
	 * @param afi application family identifier
	 * @return byte[] returns ATQB
	 * @throws PritanexProxcardNoCardInFieldException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 *  
	 */
	public byte[] WUPB(byte afi) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException,  PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			ret = PritanexRemote.getServiceAPI().PritanexISO14443B_WUPB(Pritanex.getToken(), exception, afi);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
		// No IO check follows here, unlike REQB, so a reported IO error goes unnoticed and ret is
		// returned as is.
		exception.throwsPritanexProxcardNoCardInFieldException();
		
		return ret;
	}
	
	/**
	 * Halts the PICC.
	 * 
	 * @param pupi unique chip identifier taken from ATQB
	 * @return byte[] returns HLTB response
	 * @throws PritanexProxcardNoCardInFieldException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 * 
	 */
	public byte[] HLTB(byte[] pupi) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// pupi is passed to the service unchanged; its length and content are not checked on
			// this side.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443B_HLTB(Pritanex.getToken(), exception, pupi);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		
		return ret;
	}
	
	
	/**
	 * Selects PICC for card operation. 
	 * 
	 * @param atqB ATQB of the card to select
	 * @return byte[] ATTRIB response
	 * @throws PritanexIOException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 * 
	 */
	public byte[] ATTRIB(byte[] atqB) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// atqB is forwarded as given; a caller normally passes the bytes returned by REQB or
			// WUPB.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443B_ATTRIB(Pritanex.getToken(), exception, atqB);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		// No card-in-field check is made here, so only the five listed errors can surface from
		// ATTRIB.
		exception.throwsPritanexIOException();
		
		return ret;
	}
	
	
	/**
	 * Sends data to the card
	 * 
	 * @param data data to send
	 * @return byte[] returns response
	 * @throws PritanexIOException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 * 
	 */
	public byte[] exchangeData(byte[] data) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// Raw bytes go to the card without framing or length checks; the response is returned
			// unchecked and may be null or empty.
			ret = PritanexRemote.getServiceAPI().PritanexISO14443B_exchangeData(Pritanex.getToken(), exception, data);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexIOException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		
		return ret;
	}
	
	
	/**
	 * Deselects the PICC
	 * 
	 * @throws PritanexIOException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 * 
	 */
	public void deselectPICC() throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		try
		{			
			// Deselect returns nothing, so success is known only from none of the checks below
			// throwing.
			PritanexRemote.getServiceAPI().PritanexISO14443B_deselectPICC(Pritanex.getToken(), exception);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexIOException();
		exception.throwsPritanexProxcardNoCardInFieldException();
	}
	
	
	/**
	 * Shut down power of rf antenna
	 * 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexFunctionNotSupportedException 
	 * 
	 */
	public void powerdown() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		try
		{			
			// Power-down reports neither IO nor card-in-field errors, so it can be called whether
			// or not a card is present.
			PritanexRemote.getServiceAPI().PritanexISO14443B_powerdown(Pritanex.getToken(), exception);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		// Exclusive access is checked first in every method, so losing the device hides any other
		// reported error.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
	}
	
};
