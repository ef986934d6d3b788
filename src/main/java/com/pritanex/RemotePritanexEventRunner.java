/*
 * Runs one action with an IPritanexCallback; run may throw RemoteException.
 */
package com.pritanex;

import android.os.RemoteException;

interface RemotePritanexEventRunner {
	void run(IPritanexCallback callback) throws RemoteException;
}
