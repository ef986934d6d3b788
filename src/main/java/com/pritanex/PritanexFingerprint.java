package com.pritanex;

import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Singleton class containing Pritanex API functions for operating the fingerprint scanner function of the Pritanex device. This device functionality is only available on certain Pritanex devices.<br><br>
 * 
 * Enrolment, identification and verification run on the device, and their progress and results are reported to the registered
 * {@link PritanexFingerprintListener} objects through user message, template data and image data events.
 */
public final class PritanexFingerprint {

    /**
     * PritanexFingerprint Template Type Values, to be used with PritanexFingerprint functions.
     */
    public static final class TemplateType {
        public static final int UNKNOWN = -1; /**< When returning invalid/unknown user data. */
        public static final int NO_TEMPLATE = 0; /**< No template data will be returned. */
        public static final int PK_COMP_V2 = 1; /**< Current proprietary Sagem compressed template format. */
        public static final int PK_COMP_V2_NORM = 2; /**< Current proprietary Sagem compressed template format, which contains normalised image information. */
        public static final int PK_MAT = 3; /**< Current proprietary MorphoSmart uncompressed template format. */
        public static final int PK_MAT_NORM = 4; /**< Current proprietary MorphoSmart uncompressed template format, which contains normalised image information. */
        public static final int ISO_PK_DATA_ANSI_378 = 5; /**< ANSI INCITS 378-2004 conformant template. */
        public static final int ISO_PK_DATA_MINEX_A = 6; /**< MINEX A Specification (Restricted ANSI INCITS 378-2004) conformant template. */
        public static final int ISO_PK_DATA_FMR = 7; /**< ISO/IEC 19794-2 Finger Minutiae Record conformant template. */
        public static final int ISO_PK_DATA_FMC_NS = 8; /**< ISO/IEC 19794-2 Finger Minutiae Card Record, Normal Size conformant template. */
        public static final int ISO_PK_DATA_FMC_CS = 9; /**< ISO/IEC 19794-2 Finger Minutiae Card Record, Compact Size conformant template. */
        public static final int PK_DIN_V66400 = 10; /**< DIN V66400 fingerprint template. */

        private TemplateType() {}
    }
    
    /**
     * PritanexFingerprint Image Type Values, to be used with PritanexFingerprint functions.
     */
    public static final class ImageType {
        public static final int UNKNOWN = -1; /**< Unknown image type. */
        public static final int NO_IMAGE = 0; /**< Do not acquire image data. */
        public static final int IMG_NO_COMPRESSION = 1; /**< Acquire and transmit greyscale image data with no compression. */
        public static final int IMG_V1_COMPRESSION = 2; /**< Acquire and transmit image data compressed in the Sagem MorphoSmart(TM) v1 compression format. */
        public static final int IMG_WSQ_COMPRESSION = 3; /**< Acquire and transmit image data compressed in the Wavelet Scalar Quantisation compression format. */
        public static final int IMG_PREVIEW = 4; /**< Black and white preview image data, one bit per pixel. */

        private ImageType() {}
    }
    
