package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * This class contains functions that can be used for reading from and writing to
 * UHF tags.
 * This class can be accessed with the following code:
 * <p> <pre><Code>
 * PritanexUHF.getInstance();
 * </pre></Code></p>
*/
public class PritanexUHF{

/**
 * Created eagerly when the class loads, so getInstance always returns this same object.
 */
static PritanexUHF instance = new PritanexUHF();

    /**
     * Private constructor, use {@link #getInstance()} instead
     */
    private PritanexUHF() {
    }

    /**
     * Get the instance of the PritanexUHF class.
     *
     * @return The instance of the PritanexUHF class.
     */
    public static PritanexUHF getInstance() {
        return instance;
    }

    /**
     * Checks whether UHF is supported by the connected Pritanex.
     *
     * @return {@code true} if UHF is supported
     */
    public boolean isPritanexUHFSupported() {
        // Stays false when the service has died, so a dead service reads as no UHF support rather
        // than an error.
        boolean supported = false;
        try {
            supported = PritanexRemote.getServiceAPI().PritanexUHF_isPritanexUHFSupported(Pritanex.getToken());
        } catch (DeadObjectException deado) {
            // service died, report as not supported
        } catch (RemoteException rex) {
            // Any other remote failure is treated as the service not being open.
            throw new PritanexNotOpenException();
        }
        return supported;
    }

    /**
     * This command reads the data from a tag in a memory bank
     * 
     * @param memBank
     *             memBank is the type of memory within a tag.
     * @param address
     *             The address where data is to be read from in a Tag.
     * @param wordCount 
     *             The amount of data to be read from the tag.
     * @param password
     *             Access password to the tag.
     * @return The data read from the located tag, in a byte array.    
     * @throws PritanexProxcardNoCardInFieldException
     *             Thrown when no tag is in the field.
     * @throws PritanexNotConnectedException
     *             Thrown when the pritanex is not connected or board is not initialized
     * @throws PritanexNoExclusiveAccessException
     *             Thrown if the current app does not have exclusive access to the pritanex. <br>
     *             Please see {@link Pritanex#open(String)}.
     * @throws PritanexFunctionNotSupportedException
     *             Thrown when the function is not supported in the firmware.
     * @throws PritanexIOException
     *             Thrown when an IO exception happens in the communication with the serial chip on the protocol board.
     * @throws PritanexBusyException
     *             Thrown when the underlying library is busy.
     */
    public byte[] readTagData(int memBank, int address, int wordCount, int password)
            throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException 
    {
        // The service fills this holder with any error, and the checks after the call turn it into
        // a thrown exception.
        RemotePritanexException e = new RemotePritanexException();
        byte[] ret = null;
        try {
            ret = PritanexRemote.getServiceAPI().PritanexUHF_readTagData(memBank, address, wordCount, password, Pritanex.getToken(), e);
        } catch (DeadObjectException deado) {
            // A dead service means this app no longer holds access, so it is reported as lost
            // exclusive access.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException rex) {
            throw new PritanexNotOpenException();
        }
        // Only the first recorded error is thrown, so this order decides which exception wins;
        // access and connection problems come before tag-level ones.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexProxcardNoCardInFieldException();  
        e.throwsPritanexIOException();       
        return ret;
    }
    
