package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * This class is used for interacting with the Proxcard scanner subsystem in the Pritanex scanner.
 * Firstly, add an event listener:
 * <pre>
 *  PritanexProxcard.getInstance().addEventListener(new PritanexProxcardListener());
 * </pre>
 * Place your methods to implement the required callbacks in the PritanexProxcardListener class
 * <pre>
 *  class PritanexProxcardListener implements com.pritanex.PritanexProxcardListener
 *  {
 *       public void proxcardScanTriggerEvent()
 *       {
 *
 *       }
 *
 *       public void proxcardScannedEvent(byte[] proxcardData, int proxcardType)
 *       {
 *
 *       }
 *
 *       public void proxcardScanTimeoutEvent()
 *       {
 *
 *       }
 *
 *       public void proxcardScanningStopped()
 *       {
 *
 *       }
 *  }
 * </pre>
 * Initiate a Proxcard scan:
 * <pre>
 *  PritanexProxcard.getInstance().trigger(true);
 * </pre>
 * If a Proxcard is in the scanner field it will return its raw data through the proxcardScannedEvent method
 * The raw data can be formatted using the formatAsString method
 */
public class PritanexProxcard
{
    private static PritanexProxcard instance = new PritanexProxcard();
    private static EventListenerList<PritanexProxcardListener> eventListeners = new EventListenerList<PritanexProxcardListener>();

    private PritanexProxcard()
    {

    }


    /**
     * Get the single Proxcard instance
     *
     * @return the single Proxcard instance
     */
    public static PritanexProxcard getInstance()
    {
        return instance;
    }

    /**
     * This function will cause the Pritanex Proxcard scanner to be triggered.
     * If true is passed it will start the Proxcard scanner going, if false is passed it will stop the Proxcard scanner
     * The scan will timeout after a preset time depending on the scanner configuration.
     * This can be received by implementing proxcardScanTimeoutEvent in the instance of the PritanexProxcardListener interface
     * <pre>
     *      try
     *      {
     *          PritanexProxcard.getInstance().trigger(true);
     *      }
     *      catch(PritanexNotConnectedException e)
     *      {
     *
     *      }
     * </pre>
     *
     * @param startScan Flag indicating whether the scanner should go active
     *                  (i.e. true - start scanner, false - stop scanner)
     * @throws PritanexFunctionNotSupportedException Thrown if this scanner type does not have a
     *                                             Proxcard scanning subsystem
     * @throws PritanexNoExclusiveAccessException This exception is thrown if exclusive access
     *                                          to the scanner has not been granted
     * @throws PritanexNotConnectedException Thrown if a thread other than the main thread calls
     *                                     on the Pritanex object before it has been bound to a scanner
     * @throws PritanexBusyException Thrown if a there is an error with the scanner where it cannot
     *                             currently process the command
     * @throws PritanexNotOpenException thrown if open has not been called
     */
    public void trigger(boolean startScan) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
    {
        // Filled in by the service call; any failure it records is raised only after the call
        // returns, by the checks at the end of this method.
        RemotePritanexException ge = new RemotePritanexException();

        try
        {
            // Calls PritanexRemote.getServiceAPI(), which throws PritanexEventDispatchException on the
            // main thread and can block for up to ten seconds until the service binds.
            PritanexRemote.getServiceAPI().PritanexProxcard_trigger(Pritanex.getToken(), ge, startScan);
        }
        catch(DeadObjectException deadExc)
        {
            // if the remote process has died, then we will never have exclusive access
            throw new PritanexNoExclusiveAccessException();
        }
        catch (RemoteException e)
        {
            // Any other binder failure is reported as not open, an unchecked exception that is not
            // in the throws clause.
            throw new PritanexNotOpenException();
        }

        // checks the remote communications for an error
        ge.throwsPritanexNoExclusiveAccessException();
        // The order of these checks decides which exception the caller sees when the service
        // recorded more than one; exclusive access is tested first.
        ge.throwsPritanexFunctionNotSupportedException();
        ge.throwsPritanexNotConnectedException();
        ge.throwsPritanexBusyException();
    }

    /**
     * Add a PritanexProxcardListener to this instance of the PritanexProxcard class
     *
     * @param listener The listener to add
     */
    public void addEventListener(PritanexProxcardListener listener)
    {
        eventListeners.addListener(listener);
    }


    /**
     * Remove a PritanexProxcardListener to this instance of the PritanexProxcard class
     *
     * @param listener The listener to remove
     */
    public void removeEventListener(PritanexProxcardListener listener)
    {
        eventListeners.removeListener(listener);
    }

