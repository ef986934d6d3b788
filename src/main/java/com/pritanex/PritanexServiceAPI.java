/*
 * Lets several remote clients, each identified by a long token, share one hardware device through
 * a Binder interface, while only one of them holds exclusive access at a time. A client registers
 * with pritanexOpen, joins the queue with acquirePritanex and leaves it with releasePritanex, or
 * is removed automatically when its callback process dies. determineRemotePritanexInstance picks
 * the owner from the queue, and handlePritanexAcquisitionChange connects or reconnects the device
 * and sends connect and disconnect events. Background-priority clients are granted access only
 * after a 3-second timer, and once the queue empties a 5-second timer disconnects the hardware.
 * Each device method checks the caller's token against the owner through getPritanexExclusive and
 * reports failures through a RemotePritanexException out-parameter, returning a default value
 * instead of throwing.
 */
package com.pritanex;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Ownership state is guarded by the pendingPritanexList monitor, and device calls are serialized
 * on PritanexBase.instance; the two locks protect different things and are taken separately except
 * in isConnected and setBackgroundPriority.
 */
public class PritanexServiceAPI extends IPritanexService.Stub {
    /**
     * Held weakly; once the service object is collected, pritanexOpen throws RemoteException and
     * dispatchRemotePritanexEvent silently drops events.
     */
    private final WeakReference<PritanexService> service;
    /**
     * The single device facade shared by all clients, built in the constructor;
     * getPritanexExclusive hands out this same object only to the current owner.
     */
    private final PritanexBase pritanexInstance;
    /**
     * The client that currently holds exclusive access, or null when nobody does, which includes
     * the window while a background client waits for its delay timer.
     */
    private RemotePritanexInstance currentRemotePritanexInstance = null;
    /**
     * The last client that was granted access; handlePritanexAcquisitionChange compares the new
     * owner with it to decide whether the device connection must be torn down and rebuilt.
     */
    private RemotePritanexInstance lastOwnerRemotePritanexInstance = null;
    /**
     * At most one pending delayed grant for background-priority clients; the timer clears this
     * field itself when it finishes, and a foreground acquire interrupts it and clears it.
     */
    private Thread delayAcquireThread = null;
    /**
     * Timer that disconnects the hardware 5 seconds after the queue empties; acquirePritanex
     * interrupts it so that a new request keeps the connection.
     */
    private Thread delayedQuitThread = null;
    /**
     * Clients that have called acquirePritanex and not yet released, in arrival order without
     * duplicates; the list object also serves as the monitor for all ownership fields.
     */
    private final Vector<RemotePritanexInstance> pendingPritanexList = new Vector<RemotePritanexInstance>();
    /**
     * Every opened client by token, whether queued or not; an entry is added once in pritanexOpen
     * and removed only when the client's callback dies.
     */
    private final Hashtable<Long, RemotePritanexInstance> remotePritanexInstances = new Hashtable<Long, RemotePritanexInstance>();

    /**
     * Per-client record holding the token, the display title, the priority flag and the callbacks
     * registered for that client.
     */
    class RemotePritanexInstance {
        /**
         * Overriding onCallbackDied turns a dead client process into an automatic release, so a
         * crashed owner does not hold the device forever.
         */
        private final RemoteCallbackList<IPritanexCallback> pritanexClassCallbacks = new RemoteCallbackList<IPritanexCallback>() {
            @Override
            public void onCallbackDied(IPritanexCallback callbackInstance, Object cookie) {
                try {
                    // Release must run before the map entry is removed: releasePritanex looks the
                    // client up by token, and with the entry already gone it would find null and
                    // leave the dead client queued or owning.
                    releasePritanex(token);
                } catch (RemoteException ignored) {
                }
                // Removing the entry means the token must be opened again with pritanexOpen before
                // acquirePritanex accepts it.
                remotePritanexInstances.remove(token);
            }
        };

        /**
         * False means foreground; a foreground client is preferred over any background client
         * regardless of queue order.
         */
        private boolean backgroundPriority = false;

        private final long token;
        private final String applicationTitle;

        /**
         * The token arrives boxed and is unboxed into the primitive field, so a null token throws
         * NullPointerException here.
         */
        public RemotePritanexInstance(Long token, String applicationTitle) {
            this.token = token;
            this.applicationTitle = applicationTitle;
        }

        /**
         * Synchronized on the client record so that registration cannot interleave with a
         * broadcast running in invokeRemoteCallback.
         */
        public synchronized void registerRemoteCallback(IPritanexCallback callback) {
            pritanexClassCallbacks.register(callback);
        }

        /**
         * Runs the runner once per registered callback of this client, synchronously on the
         * calling thread; a RemoteException from one callback is swallowed so the remaining
         * callbacks still get the event.
         */
        public synchronized void invokeRemoteCallback(RemotePritanexEventRunner runner) {
            // RemoteCallbackList allows only one broadcast at a time, which is why this method is
            // synchronized; beginBroadcast returns the number of live callbacks and the loop walks
            // them from last to first.
            int i = pritanexClassCallbacks.beginBroadcast();
            while (i > 0) {
                i--;
                try {
                    runner.run(pritanexClassCallbacks.getBroadcastItem(i));
                } catch (RemoteException ignored) {
                }
            }
            // finishBroadcast must pair with every beginBroadcast; skipping it would leave the
            // list locked and make the next broadcast throw IllegalStateException.
            pritanexClassCallbacks.finishBroadcast();
        }

        /**
         * Changing priority re-runs owner selection immediately instead of waiting for a timer.
         * Example: queue [A, B], both foreground, owner A; A switches to background,
         * determineRemotePritanexInstance now returns B, and handlePritanexAcquisitionChange sends
         * A a disconnected event and connects the device for B. Only connect and disconnect events
         * are sent on this path, not the acquired or lost exclusive access events.
         */
        public void setBackgroundPriority(boolean newBackgroundPriority) {
            synchronized (pendingPritanexList) {
                RemotePritanexInstance previousCurrentPritanex = currentRemotePritanexInstance;

                backgroundPriority = newBackgroundPriority;
                // The flag is written before the recomputation because
                // determineRemotePritanexInstance reads it; in the reverse order the old priority
                // would still decide the owner.
                currentRemotePritanexInstance = determineRemotePritanexInstance();

                handlePritanexAcquisitionChange(previousCurrentPritanex, currentRemotePritanexInstance);
            }
        }

        public boolean getBackgroundPriority() {
            return backgroundPriority;
        }

        public long getToken() {
            return token;
        }

        public String getApplicationTitle() {
            return applicationTitle;
        }
    }

    /**
     * The PritanexBase instance receives this API object, so both halves are wired together at
     * construction time.
     */
    PritanexServiceAPI(PritanexService service) {
        this.service = new WeakReference<PritanexService>(service);
        pritanexInstance = new PritanexBase(service, this);
    }

    /**
     * Returns the owner field directly without taking the pendingPritanexList lock.
     */
    RemotePritanexInstance getCurrentRemotePritanexInstance() {
        return currentRemotePritanexInstance;
    }

    // Prefers the first pending foreground client; falls back to the oldest pending client.
    RemotePritanexInstance determineRemotePritanexInstance() {
        // Reentrant lock: callers that already hold pendingPritanexList re-enter it, and the quit
        // timer, which holds no lock, gets a consistent view of the queue. Examples:
        // [A(background), B(foreground), C(foreground)] gives B; [A(background), B(background)]
        // gives A; an empty queue gives null.
        synchronized (pendingPritanexList) {
            if (!pendingPritanexList.isEmpty()) {
                for (int i = 0; i < pendingPritanexList.size(); ++i) {
                    RemotePritanexInstance instance = pendingPritanexList.elementAt(i);

                    if (!instance.getBackgroundPriority()) {
                        return instance;
                    }
                }
                // Reached only when every queued client is background, so the oldest one wins.
                return pendingPritanexList.firstElement();
            }
            return null;
        }
    }

