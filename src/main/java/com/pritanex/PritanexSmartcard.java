package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Use the {@link PritanexSmartcard} object to access the Pritanex devices smartcard backend functions.
 * 
 * Please note that certain functions may not be available in all Pritanex device models, in which case various exceptions may be thrown.
 */
public final class PritanexSmartcard
{
	/**
	 * Use the static getInstance() function to retrieve a {@link PritanexSmartcard} object.
	 */
	private static final PritanexSmartcard instance = new PritanexSmartcard();
	/**
	 * Used to store all event listeners. Listeners can be added through the addEventListener() function.
	 */
	private static final EventListenerList<PritanexSmartcardListener> smartcardEventHandlers = new EventListenerList<PritanexSmartcardListener>();
	
	/**
	 * Drops every registered smartcard listener. Callers must add theirs again after a reset.
	 */
	static void reset()
	{
		smartcardEventHandlers.clear();
	}
	
	/**
	 * Function for dispatching smartcard inserted events to all registered listeners.
	 */
	static void dispatchInsertedEvent()
	{
		smartcardEventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexSmartcardListener>() 
		{
			public void run(PritanexSmartcardListener handler) 
			{
				handler.smartcardInsertedEvent();
			}
		});
	}

	/**
	 * Function for dispatching smartcard removed events to all registered listeners.
	 */
	static void dispatchRemovedEvent()
	{
		smartcardEventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexSmartcardListener>() 
		{
			public void run(PritanexSmartcardListener handler) 
			{
				handler.smartcardRemovedEvent();
			}
		});
	}

	/**
	 * The private constructor for the {@link PritanexSmartcard} class.
	 */
	private PritanexSmartcard()
	{
	}
	
	/**
	 * Function to call when a {@link PritanexSmartcard} object is to be retrieved. It is not allowed to create new
	 * {@link PritanexSmartcard} objects externally, and therefore calling this function is the way to get a reference to the object.
	 * @return Returns the {@link PritanexSmartcard} object.
	 */
	public static PritanexSmartcard getInstance()
	{
		return(instance);
	}
	
	/**
	 * Function to call in order to add a smartcard event listener. Smartcard event listeners should implement the {@link PritanexSmartcardListener}
	 * interface.
	 * @param eventListener The event listener to add.
	 */
	public void addEventListener(PritanexSmartcardListener eventListener)
	{
		smartcardEventHandlers.addListener(eventListener);
	}
	
	/**
	 * Function to call in order to remove a previously added smartcard event listener.
	 * @param eventListener The event listener to remove.
	 */
	public void removeEventListener(PritanexSmartcardListener eventListener)
	{
		smartcardEventHandlers.removeListener(eventListener);
	}
	
	/**
	 * Returns true or false based on the current state of the smartcard.
	 * @throws PritanexNotConnectedException
	 */
	public boolean isSmartcardInserted()
	throws PritanexNotConnectedException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		boolean result = false;
		
    	try
		{
    		// The token is passed on every call so the service can tie the request to the current
    		// client.
    		result = PritanexRemote.getServiceAPI().Smartcard_isSmartcardInserted(Pritanex.getToken(), remotePritanexException);
		}
		catch(DeadObjectException e)
		{
			// When the service process has died, this reports lost exclusive access rather than a
			// closed connection.
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
    	
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
    	remotePritanexException.throwsPritanexNotConnectedException();
		
		return(result);
	}
	
	/**
	 * Call this function to start a Smartcard session with the currently inserted smartcard. The smartcard needs to be inserted at the time of the call, else
	 * an exception will be thrown. A smartcard session must be started before communication with the smartcard can begin.
	 * @throws PritanexIOException
	 * @throws PritanexNotConnectedException
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexSmartcardException
	 * @throws PritanexSmartcardNoCardPresentException
	 */
	public PritanexSmartcardSession startSession()
	throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		// The session object comes from the service and must be handed back unchanged to
		// exchangeAPDU, exchangePPS and stopSession.
		PritanexSmartcardSession session = null;

    	try
		{
    		session = PritanexRemote.getServiceAPI().Smartcard_startSession(Pritanex.getToken(), remotePritanexException);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
    	
		// Access and connection errors are checked before card-level errors. Only the first
		// recorded error in this order is thrown.
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
    	remotePritanexException.throwsPritanexNotConnectedException();
    	remotePritanexException.throwsPritanexFunctionNotSupportedException();
    	remotePritanexException.throwsPritanexIOException();
    	remotePritanexException.throwsPritanexSmartcardNoCardPresentException();
    	remotePritanexException.throwsPritanexSmartcardException();
    	remotePritanexException.throwsPritanexBusyException();
    	
    	return(session);
	}
	
	/**
	 * Use this function to stop a smartcard session.
	 * @param session The smartcard session to stop.
	 * @throws PritanexNoExclusiveAccessException
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexNotConnectedException
	 * @throws PritanexIOException
	 */
	public void stopSession(PritanexSmartcardSession session)
	throws PritanexNoExclusiveAccessException, PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexIOException, PritanexBusyException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		
    	try
		{
    		// Binder failures are mapped the same way as in the other calls, and then the recorded
    		// remote errors are rethrown.
    		PritanexRemote.getServiceAPI().PritanexSmartcard_stopSession(Pritanex.getToken(), remotePritanexException, session);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
    	
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
    	remotePritanexException.throwsPritanexNotConnectedException();
    	remotePritanexException.throwsPritanexFunctionNotSupportedException();
    	remotePritanexException.throwsPritanexIOException();
    	remotePritanexException.throwsPritanexBusyException();
	}
	
	/**
	 * Function to call to send an APDU command to the smartcard and receive the response.
	 * @param session The current smartcard session, as obtained from a previous call to startSession().
	 * @param commandAPDU Command APDU to send to the smartcard.
	 * @return Returns a response APDU from the smartcard.
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexSmartcardException
	 * @throws PritanexIOException
	 * @throws PritanexNotConnectedException
	 * @throws PritanexSmartcardNoCardPresentException
	 */
	public PritanexResponseAPDU exchangeAPDU(PritanexSmartcardSession session, PritanexAPDU commandAPDU)
	throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		PritanexResponseAPDU responseAPDU = null;
		
    	try
		{
    		// The response APDU is built from a parcel sent back by the service.
    		responseAPDU = PritanexRemote.getServiceAPI().Smartcard_exchangeAPDU(Pritanex.getToken(), remotePritanexException, session, commandAPDU);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
    	
		// Unlike startSession, this checks for an unsupported function before a connection
		// failure.
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
    	remotePritanexException.throwsPritanexFunctionNotSupportedException();
    	remotePritanexException.throwsPritanexSmartcardNoCardPresentException();
    	remotePritanexException.throwsPritanexSmartcardException();
    	remotePritanexException.throwsPritanexIOException();
    	remotePritanexException.throwsPritanexNotConnectedException();
    	remotePritanexException.throwsPritanexBusyException();

    	return(responseAPDU);
	}
	
	/**
	 * Call this function to perform the PPS exchange with the smartcard. If the operation fails, an exception will be thrown.
	 * @param session The smartcard session to perform this PPS exchange on.
	 * @param PPS1 The requested protocol for PPS exchange.
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexSmartcardNoCardPresentException
	 * @throws PritanexSmartcardException
	 * @throws PritanexIOException
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	public void exchangePPS(PritanexSmartcardSession session, int PPS1)
	throws PritanexFunctionNotSupportedException, PritanexSmartcardNoCardPresentException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		
    	try
		{
    		// PPS1 is sent as given, with no range check on this side.
    		PritanexRemote.getServiceAPI().PritanexSmartcard_exchangePPS(Pritanex.getToken(), remotePritanexException, session, PPS1);
		}
		catch(DeadObjectException e)
		{
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
    	
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
    	remotePritanexException.throwsPritanexFunctionNotSupportedException();
    	remotePritanexException.throwsPritanexSmartcardNoCardPresentException();
    	remotePritanexException.throwsPritanexSmartcardException();
    	remotePritanexException.throwsPritanexIOException();
    	remotePritanexException.throwsPritanexNotConnectedException();
    	remotePritanexException.throwsPritanexBusyException();
	}
	
	/**
	 * Returns true if the smartcard backend of the Pritanex device is supported by the device.
	 */
	public boolean isSmartcardSupported()
	{
		boolean supported = false;

    	try
		{
    		supported = PritanexRemote.getServiceAPI().Smartcard_isSmartcardSupported(Pritanex.getToken());
		}
		catch(DeadObjectException e)
		{
			// Unlike the other calls, a dead service here gives false rather than an exception.
			supported = false;
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
		
		return(supported);
	}
}
