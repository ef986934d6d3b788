package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Accesses iClass SE functionality. Please note that the PritanexExtreme uSD / HID iClass module must have
 * extended authentication to access iClass SE functionality. Contact Pritanex support regarding 
 * extended authentication. HID iClass transponders with default keys are needed before it is 
 * possible to create custom iClass application. Also extended authentication lets you access secure
 * resources after application defined PIN code verification.
 */
public class PritanexHIDiClassSE {

    /**
     * One shared instance, created when the class loads; the private constructor keeps callers on
     * getInstance.
     */
    static PritanexHIDiClassSE instance = new PritanexHIDiClassSE();

    private PritanexHIDiClassSE() {
    }

    /**
     * Gets public interface to class
     * @return PritanexHIDiClassSE
     */
    public static PritanexHIDiClassSE getInstance() {
        return instance;
    }

    /**
     * Checks if the Pritanex HID iClass SE is supported on this device.
     * @return True if HID iClass is supported
     */
    public boolean isPritanexHIDiClassSESupported() {
        boolean value = false;
        try {
            // A dead service yields false instead of an exception, so callers cannot tell a
            // crashed service from missing hardware.
            value = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_isPritanexHIDiClassSESupported(Pritanex.getToken());
        } catch(DeadObjectException doe) {
            // dead service is reported as not supported
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        return value;
    }

    /**
     * Loads a key to Pritanex Unit, replacing the old (default) key
     * @param opt option byte, true to load a key in "persistent" memory 
     * and false for a key in "volatile" memory. The usual key is a volatile one
     * @param oid reference of the key to be loaded (1 byte)
     * @param key value of the key to be loaded (8 bytes)
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started 
     * @exception PritanexIOException If the card answers with an error this exception will be thrown. 
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void loadKey(boolean opt, byte[] oid, byte[] key) throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexIOException, PritanexNoExclusiveAccessException {
        // The service reports device errors through this holder; it is read only after the remote
        // call returns.
        RemotePritanexException remotePritanexException = new RemotePritanexException();

        try {
            // opt true stores the key in persistent memory, false in volatile memory; oid should
            // be 1 byte and key 8 bytes, passed unchecked.
            PritanexRemote.getServiceAPI().PritanexHIDiClassSE_loadKey(opt, oid, key, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            // A dead service is reported as lost exclusive access, because the lock held by the
            // dead process no longer exists.
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            // Any other remote failure means the connection is not open; this exception is
            // unchecked and not declared.
            throw new PritanexNotOpenException();
        }
        // Checks run in a fixed order, so the first matching error recorded in the holder is the
        // one thrown.
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexIOException();
    }

    /**
     * Activates a master key for permission to access a given application (book and page)
     * @param book book number (1 byte)
     * @param page page number (1 byte)
     * @return Returns a card serial number (8 bytes)
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from field.
     * @exception PritanexIOException if card responds with an error.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public byte[] iClassSelect(int book, int page) throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException,
            PritanexIOException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] data = null;
        try {
            // Book and page pick the application; a successful select returns the 8-byte card
            // serial number, needed before authenticating.
            data = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassSelect(book, page, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
        return data;
    }
    /**
     * Activates a Debit or Credit key reference for a given application (book and page number)
     * @param debit option, true for a debit key and false for a credit key
     * @param oid reference of a key (1 byte)
     * @param keyOid reference of a key to be used for DIV2 algorithm (1 byte)
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started. 
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from field.
     * @exception PritanexIOException if card responds with an error.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void iClassAuthenticate(boolean debit, byte [] oid, byte[] keyOid) 
        throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException,
            PritanexIOException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // debit true selects the debit key, false the credit key; keyOid names the key used by
            // the DIV2 algorithm.
            PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassAuthenticate(debit,
                    oid, keyOid, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
    }
    
    /**
     * Reads a block from a HID iClass card
     * @param app_block block number to be read; 6 bits available for the block number
     * @return Block data (8 bytes)
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started.
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from field.
     * @exception PritanexIOException if card responds with an error.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public byte[] iClassReadBlock(int app_block) throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException,
            PritanexIOException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] data = null;
        try {
            // app_block has 6 usable bits, so valid numbers are 0 to 63; wider values are passed
            // on unchecked.
            data = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassReadBlock(app_block, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
        return data;
    }                
    
    /**
     * Reads four blocks (32 bytes) from a HID iClass card
     * @param app_block first block number to be read (6 bits available for the block number); 
     * a group of four blocks starting with app_block are read from the tag
     * @return Group of blocks data (32 bytes)
     * NOTE: works only in Contactless mode
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from field.
     * @exception PritanexIOException if card responds with an error.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public byte[] iClassRead4Block(int app_block) throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException,
            PritanexIOException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] data = null;
        try {
            // Reads app_block through app_block + 3, for example 10 gives blocks 10 to 13, 32
            // bytes in all; only in contactless mode.
            data =  PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassRead4Block(app_block, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
        return data;
    }
    
    /**
     * Writes data to a HID iClass card's block
     * @param app_block block number (6 bits available for the block number)
     * @param data block data to be written (8 bytes)
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started.
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from field.
     * @exception PritanexIOException if card responds with an error.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void iClassWriteBlock(int app_block, byte[] data) throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException,
            PritanexIOException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // data should be one 8-byte block; app_block uses the same 6-bit range as the read
            // methods.
            PritanexRemote.getServiceAPI().PritanexHIDiClassSE_iClassWriteBlock(app_block,
                    data, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
    }        
    
    
    /**
     * Turns RF signal off and clears the HID iClass processor
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void powerDown() throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().PritanexHIDiClassSE_powerDown(Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }  
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        // Busy is checked before not-supported and not-connected here, unlike the other methods in
        // this class.
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
    }
    
        /**
     * Transmit raw command over built in card channel. APDU commands to set key, 
     * activate key and select application can be performed when issuing APDU commands 
     * directly to card via card channel. The operation result is raw array of bytes. 
     * Please note that long time operation function will not return before it is ready.
     * @param rawCommand Command to send as bytes
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     * @return Raw answer from card
     */
    public byte[] transmitRawChannel(byte [] rawCommand)
            throws PritanexNoExclusiveAccessException,
                    PritanexBusyException,
                    PritanexFunctionNotSupportedException,
                    PritanexNotConnectedException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] data = null;
        try {
            // Command bytes go to the card as given; card error replies come back in the returned
            // bytes, since no IO or card-in-field check follows.
            data = PritanexRemote.getServiceAPI().PritanexHIDiClassSE_transmitRawChannel(Pritanex.getToken(), remotePritanexException, rawCommand);
        } catch (DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        return data;
    }
   

}
