package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Accesses ISO14443-A functionality. Please note that the PritanexExtreme uSD module must have
 * extended authentication to access secure authentication functionality. Contact Pritanex support regarding
 * extended authentication. The Pritanex Unit can work with any MiFare card models matching ISO14443A standard.
 * MiFare specific API is currently not available.
 */

public class PritanexISO14443A {

    /**
     * One shared instance, created when the class loads; the private constructor keeps callers on
     * getInstance.
     */
    static PritanexISO14443A instance = new PritanexISO14443A();

    private PritanexISO14443A() {
    }

    /**
     * Gets public interface to class
     * @return PritanexISO14443A
     */
    public static PritanexISO14443A getInstance() {
        return instance;
    }

    /**
     * Checks if the Pritanex ISO14443A is supported on the device.
     * @return true if the Pritanex ISO14443A is supported on this device
     */
    public boolean isPritanexISO14443ASupported() {
        boolean value = false;
        try {
            // A dead service yields false instead of an exception; other remote failures mean the
            // connection is not open.
            value = PritanexRemote.getServiceAPI().PritanexISO14443A_isPritanexISO14443ASupported(Pritanex.getToken());
        } catch(DeadObjectException doe) {
            // dead service is reported as not supported
        } catch(RemoteException re) {
            throw new PritanexNotOpenException();
        }
        return value;
    }

    /**
     * Finds an ISO14443A compliant (Type A) card in the field. An ISO14443A card must be in the
     * field for successful operation. Performing other operations without first powering up the card
     * may result in no response from the card. Please note that a long time operation function will
     * not return before it is ready. Please note that in case tag has been under authentication, the
     * authentication is cleared if RF field has been turned off.
     * @return Raw answer from card
     * @exception PritanexNotConnectedException if no smart card is connected to a module
     * @exception PritanexFunctionNotSupportedException if ISO14443 functionality is missing
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public byte[] findPICC() throws PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
			PritanexBusyException, PritanexNoExclusiveAccessException {
        // The service reports device errors through this holder; it is read only after the remote
        // call returns.
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] uid = null;
        try {
            // The raw answer is what selectPICC takes as its UID argument, so the two are called
            // in this order.
            uid = PritanexRemote.getServiceAPI().PritanexISO14443A_findPICC(Pritanex.getToken(), remotePritanexException);
        } catch (DeadObjectException doe) {
            // A dead service is reported as lost exclusive access, because the lock held by the
            // dead process no longer exists.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }
        // No card-in-field or IO check follows, so an empty field surfaces only through the
        // returned bytes.
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexBusyException();
        return uid;
    }

    /**
     * Selects ISO14443A card. The function should be called before any other operation with the
     * ISO14443A card. All contactless card commands are performed via card channel. The operation
     * result is SAK as int which indicates the card type.
     * @param UID id of a PICC type
     * @return SAK as int
     * @exception PritanexFunctionNotSupportedException if ISO14443A functionality is missing
     * @exception PritanexNotConnectedException if no smart card is connected
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexIOException If the card answers with an error this exception will be thrown.
     * @exception PritanexProxcardNoCardInFieldException If the card is not in the field.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public int selectPICC(byte[] UID) throws PritanexFunctionNotSupportedException,
            PritanexNotConnectedException,
            PritanexBusyException,
            PritanexProxcardNoCardInFieldException,
            PritanexIOException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        int sak = 0;
        try {
            // Returns the SAK identifying the card type; 0 here is only the default and is never
            // returned when an error is raised.
            sak = PritanexRemote.getServiceAPI().PritanexISO14443A_selectPICC(Pritanex.getToken(), remotePritanexException, UID);
        } catch (DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
        return sak;
    }

    /**
     * Exchanges data with a ISO14443A card. Can be used to control the card even beyond the current
     * API. The raw array bytes is used directly to the card.
     * @param bytes send bytes
     * @return received bytes
     * @exception PritanexProxcardNoCardInFieldException if card has been removed from the field.
     * @exception PritanexFunctionNotSupportedException if ISO14443 functionality is missing
     * @exception PritanexNotConnectedException if no smart card is connected to a reader
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexIOException If the card answers with an error this exception will be thrown.
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public byte[] exchangeData(byte[] bytes) throws PritanexFunctionNotSupportedException,
            PritanexNotConnectedException,
            PritanexBusyException,
            PritanexProxcardNoCardInFieldException,
            PritanexIOException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        byte[] data = null;
        try {
            // Bytes reach the card without framing or checks, so the caller builds every command
            // itself.
            data = PritanexRemote.getServiceAPI().PritanexISO14443A_exchangeData(Pritanex.getToken(), remotePritanexException, bytes);
        } catch (DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }

        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
        remotePritanexException.throwsPritanexIOException();
        return data;
    }

    /**
     * Deselects PICC.
     */
    public void deselectPICC() throws PritanexFunctionNotSupportedException,
            PritanexNotConnectedException,
            PritanexBusyException,
            PritanexIOException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // Any card exchange after this needs a fresh selectPICC.
            PritanexRemote.getServiceAPI().PritanexISO14443A_deselectPICC(Pritanex.getToken(), remotePritanexException);
        } catch (DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
        // In this method IO is checked before card-in-field, the reverse of selectPICC and
        // exchangeData.
        remotePritanexException.throwsPritanexIOException();
        remotePritanexException.throwsPritanexProxcardNoCardInFieldException();
    }

    /**
     * Powers the card down.
     *
     * @exception PritanexFunctionNotSupportedException if ISO14443A functionality is missing
     * @exception PritanexNotConnectedException if no smart card is connected
     * @exception PritanexBusyException if Pritanex Unit is busy. This may occur if user activates
     * another operation while long process is started
     * @exception PritanexNoExclusiveAccessException if application does not have exclusive lock to access smart card functionality
     */
    public void powerdown() throws PritanexFunctionNotSupportedException,
            PritanexNotConnectedException,
            PritanexBusyException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException remotePritanexException = new RemotePritanexException();
        try {
            // Powering down turns RF off, which clears any authentication on the tag, so findPICC
            // and selectPICC must be repeated afterwards.
            PritanexRemote.getServiceAPI().PritanexISO14443A_powerdown(Pritanex.getToken(), remotePritanexException);
        } catch (DeadObjectException doe) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }
        remotePritanexException.throwsPritanexNoExclusiveAccessException();
        remotePritanexException.throwsPritanexFunctionNotSupportedException();
        remotePritanexException.throwsPritanexNotConnectedException();
        remotePritanexException.throwsPritanexBusyException();
    }


}
