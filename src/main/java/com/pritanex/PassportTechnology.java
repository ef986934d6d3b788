package com.pritanex;

import android.os.RemoteException;

abstract class PassportTechnology extends Technology {

    public abstract boolean isPassportSupported();

    /**
     * Sends an event dispatch indicating a passport was read.
     * @param data
     * 		The data read from the passport.
     */
    protected void dispatchPassportReadEvent(final String data) {
        PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
                new RemotePritanexEventRunner() {
                    public void run(IPritanexCallback callback)
                            throws RemoteException {
                        callback.passport_passportReadEvent(data);
                    }
                });
    }

    abstract int getModelModuleNumber();
}
