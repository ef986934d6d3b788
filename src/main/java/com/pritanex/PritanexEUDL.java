package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * 
 * EUDL data extraction. EUDL output is in the form of a BER-TLV object. 
 *
 */ 
public class PritanexEUDL {
	/**
	 * Eager singleton; progress listeners live in a static list shared by all callers.
	 */
	static PritanexEUDL instance=new PritanexEUDL();

	private PritanexEUDL() {
		
	}
	
	/**
	 * Gets the single instance of this singleton class.
	 * @return	Returns the single instance of this class.
	 */
	public final static PritanexEUDL getInstance() {
		return instance;
	}

	/**
	 * Checks if this device supports scanning of European Driving Licences 
	 * @return	Returns 'true' if scanning EUDL is supported.
	 */
	public boolean isPritanexEUDLSupported() {
		// A dead service gives false instead of an exception.
		boolean ret=false;
		try {
			ret = PritanexRemote.getServiceAPI().PritanexEUDL_isPritanexEUDLSupported(Pritanex.getToken());
		} catch (DeadObjectException e) {
			
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		}		
		return ret;
	}
	
	
	/**
	 * Add an event listener to receive events from this class.
	 * @param listener	The listener.
	 */
    public void addEventListener(PritanexEUDLProgressListener listener) {
    	eventListeners.addListener(listener);
    }
    
    
	/**
	 * Remove an event listener from this class
	 * @param listener	The listener.
	 */
    public void removeEventListener(PritanexEUDLProgressListener listener) {
    	eventListeners.removeListener(listener);
    }
  
