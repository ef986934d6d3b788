package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Class which sends the commands for reading and writing blocks on a mifare card.
 * 
 */
public class PritanexMifare {

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    static PritanexMifare instance = new PritanexMifare();

    private PritanexMifare() {
    }

    /**
     * Get the singleton instance of the PritanexMifare class.
     * 
     * @return The PritanexMifare instance.
     */
    public static PritanexMifare getInstance() {
        return instance;
    }

    /**
     * Checks if Pritanex device supports Mifare
     * 
     * @return True if the connected reader supports Mifare
     */

    public boolean isPritanexMifareSupported() {
        boolean supported = false;
        try {
            // A DeadObjectException leaves supported false, while any other RemoteException is
            // raised as the unchecked PritanexNotOpenException.
            supported = PritanexRemote.getServiceAPI().PritanexMifare_isSupported(Pritanex.getToken());
        } catch (DeadObjectException e) {
            // ignore - service not connected so return false
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }
        return supported;
    }

    /**
     * Used for storing a given key on the Pritanex device.
     * 
     * @param isPersistent persistence
     * @param keyRefOID OID
     * @param keyValue actual key to be stored
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     */

    public void loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue)
            throws PritanexNotConnectedException, PritanexFunctionNotSupportedException,
            PritanexBusyException, PritanexIOException, PritanexNoExclusiveAccessException {
        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();
        try {
            // Argument order differs from the other calls: key data comes first, then token and
            // holder. The parameters are forwarded unchanged, with no null or length checks in
            // this method.
            PritanexRemote.getServiceAPI().PritanexMifare_loadKey(isPersistent, keyRefOID, keyValue,
                    Pritanex.getToken(), pritanexException);
        } catch (DeadObjectException ex) {
            // Throughout this class a dead service is reported as lost exclusive access, not as an
            // unsupported feature.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexIOException();
    }

    /**
     * This function selects a MIFARE card.
     * 
     * @return bytes[] which is the UID of the card
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     **/

    public byte[] mifareSelectCard() throws PritanexNotConnectedException, PritanexBusyException,
            PritanexIOException, PritanexProxcardNoCardInFieldException,
            PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
        byte[] ret;

        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();

        try {
            // The card UID is returned as given by the service, only after every failure check
            // below has passed.
            ret = PritanexRemote.getServiceAPI().PritanexMifare_selectCard(Pritanex.getToken(),
                    pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexProxcardNoCardInFieldException();
        pritanexException.throwsPritanexIOException();

        return ret;
    }

    /**
     * This function issues a MIFARE GetRandom command in order to generate random data.
     * 
     * @param blockIndex is the index of the block.
     * @param keyType is the type of key.
     * @param authenticated is a Boolean value: true if the card has been authenticated.
     * 
     * @return the random data
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     **/

    public byte[] mifareGetRandom(int blockIndex, int keyType, boolean authenticated)
            throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException,
            PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException,
            PritanexNoExclusiveAccessException {
        byte[] ret;

        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();

        try {
            // The three request parameters are passed through with no local validation.
            ret = PritanexRemote.getServiceAPI().PritanexMifare_getRandom(blockIndex, keyType,
                    authenticated, Pritanex.getToken(), pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexProxcardNoCardInFieldException();
        pritanexException.throwsPritanexIOException();

        return ret;
    }

    /**
     * Reads a block of data from the currently selected and authenticated card. The card must be
     * first selected using mifareSelectCard() before calling this function, then
     * authenticated using mifareMutualAuth().
     * 
     * 
     * @param blockIndex is the index of the block to read
     * @param length is the size of the block in bytes to read from the card.
     * @param requestMac is a Boolean value: when true, the function returns a concatenation of the
     *            data followed by the MAC, otherwise ONLY the data is returned.
     * @param requestEncrypt is a Boolean value: when true, the data returned and sent is
     *            encrypted.
     * 
     * @return byte[] which is the requested block from the card
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     **/
    public byte[] mifareReadBlock(int blockIndex, int length, boolean requestMac,
            boolean requestEncrypt) throws PritanexNotConnectedException, PritanexBusyException,
            PritanexIOException, PritanexProxcardNoCardInFieldException,
            PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {
        byte[] ret;

        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();

        try {
            // The length of the returned array depends on requestMac, as the method documentation
            // describes; no length check is made here.
            ret = PritanexRemote.getServiceAPI().PritanexMifare_readBlock(blockIndex, length,
                    requestMac, requestEncrypt, Pritanex.getToken(), pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexProxcardNoCardInFieldException();
        pritanexException.throwsPritanexIOException();

        return ret;
    }

    /**
     * This function will perform a mutual authentication based on a key. The key is identified
     * by its OID.
     * 
     * @param keyRefOID OID of key being used for mutual authentication
     * @param randomNumber random number used for the authentication
     * @param blockIndex block number / sector number (depending on key type)
     * @param keyType is the type of key the card will use to authenticate
     * 
     * 
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     **/
    public void mifareMutualAuth(byte[] keyRefOID, byte[] randomNumber, int blockIndex, int keyType)
            throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException,
            PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException,
            PritanexNoExclusiveAccessException {

        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();

        try {
            // No result is returned; success is shown only by none of the checks below throwing.
            PritanexRemote.getServiceAPI().PritanexMifare_mutualAuth(keyRefOID, randomNumber,
                    blockIndex, keyType, Pritanex.getToken(), pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexProxcardNoCardInFieldException();
        pritanexException.throwsPritanexIOException();
    }

    /**
     * Halts the currently selected card.
     * 
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     **/
    public void mifareHalt() throws PritanexNotConnectedException, PritanexBusyException,
            PritanexIOException, PritanexProxcardNoCardInFieldException,
            PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {

        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();

        try {
            // Uses the same six-check pattern as the other card operations, since a halt can also
            // find no card in the field.
            PritanexRemote.getServiceAPI().PritanexMifare_halt(Pritanex.getToken(), pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexProxcardNoCardInFieldException();
        pritanexException.throwsPritanexIOException();
    }

    /**
     * This function writes a block of data. The card must be first selected using
     * mifareSelectCard() before calling this function, then authenticated using
     * mifareMutualAuth().
     * 
     * 
     * @param blockIndex is the index of the block to write
     * @param blockData the data to write to the block
     * @param enableMAC is a Boolean value: when true, a MAC is used.
     * @param enableEncryption is a Boolean value: when true, the data sent is encrypted.
     * 
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     **/
    public void mifareWriteBlock(int blockIndex, byte[] blockData, boolean enableMAC,
            boolean enableEncryption) throws PritanexNotConnectedException, PritanexBusyException,
            PritanexIOException, PritanexProxcardNoCardInFieldException,
            PritanexFunctionNotSupportedException, PritanexNoExclusiveAccessException {

        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();

        try {
            // blockData is forwarded as given; its size is not checked against the block on this
            // side.
            PritanexRemote.getServiceAPI().PritanexMifare_writeBlock(blockIndex, blockData, enableMAC,
                    enableEncryption, Pritanex.getToken(), pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexNotConnectedException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexProxcardNoCardInFieldException();
        pritanexException.throwsPritanexIOException();
    }

    /**
     * Place card reader into a reduced power consumption state.
     */

    public void powerDown() throws PritanexNotConnectedException, PritanexFunctionNotSupportedException,
            PritanexBusyException, PritanexNoExclusiveAccessException {
        /* Create exception holder */
        RemotePritanexException pritanexException = new RemotePritanexException();
        try {
            // Unlike the other operations here, powering down checks busy before
            // function-not-supported, and it never raises IO or no-card conditions.
            PritanexRemote.getServiceAPI().PritanexMifare_powerDown(Pritanex.getToken(), pritanexException);

        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        /* On exception... */
        pritanexException.throwsPritanexNoExclusiveAccessException();
        pritanexException.throwsPritanexBusyException();
        pritanexException.throwsPritanexFunctionNotSupportedException();
        pritanexException.throwsPritanexNotConnectedException();

    }
}