    /**
     * Posts the event to the service's main thread; the owner is read when the runnable runs
     * rather than when it is posted, so an ownership change in between sends the event to the new
     * owner.
     */
    void dispatchRemotePritanexEvent(final RemotePritanexEventRunner runner) {
        PritanexService tmpService = service.get();
        if (tmpService != null) {
            // A new Handler is built on every call and bound to the service's main looper, so the
            // runnable executes on the main thread whatever thread called this method.
            Handler handler = new Handler(tmpService.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Taking the ownership lock here keeps the owner from changing while its
                    // callbacks are broadcast.
                    synchronized (pendingPritanexList) {
                        if (currentRemotePritanexInstance != null) {
                            currentRemotePritanexInstance.invokeRemoteCallback(runner);
                        }
                    }
                }
            });
        }
    }

    /**
     * The gate used by every device method: it throws PritanexNoExclusiveAccessException when
     * nobody owns the device, which includes the background delay window, or when the token
     * belongs to another client, and otherwise returns the shared pritanexInstance.
     */
    private PritanexBase getPritanexExclusive(long token) throws PritanexNoExclusiveAccessException {
        if (currentRemotePritanexInstance == null) {
            throw new PritanexNoExclusiveAccessException();
        }
        // Tokens are compared by value, so any caller that presents the owner's token passes this
        // check.
        if (currentRemotePritanexInstance.getToken() != token) {
            throw new PritanexNoExclusiveAccessException();
        }
        return pritanexInstance;
    }

    /**
     * Moves the device connection and client notifications to match an owner change. If the owner
     * changed, the old owner gets a disconnected event while the device is connected, and a new
     * owner that differs from the last one forces a disconnect followed by a connect. A returning
     * last owner keeps a live connection and gets the connected event at once. When the owner is
     * unchanged, the connected event is sent again to that owner.
     */
    private void handlePritanexAcquisitionChange(RemotePritanexInstance previousCurrentPritanex, RemotePritanexInstance newCurrentPritanex) {
        boolean dispatchConnected = false;

        // Equal references also cover the case where both are null; nothing is sent then, because
        // the final block needs a non-null new owner.
        if (previousCurrentPritanex != newCurrentPritanex) {
            if (previousCurrentPritanex != null) {
                // The runner executes synchronously inside invokeRemoteCallback, so the
                // connectivity check below sees the state before the forced APIDisconnect further
                // down; in the reverse order the old owner would never receive its disconnected
                // event.
                previousCurrentPritanex.invokeRemoteCallback(new RemotePritanexEventRunner() {
                    @Override
                    public void run(IPritanexCallback callback) throws RemoteException {
                        // The event is skipped when the device is not connected, so a client is
                        // not told of a disconnect it never saw a connect for.
                        if (pritanexInstance.isPritanexAPIConnected()) {
                            callback.pritanexDisconnectedEvent();
                        }
                    }
                });
            }

            // A null new owner leaves the device connected and does not update
            // lastOwnerRemotePritanexInstance; the actual hardware disconnect in that case comes
            // from the delayed quit timer.
            if (newCurrentPritanex != null) {
                // A different owner than last time gets a fresh connection.
                boolean forceReconnect = (newCurrentPritanex != lastOwnerRemotePritanexInstance);

                // When a fresh APIConnect is issued, no connected event is sent from this method;
                // one is sent here only when the connection already existed.
                if (pritanexInstance != null) {
                    if (forceReconnect) {
                        pritanexInstance.APIDisconnect();
                    }

                    // Example: A owned the device, released it, and acquired it again within the
                    // 5-second quit window; forceReconnect is false and the device is still
                    // connected, so A gets the connected event straight away.
                    if (!pritanexInstance.isPritanexAPIConnected()) {
                        pritanexInstance.APIConnect();
                    } else {
                        dispatchConnected = true;
                    }
                }
                // Recorded after connecting, so a later change back to this same client avoids the
                // forced reconnect.
                lastOwnerRemotePritanexInstance = newCurrentPritanex;
            }
        } else {
            // An unchanged owner gets its connected event again; this happens, for example, when a
            // client other than the owner is queued or released.
            dispatchConnected = true;
        }

        // Serial number, model type and hardware version are all read together when the owner
        // should be told about an already-live connection.
        if (dispatchConnected) {
            if (pritanexInstance != null) {
                // The values are copied into final locals because the anonymous runner can only
                // capture effectively final variables, and all of this client's callbacks then
                // receive the same snapshot.
                final String serialNumber = pritanexInstance.getSerialNumber();
                final String modelType = pritanexInstance.getModelType();
                final int hardwareVersion = pritanexInstance.getHardwareVersion();

                // Checked again after reading the device details, so no connected event is sent if
                // the device is not connected at this point.
                if (pritanexInstance.isPritanexAPIConnected()) {
                    if (newCurrentPritanex != null) {
                        newCurrentPritanex.invokeRemoteCallback(new RemotePritanexEventRunner() {
                            @Override
                            public void run(IPritanexCallback callback) throws RemoteException {
                                callback.pritanexConnectedEvent(serialNumber, modelType, hardwareVersion);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Registers a client under its token once; a repeated open with an existing token keeps the
     * original title and callbacks and does not register the new callback. It returns the driver
     * version either way, and throws RemoteException when the service object is gone.
     */
    @Override
    public String pritanexOpen(long token, String applicationTitle, IPritanexCallback callback) throws RemoteException {
        synchronized (PritanexBase.instance) {
            PritanexService tmpService = service.get();
            if (tmpService != null) {
                // Only this method creates client records, so acquirePritanex and
                // setBackgroundPriority reject a token that was never opened here.
                if (remotePritanexInstances.get(token) == null) {
                    RemotePritanexInstance remoteInstance = new RemotePritanexInstance(token, applicationTitle);

                    remoteInstance.registerRemoteCallback(callback);
                    remotePritanexInstances.put(token, remoteInstance);
                }

                // Also the way a client learns the driver version; it is returned for new and
                // already-known tokens alike.
                return PritanexBase.getDriverVersion(tmpService);
            } else {
                throw new RemoteException();
            }
        }
    }

    /**
     * Queues the caller and decides whether it becomes the owner. Example: owner A (foreground)
     * and B (foreground) acquires; the queue becomes [A, B] and determineRemotePritanexInstance
     * keeps A. Example: queue [A(background)] with no owner while A's timer runs, then B
     * (foreground) acquires; the timer is interrupted and B becomes owner at once, receives the
     * acquired event and then the connection. Unless the owner changes, acquiring again while
     * already queued only repeats the owner's events.
     */
    @Override
    public void acquirePritanex(long token) throws RemoteException {
        synchronized (pendingPritanexList) {
            RemotePritanexInstance previousRemoteInstance = currentRemotePritanexInstance;
            RemotePritanexInstance instance = remotePritanexInstances.get(token);

            // An unopened token or a client whose callback already died is refused with a bare
            // RemoteException.
            if (instance == null) {
                throw new RemoteException();
            }

            // Using contains keeps each client in the queue at most once, so a repeated acquire
            // does not change its position.
            if (!pendingPritanexList.contains(instance)) {
                pendingPritanexList.add(instance);
            }

            // Any new request cancels the pending hardware disconnect; the timer ends either
            // through InterruptedException in its sleep or through its Thread.interrupted check.
            if (delayedQuitThread != null) {
                delayedQuitThread.interrupt();
                delayedQuitThread = null;
            }

            // For a background caller this starts or keeps the delay timer and leaves the owner
            // unchanged. For a foreground caller the timer is cancelled, because the immediate
            // selection below supersedes it and the timer would otherwise hand out access a second
            // time.
            if (!handleBackgroundApplicationExclusiveAccess(instance)) {
                if (delayAcquireThread != null) {
                    delayAcquireThread.interrupt();
                    delayAcquireThread = null;
                }
                // The result can be a different queued client than the caller, because foreground
                // clients earlier in the queue win.
                currentRemotePritanexInstance = determineRemotePritanexInstance();
            }

            // The acquired event reaches the new owner before handlePritanexAcquisitionChange
            // starts the connection at the end of this method.
            if (instance == currentRemotePritanexInstance) {
                if (currentRemotePritanexInstance != null) {
                    currentRemotePritanexInstance.invokeRemoteCallback(new RemotePritanexEventRunner() {
                        @Override
                        public void run(IPritanexCallback callback) throws RemoteException {
                            callback.pritanexAcquiredExclusiveAccessEvent();
                        }
                    });
                }
                // A previous owner that is displaced receives the lost exclusive access event.
                if (previousRemoteInstance != null) {
                    if (previousRemoteInstance != currentRemotePritanexInstance) {
                        previousRemoteInstance.invokeRemoteCallback(new RemotePritanexEventRunner() {
                            @Override
                            public void run(IPritanexCallback callback) throws RemoteException {
                                // The title read here is the new owner's; the runner runs
                                // synchronously within this locked block, so the field cannot
                                // change before it is read.
                                callback.pritanexLostExclusiveAccessEvent(currentRemotePritanexInstance.getApplicationTitle());
                            }
                        });
                    }
                }
            } else {
                // When the caller did not get access, the queued event is sent through the current
                // owner's callbacks with the current owner's title; the caller receives no event
                // from this branch.
                if (currentRemotePritanexInstance != null) {
                    currentRemotePritanexInstance.invokeRemoteCallback(new RemotePritanexEventRunner() {
                        @Override
                        public void run(IPritanexCallback callback) throws RemoteException {
                            // Runs under the same lock as the assignment above, so
                            // currentRemotePritanexInstance is non-null when this executes.
                            callback.pritanexExclusiveAccessQueuedEvent(currentRemotePritanexInstance.getApplicationTitle());
                        }
                    });
                }
            }

            // Runs after the events so that clients learn of the access change before the connect
            // or reconnect begins.
            handlePritanexAcquisitionChange(previousRemoteInstance, currentRemotePritanexInstance);
        }
    }

    // Background-priority clients are granted access only after a delay, and only if nobody holds it then.
    private boolean handleBackgroundApplicationExclusiveAccess(RemotePritanexInstance instance) {
        // Returns true for any non-null background-priority client, even when a timer is already
        // running, so the caller leaves the owner as it is; null or foreground input returns false
        // and starts nothing.
        boolean result = false;
        if (instance != null) {
            // Reads the field directly instead of the getter; the caller holds
            // pendingPritanexList, the same lock setBackgroundPriority writes it under.
            if (instance.backgroundPriority) {
                // Only one timer exists at a time; a second background acquire during the delay
                // reuses the running timer, so the delay is counted from the first request.
                if (delayAcquireThread == null) {
                    delayAcquireThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Interruption during the sleep ends the thread without touching
                                // state; whoever interrupted it has already cleared
                                // delayAcquireThread.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                return;
                            }
                            // The grant is made under the ownership lock, the same lock
                            // acquirePritanex and releasePritanex hold while they interrupt this
                            // thread.
                            synchronized (pendingPritanexList) {
                                // An interrupt delivered after the sleep ended but before the lock
                                // was obtained is caught here; Thread.interrupted also clears the
                                // flag.
                                if (!Thread.interrupted()) {
                                    // Finished, so a later background acquire starts a new delay.
                                    delayAcquireThread = null;
                                    // The grant happens only when nobody owns the device at
                                    // expiry; if someone took access meanwhile, the timer just
                                    // ends and the background client stays queued.
                                    if (currentRemotePritanexInstance == null) {
                                        RemotePritanexInstance previousInstance = currentRemotePritanexInstance;

                                        // Chooses from the whole queue, not necessarily the client
                                        // that started the timer. Example: queue [A(background),
                                        // B(background)] gives A.
                                        currentRemotePritanexInstance = determineRemotePritanexInstance();

                                        if (currentRemotePritanexInstance != null) {
                                            if (previousInstance != null) {
                                                previousInstance.invokeRemoteCallback(new RemotePritanexEventRunner() {
                                                    @Override
                                                    public void run(IPritanexCallback callback) throws RemoteException {
                                                        callback.pritanexLostExclusiveAccessEvent(currentRemotePritanexInstance.applicationTitle);
                                                    }
                                                });
                                            }

                                            if (currentRemotePritanexInstance != null) {
                                                // The acquired event is sent before
                                                // handlePritanexAcquisitionChange connects, matching
                                                // the order used in acquirePritanex.
                                                currentRemotePritanexInstance.invokeRemoteCallback(new RemotePritanexEventRunner() {
                                                    @Override
                                                    public void run(IPritanexCallback callback) throws RemoteException {
                                                        callback.pritanexAcquiredExclusiveAccessEvent();
                                                    }
                                                });
                                            }

                                            // Reached only when some client was actually selected,
                                            // so an empty queue at expiry does nothing.
                                            handlePritanexAcquisitionChange(previousInstance, currentRemotePritanexInstance);
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // The thread is started while the caller still holds pendingPritanexList, so
                    // its locked section cannot run before the caller has finished updating state.
                    delayAcquireThread.start();
                }
                // True means the caller must not pick an owner itself; the timer does it.
                result = true;
            }
        }
        return result;
    }

    /**
     * Hands the transaction to the generated stub; runtime exceptions from dispatch leave this
     * method unchanged.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Removes the caller from the queue and hands access on. Example: queue [A(foreground),
     * B(background)], owner A, and A releases; the queue becomes [B], B is background, so the
     * owner becomes null, A gets a disconnected event, and B is granted access when the 3-second
     * timer expires. An unknown token or a client that is not queued is ignored without error.
     */
    @Override
    public void releasePritanex(long token) throws RemoteException {
        synchronized (pendingPritanexList) {
            RemotePritanexInstance previousRemoteInstance = currentRemotePritanexInstance;
            RemotePritanexInstance instance = remotePritanexInstances.get(token);

            // A missing entry is ignored rather than refused, so the callback-death path and
            // repeated releases do nothing harmful.
            if (instance != null) {
                // Only queued clients are processed; releasing a client that never acquired
                // changes nothing.
                if (pendingPritanexList.contains(instance)) {
                    pendingPritanexList.remove(instance);

                    // The quit timer starts only when the last queued client leaves; while anyone
                    // is still queued the hardware stays connected.
                    if (pendingPritanexList.isEmpty()) {
                        // Disconnect the hardware once no client has asked for it for a while.
                        delayedQuitThread = new Thread() {
                            // This thread holds no lock during its sleep;
                            // determineRemotePritanexInstance takes pendingPritanexList itself
                            // when the check runs.
                            @Override
                            public void run() {
                                try {
                                    // The 5-second grace period lets a client that releases and
                                    // acquires again, or a new client, reuse the open connection;
                                    // acquirePritanex interrupts this sleep.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    return;
                                }

                                // Catches an interrupt delivered after the sleep returned
                                // normally.
                                if (!Thread.interrupted()) {
                                    RemotePritanexInstance remoteInstance = determineRemotePritanexInstance();

                                    // The disconnect happens only when the queue is still empty at
                                    // expiry; any error from APIDisconnect is swallowed because
                                    // nobody is waiting for the result.
                                    if (remoteInstance == null) {
                                        try {
                                            if (pritanexInstance != null) {
                                                pritanexInstance.APIDisconnect();
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }
                            }
                        };
                        delayedQuitThread.start();
                    }

                    // Picks the candidate that would become owner next; it can be null when the
                    // queue is now empty.
                    RemotePritanexInstance nextInstance = determineRemotePritanexInstance();
                    // A background candidate is not granted access immediately but goes through
                    // the delay timer, which also serves an existing timer.
                    if (handleBackgroundApplicationExclusiveAccess(nextInstance)) {
                        // The owner is cleared during the delay, so getPritanexExclusive rejects
                        // every token, including the one that just released.
                        currentRemotePritanexInstance = null;

                        handlePritanexAcquisitionChange(previousRemoteInstance, currentRemotePritanexInstance);
                    } else {
                        // Releasing a queued client other than the owner usually keeps the same
                        // owner, in which case handlePritanexAcquisitionChange resends that owner
                        // its connected event.
                        currentRemotePritanexInstance = determineRemotePritanexInstance();

                        handlePritanexAcquisitionChange(previousRemoteInstance, currentRemotePritanexInstance);
                    }
                }
            }
        }
    }

    /**
     * Changes a client's priority and re-runs owner selection right away through
     * RemotePritanexInstance.setBackgroundPriority; an unknown token is refused with
     * RemoteException.
     */
    @Override
    public void setBackgroundPriority(long token, boolean newBackgroundPriority) throws RemoteException {
        // This takes PritanexBase.instance and then, inside the inner method, pendingPritanexList,
        // the same order isConnected uses.
        synchronized (PritanexBase.instance) {
            RemotePritanexInstance remoteInstance = remotePritanexInstances.get(token);
            if (remoteInstance != null) {
                remoteInstance.setBackgroundPriority(newBackgroundPriority);
            } else {
                throw new RemoteException();
            }
        }
    }

    /**
     * True only when the token belongs to the current owner and the device API is connected. Any
     * throwable is caught, including the dereference when there is no owner at all, and the method
     * then returns false without reporting an error to the caller.
     */
    @Override
    public boolean isConnected(long token) throws RemoteException {
        boolean result = false;
        try {
            synchronized (PritanexBase.instance) {
                synchronized (pendingPritanexList) {
                    // Checked first so that a non-owner gets false rather than reaching
                    // getPritanexExclusive.
                    if (currentRemotePritanexInstance.getToken() == token) {
                        result = getPritanexExclusive(token).isPritanexAPIConnected();
                    }
                }
            }
        } catch (Throwable e) {
            RemotePritanexException remotePritanexException = new RemotePritanexException();
            remotePritanexException.setThrowable(e);
        }
        return result;
    }

    /**
     * Same pattern as most device methods below: lock PritanexBase.instance, pass the token
     * through getPritanexExclusive, and on any throwable, including missing exclusive access,
     * store it in the out-parameter and return the default, 0 here.
     */
    @Override
    public int getBatteryLevel(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        synchronized (PritanexBase.instance) {
            int result = 0;
            try {
                result = getPritanexExclusive(token).getBatteryLevel();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Capability queries like this catch only PritanexNoExclusiveAccessException, so a non-owner
     * simply sees false; runtime exceptions from the module are not caught and propagate out of
     * the Binder call.
     */
    @Override
    public boolean Smartcard_isSmartcardSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).smartcard.module.isSmartcardSupported();
            } catch (PritanexNoExclusiveAccessException e) { }

            return result;
        }
    }

    /**
     * False is returned both when no card is inserted and when the call failed; only the
     * out-parameter tells the two apart.
     */
    @Override
    public boolean Smartcard_isSmartcardInserted(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).smartcard.module.isSmartcardInserted();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * The session returned here is passed back in by the client to exchangeAPDU, exchangePPS and
     * stopSession; on failure the result is null.
     */
    @Override
    public PritanexSmartcardSession Smartcard_startSession(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        synchronized (PritanexBase.instance) {
            PritanexSmartcardSession result = null;
            try {
                result = getPritanexExclusive(token).smartcard.module.startSession();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Sends one command APDU within a session from Smartcard_startSession and returns the
     * response, or null with the error in the out-parameter.
     */
    @Override
    public PritanexResponseAPDU Smartcard_exchangeAPDU(long token, RemotePritanexException remotePritanexException, PritanexSmartcardSession session, PritanexAPDU commandAPDU) throws RemoteException {
        synchronized (PritanexBase.instance) {
            PritanexResponseAPDU result = null;
            try {
                result = getPritanexExclusive(token).smartcard.module.exchangeAPDU(session, commandAPDU);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * A non-owner always gets false, whatever the hardware supports.
     */
    @Override
    public boolean Barcode_isBarcodeSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).barcode.module.isBarcodeSupported();
            } catch (PritanexNoExclusiveAccessException e) { }

            return result;
        }
    }

    /**
     * Same access-gated capability check as Barcode_isBarcodeSupported, for the imager.
     */
    @Override
    public boolean Barcode_isImagerSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).barcode.module.isImagerSupported();
            } catch (PritanexNoExclusiveAccessException e) { }

            return result;
        }
    }

    /**
     * Same access-gated capability check, for OCR support.
     */
    @Override
    public boolean PritanexBarcode_isOCRSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).barcode.module.isOCRSupported();
            } catch (PritanexNoExclusiveAccessException e) { }

            return result;
        }
    }

    /**
     * Starts or stops barcode scanning depending on enable; there is no return value, so failure
     * is visible only through the out-parameter.
     */
    @Override
    public void Barcode_trigger(long token, RemotePritanexException remotePritanexException, boolean enable) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).barcode.module.trigger(enable);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Defaults to an empty array rather than null, so a failed call returns zero bytes.
     */
    @Override
    public byte[] Barcode_takePhoto(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        synchronized (PritanexBase.instance) {
            // This default is returned to the caller unchanged whenever takePhoto throws.
            byte[] result = new byte[0];
            try {
                result = getPritanexExclusive(token).barcode.module.takePhoto();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Defaults to an empty string on failure; lights and type are passed to the module unchanged.
     */
    @Override
    public String PritanexBarcode_scanOCR(long token, RemotePritanexException remotePritanexException, boolean lights, String type) throws RemoteException {
        synchronized (PritanexBase.instance) {
            String result = "";
            try {
                result = getPritanexExclusive(token).barcode.module.scanOCR(lights, type);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean Fingerprint_isFingerprintSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;

            try {
                result = getPritanexExclusive(token).fingerprint.module.isFingerprintSupported();
            } catch (PritanexNoExclusiveAccessException e) {
            }

            return result;
        }
    }

    /**
     * Clears the fingerprint database only for the current owner; failure reaches the caller
     * through the out-parameter.
     */
    @Override
    public void Fingerprint_clearFingerprintDatabase(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.clearFingerprintDatabase();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * All enrolment parameters and the user record are forwarded unchanged to the module; this
     * method performs no validation of its own.
     */
    @Override
    public void Fingerprint_enrolFingerprintToDatabase(long token, RemotePritanexException remotePritanexException, int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.enrolFingerprintToDatabase(templateType, imageType, numAcquisitions, numFingers, userRecord);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Enrolment without a database record; the parameters are forwarded as given.
     */
    @Override
    public void Fingerprint_enrolFingerprint(long token, RemotePritanexException remotePritanexException, int templateType, int imageType, int numAcquisitions, int numFingers) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.enrolFingerprint(templateType, imageType, numAcquisitions, numFingers);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Verifies the supplied data against the module using templateType; no result is returned
     * here.
     */
    @Override
    public void Fingerprint_verifyFingerprint(long token, RemotePritanexException remotePritanexException, byte[] data, int templateType) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.verifyFingerprint(data, templateType);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Starts an identification on the module; errors, including missing access, go to the
     * out-parameter.
     */
    @Override
    public void Fingerprint_identifyFingerprint(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.identifyFingerprint();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Decoding still requires exclusive access even though it only transforms the supplied bytes;
     * on failure the result is null.
     */
    @Override
    public Bitmap Fingerprint_decodeWSQFile(long token, RemotePritanexException remotePritanexException, byte[] wsqData, boolean downsample) throws RemoteException {
        synchronized (PritanexBase.instance) {
            Bitmap result = null;

            try {
                result = getPritanexExclusive(token).fingerprint.module.decodeWSQFile(wsqData, downsample);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }

            return result;
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean Magstripe_isMagstripeSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).magstripe.module.isMagstripeSupported();
            } catch (PritanexNoExclusiveAccessException e) { }

            return result;
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean Passport_isPassportSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).passport.module.isPassportSupported();
            } catch (PritanexNoExclusiveAccessException e) { }
            return result;
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean Proxcard_isProxcardSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).proxcard.module.isProxcardSupported();
            } catch (PritanexNoExclusiveAccessException e) { }
            return result;
        }
    }

    /**
     * Formats raw card data through the module; unlike the other string getters it defaults to
     * null, not an empty string.
     */
    @Override
    public String Proxcard_formatAsString(long token, RemotePritanexException remotePritanexException, byte[] data) throws RemoteException {
        synchronized (PritanexBase.instance) {
            String result = null;
            try {
                result = getPritanexExclusive(token).proxcard.module.formatAsString(data);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * For the card-protocol classes below, getPritanexExclusive is called only as an access check
     * and its result is discarded; the work is done by static methods of the protocol class.
     */
    @Override
    public boolean PritanexISO14443A_isPritanexISO14443ASupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                // Throws for a non-owner before the static support check runs, so the catch
                // returns false.
                getPritanexExclusive(token);
                result = ISO14443A.isPritanexISO14443ASupportedImpl();
            } catch (PritanexNoExclusiveAccessException e) { }
            return result;
        }
    }

    /**
     * Deselects the card after the access check; any failure is reported through e.
     */
    @Override
    public void PritanexISO14443A_deselectPICC(long token, RemotePritanexException e) throws RemoteException {
        synchronized(PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO14443A.deselectPICCImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Powers down after the access check; any failure is reported through e.
     */
    @Override
    public void PritanexISO14443A_powerdown(long token, RemotePritanexException e) throws RemoteException {
        synchronized(PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO14443A.powerdownImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Sends data to the selected card and returns the reply, or null on failure.
     */
    @Override
    public byte[] PritanexISO14443A_exchangeData(long token, RemotePritanexException e, byte[] data) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443A.exchangeDataImpl(data);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Selects the card with the given UID; the integer result defaults to 0 on failure.
     */
    @Override
    public int PritanexISO14443A_selectPICC(long token, RemotePritanexException e, byte[] UID) throws RemoteException {
        synchronized (PritanexBase.instance) {
            int result = 0;
            try {
                getPritanexExclusive(token);
                result = ISO14443A.selectPICCImpl(UID);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Searches for a card and returns its data, or null on failure.
     */
    @Override
    public byte[] PritanexISO14443A_findPICC(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443A.findPICCImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Unlike the other support queries, every throwable, including missing exclusive access, is
     * reported through e, so a non-owner sees an error rather than a plain false.
     */
    @Override
    public boolean PritanexISO14443BHelper_isPritanexISO14443BHelperSupported(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = ISO14443BHelper.isPritanexISO14443BHelperSupportedImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Returns the found card's data, or null with the error in e.
     */
    @Override
    public byte[] PritanexISO14443BHelper_findPICC(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443BHelper.findPICCImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Selects a card using the supplied bytes; null on failure.
     */
    @Override
    public byte[] PritanexISO14443BHelper_selectPICC(long token, RemotePritanexException e, byte[] appDataProtocolInfo) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443BHelper.selectPICCImpl(appDataProtocolInfo);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Sends an ATTRIB using the supplied ATQB bytes and returns the reply, or null on failure.
     */
    @Override
    public byte[] PritanexISO14443B_ATTRIB(long token, RemotePritanexException e, byte[] atqB) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443B.ATTRIBImpl(atqB);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Deselects the card after the access check; failures go to e.
     */
    @Override
    public void PritanexISO14443B_deselectPICC(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO14443B.deselectPICCImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Sends data and returns the reply, or null on failure.
     */
    @Override
    public byte[] PritanexISO14443B_exchangeData(long token, RemotePritanexException e, byte[] data) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443B.exchangeDataImpl(data);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Sends HLTB for the given PUPI bytes; null on failure.
     */
    @Override
    public byte[] PritanexISO14443B_HLTB(long token, RemotePritanexException e, byte[] pupi) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443B.HLTBImpl(pupi);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * As with the helper query above, missing access is reported through e rather than silently
     * returning false.
     */
    @Override
    public boolean PritanexISO14443B_isPritanexISO14443BSupported(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = ISO14443B.isPritanexISO14443BSupportedImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Powers down after the access check; failures go to e.
     */
    @Override
    public void PritanexISO14443B_powerdown(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO14443B.powerdownImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Sends REQB for the given AFI byte and returns the reply, or null on failure.
     */
    @Override
    public byte[] PritanexISO14443B_REQB(long token, RemotePritanexException e, byte afi) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443B.REQBImpl(afi);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Sends WUPB for the given AFI byte and returns the reply, or null on failure.
     */
    @Override
    public byte[] PritanexISO14443B_WUPB(long token, RemotePritanexException e, byte afi) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443B.WUPBImpl(afi);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Support query that reports missing access through e, like the other support queries of the
     * card classes that take an out-parameter.
     */
    @Override
    public boolean PritanexISO15693_isPritanexISO15693Supported(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = ISO15693.isPritanexISO15693SupportedImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Searches for a card and returns its data, or null on failure.
     */
    @Override
    public byte[] PritanexISO15693_findVICC(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO15693.findVICCImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Selects the card with the given UID; null on failure.
     */
    @Override
    public byte[] PritanexISO15693_selectVICC(long token, RemotePritanexException e, byte[] UID) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO15693.selectVICCImpl(UID);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * The block number is a byte, so a caller can only address the values a Java byte holds.
     */
    @Override
    public byte[] PritanexISO15693_readBlock(long token, RemotePritanexException e, byte blockNumber) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO15693.readBlockImpl(blockNumber);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Writes data to one block; failures, including missing access, go to e.
     */
    @Override
    public void PritanexISO15693_writeBlock(long token, RemotePritanexException e, byte blockNumber, byte[] data) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO15693.writeBlockImpl(blockNumber, data);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Reads blockCount blocks starting at startBlockNumber; null on failure.
     */
    @Override
    public byte[] PritanexISO15693_readMultiBlock(long token, RemotePritanexException e, int startBlockNumber, int blockCount) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO15693.readMultiBlockImpl(startBlockNumber, blockCount);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Writes blockCount blocks starting at startBlockNumber from data; failures go to e.
     */
    @Override
    public void PritanexISO15693_writeMultiBlock(long token, RemotePritanexException e, int startBlockNumber, int blockCount, byte[] data) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO15693.writeMultiBlockImpl(startBlockNumber, blockCount, data);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Starts or stops proxcard reading depending on enable; failures go to e.
     */
    @Override
    public void PritanexProxcard_trigger(long token, RemotePritanexException e, boolean enable) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).proxcard.module.trigger(enable);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Capability query; only the missing-access exception is caught, so a non-owner gets false.
     */
    @Override
    public boolean GrabbaISO14443Part4_isGrabbaISO14443Part4Supported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = ISO14443Part4.isISO14443Part4Supported();
            } catch (PritanexNoExclusiveAccessException e) { }
            return result;
        }
    }

    /**
     * Returns false both when selection fails and when the call throws; e tells them apart.
     */
    @Override
    public boolean PritanexISO14443Part4_selectCard(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = ISO14443Part4.selectCard();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Sends data and returns the reply, or null on failure.
     */
    @Override
    public byte[] PritanexISO14443Part4_exchangeData(long token, RemotePritanexException e, byte[] data) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ISO14443Part4.exchangeData(data);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Reads the button flag held on the connected device object; with no connected device a
     * PritanexNotConnectedException is stored in e and false is returned.
     */
    @Override
    public boolean PritanexGetLeftButtonState(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                CorePritanex connectedPritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                // A null connectedPritanex means the owner holds access but no device is attached,
                // which is reported as a separate error from missing access.
                if (connectedPritanex != null) {
                    result = connectedPritanex.leftButtonDown;
                } else {
                    throw new PritanexNotConnectedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Same as the left-button query, reading rightButtonDown.
     */
    @Override
    public boolean PritanexGetRightButtonState(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                CorePritanex connectedPritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                if (connectedPritanex != null) {
                    result = connectedPritanex.rightButtonDown;
                } else {
                    throw new PritanexNotConnectedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Reads need no exclusive access: the token is not checked, and the value comes from the
     * static PritanexBase.instance rather than through getPritanexExclusive.
     */
    @Override
    public boolean Pritanex_getBoolPreference(long token, RemotePritanexException e, String preferenceID) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = PritanexBase.instance.getBoolPreference(preferenceID);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Like the boolean read, the token is unused, so any caller can read preferences.
     */
    @Override
    public int Pritanex_getIntPreference(long token, RemotePritanexException e, String preferenceID) throws RemoteException {
        synchronized (PritanexBase.instance) {
            int result = 0;
            try {
                result = PritanexBase.instance.getIntPreference(preferenceID);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Writes require exclusive access; only the owner can change a preference.
     */
    @Override
    public void Pritanex_setBoolPreference(long token, RemotePritanexException e, String preferenceID, boolean value) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).setBoolPreference(preferenceID, value);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Owner-only write of an integer preference.
     */
    @Override
    public void Pritanex_setIntPreference(long token, RemotePritanexException e, String preferenceID, int value) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).setIntPreference(preferenceID, value);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Owner-only; persists whatever has been set so far.
     */
    @Override
    public void Pritanex_savePreferences(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).savePreferences();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Defaults to an empty string; with no connected device, PritanexNotConnectedException is
     * stored in e.
     */
    @Override
    public String getFirmwareVersion(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            String result = "";
            try {
                CorePritanex thePritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                if (thePritanex != null) {
                    result = thePritanex.firmwareVersion();
                } else {
                    throw new PritanexNotConnectedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * The device write happens only when password equals the SHA-512 digest of the fixed bytes
     * below followed by serialNumber; a mismatch returns silently with no error in e. The
     * exclusive-access check runs only after the password matches.
     */
    @Override
    public void Pritanex_writeSerial(long token, RemotePritanexException e, byte[] password, byte[] serialNumber) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                // Salt for the SHA-512 password check (placeholder value).
                byte[] hash = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                // digest.update feeds the fixed bytes first and digest(serialNumber) appends the
                // serial and finishes, so the expected password depends on the exact bytes of the
                // serial being written.
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-512");
                    digest.update(hash);
                    hash = digest.digest(serialNumber);
                } catch (NoSuchAlgorithmException ignored) { }
                // On a mismatch neither the access check nor the write runs, so a wrong password
                // and a successful write look the same to the caller.
                if (Util.compareArrays(password, hash)) {
                    // Access is checked only on this path, after the password comparison.
                    CorePritanex thePritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                    if (thePritanex != null) {
                        thePritanex.writeSerial(serialNumber);
                    } else {
                        throw new PritanexNotConnectedException();
                    }
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Same password scheme as Pritanex_writeSerial, with modelInfo as the hashed data; a mismatch
     * does nothing and reports nothing.
     */
    @Override
    public void Pritanex_writeModel(long token, RemotePritanexException e, byte[] password, byte[] modelInfo) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                // Salt for the SHA-512 password check (placeholder value).
                byte[] hash = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-512");
                    digest.update(hash);
                    hash = digest.digest(modelInfo);
                } catch (NoSuchAlgorithmException ignored) { }
                // Only a matching password leads to the access check and the device write.
                if (Util.compareArrays(password, hash)) {
                    CorePritanex thePritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                    if (thePritanex != null) {
                        thePritanex.writeModel(modelInfo);
                    } else {
                        throw new PritanexNotConnectedException();
                    }
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Joins two values with a dot. Example: if getHardwareVersion() gives 4 and
     * getFirmwareSeriesIdentifier() gives 1, the result is "4.1"; it is an empty string on
     * failure.
     */
    @Override
    public String getHardwareVersion(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            String result = "";
            try {
                CorePritanex thePritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                if (thePritanex != null) {
                    // String concatenation converts both values to text, whatever their numeric
                    // type.
                    result = thePritanex.getHardwareVersion() + "." + thePritanex.getFirmwareSeriesIdentifier();
                } else {
                    throw new PritanexNotConnectedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * The access check is done first, then the shared ContactlessPayment singleton is triggered.
     */
    @Override
    public void PritanexContactlessPayment_trigger(long token, RemotePritanexException e, boolean enable) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ContactlessPayment.getInstance().trigger(enable);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Returns track 2 data from the singleton, or null on failure.
     */
    @Override
    public byte[] PritanexContactlessPayment_getTrack2Data(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = ContactlessPayment.getInstance().getTrack2Data();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Reads the serial number from the connected device; empty string on failure.
     */
    @Override
    public String Pritanex_readSerial(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            String result = "";
            try {
                CorePritanex thePritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                if (thePritanex != null) {
                    result = thePritanex.readSerialNumber();
                } else {
                    throw new PritanexNotConnectedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Takes no lock, so it does not wait for another call that holds PritanexBase.instance; it
     * still requires the caller's token to match the owner.
     */
    @Override
    public void PritanexFingerprint_abort(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        try {
            getPritanexExclusive(token).fingerprint.module.abort();
        } catch (Throwable t) {
            remotePritanexException.setThrowable(t);
        }
    }

    /**
     * Sends a PPS exchange with the given PPS1 value on an existing session; failures go to e.
     */
    @Override
    public void PritanexSmartcard_exchangePPS(long token, RemotePritanexException e, PritanexSmartcardSession session, int pps1) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).smartcard.module.exchangePPS(session, pps1);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean signatureCapture_isSignatureCaptureSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).signatureCapture.module.isSignatureCaptureSupported();
            } catch (PritanexNoExclusiveAccessException e) { }
            return result;
        }
    }

    /**
     * Starts signature capture; failures go to e.
     */
    @Override
    public void signatureCapture_start(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).signatureCapture.module.startCapture();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Stops signature capture; failures go to e.
     */
    @Override
    public void signatureCapture_stop(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).signatureCapture.module.stopCapture();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Returns the captured bitmap, or null on failure.
     */
    @Override
    public Bitmap signatureCapture_getSignatureBitmap(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            Bitmap result = null;
            try {
                result = getPritanexExclusive(token).signatureCapture.module.getSignatureBitmap();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean extendedBattery_isSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = getPritanexExclusive(token).extendedBattery.module.isExtendedBatterySupported();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }

    /**
     * The mode value is forwarded unchanged; this method does not check its range.
     */
    @Override
    public void extendedBattery_setMode(long token, RemotePritanexException e, int mode) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).extendedBattery.module.setMode(mode);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Returns the current mode, or 0 on failure.
     */
    @Override
    public int extendedBattery_getMode(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            int result = 0;
            try {
                result = getPritanexExclusive(token).extendedBattery.module.getMode();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * The HID iClass methods below take the token after their own arguments, unlike most of the
     * interface, but use the same access check.
     */
    @Override
    public boolean PritanexHIDiClass_isPritanexHIDiClassSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = HIDiClass.isPritanexHIDiClassSupportedImpl();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }

    /**
     * The authentication value is passed through unchanged; null on failure.
     */
    @Override
    public byte[] PritanexHIDiClass_selectCard(int authentication, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = HIDiClass.selectCard(authentication);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Loads key into keySlot after the access check; failures go to e.
     */
    @Override
    public void PritanexHIDiClass_loadKey(int keySlot, byte[] key, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                HIDiClass.loadKey(keySlot, key);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Selects the reader key in keySlot; failures go to e.
     */
    @Override
    public void PritanexHIDiClass_selectReaderKey(int keySlot, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                HIDiClass.selectReaderKey(keySlot);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Reads one block; null on failure.
     */
    @Override
    public byte[] PritanexHIDiClass_readBlock(int blockNumber, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = HIDiClass.readBlock(blockNumber);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Writes data to one block; failures go to e.
     */
    @Override
    public void PritanexHIDiClass_writeBlock(int blockNumber, byte[] data, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                HIDiClass.writeBlock(blockNumber, data);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Powers down after the access check; failures go to e.
     */
    @Override
    public void PritanexHIDiClass_powerDown(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                HIDiClass.powerDown();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean PritanexUHF_isPritanexUHFSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = UHF.isPritanexUHFSupportedImpl();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }

    /**
     * Reads wordCount words from memBank at address using password; null on failure.
     */
    @Override
    public byte[] PritanexUHF_readTagData(int memBank, int address, int wordCount, int password, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = null;
            try {
                getPritanexExclusive(token);
                result = UHF.readTagData(memBank, address, wordCount, password);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Writes data to memBank at address using password; failures go to e.
     */
    @Override
    public void PritanexUHF_writeTagData(int memBank, int address, byte[] data, int password, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                UHF.writeTagData(memBank, address, data, password);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Like the other preference reads, the token is not checked.
     */
    @Override
    public boolean Pritanex_getDefaultBoolPreference(long token, RemotePritanexException e, String preferenceID) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                result = PritanexBase.instance.getDefaultBoolPreference(preferenceID);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Reads a default value without an access check.
     */
    @Override
    public int Pritanex_getDefaultIntPreference(long token, RemotePritanexException e, String preferenceID) throws RemoteException {
        synchronized (PritanexBase.instance) {
            int result = 0;
            try {
                result = PritanexBase.instance.getDefaultIntPreference(preferenceID);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Resetting preferences, unlike reading them, requires exclusive access.
     */
    @Override
    public void Pritanex_resetPreferences(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).resetPreferences();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Parses MRZ track data for the given file ID through the MRTD singleton; null on failure.
     */
    @Override
    public PritanexBerTlv PritanexMRTD_getDataFromMRZ(long token, RemotePritanexException e, String trackData, int fileID) throws RemoteException {
        synchronized (PritanexBase.instance) {
        PritanexBerTlv result = null;
            try{
                getPritanexExclusive(token);
                result = MRTD.getInstance().getDataFromMRZ(trackData, fileID);
            }catch (Throwable t){
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Powers down after the access check; failures go to e.
     */
    @Override
    public void PritanexISO14443Part4_powerdown(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO14443Part4.powerdownImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean PritanexMRTD_isPritanexMRTDSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = MRTD.isPritanexMRTDSupportedImpl();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }

    /**
     * No exclusive-access check: any caller can read the voltage from the shared instance.
     */
    @Override
    public float Pritanex_getBatteryVoltage(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            // -1 is the value returned when reading the voltage throws.
            float result = -1f;
            try {
                result = pritanexInstance.getBatteryVoltage();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean PritanexHIDiClassSE_isPritanexHIDiClassSESupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = HIDiClassSE.isPritanexHIDiClassSESupportedImpl();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }

    /**
     * The SE methods default to an empty array rather than null on failure.
     */
    @Override
    public byte[] PritanexHIDiClassSE_iClassSelect(int bookNumber, int pageNumber, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = HIDiClassSE.iClassSelect(bookNumber, pageNumber);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Authenticates with the given key references; failures go to e.
     */
    @Override
    public void PritanexHIDiClassSE_iClassAuthenticate(boolean isDebitKey, byte[] keyRefOID, byte[] prevKeyRefOID, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try{
                getPritanexExclusive(token);
                HIDiClassSE.iClassAuthenticate(isDebitKey, keyRefOID, prevKeyRefOID);
            }catch(Throwable t){
                e.setThrowable(t);
            }
        }
    }

    /**
     * Reads one block; empty array on failure.
     */
    @Override
    public byte[] PritanexHIDiClassSE_iClassReadBlock(int blockNumber, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try{
                getPritanexExclusive(token);
                result = HIDiClassSE.iClassReadBlock(blockNumber);
            }catch(Throwable t){
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Reads starting at blockNumber through iClassRead4Block; empty array on failure.
     */
    @Override
    public byte[] PritanexHIDiClassSE_iClassRead4Block(int blockNumber, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try{
                getPritanexExclusive(token);
                result = HIDiClassSE.iClassRead4Block(blockNumber);
            }catch(Throwable t){
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Writes data to one block; failures go to e.
     */
    @Override
    public void PritanexHIDiClassSE_iClassWriteBlock(int blockNumber, byte[] data, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try{
                getPritanexExclusive(token);
                HIDiClassSE.iClassWriteBlock(blockNumber, data);
            }catch(Throwable t){
                e.setThrowable(t);
            }
        }
    }

    /**
     * Loads keyValue under keyRefOID, persistent or not as requested; failures go to e.
     */
    @Override
    public void PritanexHIDiClassSE_loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try{
                getPritanexExclusive(token);
                HIDiClassSE.loadKey(isPersistent, keyRefOID, keyValue);
            }catch(Throwable t){
                e.setThrowable(t);
            }
        }
    }

    /**
     * Powers down after the access check; failures go to e.
     */
    @Override
    public void PritanexHIDiClassSE_powerDown(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try{
                getPritanexExclusive(token);
                HIDiClassSE.powerDown();
            }catch(Throwable t){
                e.setThrowable(t);
            }
        }
    }

    /**
     * Resets the fingerprint database through the module; owner-only.
     */
    @Override
    public void PritanexFingerprint_resetDatabase(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.resetDatabase();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Same access check and error handling as the first enrolment method, calling the module's _v2
     * variant.
     */
    @Override
    public void Fingerprint_enrolFingerprintToDatabase_v2(long token, RemotePritanexException remotePritanexException, int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.enrolFingerprintToDatabase_v2(templateType, imageType, numAcquisitions, numFingers, userRecord);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * _v2 variant of enrolment without a database record.
     */
    @Override
    public void Fingerprint_enrolFingerprint_v2(long token, RemotePritanexException remotePritanexException, int templateType, int imageType, int numAcquisitions, int numFingers) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.enrolFingerprint_v2(templateType, imageType, numAcquisitions, numFingers);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * _v2 variant of verification.
     */
    @Override
    public void Fingerprint_verifyFingerprint_v2(long token, RemotePritanexException remotePritanexException, byte[] data, int templateType) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.verifyFingerprint_v2(data, templateType);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * _v2 variant of identification.
     */
    @Override
    public void Fingerprint_identifyFingerprint_v2(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).fingerprint.module.identifyFingerprint_v2();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Unlike isConnected, errors reach the caller through the out-parameter, and a missing owner
     * is reported as an exception instead of false.
     */
    @Override
    public boolean isConnected_v2(long token, RemotePritanexException remotePritanexException) throws RemoteException {
        boolean result = false;
        try {
            synchronized (PritanexBase.instance) {
                try {
                    result = getPritanexExclusive(token).isPritanexAPIConnected();
                } catch (PritanexNotOpenException e) {
                    // A not-open failure is translated so the caller sees the same exception type
                    // as for a token without access.
                    throw new PritanexNoExclusiveAccessException();
                }
            }
        } catch (Throwable e) {
            remotePritanexException.setThrowable(e);
        }
        return result;
    }

    /**
     * Selects a card through the SE; empty array on failure.
     */
    @Override
    public byte[] PritanexHIDiClassSE_mifareSelectCard(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = HIDiClassSE.mifareSelectCard();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Requests a random value for blockIndex and keyType; empty array on failure.
     */
    @Override
    public byte[] PritanexHIDiClassSE_mifareGetRandom(int blockIndex, int keyType, boolean authenticated, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = HIDiClassSE.mifareGetRandom(blockIndex, keyType, authenticated);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Reads readLength bytes from blockIndex with the requested MAC and encryption options; empty
     * array on failure.
     */
    @Override
    public byte[] PritanexHIDiClassSE_mifareReadBlock(int blockIndex, int readLength, boolean requestMAC, boolean requestEncryption, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = HIDiClassSE.mifareReadBlock(blockIndex, readLength, requestMAC, requestEncryption);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Mutual authentication with the given key reference and random number; failures go to e.
     */
    @Override
    public void PritanexHIDiClassSE_mifareMutualAuth(byte[] keyRefOID, byte[] randomNumber, int blockIndex, int keyType, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                HIDiClassSE.mifareMutualAuth(keyRefOID, randomNumber, blockIndex, keyType);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Halts the card after the access check; failures go to e.
     */
    @Override
    public void PritanexHIDiClassSE_mifareHalt(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                HIDiClassSE.mifareHalt();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Writes blockData to blockIndex with the requested MAC and encryption options; failures go to
     * e.
     */
    @Override
    public void PritanexHIDiClassSE_mifareWriteBlock(int blockIndex, byte[] blockData, boolean requestMAC, boolean requestEncryption, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                HIDiClassSE.mifareWriteBlock(blockIndex, blockData, requestMAC, requestEncryption);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Powers down after the access check; failures go to e.
     */
    @Override
    public void PritanexISO15693_powerdown(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                ISO15693.powerdownImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * The upgrade runs only when password equals a SHA-512 digest computed here from no argument
     * of the call, so every caller must present the same value; a mismatch returns silently with
     * nothing in e.
     */
    @Override
    public void Pritanex_UpgradeFirmware(long token, RemotePritanexException e, int seriesIdentifier, byte[] password) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                byte[] hash = { };
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-512");
                    digest.update(hash);
                    hash = digest.digest();
                } catch (NoSuchAlgorithmException ignored) { }
                // The access check and the upgrade run only after the password matches.
                if (Util.compareArrays(password, hash)) {
                    CorePritanex thePritanex = getPritanexExclusive(token).corePritanex.connectedPritanex;
                    if (thePritanex != null) {
                        thePritanex.upgradeFirmware(seriesIdentifier);
                    } else {
                        throw new PritanexNotConnectedException();
                    }
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Ends a session obtained from Smartcard_startSession; failures go to e.
     */
    @Override
    public void PritanexSmartcard_stopSession(long token, RemotePritanexException e, PritanexSmartcardSession session) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).smartcard.module.stopSession(session);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean PritanexMifare_isSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = Mifare.isMifareSupported();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }

    /**
     * Selects a card; empty array on failure.
     */
    @Override
    public byte[] PritanexMifare_selectCard(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = Mifare.selectCard();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Requests a random value for blockIndex and keyType; empty array on failure.
     */
    @Override
    public byte[] PritanexMifare_getRandom(int blockIndex, int keyType, boolean authenticated, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = Mifare.getRandom(blockIndex, keyType, authenticated);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Reads readLength bytes from blockIndex; empty array on failure.
     */
    @Override
    public byte[] PritanexMifare_readBlock(int blockIndex, int readLength, boolean requestMAC, boolean requestEncryption, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = Mifare.readBlock(blockIndex, readLength, requestMAC, requestEncryption);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Mutual authentication with the given key reference; failures go to e.
     */
    @Override
    public void PritanexMifare_mutualAuth(byte[] keyRefOID, byte[] randomNumber, int blockIndex, int keyType, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Mifare.mutualAuth(keyRefOID, randomNumber, blockIndex, keyType);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Halts the card after the access check; failures go to e.
     */
    @Override
    public void PritanexMifare_halt(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Mifare.mifareHalt();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Writes blockData to blockIndex; failures go to e.
     */
    @Override
    public void PritanexMifare_writeBlock(int blockIndex, byte[] blockData, boolean requestMAC, boolean requestEncryption, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Mifare.writeBlock(blockIndex, blockData, requestMAC, requestEncryption);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Loads keyValue under keyRefOID; failures go to e.
     */
    @Override
    public void PritanexMifare_loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue, long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Mifare.loadKey(isPersistent, keyRefOID, keyValue);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Powers down after the access check; failures go to e.
     */
    @Override
    public void PritanexMifare_powerDown(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Mifare.powerdownImpl();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Powers down after the access check; failures go to e.
     */
    @Override
    public void PritanexMRTD_powerDown(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                MRTD.powerDown();
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Capability query; the explicit assignment in the catch leaves the result false, as it
     * already was.
     */
    @Override
    public boolean PritanexContactlessPayment_isPritanexContactlessPaymentsSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = ContactlessPayment.isSupported();
            } catch (PritanexNoExclusiveAccessException e) {
                result = false;
            }
            return result;
        }
    }

    /**
     * No exclusive-access check: the license is set when password equals the SHA-512 digest of
     * licenseDetails' bytes, and a mismatch does nothing. A null licenseDetails throws, and the
     * exception is reported through e.
     */
    @Override
    public void Pritanex_FingerprintPIVLicense(long token, RemotePritanexException e, String licenseDetails, byte[] password) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                // getBytes() with no argument uses the platform default charset, so the expected
                // password depends on that encoding for non-ASCII details.
                byte[] hash = Util.concat(new byte[0], licenseDetails.getBytes());
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-512");
                    digest.update(hash);
                    hash = digest.digest();
                } catch (NoSuchAlgorithmException ignored) { }
                // Only a matching password reaches the module; a missing module is then reported
                // as not supported.
                if (Util.compareArrays(password, hash)) {
                    FingerprintSagem theFingerprintModule = FingerprintSagem.getInstance();
                    if (theFingerprintModule != null) {
                        theFingerprintModule.setLicense(licenseDetails);
                    } else {
                        throw new PritanexFunctionNotSupportedException();
                    }
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * Reads the fingerprint module serial without any token check; empty string on failure.
     */
    @Override
    public String Pritanex_FingerprintReadSerial(long token, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            String result = "";
            try {
                FingerprintSagem theFingerprintModule = FingerprintSagem.getInstance();
                if (theFingerprintModule != null) {
                    result = theFingerprintModule.getSerialNumber();
                } else {
                    throw new PritanexFunctionNotSupportedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Catches Exception, not Throwable, so an Error from the module propagates out of the call
     * instead of landing in e.
     */
    @Override
    public void PritanexBarcode_presentationMode(long token, RemotePritanexException e, boolean enable) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token).barcode.module.presentationMode(enable);
            } catch (Exception t) {
                e.setThrowable(t);
            }
        }
    }

    /**
     * The support check runs before the access check, so even a non-owner is told the function is
     * not supported on hardware without UHF.
     */
    @Override
    public PritanexProxcardDataType[] PritanexUHF_readTagMultiple(long token, RemotePritanexException e, byte selectOptions, int timeout, int address, int matchLength, byte[] matchData, boolean invertMatch) throws RemoteException {
        synchronized (PritanexBase.instance) {
            PritanexProxcardDataType[] result = new PritanexProxcardDataType[0];
            try {
                // Only when the UHF check passes does the access check run and the tag read start.
                if (UHF.isPritanexUHFSupportedImpl() == true) {
                    getPritanexExclusive(token);
                    result = UHF.readMultipleTags(selectOptions, timeout, address, matchLength, matchData, invertMatch);
                } else {
                    throw new PritanexFunctionNotSupportedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * The out-parameter goes to the decoder as well, so it can record an error itself; an
     * exception thrown by the decoder is stored by the catch below.
     */
    @Override
    public byte [] PritanexUtil_decodeJPEG2k(long token, byte[] imageData, int offset, int length, RemotePritanexException e) throws RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                // Decodes length bytes of imageData starting at offset; the result stays an empty
                // array on failure.
                result = Jpeg2kDecoder.decodeJpeg2k(imageData, offset, length, e);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Parses MRZ track data for the given file ID through the EUDL singleton; null on failure.
     */
    @Override
    public PritanexBerTlv PritanexEUDL_getDataFromMRZ(long token, RemotePritanexException e, String trackData, int fileID) throws RemoteException {
        synchronized (PritanexBase.instance) {
            PritanexBerTlv result = null;
            try{
                getPritanexExclusive(token);
                result = EUDL.getInstance().getDataFromMRZ(trackData, fileID);
            }catch (Throwable t){
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean PritanexEUDL_isPritanexEUDLSupported(long token) throws RemoteException {
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = EUDL.isPritanexEUDLSupportedImpl();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }


    /**
     * -1 is the value returned when comparing templates throws.
     */
    @Override
    public int PritanexFingerprint_compareTemplates(long token, RemotePritanexException rge, byte[] inputTemplate, PritanexFingerprintUserRecord[] templateList, int templateType) throws RemoteException {
        synchronized (PritanexBase.instance) {
            // Any non-negative value comes from the module's comparison.
            int result = -1;
            try {
                result = getPritanexExclusive(token).fingerprint.module.compareTemplates(inputTemplate, templateList, templateType);
            } catch (Throwable t) {
                rge.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Same ordering as the first multi-tag read, support check first, with the extra password
     * passed to the overload.
     */
    @Override
    public PritanexProxcardDataType[] PritanexUHF_readTagMultiple_v2(long token, RemotePritanexException e, byte selectOptions, int timeout, int address, int matchLength, byte[] matchData, boolean invertMatch, int password) throws RemoteException {
        synchronized (PritanexBase.instance) {
            PritanexProxcardDataType[] result = new PritanexProxcardDataType[0];
            try {
                if (UHF.isPritanexUHFSupportedImpl() == true) {
                    getPritanexExclusive(token);
                    result = UHF.readMultipleTags(selectOptions, timeout, address, matchLength, matchData, invertMatch, password);
                } else {
                    throw new PritanexFunctionNotSupportedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Support is checked first; the read parameters are forwarded unchanged, and an empty array is
     * returned on failure.
     */
    @Override
    public PritanexProxcardDataType[] PritanexUHF_readMultipleTagData(long token, RemotePritanexException e, int memBank, int address, int readLength, int password, int timeout, byte selectOptions, int matchAddress, int matchLength, byte[] matchData, boolean invertMatch) throws RemoteException {
        synchronized (PritanexBase.instance) {
            PritanexProxcardDataType[] result = new PritanexProxcardDataType[0];
            try {
                if (UHF.isPritanexUHFSupportedImpl() == true) {
                    getPritanexExclusive(token);
                    result = UHF.readMultipleData(memBank, address, readLength, password, timeout, selectOptions, matchAddress, matchLength, matchData, invertMatch);
                } else {
                    throw new PritanexFunctionNotSupportedException();
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Passes the raw command bytes to the SE and returns its reply; empty array on failure.
     */
    @Override
    public byte[] PritanexHIDiClassSE_transmitRawChannel(long token, RemotePritanexException e, byte[] rawCommand) throws RemoteException{
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try {
                getPritanexExclusive(token);
                result = HIDiClassSE.transmitRawChannel(rawCommand);
            } catch (Throwable t) {
                e.setThrowable(t);
            }
            return result;
        }
    }
    /**
     * Only the owner can make the device beep; failures go to the out-parameter.
     */
    @Override
    public void PritanexUtil_beep(long token, RemotePritanexException remotePritanexException) throws RemoteException{
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Util.beep();
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Capability query; only the missing-access exception is caught.
     */
    @Override
    public boolean PritanexDesfire_isSupported(long token) throws RemoteException{
        synchronized (PritanexBase.instance) {
            boolean result = false;
            try {
                getPritanexExclusive(token);
                result = Desfire.isDesfireSupported();
            } catch (PritanexNoExclusiveAccessException ignored) { }
            return result;
        }
    }

    /**
     * Selects the application with the given ID; failures go to the out-parameter.
     */
    @Override
    public void PritanexDesfire_selectApp(long token, RemotePritanexException remotePritanexException, byte[] appID) throws RemoteException{
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Desfire.selectApp(appID);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * All authentication parameters are forwarded unchanged to Desfire.authenticate.
     */
    @Override
    public void PritanexDesfire_authenticate(long token, RemotePritanexException remotePritanexException, byte keyNumber, byte[] keyRefOID,
                                            byte keyDivAlgorithm, byte[] initialValue, boolean isISO, byte authAlgorithm)
                                            throws RemoteException{
        synchronized (PritanexBase.instance) {
            try {
                getPritanexExclusive(token);
                Desfire.authenticate(keyNumber, keyRefOID, keyDivAlgorithm, initialValue, isISO, authAlgorithm);
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Reads readLength bytes at fileOffset of fileNumber in readMode; empty array on failure.
     */
    @Override
    public byte [] PritanexDesfire_readData(long token, RemotePritanexException remotePritanexException, byte fileNumber, int fileOffset, int readLength, byte readMode ) throws RemoteException{
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];

            try{
                getPritanexExclusive(token);
                result = Desfire.readData(fileNumber, fileOffset, readLength, readMode);
            }catch (Throwable t){
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Writes data at fileOffset of fileNumber; writeMode and commitFlag are forwarded unchanged.
     */
    @Override
    public void PritanexDesfire_writeData(long token, RemotePritanexException remotePritanexException, byte fileNumber, int fileOffset, byte[] data, byte writeMode, boolean commitFlag) throws RemoteException{
        synchronized (PritanexBase.instance) {
            try{
                getPritanexExclusive(token);
                Desfire.writeData(fileNumber, fileOffset, data, writeMode, commitFlag);
            }catch (Throwable t){
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * Selects a card; empty array on failure.
     */
    @Override
    public byte[] PritanexDesfire_selectCard(long token, RemotePritanexException remotePritanexException) throws  RemoteException {
        synchronized (PritanexBase.instance) {
            byte[] result = new byte[0];
            try{
                getPritanexExclusive(token);
                result = Desfire.selectCard();
            }catch (Throwable t){
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }

    /**
     * Loads keyValue under keyRefOID, persistent or not; failures go to the out-parameter.
     */
    @Override
    public void PritanexDesfire_loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue, long token, RemotePritanexException remotePritanexException) throws RemoteException{
        synchronized (PritanexBase.instance){
            try{
                getPritanexExclusive(token);
                Desfire.loadKey( isPersistent, keyRefOID, keyValue);
            }catch (Throwable t){
                remotePritanexException.setThrowable(t);
            }
        }
    }

    /**
     * No exclusive-access check: the firmware upgrade runs when password equals the SHA-512 digest
     * of a leading slice of ocr310Data, and a mismatch does nothing. Input too short for the slice
     * throws inside Util.subArray or Util.concat and is reported through e.
     */
    @Override
    public void PritanexPassport_loadFW(long token, RemotePritanexException e, byte[] ocr310Data, byte[] ocr310eData, byte[] password) throws RemoteException {
        synchronized (PritanexBase.instance) {
            try {
                // The slice is taken with Util.subArray(ocr310Data, 0, 30), so only the start of
                // the first image affects the expected password.
                byte[] hash = Util.concat(new byte[0], Util.subArray(ocr310Data,0,30));
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-512");
                    digest.update(hash);
                    hash = digest.digest();
                } catch (NoSuchAlgorithmException ignored) { }
                // Only a matching password reaches the passport module; a missing module is
                // reported as not supported.
                if (Util.compareArrays(password, hash)) {
                    PassportAccessOcr310 passport = PassportAccessOcr310.getInstance();
                    if (passport != null) {
                        passport.upgradeFirmware(ocr310Data,ocr310eData);
                    } else {
                        throw new PritanexFunctionNotSupportedException();
                    }
                }
            } catch (Throwable t) {
                e.setThrowable(t);
            }
        }
    }
    /**
     * Reads the passport reader firmware version without a token check; empty string on failure or
     * when the module is missing.
     */
    @Override
    public String PritanexPassport_getFWVersion(long token, RemotePritanexException remotePritanexException) throws RemoteException{
        synchronized (PritanexBase.instance) {
            String result = "";
            try {
                PassportAccessOcr310 passport = PassportAccessOcr310.getInstance();
                if (passport != null) {
                    result = passport.getFirmwareVersion();
                } else {
                    throw new PritanexFunctionNotSupportedException();
                }
            } catch (Throwable t) {
                remotePritanexException.setThrowable(t);
            }
            return result;
        }
    }
}
