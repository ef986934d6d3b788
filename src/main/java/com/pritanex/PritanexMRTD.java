package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * The PritanexMRTD class supports ePassport reading by connecting to the PritanexService.
 * It is a singleton.
 * 
 */
public class PritanexMRTD {

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    static PritanexMRTD instance = new PritanexMRTD();
    /**
     * Static, so every caller of getInstance shares one listener list and progressUpdate reaches
     * them all.
     */
    private static EventListenerList<PritanexMRTDProgressListener> eventListeners = new EventListenerList<PritanexMRTDProgressListener>();

    private PritanexMRTD() {
    }

    /**
     * Get the singleton instance of the PritanexMRTD class.
     * 
     * @return The PritanexMRTD instance
     */
    public final static PritanexMRTD getInstance() {
        return instance;
    }

    /**
     * Test scanner to see if MRTD is supported. Function is intended to allow a GUI depending on if
     * MRTD is supported in hardware.
     * 
     * @return True if supported
     * 
     */
    public boolean isPritanexMRTDSupported() {
        boolean ret = false;
        try {
            // A DeadObjectException means the service process is gone and is reported as
            // unsupported; any other RemoteException is raised as an unchecked
            // PritanexNotOpenException.
            ret = PritanexRemote.getServiceAPI().PritanexMRTD_isPritanexMRTDSupported(Pritanex.getToken());
        } catch (DeadObjectException ex) {
            // ignore return false - no PritanexService is connected
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        return ret;
    }

    /**
     * Add event listeners to this class in order to pick up the MRTD events.
     * 
     * @param listener
     *            The listener to add
     */
    public void addEventListener(PritanexMRTDProgressListener listener) {
        eventListeners.addListener(listener);
    }

    /**
     * Remove event listeners from this class.
     * 
     * @param listener
     *            The listener to remove
     */
    public void removeEventListener(PritanexMRTDProgressListener listener) {
        eventListeners.removeListener(listener);
    }

    /**
     * Package-level entry point that fans one progress value out to every registered listener; the
     * value is passed through unchanged, with no range check here.
     */
    static void progressUpdate(final int percentage) {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexMRTDProgressListener>() {
            public void run(PritanexMRTDProgressListener listener) {
                listener.progressUpdate(percentage);
            }
        });
    }

    /**
     * Retrieve ePassport data by using the MRZ of the passport. The requested file is returned
     * BER TLV encoded as a PritanexBerTlv object.
     * 
     * @param trackData
     *            the raw MRZ track data
     * @param df_file_selection
     *            the identifier of the requested file.
     * @return a PritanexBerTlv object containing the file data.
     */

    public static PritanexBerTlv getDataFromMRZ(String trackData, int df_file_selection)
            throws PritanexIOException, PritanexNotConnectedException,
            PritanexFunctionNotSupportedException, PritanexBusyException,
            PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
        PritanexBerTlv ret;

        // Create exception holder
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            ret = PritanexRemote.getServiceAPI().PritanexMRTD_getDataFromMRZ(Pritanex.getToken(),
                    remotePritanexException, trackData, df_file_selection);

        } catch (DeadObjectException ex) {
            // Here a dead service is reported as lost exclusive access, unlike
            // isPritanexMRTDSupported, which quietly returns false in the same case.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        // On exception...
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexIOException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();

        // Reached only when none of the checks above threw.
        return ret;
    }

    /**
     * Place card reader into a reduced power consumption state.
     */

    public void powerdown() throws PritanexFunctionNotSupportedException,
            PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();
        try {
            // powerdown has a void result; failures arrive only through the holder.
            PritanexRemote.getServiceAPI().PritanexMRTD_powerDown(Pritanex.getToken(), pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexBusyException();

    }

}