    /**
     * Called from the service callback thread; the four dispatchers below forward each service
     * event to every registered listener.
     */
    static void dispatchProxcardTriggeredEvent()
    {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
            @Override
            public void run(PritanexProxcardListener listener)
            {
                listener.proxcardScanTriggerEvent();
            }
        });
    }

    /**
     * The same array is passed to every listener without copying, so a listener that changes it
     * changes what later listeners see.
     */
    static void dispatchProxcardScannedEvent(final byte[] proxcardData, final int proxcardType)
    {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
            @Override
            public void run(PritanexProxcardListener listener)
            {
                listener.proxcardScannedEvent(proxcardData, proxcardType);
            }
        });
    }

    static void dispatchProxcardTimeoutEvent()
    {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
            @Override
            public void run(PritanexProxcardListener listener)
            {
                listener.proxcardScanTimeoutEvent();
            }
        });
    }

    static void dispatchProxcardStoppedEvent()
    {
        eventListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexProxcardListener>() {
            @Override
            public void run(PritanexProxcardListener listener)
            {
                listener.proxcardScanningStopped();
            }
        });
    }


    /**
     * Card type codes as delivered in proxcardScannedEvent; the values run 0 to 35 with -1 for
     * unknown, and getString maps each one back to a name.
     */
    public static final class TYPE
    {
        /**
         * iCLASS RFID Smart Card
         */
        public static final int ICLASS = 0;

        /**
         * Mifare RFID Smart Card
         */
        public static final int MIFARE = 1;

        /**
         * Mifare 4k RFID Smart Card
         */
        public static final int MIFARE4K = 2;

        /**
         * Mifare UL RFID Smart Card
         */
        public static final int MIFAREUL = 3;

        /**
         * Mifare Prox RFID Smart Card
         */
        public static final int MIFAREPROX = 4;

        /**
         * SLE55RXX RFID Smart Card
         */
        public static final int SLE55RXX = 5;

        /**
         * SLE66CL160S RFID Smart Card
         */
        public static final int SLE66CL160S = 6;

        /**
         * ICODE RFID Smart Card
         */
        public static final int ICODE = 7;

        /**
         * ICODESLI RFID Smart Card
         */
        public static final int ICODESLI = 8;

        /**
         * TAGIT RFID Smart Card
         */
        public static final int TAGIT = 9;

        /**
         * TAGITHFI RFID Smart Card
         */
        public static final int TAGITHFI = 10;

        /**
         * ICODEEPC RFID Smart Card
         */
        public static final int ICODEEPC = 11;

        /**
         * ICODEUID RFID Smart Card
         */
        public static final int ICODEUID = 12;

        /**
         * ISO15693 RFID Smart Card
         */
        public static final int ISO15693 = 13;

        /**
         * LRI512 RFID Smart Card
         */
        public static final int LRI512 = 14;

        /**
         * SRF55VXXP RFID Smart Card
         */
        public static final int SRF55VXXP = 15;

        /**
         * SRF55VXXS RFID Smart Card
         */
        public static final int SRF55VXXS = 16;

        /**
         * Temp Sense RFID Smart Card
         */
        public static final int TEMPSENSE = 17;

        /**
         * SR176 RFID Smart Card
         */
        public static final int SR176 = 18;

        /**
         * FeliCa RFID Smart Card
         */
        public static final int FELICA = 19;

        /**
         * EM4X02 RFID Smart Card
         */
        public static final int EM4X02 = 20;

        /**
         * Em4x05 RFID Smart Card
         */
        public static final int EM4X05 = 21;

        /**
         * Em4x50 RFID Smart Card
         */
        public static final int EM4X50 = 22;

        /**
         * HITAG1 RFID Smart Card
         */
        public static final int HITAG1 = 23;

        /**
         * HITAG2 RFID Smart Card
         */
        public static final int HITAG2 = 24;

        /**
         * Q5 RFID Smart Card
         */
        public static final int Q5 = 25;

        /**
         * HIDPROX RFID Smart Card
         */
        public static final int HIDPROX = 26;

        /**
         * ISO14443A RFID Smart Card
         */
        public static final int ISO14443A = 27;

        /**
         * ISO14443B RFID Smart Card
         */
        public static final int ISO14443B = 28;

        /**
         * ISO14443C RFID Smart Card
         */
        public static final int ISO14443C = 29;

        /**
         * iCLASS Programmed ID RFID Smart Card
         */
        public static final int ICLASS_PROGRAMMED_ID = 30;

        /**
         * TI RFID Smart Card
         */
        public static final int TI_RFID = 31;

        /**
         * UHF RFID Smart Card
         */
        public static final int UHF = 32;

        /**
         * DESFire RFID Smart Card
         */
        public static final int DESFIRE = 33;

        /**
         * HDX RFID Smart Card
         */
        public static final int HDX = 34;

        /**
         * FDXB RFID Smart Card
         */
        public static final int FDXB = 35;

        /**
         * Unknown RFID Smart Card
         */
        public static final int UNKNOWN = -1;

        /**
         * Holder for constants only, never instantiated.
         */
        private TYPE()
        {
        }

        /**
         * Get a human readable string for this Proxcard type
         *
         * @param proxcardType the proxcard type you want the human readable equivilent of
         * @return The human readable type
         */
        public static final String getString(int proxcardType)
        {
            // Unlisted values, including UNKNOWN, fall through to "UNKNOWN"; a new type constant
            // needs a case here or it is shown as unknown.
            switch (proxcardType)
            {
                case ICLASS:
                    return "iCLASS";
                case MIFARE:
                    return "Mifare";
                case MIFARE4K:
                    return "Mifare 4k";
                case MIFAREUL:
                    return "Mifare UL";
                case MIFAREPROX:
                    return "Mifare Prox";
                case SLE55RXX:
                    return "SLE55RXX";
                case SLE66CL160S:
                    return "SLE66CL160S";
                case ICODE:
                    return "ICODE";
                case ICODESLI:
                    return "ICODESLI";
                case TAGIT:
                    return "TAGIT";
                case TAGITHFI:
                    return "TAGITHFI";
                case ICODEEPC:
                    return "ICODEEPC";
                case ICODEUID:
                    return "ICODEUID";
                case ISO15693:
                    return "ISO15693";
                case LRI512:
                    return "LRI512";
                case SRF55VXXP:
                    return "SRF55VXXP";
                case SRF55VXXS:
                    return "SRF55VXXS";
                case TEMPSENSE:
                    return "TEMPSENSE";
                case SR176:
                    return "SR176";
                case FELICA:
                    return "FELICA";
                case EM4X02:
                    return "EM4X02";
                case EM4X05:
                    return "EM4X05";
                case EM4X50:
                    return "EM4X50";
                case HITAG1:
                    return "HITAG1";
                case HITAG2:
                    return "HITAG2";
                case Q5:
                    return "Q5";
                case UHF:
                    return "UHF";
                case HIDPROX:
                    return "HIDPROX";
                case ISO14443A:
                    return "ISO14443A";
                case ISO14443B:
                    return "ISO14443B";
                case ISO14443C:
                    return "ISO14443C";
                case ICLASS_PROGRAMMED_ID:
                    return "ICLASS_PROGRAMMED_ID";
                case DESFIRE:
                    return "DESFIRE";
                case HDX:
                    return "HDX";
                case FDXB:
                    // This is the one label that differs from its constant's name.
                    return "FDX-B";
                default:
                    return "UNKNOWN";
            }
        }
    }

    /**
     * Check if proxcard scanning is supported in this scanner product
     *
     * @return true if the scanner has proxcard scanning capabilities, else false
     */
    public boolean isProxcardSupported()
    {
        // Stays false if the service process has died, so a dead service reads as no support
        // instead of an error.
        boolean ret = false;

        try
        {
            ret = PritanexRemote.getServiceAPI().Proxcard_isProxcardSupported(Pritanex.getToken());
        }
        catch(DeadObjectException deadExc)
        {
            // a dead remote process reports no proxcard support
        }
        catch (RemoteException e)
        {
            // Unchecked, although the method declares no exceptions.
            throw new PritanexNotOpenException();
        }
        return ret;
    }

    /**
     * This function will format the Proxcard data in a human readable form provided the
     * Proxcard type is supported
     *
     * @param data byte[] containing the data to be formatted as a human readable
     *             identifier in string format
     * @return the Proxcard data represented as a human readable string
     * @throws PritanexNotConnectedException Thrown if a thread other than the main thread
     *                                     calls on the Pritanex object before it has been bound
     *                                     to a scanner
     * @throws PritanexNoExclusiveAccessException This exception is thrown if exclusive access
     *                                          to the scanner has not been granted
     */
    public final String formatAsString(byte[] data) throws PritanexNotConnectedException, PritanexNoExclusiveAccessException
    {
        RemotePritanexException ge = new RemotePritanexException();
        String ret;

        try
        {
            // Like trigger, this must run off the main thread and may wait for the service to
            // bind; ret is only used once the service errors have been checked.
            ret = PritanexRemote.getServiceAPI().Proxcard_formatAsString(Pritanex.getToken(), ge, data);
        }
        catch(DeadObjectException deadExc)
        {
            // if the remote process has died, then we will never have exclusive access
            throw new PritanexNoExclusiveAccessException();
        }
        catch (RemoteException e)
        {
            throw new PritanexNotOpenException();
        }

        // checks the remote communications for an error
        ge.throwsPritanexNoExclusiveAccessException();
        ge.throwsPritanexNotConnectedException();

        return ret;
    }



}
