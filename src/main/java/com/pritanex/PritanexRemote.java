/*
 * Keeps the one process-wide binding to the scanner service and hands every call the bound service
 * interface. bindService starts the binding; onServiceConnected opens a session, publishes the
 * interface and wakes any thread blocked in getServiceAPI, which callers on other threads use
 * before each remote call. Events the service pushes back arrive on a single callback object and
 * are forwarded to the static dispatch methods of the feature classes. On disconnection the
 * interface is cleared and the binding is retried, and the next connection restores background
 * priority and exclusive access if they had been requested.
 */
package com.pritanex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

class PritanexRemote
{
    /**
     * Null whenever no service is bound; waiters read it under remotePritanexLock, and volatile
     * lets getServiceAPINonBlocking read it without the lock.
     */
    private static volatile IPritanexService remotePritanex = null;
    private static final Object remotePritanexLock = new Object();
    private static String applicationTitle = "unknown";
    private static Context applicationContext = null;
    /**
     * Set only by onServiceDisconnected, so onServiceConnected can tell a reconnection, which
     * needs state restored, from the first connection.
     */
    private static volatile boolean serviceWasDisconnected = false;
    /**
     * Both flags are read on reconnection to replay the caller's earlier requests on the new
     * service session.
     */
    protected static volatile boolean requestedExclusiveAccess = false;
    protected static volatile boolean isBackgroundPriority = false;

    /**
     * Passed to the service in pritanexOpen; each method only forwards its arguments unchanged to
     * the matching feature class, so listeners see exactly what the service sent.
     */
    private static final IPritanexCallback pritanexCallbackImpl = new IPritanexCallback.Stub()
    {
        public void pritanexConnectedEvent(String serialNumber, String model, int hwVersion)
        {
            Pritanex.getInstance().dispatchConnectedEvent(serialNumber, model, hwVersion);
        }

        public void pritanexDisconnectedEvent()
        {
            Pritanex.getInstance().dispatchDisconnectedEvent();
        }

        // Unlike the other events, this one reaches no listener.
        public void pritanexDeviceAcquiredInOtherApp(String applicationName)
        {
            // ignored
        }

        public void smartcardInsertedEvent()
        {
            PritanexSmartcard.dispatchInsertedEvent();
        }

        public void smartcardRemovedEvent()
        {
            PritanexSmartcard.dispatchRemovedEvent();
        }

        public void barcodeTriggeredEvent()
        {
            PritanexBarcode.dispatchTriggeredEvent();
        }

        public void barcodeScannedEvent(String barcode, int symbologyID)
        {
            PritanexBarcode.dispatchScannedEvent(barcode, symbologyID);
        }

        public void barcodeTimeoutEvent()
        {
            PritanexBarcode.dispatchTimeoutEvent();
        }

        public void barcodeStoppedEvent()
        {
            PritanexBarcode.dispatchStoppedEvent();
        }

        public void fingerprint_userMessageEvent(int messageId, int number, int total, PritanexFingerprintUserRecord userRecord)
        {
            PritanexFingerprint.dispatchUserMessageEvent(messageId, number, total, userRecord);
        }

        public void fingerprint_templateDataEvent(byte data[], int templateType)
        {
            PritanexFingerprint.dispatchTemplateDataEvent(data, templateType);
        }

        public void fingerprint_imageDataEvent(byte data[], int imageType, int numRows, int numColumns)
        {
            PritanexFingerprint.dispatchImageDataEvent(data, imageType, numRows, numColumns);
        }

        public void magstripe_magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3)
        {
            PritanexMagstripe.dispatchMagstripeReadEvent(track1, track2, track3);
        }
        
        @Override
        public void passport_passportReadEvent(String passportData)
        {
            PritanexPassport.dispatchPassportReadEvent(passportData);
        }

        @Override
        public void proxcardTriggeredEvent()
        {
            PritanexProxcard.dispatchProxcardTriggeredEvent();
        }

        @Override
        public void proxcardScannedEvent(byte[] data, int proxcardType)
        {
            PritanexProxcard.dispatchProxcardScannedEvent(data, proxcardType);
        }

        @Override
        public void proxcardTimeoutEvent()
        {
            PritanexProxcard.dispatchProxcardTimeoutEvent();
        }

        @Override
        public void proxcardStoppedEvent()
        {
            PritanexProxcard.dispatchProxcardStoppedEvent();
        }

        public void pritanexLeftButtonEvent(boolean pressedStatus)
        {
            Pritanex.getInstance().dispatchLeftButtonEvent(pressedStatus);
        }

        public void pritanexRightButtonEvent(boolean pressedStatus)
        {
            Pritanex.getInstance().dispatchRightButtonEvent(pressedStatus);
        }

        public void pritanexContactlessPaymentTriggeredEvent()
        {
            PritanexContactlessPayment.dispatchTriggeredEvent();
        }

        public void pritanexContactlessPaymentScannedEvent(byte[] pan, byte[] cardUID, boolean isCreditCard, int cardType)
        {
            PritanexContactlessPayment.dispatchScannedEvent(pan, cardUID, isCreditCard, cardType);
        }

        public void pritanexContactlessPaymentTimeoutEvent()
        {
            PritanexContactlessPayment.dispatchTimeoutEvent();
        }

        public void pritanexContactlessPaymentStoppedEvent()
        {
            PritanexContactlessPayment.dispatchStoppedEvent();
        }

        public void signatureCapture_startedEvent()
        {
            PritanexSignatureCapture.dispatchStartedEvent();
        }

        public void signatureCapture_stoppedEvent()
        {
            PritanexSignatureCapture.dispatchStoppedEvent();
        }

        public void signatureCapture_penPointsEvent(PritanexSignatureCapturePoint[] points)
        {
            PritanexSignatureCapture.penPoints(points);
        }

