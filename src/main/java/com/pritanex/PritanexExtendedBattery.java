package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Enables access to external battery functions available on devices with extended battery option.
 * 
 *
 */

public final class PritanexExtendedBattery  {
	
	/**
	 * Eager singleton; the mode constants below are the only values setMode documents.
	 */
	private final static PritanexExtendedBattery instance = new PritanexExtendedBattery();
	
	/** Auto. Battery insertion is detected */
	public static final int MODE_AUTO=0;
	/** Force output on and ignore battery insertion state. */
	public static final int MODE_FORCE_ON = 1;    
	/** Force output off and ignore battery insertion state. */
	public static final int MODE_FORCE_OFF = 2;
		
	private PritanexExtendedBattery() {
		
	}
	
	/**
	 * Gets the single instance of this singleton class.
	 * @return	Returns the single instance of this class.
	 */
	public static PritanexExtendedBattery getInstance() {
		return instance;
	}
	
	/**
	 * Checks if this module supports the extended battery function
	 * @return	Returns 'true' if the extended battery is supported
	 */
	public boolean isExtendedBatterySupported() {
		// Returns false when the service process has died.
		boolean ret=false;
		try {
			ret=PritanexRemote.getServiceAPI().extendedBattery_isSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		}
		return ret;
	}

	/**
	 * Sets the working mode of the external battery.
	 * What this mode does is to change the output state behavior. The idea is to be able to enable/disable output of the
	 * external battery.
	 * <p>
	 * In auto mode the output follows battery insertion. 
	 * User can also ignore battery insertion and force output ON or OFF. 

	 * @param mode MODE_AUTO=0, MODE_FORCE_ON=1 or MODE_FORCE_OFF=2 (see explanations above).
	 * @throws PritanexFunctionNotSupportedException      raised if command is not supported at run-time.
	 * @throws PritanexNotConnectedException              raised if not connected (with Pritanex) when running this command.
	 * @throws PritanexBusyException                      raised if Pritanex is scanning when running this command, or if another thread running a method in this instance.
	 * @throws PritanexNoExclusiveAccessException 		Thrown if run without exclusive reader access
	 */
	public void setMode( int mode) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		// mode is passed on unchecked; range checking is left to the service.
		RemotePritanexException pritanexException=new RemotePritanexException();
		try {
			// Any error reported by the device is written into pritanexException and rethrown below.
			PritanexRemote.getServiceAPI().extendedBattery_setMode(Pritanex.getToken(),pritanexException,mode);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		}
		// Only the first flagged error in this order is thrown.
		pritanexException.throwsPritanexNoExclusiveAccessException();
		pritanexException.throwsPritanexFunctionNotSupportedException();
		pritanexException.throwsPritanexNotConnectedException();
		pritanexException.throwsPritanexBusyException();		
	}

	/**
	 * Gets the working mode of the external battery.
	 * @return MODE_AUTO=0, MODE_FORCE_ON=1 or MODE_FORCE_OFF=2 (see definition further up in this doc)
	 * @throws PritanexIOException							raised if device bus error occurs.
	 * @throws PritanexFunctionNotSupportedException      raised if command is not supported at run-time.
	 * @throws PritanexNotConnectedException              raised if not connected (with Pritanex) when running this command.
	 * @throws PritanexBusyException                      raised if Pritanex is scanning when running this command, or if another thread running a method in this instance.
	 * @throws PritanexNoExclusiveAccessException 		Thrown if run without exclusive reader access
	 */
	public int getMode() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexNoExclusiveAccessException {
		int ret;
		RemotePritanexException pritanexException=new RemotePritanexException();
		try {
			// ret is returned only if none of the checks below throws.
			ret=PritanexRemote.getServiceAPI().extendedBattery_getMode(Pritanex.getToken(),pritanexException);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		}
		pritanexException.throwsPritanexNoExclusiveAccessException();
		pritanexException.throwsPritanexFunctionNotSupportedException();
		pritanexException.throwsPritanexNotConnectedException();
		pritanexException.throwsPritanexBusyException();
		// The IO check comes last, so any other flagged error wins over it.
		pritanexException.throwsPritanexIOException();
		return ret;		
	}

}