    /**
     * PritanexFingerprint User Message Type Values, for use with PritanexFingerprint functions and the {@link PritanexFingerprintListener#userMessageEvent(int, int, int, PritanexFingerprintUserRecord)} user message events. 
     */
    public static final class UserMessageType {
        public static final int PLACE_YOUR_FINGER = 1; /**< User message event messageId value indicating that the user should place their finger on the scanner surface */
        public static final int MOVE_UP = 2; /**< User message event messageId value indicating that the user should move their finger up on the scanner surface */
        public static final int MOVE_DOWN = 3; /**< User message event messageId value indicating that the user should move their finger down on the scanner surface */
        public static final int MOVE_LEFT = 4; /**< User message event messageId value indicating that the user should move their finger left on the scanner surface */
        public static final int MOVE_RIGHT = 5; /**< User message event messageId value indicating that the user should move their finger right on the scanner surface */
        public static final int PRESS_HARDER = 6; /**< User message event messageId value indicating that the user should press their finger down harder on the scanner surface */
        public static final int MOVE_YOUR_FINGER = 7; /**< User message event messageId value indicating that the user should move their finger */
        public static final int REMOVE_YOUR_FINGER = 8; /**< User message event messageId value indicating that the user should remove their finger from the scanner surface */
        public static final int ACQUISITION_COMPLETE = 9; /**< User message event messageId value indicating that the current acquisition process is complete */
        public static final int IMAGE_MESSAGE = 10; /**< User message event messageId value indicating that an image is received and is available using {@link PritanexFingerprint#getBitmapFromImageData(byte[], int, int, int)} */
        public static final int PLACE_FINGER_FOR_ACQUISITION = 11; /**< User message event messageId value indicating that the user should place their finger for acquisition */
        public static final int PLACE_1ST_FINGER_FOR_ACQUISITION = 12; /**< User message event messageId value indicating that the user should place their first finger */
        public static final int PLACE_2ND_FINGER_FOR_ACQUISITION = 13; /**< User message event messageId value indicating that the user should place their second finger */
        public static final int MATCH_SUCCESSFUL = 14; /**< User message event messageId value indicating that the last matching was successful */
        public static final int MATCH_UNSUCCESSFUL_NOT_SAME_FINGER = 15; /**< User message event messageId value indicating that the last matching was unsuccessful, and failed because the two templates did not match */
        public static final int MATCH_UNSUCCESSFUL_DATABASE_EMPTY = 16; /**< User message event messageId value indicating that the last matching was unsuccessful, and failed because the database is empty */
        public static final int MATCH_UNSUCCESSFUL_FALSE_FINGER_DETECTED = 17; /**< User message event messageId value indicating that the last matching was unsuccessful, and a false finger was detected */
        public static final int MATCH_UNSUCCESSFUL_MOIST_FINGER = 18; /**< User message event messageId value indicating that the last matching was unsuccessful, and failed because the fingerprint was too moist */
        public static final int ERROR_ALREADY_ENROLLED = 19; /**< User message event messageId value indicating that the user is already enrolled */
        public static final int ERROR_INVALID_USER_ID = 20; /**< User message event messageId value indicating that the given user ID is invalid */
        public static final int ERROR_INVALID_USER_DATA = 21; /**< User message event messageId value indicating that the given user data is invalid */
        public static final int IMAGE_PROGRESS = 22; /**< User message event messageId value indicating that a progress image was acquired during the current operation */
        public static final int IMAGE_DETECT_QUALITY = 23;
        public static final int IMAGE_CODE_QUALITY = 24;
        public static final int ERROR_TIMEOUT = 25;
        public static final int ERROR_SAME_FINGER = 26;
        public static final int ERROR_NO_DATABASE = 27;
        public static final int ERROR_COMMAND_IN_PROGRESS = 28;
        public static final int ERROR_DATABASE_FULL = 29;
        public static final int ERROR_ILV = 30;
        public static final int ERROR_NOT_SUPPORTED = 31;
        public static final int ERROR_INVALID_TEMPLATE = 32;

        private UserMessageType() {}
    }
    
    /**
     * The list is static while the class is a singleton, so listeners are shared by every caller
     * of getInstance.
     */
    private static final EventListenerList<PritanexFingerprintListener> eventHandlers = new EventListenerList<PritanexFingerprintListener>();
    private static final PritanexFingerprint instance = new PritanexFingerprint();

    /*
     * Private constructor.
     */
    private PritanexFingerprint(){}
    
    /**
     * Returns a reference to the singleton instance of the PritanexFingerprint class
     */
    public static PritanexFingerprint getInstance() {
        return instance;
    }
    
    /**
     * Add a PritanexFingerprintListener instance. The listener will able to receive all events. 
     */
    public void addEventListener(PritanexFingerprintListener listener) {
        eventHandlers.addListener(listener);
    }

    /**
     * Remove a PritanexFingerprintListener instance previously added.
     */
    public void removeEventListener(PritanexFingerprintListener listener) {
        eventHandlers.removeListener(listener);
    }
    