    /**
     * Will dispatch the progressUpdate() event to the listeners
     * @param percentage Percentage of scan completed
     */    
	static void progressUpdate(final int percentage) {
		eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexEUDLProgressListener>() {
			@Override
			public void run(PritanexEUDLProgressListener listener) {
				listener.progressUpdate(percentage);
			}});
	}
	  
	/**
	 * Static, so listeners stay registered across instances and calls.
	 */
	private static EventListenerList<PritanexEUDLProgressListener>eventListeners = new EventListenerList<PritanexEUDLProgressListener>();
  
    /**
     * Gets detailed data. 
     * 
 	 * The EUDL output is in the form of a BER-TLV object.	Field 	Description 'TAG' is the 
 	 * one needed to find data of interest. See example tag descriptions below. 
 	 * 
 	 * Example data format for fileID 0x0C.
 	 * <PRE>
 	--------------------------------------------------------------------+-------------+-------------------------
 	 DATA FIELDS                                                        | 	TAG			| 	VALUE                
 	--------------------------------------------------------------------+-------------+-------------------------
 	 Holder's surname                                                   | 	X5_5f20		| 	ASCIISTRING                                                   
 	 Holder's first names                                               | 	X5_5f21		| 	ASCIISTRING                                                   
 	 Date of Birth                                                      | 	X5_5f22		| 	ASCIISTRING                                                   
 	 Personal number                                                    |	X5_5f23		| 	ASCIISTRING                                                   
 	 Document number                                                    |		X5_5f15		| 	ASCIISTRING                                                   
 	 Date of issue                                                      | 	X5_5f16		| 	ASCIISTRING                                                   
 	 Date of expiry                                                     |	X5_5f17		| 	ASCIISTRING                                      
 	 Holder's state of birth                                            |	X5_5f2b		| 	ASCIISTRING                                                   
 	 Gender                                                             |	X5_5f35		| 	ASCIISTRING                                                   
 	 Type of licence                                                    |	X5_5f58		| 	ASCIISTRING                                                   
 	 MC                                                                 |	X5_5f5a		| 	ASCIISTRING                                 
 	 AM                                                                 |	X5_5f5b		| 	ASCIISTRING                                 
 	 B1                                                                 |	X5_5f5c		| 	ASCIISTRING                                 
 	 Issue date                                                         |	X5_5f5d		| 	ASCIISTRING                                     
 	 AM                                                                 |	X5_5f64		| 	ASCIISTRING                                 
 	 Issue date                                                         |	X5_5f65		| 	ASCIISTRING                                     
 	 B1                                                                 |	X5_5f66		| 	ASCIISTRING                                 
 	 Issue date                                                         |	X5_5f67		| 	ASCIISTRING                                     
 	 MC                                                                 |	X5_5f68		| 	ASCIISTRING                                 
 	 Issue date                                                         |	X5_5f69		| 	ASCIISTRING                                     
 	 T                                                                  |	X5_5f6a		| 	ASCIISTRING                                 
 	 Issue date                                                         |	X5_5f6b		| 	ASCIISTRING                                     
 	 Temporary                                                          |	X5_5f74		| 	ASCIISTRING                                     
 	 Restriciton Code                                                   |	X5_5f76		| 	ASCIISTRING                                       	
 	--------------------------------------------------------------------+-------------+-------------------------
 	
 	
 	 * </PRE>
 	 * Example:
 	 * <PRE>
 	 * PritanexBerTlv com1_X6_obj = PritanexEUDL.getDataFromMRZ(track, 12);
 	 * PritanexBerTlv com1_X6_6f_obj = com1_X6_obj.findObjectByTag(0x6f);
 	 * PritanexBerTlv com1_X6_6f_5f20_obj = com1_X6_6f_obj .findObjectByTag(0x5f20);
 	 * String nameSurname=toAscii(com1_X6_6f_5f20_obj.getPrimitiveValue());
 	 * </PRE>
 	 * 
 	 * Note that fileID is specified as decimal (COM1==12).
 	 * 
   	 * @param trackData			The data from the MRZ track read by the scanner	
 	 * @param fileID			The COM fileID 
 	 * @return					The requested data as a BER-TLV object

 	 * @throws PritanexIOException							raised if device bus error occurs.
     * @throws PritanexSmartcardNoCardPresentException      raised if there is no smart card in the reader / antenna field.
	 * @throws PritanexFunctionNotSupportedException      raised if command is not supported at run-time.
	 * @throws PritanexNotConnectedException              raised if not connected (with Pritanex) when running this command.
	 * @throws PritanexBusyException                      raised if Pritanex is scanning when running this command, or if another thread running a method in this instance.
	 * @throws PritanexNoExclusiveAccessException 		Thrown if run without exclusive reader access
	 * @throws PritanexSmartcardException            		generic SmartCard error 
	 * @see	Pritanex#createExclusiveMode()
 	 */
  	public static PritanexBerTlv getDataFromMRZ ( String trackData, int fileID ) throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException, PritanexSmartcardNoCardPresentException, PritanexSmartcardException {
  		// Static and stateless, so it can be called without getInstance.
  		RemotePritanexException re=new RemotePritanexException(); 
  		PritanexBerTlv ret;
		try {
			// The BER-TLV object is returned across the service boundary and rebuilt through its
			// Parcelable CREATOR.
			ret=PritanexRemote.getServiceAPI().PritanexEUDL_getDataFromMRZ(Pritanex.getToken(),re,trackData,fileID);
		} catch (DeadObjectException e) {
			throw new PritanexNoExclusiveAccessException();
		} catch(RemoteException e) {
			throw new PritanexNotOpenException();
		} 
		// Rethrow order decides which error wins; the two smart card checks come last.
		re.throwsPritanexNoExclusiveAccessException();
		re.throwsPritanexIOException();
		re.throwsPritanexFunctionNotSupportedException();
		re.throwsPritanexNotConnectedException();
		re.throwsPritanexBusyException();
		re.throwsPritanexSmartcardException();
		re.throwsPritanexSmartcardNoCardPresentException();
		// ret is returned only when the service flagged none of the errors checked above.
		return ret;       
     }
    
}
