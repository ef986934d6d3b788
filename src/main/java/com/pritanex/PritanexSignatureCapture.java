package com.pritanex;

import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Use the {@link PritanexSignatureCapture} object to access the Pritanex devices digital signature capture backend functions.
 * 
 * Please note that certain functions may not be available in all Pritanex device models, in which case various exceptions may be thrown.
 */
public class PritanexSignatureCapture
{
	/**
	 * Use the static getInstance() function to retrieve a {@link PritanexSignatureCapture} object.
	 */
	private static PritanexSignatureCapture instance = new PritanexSignatureCapture();
	/**
	 * Used to store all event listeners. Listeners can be added or removed through the addEventListener() and removeEventListener() functions.
	 */
	private static EventListenerList<PritanexSignatureCaptureListener> eventListeners = new EventListenerList<PritanexSignatureCaptureListener>();
	
	/**
	 * The private constructor for the {@link PritanexSignatureCapture} class.
	 */
	private PritanexSignatureCapture()
	{
	}
	
	/**
	 * Function to call when a {@link PritanexSignatureCapture} object is to be retrieved. It is not allowed to create new
	 * {@link PritanexSignatureCapture} objects externally, and therefore calling this function is the way to get a reference to the object.
	 * @return Returns the {@link PritanexSignatureCapture} object.
	 */
	public static PritanexSignatureCapture getInstance()
	{
		return(instance);
	}

	/**
	 * Call this function to add an event listener.
	 * @param l The event listener object to add.
	 */
	public void addEventListener(PritanexSignatureCaptureListener l)
	{
		eventListeners.addListener(l);
	}
	
	/**
	 * Call this function to remove a previously added event listener.
	 * @param l The event listener object to remove.
	 */
	public void removeEventListener(PritanexSignatureCaptureListener l)
	{
		eventListeners.removeListener(l);
	}

	/**
	 * Returns true if the signature capture backend of the Pritanex device is supported by the device.
	 */
	public boolean isSignatureCaptureSupported()
	{
		// Support checks report false instead of throwing when the service process has died.
		boolean supported = false;

    	try
		{
    		supported = PritanexRemote.getServiceAPI().signatureCapture_isSignatureCaptureSupported(Pritanex.getToken());
		}
		catch(DeadObjectException e)
		{
			supported = false;
		}
		catch(RemoteException e)
		{
			// Any other binder failure is reported as the Pritanex connection not being open.
			throw new PritanexNotOpenException();
		}
		
		return(supported);
	}
	
	/**
	 * These static dispatchers fan a single event out to every registered listener through the
	 * shared list.
	 */
	static void dispatchStartedEvent() 
	{
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() 
		{
			public void run(PritanexSignatureCaptureListener listener) 
			{
				listener.signatureCaptureStartPressed();
			}
		});
	}

	static void dispatchStoppedEvent() 
	{
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() 
		{
			public void run(PritanexSignatureCaptureListener listener) 
			{
				listener.signatureCaptureStopPressed();
			}
		});
	}

	/**
	 * Every listener receives the same array instance, so a change made by one listener is seen by
	 * the listeners after it.
	 */
	static void penPoints(final PritanexSignatureCapturePoint[] points) 
	{
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() 
		{
			public void run(PritanexSignatureCaptureListener listener) 
			{
				listener.signatureCapturePenPoints(points);
			}
		});
	}

	static void penUp() 
	{
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexSignatureCaptureListener>() 
		{
			public void run(PritanexSignatureCaptureListener listener) 
			{
				listener.signatureCapturePenUp();
			}
		});
	}
	
	public final void startCapture()
	throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		// The remote side fills this holder with any error it hits. It is checked only after the
		// binder call returns normally.
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		
    	try
		{
    		PritanexRemote.getServiceAPI().signatureCapture_start(Pritanex.getToken(), remotePritanexException);
		}
		catch(DeadObjectException e)
		{
			// A dead service process is reported as lost exclusive access rather than as a closed
			// connection.
			throw new PritanexNoExclusiveAccessException();
		}
		catch(RemoteException e)
		{
			throw new PritanexNotOpenException();
		}
    	
		// Checks run in this order, so when several errors are recorded, the exclusive-access
		// error takes priority.
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
    	remotePritanexException.throwsPritanexFunctionNotSupportedException();
    	remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
	}
	
	public final void stopCapture()
	throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		
    	try
		{
    		PritanexRemote.getServiceAPI().signatureCapture_stop(Pritanex.getToken(), remotePritanexException);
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
    	remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
	}

	public final Bitmap getSignatureBitmap()
	throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		
    	// If no exception is raised, this may still return whatever the service sent, null
    	// included.
    	Bitmap signature = null;
    	
    	try
		{
    		signature = PritanexRemote.getServiceAPI().signatureCapture_getSignatureBitmap(Pritanex.getToken(), remotePritanexException);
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
    	remotePritanexException.throwsPritanexNotConnectedException();

    	return(signature);
	}
}