        public void signatureCapture_penUpEvent()
        {
            PritanexSignatureCapture.penUp();
        }

        public void pritanexMRTD_progressUpdate(int progress)
        {
            PritanexMRTD.progressUpdate(progress);
        }

        public void pritanexAcquiredExclusiveAccessEvent()
        {
            Pritanex.getInstance().dispatchAcquiredExclusiveAccessEvent();
        }

        public void pritanexExclusiveAccessQueuedEvent(String otherApp)
        {
            Pritanex.getInstance().dispatchExclusiveAccessQueuedEvent(otherApp);
        }

        public void pritanexLostExclusiveAccessEvent(String otherApp)
        {
            Pritanex.getInstance().dispatchLostExclusiveAccessEvent(otherApp);
        }

        @Override
        public void magstripe_magstripeRawReadEvent(byte[] track1raw, byte[] track2raw, byte[] track3raw)
        {
            PritanexMagstripe.dispatchMagstripeRawReadEvent(track1raw, track2raw, track3raw);
        }

        public void pritanexEUDL_progressUpdate(int progress)
        {
            PritanexEUDL.progressUpdate(progress);
        }
    };

    /**
     * Android delivers these callbacks on the main thread, which is why getServiceAPI refuses to
     * wait there: the wait could not end until this thread ran onServiceConnected.
     */
    private static final ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Holding the lock while opening keeps a waiter in getServiceAPI from seeing a
            // half-set-up service.
            synchronized (remotePritanexLock)
            {
                Log.i("PritanexSDK", "onServiceConnected");
                try
                {
                    // Opens the session before remotePritanex is published, so waiting callers never
                    // get an unopened service.
                    String version = IPritanexService.Stub.asInterface(service).pritanexOpen(Pritanex.getToken(), applicationTitle, pritanexCallbackImpl);
                    Pritanex.getInstance().setDriverVersion(version);
                }
                catch (RemoteException e)
                {
                    // the driver version is left unset
                }
                // Published even when pritanexOpen failed, so waiters are released either way.
                remotePritanex = IPritanexService.Stub.asInterface(service);
                remotePritanexLock.notifyAll();
                // On a first connection the flag is false and nothing is replayed; after a drop
                // and rebind, priority is set again only if it was on, then exclusive access is
                // requested again only if it had been asked for.
                if (serviceWasDisconnected)
                {
                    if (isBackgroundPriority)
                        Pritanex.getInstance().setBackgroundPriority(isBackgroundPriority);
                    if (requestedExclusiveAccess)
                        Pritanex.getInstance().acquirePritanex();
                    // Cleared last so a later drop starts the replay cycle afresh.
                    serviceWasDisconnected = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            synchronized (remotePritanexLock)
            {
                // Nulling the interface makes later getServiceAPI calls block until the rebind
                // completes or the ten-second wait runs out.
                serviceWasDisconnected = true;
                remotePritanex = null;
                // Listeners get a disconnect only if the scanner was connected and this app had
                // asked for exclusive access, since only then was it using the scanner.
                if (Pritanex.getInstance().pritanexConnected && requestedExclusiveAccess)
                {
                    Pritanex.getInstance().dispatchDisconnectedEvent();
                }
                try
                {
                    // Rebinds with the context and title saved by the last bindService call; if
                    // that fails, the app stays unbound until bindService is called again.
                    bindService(applicationContext, applicationTitle);
                }
                catch (PritanexDriverNotInstalledException e)
                {
                    // reconnecting failed; nothing more can be done here
                }
            }
        }
    };

    static void bindService(Context context, String title) throws PritanexDriverNotInstalledException
    {

        // Both values are kept for the automatic rebind in onServiceDisconnected and for the
        // pritanexOpen call.
        applicationTitle = title;
        applicationContext = context;

        Intent serviceIntent = new Intent("com.pritanex.android.IPritanexService");
        // An explicit component makes Android bind to that one service package instead of
        // resolving the action string.
        ComponentName pritanexServiceComponent = new ComponentName("com.pritanex", "com.pritanex.PritanexService");

        serviceIntent.setComponent(pritanexServiceComponent);
        // A false return means the system found no service to bind, which is reported as the
        // driver not being installed.
        if (!applicationContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE))
        {
            Log.e("PritanexSDK", "Failed to bind pritanex service");
            throw new PritanexDriverNotInstalledException();
        }
    }

    static void unbindService(Context context)
    {
        // Uses the same connection object that bindService registered, so the system can match and
        // drop that binding.
        context.unbindService(mConnection);
    }

    static IPritanexService getServiceAPI()
    {
        // Refused on the main thread, which must stay free to run onServiceConnected, so no
        // blocking wait happens here.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            throw new PritanexEventDispatchException();
        }

        synchronized (remotePritanexLock)
        {
            // When a service is already bound it is returned at once with no wait.
            if (remotePritanex == null)
            {
                try
                {
                    // Waits at most 10 × 1000 ms, that is ten seconds; notifyAll in
                    // onServiceConnected ends the wait early.
                    remotePritanexLock.wait(10 * 1000);
                }
                catch (InterruptedException e)
                {
                    // fall through to the check below
                }
                // Reached after a timeout, an interrupt or an early wakeup alike; a still-null
                // service throws an Error rather than a checked exception, so callers' catch
                // blocks for RemoteException do not handle it.
                if (remotePritanex == null)
                    throw new Error("Pritanex service did not bind");
            }
            return remotePritanex;
        }
    }

    /**
     * Callable from any thread, including the main one, because it never waits; callers must
     * handle null.
     */
    static IPritanexService getServiceAPINonBlocking()
    {
        // this function will return null should the service not have bound
        return remotePritanex;
    }
}