    /**
     * Called from elsewhere in the package when the service reports a user message; every
     * registered listener receives the same arguments.
     */
    static void dispatchUserMessageEvent(final int messageId, final int number, final int total, final PritanexFingerprintUserRecord userRecord) {
        eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexFingerprintListener>(){
            public void run(PritanexFingerprintListener listener) {
                listener.userMessageEvent(messageId, number, total, userRecord);
            }});
    }
    
    /**
     * The same byte array is handed to every listener, so a listener that modifies it changes what
     * the listeners after it see.
     */
    static void dispatchTemplateDataEvent(final byte[] data, final int templateType) {
        eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexFingerprintListener>(){
            public void run(PritanexFingerprintListener listener) {
                listener.templateDataEvent(data, templateType);
            }});
    }
    
    /**
     * The image arrives with its type and size, which is what getBitmapFromImageData needs to
     * build a Bitmap.
     */
    static void dispatchImageDataEvent(final byte[] data, final int imageType, final int numRows, final int numColumns) {
        eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexFingerprintListener>(){
            public void run(PritanexFingerprintListener listener) {
                listener.imageDataEvent(data, imageType, numRows, numColumns);
            }});
    }
    
    /**
     * Determines if the fingerprint match-on-device is supported and available on this Pritanex.
     */
    public boolean isFingerprintSupported() {
        boolean ret = false;
        try {
            // A service that has died reads as unsupported and returns false; any other remote
            // failure is reported as the Pritanex not being open.
            ret = PritanexRemote.getServiceAPI().Fingerprint_isFingerprintSupported(Pritanex.getToken());
        }
        catch (DeadObjectException e) {
            // Service has gone away; report as not supported.
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }
        return ret;
    }
    
    /**
     * This function clears the users from the internal fingerprint database.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexIOException This function will fail if there is a hardware communication error.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     */
    public void clearFingerprintDatabase() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexNoExclusiveAccessException {
        // The service fills this holder with any error raised on its side, and the throws calls
        // below rethrow it after the call returns.
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().Fingerprint_clearFingerprintDatabase(Pritanex.getToken(), remotePritanexException);
        }
        catch (DeadObjectException e) {
            // When the service process has died the call is reported as lost exclusive access, not
            // as a closed connection.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            // PritanexNotOpenException is not in the throws clause, so it must be unchecked to
            // propagate from here.
            throw new PritanexNotOpenException();
        }

        // The checks run in this order, so if the service recorded more than one error, exclusive
        // access is reported first, then support, connection, busy and finally I/O.
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexIOException();
    }
    
    /**
     * Reset the Fingerprint database by removing all users.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     */
    public void resetFingerprintDatabase() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // This calls a different service entry point from clearFingerprintDatabase and does
            // not check for an I/O failure afterwards.
            PritanexRemote.getServiceAPI().PritanexFingerprint_resetDatabase(Pritanex.getToken(), remotePritanexException);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }

    /**
     * Aborts the current capture/identification/enrolment operation.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     */
    public void abort() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException{
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // Abort uses the non-blocking service handle so it can be sent while a blocking
            // enrolment, verification or identification call is still running.
            PritanexRemote.getServiceAPINonBlocking().PritanexFingerprint_abort(Pritanex.getToken(), remotePritanexException);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * This function starts the process of enrolling a new user into the device's internal database. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @param templateType Template type to generate, according to values in the TemplateType enumeration.
     * @param imageType Image type to gather while enrolling, according to values in the ImageType enumeration.
     * @param numAcquisitions Number of fingerprint acquisitions to gather from the user for this enrolment.
     * @param numFingers Number of fingers to enrol for this user.
     * @param userRecord User record to use for user identification and further information storage.
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @see PritanexFingerprint.TemplateType
     * @see PritanexFingerprint.ImageType
     */
    public void enrolFingerprintToDatabase_v2(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord)  throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException { 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // This call only starts the enrolment; progress, templates, images and the final
            // result arrive later through the listener events, not through a return value.
            PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprintToDatabase_v2(Pritanex.getToken(), remotePritanexException, templateType, imageType, numAcquisitions, numFingers, userRecord);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * This function starts the process of enrolling a new user. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @param templateType Template type to generate, according to values in the TemplateType enumeration.
     * @param imageType Image type to gather while enrolling, according to values in the ImageType enumeration.
     * @param numAcquisitions Number of fingerprint acquisitions to gather from the user for this enrolment.
     * @param numFingers Number of fingers to enrol for this user.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @see PritanexFingerprint.TemplateType
     * @see PritanexFingerprint.ImageType
     */
    public void enrolFingerprint_v2(int templateType, int imageType, int numAcquisitions, int numFingers)  throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException { 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprint_v2(Pritanex.getToken(), remotePritanexException, templateType, imageType, numAcquisitions, numFingers);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * This function starts the process of verification of a user against the given template. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @param data The encoded template data to match against.
     * @param templateType Template type to match against, according to values in the TemplateType enumeration.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @see PritanexFingerprint.TemplateType
     */
    public void verifyFingerprint_v2(byte[] data, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException { 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // The template bytes and type are passed through unchecked, so a mismatched type is
            // only detected on the service side.
            PritanexRemote.getServiceAPI().Fingerprint_verifyFingerprint_v2(Pritanex.getToken(), remotePritanexException, data, templateType);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * Starts the identification of the placed fingerprint. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     */
    public void identifyFingerprint_v2() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException { 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().Fingerprint_identifyFingerprint_v2(Pritanex.getToken(), remotePritanexException);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }

    /**
     * Compares the input template against the given list of templates and returns the index of the matching user.
     * 
     * @param inputTemplate The input template to search the template list for.
     * @param templateList The PritanexFingerprintUserRecord list of user templates to be searched.
     * @param templateType The template type of the inputTemplate, according to values in the TemplateType enumeration.
     * 
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexIOException This function will fail if there is a hardware communication error.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @return The index of the matching PritanexFingerprintUserRecord in the given list of templates.
     */
    public int compareTemplates(byte[] inputTemplate, PritanexFingerprintUserRecord[] templateList, int templateType) throws PritanexNoExclusiveAccessException, PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException { 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        int index;
        try {
            // The index is only meaningful when none of the checks below throw, since any recorded
            // error takes precedence over the returned value.
            index = PritanexRemote.getServiceAPI().PritanexFingerprint_compareTemplates(Pritanex.getToken(), remotePritanexException, inputTemplate, templateList, templateType);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
        // I/O failures are checked here and in clearFingerprintDatabase, but not in the methods
        // that only start an operation.
        remotePritanexException.throwsPritanexIOException();
        return index;
    }
    
    /**
     * This function starts the process of enrolling a new user into the device's internal database. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @param templateType Template type to generate, according to values in the TemplateType enumeration.
     * @param imageType Image type to gather while enrolling, according to values in the ImageType enumeration.
     * @param numAcquisitions Number of fingerprint acquisitions to gather from the user for this enrolment.
     * @param numFingers Number of fingers to enrol for this user.
     * @param userRecord User record to use for user identification and further information storage.
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @see PritanexFingerprint.TemplateType
     * @see PritanexFingerprint.ImageType
     */
    public void enrolFingerprintToDatabase(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException{ 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprintToDatabase(Pritanex.getToken(), remotePritanexException, templateType, imageType, numAcquisitions, numFingers, userRecord);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * This function starts the process of enrolling a new user. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @param templateType Template type to generate, according to values in the TemplateType enumeration.
     * @param imageType Image type to gather while enrolling, according to values in the ImageType enumeration.
     * @param numAcquisitions Number of fingerprint acquisitions to gather from the user for this enrolment.
     * @param numFingers Number of fingers to enrol for this user.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @see PritanexFingerprint.TemplateType
     * @see PritanexFingerprint.ImageType
     */
    public void enrolFingerprint(int templateType, int imageType, int numAcquisitions, int numFingers) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException{ 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().Fingerprint_enrolFingerprint(Pritanex.getToken(), remotePritanexException, templateType, imageType, numAcquisitions, numFingers);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * This function starts the process of verification of a user against the given template. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @param data The encoded template data to match against.
     * @param templateType Template type to match against, according to values in the TemplateType enumeration.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @see PritanexFingerprint.TemplateType
     */
    public void verifyFingerprint(byte[] data, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException { 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().Fingerprint_verifyFingerprint(Pritanex.getToken(), remotePritanexException, data, templateType);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * Starts the identification of the placed fingerprint. Progress and results are reported
     * through the {@link PritanexFingerprintListener} events.
     * 
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available.
     * @throws PritanexBusyException This function will fail if there is a operation currently running.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     */
    public void identifyFingerprint() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException { 
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().Fingerprint_identifyFingerprint(Pritanex.getToken(), remotePritanexException);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }
    
    /**
     * Decodes a Wavelet Scalar Quantisation (WSQ) compressed fingerprint image byte array into a Bitmap structure. 
     * 
     * @param wsqData The WSQ data.
     * @throws PritanexFunctionNotSupportedException if the fingerprint scanner feature is not available
     * @throws PritanexNotConnectedException if the Pritanex is not connected.
     * @throws PritanexIOException This function will fail if there is a hardware communication error.
     * @throws PritanexNoExclusiveAccessException if another app already holds exclusive access, or this app does not have exclusive access with {@link Pritanex#requestExclusiveAccess(int)}
     * @return A Bitmap object constructed from the decoded WSQ data.
     */
    public Bitmap decodeWSQFile(byte[] wsqData) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexIOException, PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        Bitmap ret;
        try {
            // The final false argument is passed through to the service unchanged, and this method
            // never sets it to anything else.
            ret = PritanexRemote.getServiceAPI().Fingerprint_decodeWSQFile(Pritanex.getToken(), remotePritanexException, wsqData, false);
        }
        catch (DeadObjectException e) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }
        
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        // The busy state is not checked here, unlike the operation-starting methods, so decoding
        // reports only access, support, connection and I/O failures.
        remotePritanexException.throwsPritanexIOException();
        
        return ret;
    }
    
    /**
     * Returns a Bitmap object from the given imageData and image parameters. This is a static method access.
     * 
     * @param imageData The image byte array.
     * @param imageType The image type, according to values in the ImageType enumeration.
     * @param numRows The number of image pixel rows in the image. 
     * @param numColumns The number of image pixel columns in the image.
     * @return The Bitmap object constructed from the given imageData and image parameters, or null for unsupported image types.
     * @see PritanexFingerprintListener
     */
    public static Bitmap getBitmapFromImageData(byte[] imageData, int imageType, int numRows, int numColumns) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexIOException, PritanexNoExclusiveAccessException {
        Bitmap bmp = null;
        switch (imageType) {
            case PritanexFingerprint.ImageType.IMG_WSQ_COMPRESSION:
                // WSQ decoding is done by the remote service, so this static helper can throw the
                // connection and exclusive access exceptions even though the other branches only
                // work locally.
                bmp = PritanexFingerprint.getInstance().decodeWSQFile(imageData);
                break;
            case PritanexFingerprint.ImageType.IMG_NO_COMPRESSION:
                // The argument order here is columns then rows, the reverse of this method's own
                // parameters, because the helpers take width before height.
                bmp = PritanexFingerprint.getGreyscaleBitmapFromData(numColumns, numRows, imageData); 
                break;
            case PritanexFingerprint.ImageType.IMG_PREVIEW:
                // Preview images are one bit per pixel, so they go to the packed black and white
                // decoder and not the greyscale one.
                bmp = PritanexFingerprint.getBlackAndWhiteBitmapFromData(numColumns, numRows, imageData);
                break;
            // IMG_V1_COMPRESSION, NO_IMAGE and unknown types are not decoded, and the method
            // returns null for them.
            default: break;
        }
        
        return bmp;
    }
    
    /**
     * Returns a String object from the given template type value.
     * 
     * @param templateType The template type value.
     * @return The String object representation from the given template type value.
     * @see PritanexFingerprint.TemplateType
     */
    public static final String getTemplateTypeStringFromIndex(int templateType)  {
        // Unlisted values such as UNKNOWN fall through the switch and return an empty string,
        // never null.
        String s = "";
        switch (templateType){
            case PritanexFingerprint.TemplateType.NO_TEMPLATE:
                s = "No Template";
                break;
            case PritanexFingerprint.TemplateType.PK_COMP_V2:
                s = "Sagem Compressed Template";
                break;
            case PritanexFingerprint.TemplateType.PK_COMP_V2_NORM:
                s = "Sagem Compressed Template (Normalised)";
                break;
            case PritanexFingerprint.TemplateType.PK_MAT:
                s = "Sagem Uncompressed Template";
                break;
            case PritanexFingerprint.TemplateType.PK_MAT_NORM:
                s = "Sagem Uncompressed Template (Normalised)";
                break;
            case PritanexFingerprint.TemplateType.ISO_PK_DATA_ANSI_378:
                s = "ANSI INCITS 378-2004 Template";
                break;
            case PritanexFingerprint.TemplateType.ISO_PK_DATA_FMR:
                s = "ISO/IEC 19794-2 Finger Minutiae Record";
                break;
            case PritanexFingerprint.TemplateType.ISO_PK_DATA_FMC_NS:
                s = "ISO/IEC 19794-2 Finger Minutiae Card Record, Normal Size";
                break;
            case PritanexFingerprint.TemplateType.ISO_PK_DATA_FMC_CS:
                s = "ISO/IEC 19794-2 Finger Minutiae Card Record, Compact Size";
                break;
            // The text adds "Compact Size", which the PK_DIN_V66400 constant's own comment does
            // not mention.
            case PritanexFingerprint.TemplateType.PK_DIN_V66400:
                s = "DIN V66400 fingerprint template, Compact Size";
                break;
            case PritanexFingerprint.TemplateType.ISO_PK_DATA_MINEX_A:
                s = "MINEX A Specification (Restricted ANSI INCITS 378-2004) Template";
                break;
        }
        return s;
    }
    
    /**
     * Returns a String object description of the given image type value from the ImageType enumeration.
     * 
     * @param imageType The image type value from the ImageType enumeration.
     * @return The String object description of the given image type value.
     * @see PritanexFingerprint.ImageType
     */
    public static final String getImageTypeStringFromIndex(int imageType)  {
        String s;
        switch (imageType){
            case PritanexFingerprint.ImageType.IMG_WSQ_COMPRESSION:
                s = "Image with Wavelet Scalar Quantisation Compression";
                break;
            case PritanexFingerprint.ImageType.IMG_NO_COMPRESSION:
                s = "Image without Compression";
                break;
            case PritanexFingerprint.ImageType.IMG_PREVIEW:
                s = "Preview image";
                break;
            case PritanexFingerprint.ImageType.IMG_V1_COMPRESSION:
                s = "Image with Sagem MorphoSmart(TM) Compression";
                break;
            case PritanexFingerprint.ImageType.NO_IMAGE:
                s = "No image";
                break;
            // Unknown values, including UNKNOWN, return an empty string, never null.
            default:
                s = "";
                break;
        }
        return s;
    }
    
    /**
     * Returns the String object description of the given user message value from the UserMessageType enumeration.
     *
     * @param messageId The message type value
     * @return The String object description of the given message type value.
     * @see PritanexFingerprint.UserMessageType
     */
    public static final String getUserMessageStringFromIndex(int messageId)  {
        String s;
        switch (messageId){
            case PritanexFingerprint.UserMessageType.PLACE_YOUR_FINGER:
                s = "Place your finger";
                break;
            case PritanexFingerprint.UserMessageType.MOVE_UP:
                s = "Move up";
                break;
            case PritanexFingerprint.UserMessageType.MOVE_DOWN:
                s = "Move down";
                break;
            case PritanexFingerprint.UserMessageType.MOVE_LEFT:
                s = "Move left";
                break;
            case PritanexFingerprint.UserMessageType.MOVE_RIGHT:
                s = "Move right";
                break;
            case PritanexFingerprint.UserMessageType.PRESS_HARDER:
                s = "Press harder";
                break;
            case PritanexFingerprint.UserMessageType.MOVE_YOUR_FINGER:
                s = "Move your finger";
                break;
            case PritanexFingerprint.UserMessageType.REMOVE_YOUR_FINGER:
                s = "Remove your finger";
                break;
            case PritanexFingerprint.UserMessageType.ACQUISITION_COMPLETE:
                s = "Acquisition completed successfully";
                break;
            case PritanexFingerprint.UserMessageType.IMAGE_MESSAGE:
                s = "Image message";
                break;
            case PritanexFingerprint.UserMessageType.PLACE_FINGER_FOR_ACQUISITION:
                s = "Place finger for acquisition";
                break;
            case PritanexFingerprint.UserMessageType.PLACE_1ST_FINGER_FOR_ACQUISITION:
                s = "Place 1st finger for acquisition";
                break;
            case PritanexFingerprint.UserMessageType.PLACE_2ND_FINGER_FOR_ACQUISITION:
                s = "Place 2nd finger for acquisition";
                break;
            case PritanexFingerprint.UserMessageType.MATCH_SUCCESSFUL:
                s = "Match successful";
                break;
            case PritanexFingerprint.UserMessageType.MATCH_UNSUCCESSFUL_NOT_SAME_FINGER:
                s = "Match unsuccessful, not the same finger";
                break;
            case PritanexFingerprint.UserMessageType.MATCH_UNSUCCESSFUL_DATABASE_EMPTY:
                s = "Match unsuccessful, database empty";
                break;
            case PritanexFingerprint.UserMessageType.MATCH_UNSUCCESSFUL_FALSE_FINGER_DETECTED:
                s = "Match unsuccessful, false finger detected";
                break;
            case PritanexFingerprint.UserMessageType.MATCH_UNSUCCESSFUL_MOIST_FINGER:
                s = "Match unsuccessful, finger too moist or scanner is wet";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_ALREADY_ENROLLED:
                s = "This user is already enrolled.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_INVALID_USER_ID:
                s = "The user ID is invalid.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_INVALID_USER_DATA:
                s = "The user data is invalid.";
                break;
            case PritanexFingerprint.UserMessageType.IMAGE_PROGRESS:
                s = "Image progress message";
                break;
            case PritanexFingerprint.UserMessageType.IMAGE_DETECT_QUALITY:
                s = "Image detect quality message";
                break;
            case PritanexFingerprint.UserMessageType.IMAGE_CODE_QUALITY:
                s = "Image code quality message";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_TIMEOUT:
                s = "Timed out.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_SAME_FINGER:
                s = "Same finger detected.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_NO_DATABASE:
                s = "Local database was not found.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_COMMAND_IN_PROGRESS:
                s = "Command currently in progress.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_DATABASE_FULL:
                s = "Local database is full.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_ILV:
                s = "Received ILV error.";
                break;
            case PritanexFingerprint.UserMessageType.ERROR_NOT_SUPPORTED:
                s = "This function is not supported on this device.";
                break;
            // ERROR_INVALID_TEMPLATE and any other value not listed above return an empty string.
            default:
                s = "";
                break;
        }
        return s;
    }
    
    /*
     * Returns a black and white Bitmap constructed using the imageData byte array,
     * given the expected Bitmap width (numColumns) and height (numRows).
     */
    public static final Bitmap getBlackAndWhiteBitmapFromData(int numColumns, int numRows, byte[] bwImageData){
        // The input must hold at least (numColumns * numRows + 7) / 8 bytes; for a 10 by 3 image
        // that is 4 bytes, and a shorter array throws ArrayIndexOutOfBoundsException partway
        // through.
        int[] argb = new int[numColumns * numRows];
        int outPixelCounter = 0;
        int inPixelCounter = 0;
        int inByteCounter = 0;
        for (int y = 0; y < numRows; y++)
        {
            for (int x = 0; x < numColumns; x++)
            {
                // Pixels are packed eight per byte, most significant bit first; shifting left by
                // the bit position brings the current pixel into bit 7, so a set bit gives white
                // and a clear bit black.
                boolean white = (((int)bwImageData[inByteCounter] << inPixelCounter) & 0x80) > 0;
                // The bit position carries across row ends instead of resetting per row, so rows
                // are packed back to back with no byte padding. For example, with 10 columns the
                // second row starts at bit 2 of the second byte.
                inPixelCounter++;
                if (inPixelCounter == 8)
                {
                    inPixelCounter = 0;
                    inByteCounter++;
                }
                if (white)
                    argb[outPixelCounter++] = 0xFFFFFFFF;
                else
                    argb[outPixelCounter++] = 0xFF000000;
            }
        }
        // Every output pixel is fully opaque pure white or pure black, since the alpha byte is
        // always 0xFF.
        return Bitmap.createBitmap(argb, numColumns, numRows, Bitmap.Config.ARGB_8888);
    }
    
    /*
     * Returns a greyscale Bitmap constructed using the imageData byte array,
     * given the expected Bitmap width (numColumns) and height (numRows).
     */
    public static final Bitmap getGreyscaleBitmapFromData(int numColumns, int numRows, byte[] greyscaleImageData){
        // One byte per pixel with no row padding, so the input must hold at least numColumns *
        // numRows bytes, or the loop throws ArrayIndexOutOfBoundsException.
        int[] argb = new int[numColumns * numRows];
        int pixelCounter = 0;
        for (int y = 0; y < numRows; y++)
        {
            for (int x = 0; x < numColumns; x++)
            {
                // Java bytes are signed, so the mask turns a raw value such as -1 back into 255;
                // without it bright pixels would sign-extend and spill into the alpha and colour
                // bytes.
                int greyValue = ((int)greyscaleImageData[pixelCounter]) & 0xFF;
                // The same grey level goes into red, green and blue with alpha 0xFF, so a byte of
                // 0x80 becomes 0xFF808080.
                argb[pixelCounter] = 0xFF << 24 | greyValue << 16 | greyValue << 8 | greyValue;
                pixelCounter++;
            }
        }
        // A zero or negative width or height makes Bitmap.createBitmap throw
        // IllegalArgumentException, so callers must pass the real image dimensions.
        return Bitmap.createBitmap(argb, numColumns, numRows, Bitmap.Config.ARGB_8888);
    }
}
