package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Access iClass functionality. Please note that the PritanexExtreme uSD/ HID iClass module must have
 * extended authentication to access iClass SE functionality. Also extended authentication lets you
 * access secure resources after application defined PIN code verification.
 * HID iClass transponders with default keys are needed before it is possible to create custom
 * iClass application.
 */
public class PritanexHIDiClass {

    /**
     * One shared instance, created when the class loads; the private constructor keeps callers on
     * getInstance.
     */
    static PritanexHIDiClass instance = new PritanexHIDiClass();

    private PritanexHIDiClass() {
    }

    /**
     * Gets public interface to class
     * @return PritanexHIDiClass
     */
    public static PritanexHIDiClass getInstance() {
        return instance;
    }

    /**
     * Checks if the Pritanex HID iClass is supported on the device.
     * @return true if the Pritanex HID iClass is supported on this device
     */
    public boolean isPritanexHIDiClassSupported() {
        boolean value = false;
        try {
            // A dead service process yields false instead of an exception, so this check never
            // reports a service crash; any other remote failure means the connection was never
            // opened.
            value = PritanexRemote.getServiceAPI().PritanexHIDiClass_isPritanexHIDiClassSupported(Pritanex.getToken());
        } catch (DeadObjectException doe) {
            // dead service is reported as not supported
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }
        return value;
    }

    /**
     * Selects iClass smart card. The function should be called before any other operation with
     * iClass. All contactless card commands are performed via card channel. The operation result
     * is raw array of bytes. Please note that a long time operation function will not return
     * before it is ready. Please note that in case tag has been under authentication, the
     * authentication is cleared if RF field has been turned off.
     * @param authentication authentication option passed to the reader
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexNotConnectedException if no smart card is connected
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from the field.
     * @exception PritanexIOException If the card answers with an error this exception will be thrown.
     * @return Select answer to reset from card in raw bytes
     */
    public byte[] selectCard(int authentication) throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException, PritanexBusyException,
            PritanexProxcardNoCardInFieldException, PritanexIOException,
            PritanexNoExclusiveAccessException{
        // The service fills this holder with any device error, since checked exceptions cannot
        // cross the remote call; it is inspected only after the call returns.
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] data = null;
        try {
            data = PritanexRemote.getServiceAPI().PritanexHIDiClass_selectCard(authentication, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            // A dead service is reported as lost exclusive access, because the lock held by the
            // dead process no longer exists.
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            // Any other remote failure is treated as the Pritanex connection not being open; this
            // exception is not declared, so it reaches callers unchecked.
            throw new PritanexNotOpenException();
        }
        // The checks run in this fixed order, so when the holder records several errors, the
        // exclusive access failure wins over all others.
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
        // Reached only when no error was recorded; data is whatever the service returned, and may
        // be null.
        return data;
    }

    /**
     * Loads a key to Pritanex Unit.
     * @param slot key slot 0 to 15
     * @param key 8 bytes (64 bits) key.
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexIOException If the card answers with an error this exception will be thrown.
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void loadKey(int slot, byte[] key) throws PritanexIOException,
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException, PritanexNoExclusiveAccessException{
        // Slot must be 0 to 15 and key 8 bytes; neither is checked here, so a bad value is
        // reported only through the holder below.
        RemotePritanexException remotePritanexException = new RemotePritanexException();

        try {
            PritanexRemote.getServiceAPI().PritanexHIDiClass_loadKey(slot, key, Pritanex.getToken(), remotePritanexException);
        } catch(DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        // Unlike selectCard, an IO error is raised ahead of connection and support errors in this
        // method.
        remotePritanexException.throwsPritanexIOException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        
    }

    /**
     * Selects a key slot to be used in challenge-response scheme.
     * @param slot key slot to be used; slot 0 to 15
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexIOException If the card answers with an error this exception will be thrown.
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void selectReaderKey(int slot) throws PritanexIOException,
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException, PritanexNoExclusiveAccessException{
        // Selects which of the slots filled by loadKey is used for challenge-response, so loadKey
        // for that slot should come first.
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().PritanexHIDiClass_selectReaderKey(slot, Pritanex.getToken(), remotePritanexException);
        } catch (DeadObjectException doe){
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re){
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexIOException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
    }

    /**
     * Reads 8 data bytes from block. Each block is 8 bytes. User memory area block number can be 0-5.
     * @param block used block
     * @return 8 bytes data block
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexIOException If the card answers with an error this exception will be thrown.
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from the field.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public byte [] readBlock(int block) throws PritanexIOException,
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexProxcardNoCardInFieldException,
            PritanexBusyException, PritanexNoExclusiveAccessException {

        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] data = null;

        try {
            // Block 0 to 5 is passed unchecked; the result should be 8 bytes when no error is
            // raised.
            data = PritanexRemote.getServiceAPI().PritanexHIDiClass_readBlock(block, Pritanex.getToken(), remotePritanexException);
        } catch (DeadObjectException doe){
            throw new PritanexNoExclusiveAccessException();        
        } catch (RemoteException re){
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
     * Writes 8 data bytes to specified block. Each block is 8 bytes. User memory area block number
     * can be 0-5.
     * @param block used block
     * @param data 8 bytes of data block
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexIOException If the card answers with an error this exception will be thrown.
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from the field.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void writeBlock(int block, byte[] data) throws PritanexIOException,
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexProxcardNoCardInFieldException,
            PritanexBusyException, PritanexNoExclusiveAccessException {

        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // Only blocks 0 to 5 of user memory are writable and data should be 8 bytes; both are
            // passed to the service unchecked.
            PritanexRemote.getServiceAPI().PritanexHIDiClass_writeBlock(block, data, Pritanex.getToken(), remotePritanexException);
        } catch (DeadObjectException doe){
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re){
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
     * Turns RF signal off and clears the processor
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if HID iClass functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void powerDown() throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException, PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // No card-in-field or IO errors are checked here, since turning RF off needs no card
            // present.
            PritanexRemote.getServiceAPI().PritanexHIDiClass_powerDown(Pritanex.getToken(), remotePritanexException);
        } catch (DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re){
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        // Busy is checked before not-supported here, which differs from the other methods in this
        // class.
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
    }
}
