/*
 * Abstract base for fingerprint modules: the enrol, verify, identify, compare, database and
 * WSQ-decode operations are left to each module, while the three dispatch helpers here send
 * results to the application. Each helper wraps its arguments in a RemotePritanexEventRunner and
 * hands it to the service API of PritanexBase.instance, whose callback then receives the matching
 * fingerprint event. The arguments are captured as final locals, and byte arrays are captured by
 * reference rather than copied, so changing an array after dispatch may change what the callback
 * receives. abort is the only operation with a body here, and that body always fails.
 */
package com.pritanex;

import android.graphics.Bitmap;
import android.os.RemoteException;

abstract class FingerprintTechnology extends Technology {

    public abstract boolean isFingerprintSupported();

    public abstract void clearFingerprintDatabase() throws PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void resetDatabase() throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException;

    public abstract void enrolFingerprintToDatabase(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void enrolFingerprintToDatabase_v2(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void enrolFingerprint(int templateType, int imageType, int numAcquisitions, int numFingers) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void enrolFingerprint_v2(int templateType, int imageType, int numAcquisitions, int numFingers) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void verifyFingerprint(byte[] data, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void verifyFingerprint_v2(byte[] data, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void identifyFingerprint() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract void identifyFingerprint_v2() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException;

    public abstract int compareTemplates(byte[] inputTemplate, PritanexFingerprintUserRecord[] templateList, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException;

    public abstract Bitmap decodeWSQFile(byte[] wsqData, boolean downsample) throws PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException;

    /**
     * The connection check comes first, so its exception takes precedence; past it, this always
     * ends in PritanexFunctionNotSupportedException unless a module overrides abort.
     */
    public void abort() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
        PritanexBase.throwsPritanexNotConnectedException();
        throw new PritanexFunctionNotSupportedException();
    }

    /**
     * messageId, number, total and the user record reach the callback unchanged; nothing is
     * checked here.
     */
    protected void dispatchUserMessageEvent(final int messageId, final int number, final int total, final PritanexFingerprintUserRecord userRecord) {
        PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
                new RemotePritanexEventRunner() {
                    public void run(IPritanexCallback callback) throws RemoteException {
                        callback.fingerprint_userMessageEvent(messageId, number, total, userRecord);
                    }
                });
    }

    /**
     * Sends a captured template with its type code to the application, passing the array as given.
     */
    protected void dispatchTemplateDataEvent(final byte[] data, final int templateType) {
        PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
                new RemotePritanexEventRunner() {
                    public void run(IPritanexCallback callback) throws RemoteException {
                        callback.fingerprint_templateDataEvent(data, templateType);
                    }
                });
    }

    /**
     * Sends image bytes with type and size; numRows and numColumns are not checked against the
     * length of data here.
     */
    protected void dispatchImageDataEvent(final byte[] data, final int imageType, final int numRows, final int numColumns) {
        PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
                new RemotePritanexEventRunner() {
                    public void run(IPritanexCallback callback) throws RemoteException {
                        callback.fingerprint_imageDataEvent(data, imageType, numRows, numColumns);
                    }
                });
    }
}
