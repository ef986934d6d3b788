package com.pritanex;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the main Pritanex object that enables interaction with the library. Only one instance of this class can exist in a process, attempts to open multiple
 * instances will cause them all to return the same internal Pritanex instance.<br/>
 * This main Pritanex class stores relatively little information about the Pritanex, most Pritanex related information and function calls are grouped into
 * more specific classes, which can be retrieved from the relevant Pritanex methods.<br/>
 * When getting information from, or setting information to the Pritanex, access to the Pritanex must be acquired using {@link #acquirePritanex()}. Just preforming functions
 * on the Pritanex will not work until exclusive access is acquired. Listening for Pritanex state changes is allowed whether or not this application has exclusive access.
 * For a more lightweight method of listening for Pritanex events, see {@link PritanexEventService}.
 */
public final class Pritanex
{

	/* Constants and defines */
	static final String TAG						= "PritanexSDK";

	// Identifies this client to the Pritanex service in every call
	private final static long token;
	static {
	    // A fresh random value is drawn each time the class loads, so each process start shows up
	    // to the service as a new client. The service can tell processes apart only by this value.
	    final SecureRandom r = new SecureRandom();
	    token = r.nextLong();
	}

	/**
	 * Package-private so that other classes in this package send the same client identity as this
	 * class.
	 */
	static long getToken() {
	    return token;
	}
	
	/* Static variables */
	private static Pritanex 							instance			= null;				/** The most recently created instance of this class. If this variable is null then no instance of Pritanex has been created */
	/**
	 * Guards the creation of the single instance in open(). Without it, two threads calling open()
	 * at the same time could each build a Pritanex and each bind the service.
	 */
	private static final Object 					instanceLock		= new Object();
	
	/* Local variables */
	// Listener lists:
	private final	EventListenerList<PritanexConnectionListener>		connectionListeners			= new EventListenerList<PritanexConnectionListener>();
	private final	EventListenerList<PritanexExclusiveAccessListener>		exclusiveAccessListeners	= new EventListenerList<PritanexExclusiveAccessListener>();
	private final	EventListenerList<PritanexButtonListener>		buttonListeners				= new EventListenerList<PritanexButtonListener>();
	// Other:
	protected 		volatile boolean								pritanexConnected				= false;
	private 		volatile String 								driverVersion				= "unknown";
	private 		String 											serialNumber				= "";
	private 		String 											modelType					= "";
	private final Object acquirePritanexLock 			= new Object();
	private final AtomicInteger accessRequestSerial 	= new AtomicInteger();

	/**
	 * Creates the Pritanex instance and binds the Pritanex Service to the given application context.
	 * The name of the application must also be supplied so the service can keep track of what applications are communicating with it.
	 * 
	 * @param context A valid Android application context that is needed to allow the application to bind to the Pritanex Service.
	 * @param applicationTitle The title of the application that is using this library. This title will be displayed if the application is attempting to get access to the Pritanex while a different application is using it.
	 * @throws PritanexDriverNotInstalledException Thrown if the driver is not installed on the device.
	 */

	private Pritanex(Context context, String applicationTitle) throws PritanexDriverNotInstalledException
	{		
	    PritanexRemote.bindService(context, applicationTitle);
	}
	
	
	/* Callbacks */
	protected void 	dispatchConnectedEvent(final String serialNumber, final String modelType, int hardwareVersion)
	{		
		// The serial number and model are stored before the connected flag is set and before
		// listeners run. A listener that calls getModel() or getSerialNumber() from
		// pritanexConnectedEvent therefore sees the new values and not a
		// PritanexNotConnectedException.
		this.serialNumber = serialNumber;
		this.modelType = modelType;
		this.pritanexConnected = true;
		
		connectionListeners.dispatchEvent( new EventListenerList.EventRunner<PritanexConnectionListener>()
			{ public void run(PritanexConnectionListener listener) { listener.pritanexConnectedEvent(); } });
	}
	
	protected void	dispatchDisconnectedEvent()
	{
		// Clearing the flag before dispatch makes getModel() and getSerialNumber() throw inside
		// disconnect listeners. The stored strings are kept, but they are not returned until the
		// next connected event.
		this.pritanexConnected = false;
		
		connectionListeners.dispatchEvent( new EventListenerList.EventRunner<PritanexConnectionListener>()
			{ public void run(PritanexConnectionListener listener) { listener.pritanexDisconnectedEvent(); } });			
	}
	
	protected void	dispatchAcquiredExclusiveAccessEvent()
	{
		exclusiveAccessListeners.dispatchEvent( new EventListenerList.EventRunner<PritanexExclusiveAccessListener>()
			{ public void run(PritanexExclusiveAccessListener listener) { listener.pritanexAcquiredExclusiveAccessEvent(); } });							
	}
	
	protected void	dispatchExclusiveAccessQueuedEvent(final String applicationTitle)
	{
		exclusiveAccessListeners.dispatchEvent( new EventListenerList.EventRunner<PritanexExclusiveAccessListener>()
			{ public void run(PritanexExclusiveAccessListener listener) { listener.pritanexExclusiveAccessQueuedEvent(applicationTitle); } });							
	}
	
	protected void	dispatchLostExclusiveAccessEvent(final String applicationTitle)
	{
		exclusiveAccessListeners.dispatchEvent( new EventListenerList.EventRunner<PritanexExclusiveAccessListener>()
			{ public void run(PritanexExclusiveAccessListener listener) { listener.pritanexLostExclusiveAccessEvent(applicationTitle); } });							
	}

	protected void dispatchLeftButtonEvent(final boolean pressed)
	{
		buttonListeners.dispatchEvent( new EventListenerList.EventRunner<PritanexButtonListener>()
			{ public void run(PritanexButtonListener listener) { listener.pritanexLeftButtonEvent(pressed); } });						
	}
	
	protected void dispatchRightButtonEvent(final boolean pressed)
	{
		buttonListeners.dispatchEvent( new EventListenerList.EventRunner<PritanexButtonListener>()
			{ public void run(PritanexButtonListener listener) { listener.pritanexRightButtonEvent(pressed); } });

	}
	
	/**
	 * Until the service reports a version, getDriverVersion() returns "unknown".
	 */
	protected void	setDriverVersion(String driverVersion)
	{
		this.driverVersion =driverVersion;
	}
	
	/**
	 * Retrieves an instance of the Pritanex object that can be used as the interface to this library.
	 * There can only be one Pritanex object per process. If this method is called while a Pritanex object has already been created, a reference to the
	 * original Pritanex object will be returned. This function should be called once by an Activity's onCreate(). Failing to call this before any other Pritanex function will cause them to fail.
	 * This is similar to the way {@link java.util.Calendar#getInstance} works.
	 * 
	 * @param context A valid Android application context that is needed to allow the application to bind to the Pritanex Service.
	 * @param applicationTitle The title of the application that is using this library. This title will be displayed if the application is attempting to get access to the Pritanex while a different application is using it.
	 * @return a reference to the instantiated Pritanex object
	 * @throws PritanexDriverNotInstalledException Thrown if the driver is not installed on the device.
	 */
	public static Pritanex open(Context context, String applicationTitle) throws PritanexDriverNotInstalledException
	{			
		// Only allow one instance of this class
		synchronized (Pritanex.instanceLock)
		{
			// Only the first call's context and title are used. Later calls keep the existing
			// instance, ignore their arguments and only log a warning.
			if (instance == null)
				instance = new Pritanex(context.getApplicationContext(), applicationTitle);
			else
				Log.w(TAG+":Pritanex", "Pritanex.open() called while already open");
			
			return instance;
		}
	}

	/** Get the global Pritanex instance.
	 * @return the {@link Pritanex}
	 */
	public static Pritanex getInstance() {
		// Throws if open() has never been called in this process. Once set, the instance is never
		// cleared by this class.
		if (instance == null)
			throw new PritanexNotOpenException();
		return instance;
	}
    
    /** Get exclusive access to the Pritanex scanner. This represents this application's intent to start focusing
     * on the Pritanex for the purpose of using it actively. If another application already has exclusive access,
     * it may be sent a request to finish what it is doing and close, this application is then placed into an access
     * queue and granted access once the other application has finished.
     */
    public void acquirePritanex() {
        // The request runs on its own thread, so the caller is never blocked while the service
        // binds or queues the request. The outcome arrives later through the exclusive access
        // listeners, not through a return value.
        final int request = accessRequestSerial.incrementAndGet();
        new Thread() {
            @Override
            public void run() {
                // This is the same lock that releasePritanex() holds. An acquire and a release
                // therefore never interleave, and the requestedExclusiveAccess flag always matches
                // the last request sent. Because the acquire runs on a new thread, a release
                // issued right after acquirePritanex() may still run before it; the acquire is
                // then dropped.
                synchronized (acquirePritanexLock) {
                    if (accessRequestSerial.get() != request)
                        return;
                    try {
                        // The flag is set before the remote call, so it records the intent to have
                        // access even if the call itself fails.
                        PritanexRemote.requestedExclusiveAccess = true;
                        PritanexRemote.getServiceAPI().acquirePritanex(token);
                    } catch (DeadObjectException e) {
                        // The service has died; the request is dropped.
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }.start();
    }

	/** Release the Pritanex scanner. */
	public void releasePritanex() {
	    accessRequestSerial.incrementAndGet();
	    synchronized (acquirePritanexLock) {
	        // The non-blocking lookup avoids waiting for a bind just to give up access. If the
	        // service is not bound, nothing is sent and the flag is left as it was.
	        IPritanexService remotePritanex = PritanexRemote.getServiceAPINonBlocking();        
	        if(remotePritanex != null){
    	        try {
    	            PritanexRemote.requestedExclusiveAccess = false;
    	            remotePritanex.releasePritanex(token);
    	        } catch (RemoteException e) {
    	            // We cannot talk to the service, presumably it is dead, so we can treat it as "given up".
            }
	        }
	    }
	}

	/** Set to true if you are in the background, false if you are in the foreground.
	 */
	public void setBackgroundPriority(boolean newBackgroundPriority) {
		try {
			// The local flag is updated even when the remote call fails, so the latest choice is
			// kept on this side.
			PritanexRemote.isBackgroundPriority = newBackgroundPriority;
			PritanexRemote.getServiceAPI().setBackgroundPriority(token, newBackgroundPriority);
		}
		catch (Exception e) {
		    // It's acceptable to drop this call because we don't really care if it succeeds or not.
		}
	}


	/**
	 * Subscribes a PritanexConnectionListener object to notifications of Pritanex connection changes.
	 * @param listener The listener to be notified of events
	 */
	public void addConnectionListener(PritanexConnectionListener listener)
	{
		connectionListeners.addListener(listener);
	}
	
	/**
	 * Subscribes a PritanexExclusiveAccessListener object to notifications of exclusive access changes.
	 * @param listener The listener to be notified of events
	 */
	public void addExclusiveAccessListener(PritanexExclusiveAccessListener listener)
	{
		exclusiveAccessListeners.addListener(listener);
	}
	
	/**
	 * Unsubscribes a PritanexExclusiveAccessListener object to notifications of exclusive access changes.
	 * @param listener The listener to be unsubscribed from events
	 */
	public void removeExclusiveAccessListener(PritanexExclusiveAccessListener listener)
	{
		exclusiveAccessListeners.removeListener(listener);
	}

	/**
	 * Unsubscribes a PritanexConnectionListener object from notifications of Pritanex connection changes.
	 * @param listener The listener to be unsubscribed from events
	 */
	public void removeConnectionListener(PritanexConnectionListener listener)
	{
		connectionListeners.removeListener(listener);
	}		
	
	/**
	 * Subscribes a PritanexButtonListener object to notifications of Pritanex button events.
	 * @param listener The listener to be notified of events
	 */
	public void addButtonListener(PritanexButtonListener listener)
	{
		buttonListeners.addListener(listener);
	}

	/**
	 * Unsubscribes a PritanexButtonListener object to notifications of Pritanex button events.
	 * @param listener The listener to be unsubscribed from events
	 */
	public void removeButtonListener(PritanexButtonListener listener)
	{
		buttonListeners.removeListener(listener);
	}

	/**
	 * Gets whether a Pritanex is currently connected to the Android device.
	 * @return True if a Pritanex is connected, false if not.
	 */
	public boolean isConnected() throws PritanexNoExclusiveAccessException
    {
		boolean ret;
	    // The service reports its own errors by filling this object rather than by throwing. It
	    // must be checked only after the call returns.
	    RemotePritanexException rge = new RemotePritanexException();
	    try {
	        ret = PritanexRemote.getServiceAPI().isConnected_v2(token, rge);
	    } catch(DeadObjectException e) {
	        throw new PritanexNoExclusiveAccessException();
	    } catch(RemoteException re) {
            throw new PritanexNotOpenException();
	    }
        // The value returned by the service is used only if no access error was recorded.
        rge.throwsPritanexNoExclusiveAccessException();
	    return ret;
    }

	/**
	 * Gets the version of the Pritanex driver currently running
	 * @return The version of the Pritanex driver as a textual string.
	 */
	public String	getDriverVersion() {
		// This call is made only for its side effect of reaching the service. The value returned
		// is the cached one from setDriverVersion(), not a fresh query.
		PritanexRemote.getServiceAPI(); // Just to make sure that we have contact with the Pritanex service.
		return driverVersion;
	}
	
	/**
	 * Gets the model of Pritanex currently connected.
	 * @return The model name of the current Pritanex.
	 */
	public String 	getModel() throws PritanexNotConnectedException
	{
		// Answered from the values cached by the last connected event, without asking the service.
		// No exclusive access is needed.
		if (pritanexConnected)
			return modelType;
		else
			throw new PritanexNotConnectedException();
	}
	
	/**
	 * Gets the serial number of the Pritanex currently connected
	 * @return The serial number of the Pritanex currently connected.
	 */
	public String	getSerialNumber() throws PritanexNotConnectedException
	{
		if (pritanexConnected)
			return serialNumber;
		else
			throw new PritanexNotConnectedException();
	}
	
	/**
	 * Gets the hardware version of the Pritanex currently connected.
	 * @return The hardware version as a textual string.
	 */
	public String	getHardwareVersion() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException rge = new RemotePritanexException();
		String ret;
		try {
		    ret = PritanexRemote.getServiceAPI().getHardwareVersion(token, rge);
		} catch(DeadObjectException e) {
		    throw new PritanexNoExclusiveAccessException();
		} catch(RemoteException re) {
            throw new PritanexNotOpenException();
		}
        // When several errors are recorded, the order of these checks decides which exception the
        // caller sees. Here, not connected wins over no exclusive access.
        rge.throwsPritanexNotConnectedException();
        rge.throwsPritanexNoExclusiveAccessException();
        return ret;
	}
	
	/**
	 * Gets the firmware version of the Pritanex currently connected.
	 * @return The firmware version as a textual string.
	 */
	public String	getFirmwareVersion() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException rge = new RemotePritanexException();
		String ret;
		try {
		    ret = PritanexRemote.getServiceAPI().getFirmwareVersion(token, rge);
		} catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
		}
        rge.throwsPritanexNotConnectedException();
        rge.throwsPritanexNoExclusiveAccessException();
        return ret;
	}
	
	/**
	 * Gets the current state of the left button on the Pritanex.
	 * @return True if the button is down, false if not.
	 */
	public boolean	getLeftButtonState() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		boolean ret;
		try
		{
		    ret = PritanexRemote.getServiceAPI().PritanexGetLeftButtonState(token, remotePritanexException); 
		} 
		catch(DeadObjectException dee)
		{
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e)
		{
			// Unlike most methods here, a non-fatal remote failure on a button query is logged and
			// reported as not connected.
			Log.e(TAG, e.toString());
			throw new PritanexNotConnectedException();
		}
		remotePritanexException.throwsPritanexNotConnectedException();
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
		return ret;
	}
	
	/**
	 * Gets the current state of the right button on the Pritanex.
	 * @return True if the button is down, false if not.
	 */
	public boolean	getRightButtonState() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		boolean ret;
		try
		{
		    ret = PritanexRemote.getServiceAPI().PritanexGetRightButtonState(token, remotePritanexException); 
		} 
		catch(DeadObjectException dee)
		{
			throw new PritanexNoExclusiveAccessException();
		} catch (RemoteException e)
		{
			Log.e(TAG, e.toString());
			throw new PritanexNotConnectedException();
		}
		remotePritanexException.throwsPritanexNotConnectedException();
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
		return ret;
	}
	
	/**
	 * Get the current battery level of the Pritanex currently connected. Battery status is only available on Pritanex models with a battery.
	 * @return The current battery level.
	 */
	public int	getBatteryLevel() throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException remotePritanexException = new RemotePritanexException();
		int ret;	
		try
		{
		    ret = PritanexRemote.getServiceAPI().getBatteryLevel(token, remotePritanexException); 
		} 
		catch(DeadObjectException dee)
		{
			throw new PritanexNoExclusiveAccessException();
		}catch(RemoteException re)
		{
			throw new PritanexNotOpenException();
		}
		// For the battery, the checks run in a different order: the access error is thrown first,
		// then connection, busy, and finally I/O.
		remotePritanexException.throwsPritanexNoExclusiveAccessException();
		remotePritanexException.throwsPritanexNotConnectedException();
		remotePritanexException.throwsPritanexBusyException();
		remotePritanexException.throwsPritanexIOException();
		return ret;
	}

	
    /**
     * Retrieves the preference specified.
     * Only supports bool preferences.
     * @see {@link com.pritanex.Preferences}
     * @param preferenceID Should be one of the constants from the {@link com.pritanex.Preferences} class
     * @return the preference value
     */
	public boolean getBoolPreference(String preferenceID) throws PritanexNoExclusiveAccessException {
	    RemotePritanexException rge = new RemotePritanexException();
	    try {
	        // The service's answer is returned directly. Service-side errors can only surface as
	        // the exceptions mapped in the catch blocks below.
	        return PritanexRemote.getServiceAPI().Pritanex_getBoolPreference(token, rge, preferenceID);
	    } catch(DeadObjectException e) {
	        throw new PritanexNoExclusiveAccessException();
	    } catch(RemoteException re) {
            throw new PritanexNotOpenException();
	    }
	}

	
	/**
     * Retrieves the preference specified.
     * Only supports int preferences.
     * @see {@link com.pritanex.Preferences}
     * @param preferenceID Should be one of the constants from the {@link com.pritanex.Preferences} class
     * @return the preference value
     */
    public int getIntPreference(String preferenceID)  throws PritanexNoExclusiveAccessException {
        RemotePritanexException rge = new RemotePritanexException();
        try {
            return PritanexRemote.getServiceAPI().Pritanex_getIntPreference(token, rge, preferenceID);
        } catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
    }   
    
    
    /**
     * Retrieves the default value fo the preference specified.
     * Only supports bool preferences.
     * @see {@link com.pritanex.Preferences}
     * @param preferenceID Should be one of the constants from the {@link com.pritanex.Preferences} class
     * @return the preference value
     */      
    public boolean getDefaultBoolPreference(String preferenceID) throws PritanexNoExclusiveAccessException {
        RemotePritanexException  rge  = new RemotePritanexException();
        try {
            return PritanexRemote.getServiceAPI().Pritanex_getDefaultBoolPreference(token, rge, preferenceID);
        } catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
    }            
    
    /**
     * Retrieves the default value of the preference specified. 
     * Only supports int preferences.
     * @see {@link com.pritanex.Preferences}
     * @param preferenceID Should be one of the constants from the {@link com.pritanex.Preferences} class
     * @return the preference value
     */
    public int getDefaultIntPreference(String preferenceID) throws PritanexNoExclusiveAccessException {
        RemotePritanexException rge = new RemotePritanexException();
        try {
            return PritanexRemote.getServiceAPI().Pritanex_getDefaultIntPreference(token, rge, preferenceID);
        } catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }        
    }     
      
    /**
     * Sets the preference specified. Only supports boolean preferences.
     * @see {@link com.pritanex.Preferences}
     * @param preferenceID Should be one of the constants from the {@link com.pritanex.Preferences} class
     * @param value The new preference value
     */
    public void setBoolPreference(String preferenceID, boolean value) throws PritanexNoExclusiveAccessException {
        RemotePritanexException rge = new RemotePritanexException();
        try {
           // The service's own errors for this call are not turned into exceptions here. Only
           // failures of the remote call itself reach the caller.
           PritanexRemote.getServiceAPI().Pritanex_setBoolPreference(token, rge,  preferenceID, value);
        } catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }        
    }      
    
    /**
     * Sets the preference specified. Only supports Int preferences.
     * @see {@link com.pritanex.Preferences}
     * @param preferenceID Should be one of the constants from the {@link com.pritanex.Preferences} class
     * @param value The new preference value
     */    
    public void setIntPreference(String preferenceID, int value) throws PritanexNoExclusiveAccessException {
        RemotePritanexException rge = new RemotePritanexException();
        try {
           PritanexRemote.getServiceAPI().Pritanex_setIntPreference(token, rge, preferenceID, value);
        } catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }        
    }     
    
    /**
     * Instructs the reader to save its current preferences.
     * @throws PritanexNoExclusiveAccessException 
     */
    public void savePreferences() throws PritanexNoExclusiveAccessException {
        RemotePritanexException rge = new RemotePritanexException();
        try {
           PritanexRemote.getServiceAPI().Pritanex_savePreferences(token, rge);
        } catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }      
        // Unlike the preference getters and setters, the save is checked for a recorded access
        // error after the call.
        rge.throwsPritanexNoExclusiveAccessException();
    }
    
    
    /**
     * Instructs the reader to reset the preferences to default
     * @throws PritanexNoExclusiveAccessException 
     */     
    public void resetPreferences() throws PritanexNoExclusiveAccessException {
        RemotePritanexException rge = new RemotePritanexException();
        try {
           PritanexRemote.getServiceAPI().Pritanex_resetPreferences(token, rge);
        } catch(DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }    
        // A reset is checked for a recorded access error in the same way as savePreferences().
        rge.throwsPritanexNoExclusiveAccessException();
    }
}