    /**
     * This command writes the data to a tag in a memory bank.
     *
     * @param memBank
     *            Memory bank location to write data to tag
     * @param address
     *            Address in the memory bank where data is to be written. <br>
     * @param data
     *            The data to be written
     * @param password
     *            Access password to the tag for which to write to.
     * @throws PritanexNotConnectedException
     *             Thrown when the pritanex is not connected or board is not initialized
     * @throws PritanexNoExclusiveAccessException
     *             Thrown if the current app does not have exclusive access to the pritanex. <br>
     *             Please see {@link Pritanex#open(String)}.
     */
    public void writeTagData(int memBank,
                             int address,
                             byte[] data, 
                             int password)
            throws PritanexNotConnectedException,
                   PritanexFunctionNotSupportedException,
                   PritanexBusyException,
                   PritanexProxcardNoCardInFieldException,
                   PritanexIOException, PritanexNoExclusiveAccessException {

        // Collects the service's error state for this write; the call itself returns nothing.
        RemotePritanexException e = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().PritanexUHF_writeTagData(memBank, address, data, password, Pritanex.getToken(), e);
        } catch (DeadObjectException deado) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException rex) {
            throw new PritanexNotOpenException();
        }
        // The same precedence as readTagData applies: access, connection, support, busy, no tag,
        // then IO.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexIOException();
    }

    /**
     * This command reads multiple tags in the RF field.
     *
     * @param selectOptions
     *            Tag selecting options
     * @param timeout
     *            the amount of time to read for UHF tags.
     * @param address
     *            The starting address where data is to be read from in a tags.
     * @param matchLength 
     *           Length of matchData to match with tags.
     * @param matchData
     *           binary array of data to match tags
     * @param invertMatch
     *           If set to true tags that do not match the MatchData will be captured. <br>
     *          If set to false tags that match the MatchData will be captured.
     * @return An array of the type {@link PritanexProxcardDataType}
     * @throws PritanexProxcardNoCardInFieldException
     *             Thrown when no tag is in the field.
     * @throws PritanexNotConnectedException
     *             Thrown when the pritanex is not connected or board is not initialized
     * @throws PritanexNoExclusiveAccessException
     *             Thrown if the current app does not have exclusive access to the pritanex. <br>
     *             Please see {@link Pritanex#open(String)}.
     * @throws PritanexFunctionNotSupportedException
     *             Thrown when the function is not supported in the firmware.
     * @throws PritanexIOException
     *             Thrown when an IO exception happens in the communication with the serial chip on the protocol board.
     * @throws PritanexBusyException
     *             Thrown when the underlying library is busy.
     * @see PritanexProxcardDataType
     */
    public PritanexProxcardDataType[] readMultipleTags(byte selectOptions,
                                             int timeout,
                                             int address, 
                                             int matchLength, 
                                             byte[] matchData, 
                                             boolean invertMatch)
            throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException,
                   PritanexNoExclusiveAccessException, PritanexProxcardNoCardInFieldException {
        // Error holder filled by the service during the multi-tag read.
        RemotePritanexException e = new RemotePritanexException();

        PritanexProxcardDataType[] ret = null;
        try {
            ret = PritanexRemote.getServiceAPI().PritanexUHF_readTagMultiple(Pritanex.getToken(), e, selectOptions, timeout,
                                                                         address, matchLength, matchData, invertMatch);
        } catch (DeadObjectException deado) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException rex) {
            throw new PritanexNotOpenException();
        }
        // Unlike the single-tag calls, a missing tag is checked first here, ahead of the access
        // and connection errors.
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();
        return ret;
    }

     /**
      * This command reads multiple tags in the RF field, using an access password.
      *
      * @param selectOptions
      *            Tag selecting options
      * @param timeout
      *            the amount of time to read for UHF tags.
      * @param address
      *           The starting address where data is to be read from in a tags.
      * @param matchLength 
      *           Length of matchData to match with tags.
      * @param matchData
      *           binary array of data to match tags
      * @param invertMatch
      *           If set to true tags that do not match the MatchData will be captured. <br>
      * If set to false tags that match the MatchData will be captured.
      * @param password
      *           access password
      * @return An array of the type {@link PritanexProxcardDataType}
      * @throws PritanexProxcardNoCardInFieldException
      *             Thrown when no tag is in the field.
      * @throws PritanexNotConnectedException
      *             Thrown when the pritanex is not connected or board is not initialized
      * @throws PritanexNoExclusiveAccessException
      *             Thrown if the current app does not have exclusive access to the pritanex. <br>
      *             Please see {@link Pritanex#open(String)}.
      * @throws PritanexFunctionNotSupportedException
      *             Thrown when the function is not supported in the firmware.
      * @throws PritanexIOException
      *             Thrown when an IO exception happens in the communication with the serial chip on the protocol board.
      * @throws PritanexBusyException
      *             Thrown when the underlying library is busy.
      * @see PritanexProxcardDataType
      */
    public PritanexProxcardDataType[] readMultipleTags(byte selectOptions,
            int timeout,
            int address, 
            int matchLength, 
            byte[] matchData, 
            boolean invertMatch, 
            int password)
            throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException,
            PritanexNoExclusiveAccessException, PritanexProxcardNoCardInFieldException {
        // Same as the overload without a password, but it uses the service's v2 entry point, which
        // also takes the access password.
        RemotePritanexException e = new RemotePritanexException();

        PritanexProxcardDataType[] ret = null;
        try {
            ret = PritanexRemote.getServiceAPI().PritanexUHF_readTagMultiple_v2(Pritanex.getToken(), e, selectOptions, timeout,
                                                                         address, matchLength, matchData, invertMatch,password);
        } catch (DeadObjectException deado) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException rex) {
            throw new PritanexNotOpenException();
        }
        // Uses the same error precedence as the password-less overload, with no tag in the field
        // checked first.
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();
        return ret;
    }
    
     /**
      * This command reads data from multiple tags
      *
      * @param memBank
      *             memBank is the type of memory within a tag.
      * @param address
      *           The address where data is to be read from in a tags.
      * @param readLength
      *           The amount of data to be read from each detected tag.
      * @param password
      *           access password
      * @param timeout
      *           the amount of time to read for UHF tags.
      * @param selectOptions
      *             Tag selecting options
      * @param matchAddress
      *             The address where Match command is applied
      * @param matchLength
      *            Length of matchData to match with tags.
      * @param matchData
      *             binary array of data to match tags
      * @param invertMatch
      *             If set to true tags that do not match the MatchData will be captured. <br>
      *            If set to false tags that match the MatchData will be captured.
      * @return An array of the type {@link PritanexProxcardDataType}
      * @throws PritanexProxcardNoCardInFieldException
      *             Thrown when no tag is in the field.
      * @throws PritanexNotConnectedException
      *             Thrown when the pritanex is not connected or board is not initialized
      * @throws PritanexNoExclusiveAccessException
      *             Thrown if the current app does not have exclusive access to the pritanex. <br>
      *             Please see {@link Pritanex#open(String)}.
      * @throws PritanexFunctionNotSupportedException
      *             Thrown when the function is not supported in the firmware.
      * @throws PritanexIOException
      *             Thrown when an IO exception happens in the communication with the serial chip on the protocol board.
      * @throws PritanexBusyException
      *             Thrown when the underlying library is busy.
      * @see PritanexProxcardDataType
      */
    public PritanexProxcardDataType[] readMultipleTagData(int memBank, 
                                                     int address, 
                                                     int readLength, 
                                                     int password, 
                                                     int timeout, 
                                                     byte selectOptions, 
                                                     int matchAddress, 
                                                     int matchLength, 
                                                     byte[] matchData, 
                                                     boolean invertMatch) 
            throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException,
                   PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException, PritanexProxcardNoCardInFieldException {

        // Error holder for the combined search and read; the service fills it in during the call.
        RemotePritanexException e = new RemotePritanexException();

        PritanexProxcardDataType[] ret = null;
        try {
            // The argument order here differs from this method's own parameters (token and error
            // holder first), so the service call must keep this order.
            ret = PritanexRemote.getServiceAPI().PritanexUHF_readMultipleTagData(Pritanex.getToken(), e, memBank, address,
                                                                             readLength, password, timeout, selectOptions, matchAddress,
                                                                             matchLength, matchData, invertMatch);
        } catch (DeadObjectException deado) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException rex) {
            throw new PritanexNotOpenException();
        }
        // No tag in the field is checked first, the same as the readMultipleTags methods.
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();
        return ret;
    }
    
}
