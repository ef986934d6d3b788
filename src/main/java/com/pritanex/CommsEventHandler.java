package com.pritanex;

import java.util.Vector;

/**
 * Collects connect, disconnect and status events from any thread, then runs the callbacks on one
 * dispatcher thread with no lock held, so a slow callback never blocks the producers.
 */
abstract class CommsEventHandler
{
    private volatile boolean dispatcherThreadRunning = true;
    private volatile boolean connectEventPending = false;
    private volatile boolean disconnectEventPending = false;
    private final Vector<byte[]> statusPacketsPending = new Vector<byte[]>();

    private final Thread dispatcherThread = new Thread("CommsEventHandler.dispatcherThread")
    {
        public void run()
        {
            while(dispatcherThreadRunning)
            {
                //get any pending events so that we can call them outside of syncronization
                Vector<byte[]> localStatusPacketsPending;
                boolean localConnectPending;
                boolean localDisconnectPending;

                synchronized(CommsEventHandler.this)
                {
                    // Taking a snapshot and clearing it under the lock means each event is
                    // delivered at most once. Events that arrive during the callbacks are kept for
                    // the next pass.
                    localConnectPending = connectEventPending;
                    connectEventPending = false;

                    localDisconnectPending = disconnectEventPending;
                    disconnectEventPending = false;

                    //copy out the vector of packets, so that if another comes in the API won't block waiting for the callback
                    localStatusPacketsPending = new Vector<byte[]>(statusPacketsPending.size());
                    for(int i = 0; i < statusPacketsPending.size(); ++i)
                    {
                        localStatusPacketsPending.add(statusPacketsPending.elementAt(i));
                    }
                    statusPacketsPending.removeAllElements();
                }

                //todo - we need to coalesce sequential connect / disconnects so that the number of calls match.
                //this probably needs to be done in the original queue.

                //we need to call the connect/disconnect events first because those are the big deals - if we lock up the callbacks for awhile
                //we want this to affect the least time critical of the three.

                if(localDisconnectPending)
                {
                    // Disconnect runs before connect. After a disconnect followed by a connect in
                    // the same pass, the listener therefore ends up in the connected state.
                    disconnectedEventCallback();
                }

                if(localConnectPending)
                {
                    connectedEventCallback();
                }

                if((localStatusPacketsPending != null) && (localStatusPacketsPending.isEmpty() == false))
                {
                    statusPacketCallback(localStatusPacketsPending);
                }

                waitForPendingEvent();
            }
        }
    };

    public CommsEventHandler()
    {
        dispatcherThread.start();
    }

    public void dispose()
    {
        dispatcherThreadRunning = false;
        dispatcherThread.interrupt();

        try
        {
            // Waits at most 100 ms. A callback that is still running can keep the thread alive
            // after this returns.
            dispatcherThread.join(100);
        }
        catch (InterruptedException ignore) { }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    ////// Methods called from other threads

    //when enqueuing these commands, you must hold the synch lock from the time you verify consistent state
    //to the time the event is enqueued.  We don't really care what order all the enqueue calls happen in, as
    //long as they are valid and you hold the lock through enqueue

    public synchronized void enqueueConnect()
    {
        connectEventPending = true;
        // Statuses queued before a connect are discarded so they are not delivered as if they came
        // from the new connection.
        statusPacketsPending.removeAllElements();

        notifyAll();
    }

    public synchronized void enqueueDisconnect()
    {
        disconnectEventPending = true;
        // A disconnect cancels a connect that has not yet been dispatched.
        connectEventPending = false;
        statusPacketsPending.removeAllElements();

        notifyAll();
    }

    public synchronized void enqueueStatus(byte packet[])
    {
        //we don't care if the connection state has changed - if we get packets it implies
        //there is necessarily a connection.  It certainly may be the case that statuses (or other data?)
        //comes in before connect(), but we can't just throw that information away.

        //if we have statuses in the queue, and this one is redundant, just discard it and return immediately.
        if(statusPacketsPending.isEmpty() == false)
        {
            byte[] lastStatus = statusPacketsPending.lastElement();
            if(Util.compareArrays(packet, lastStatus) == true)
            {
                return;
            }
        }

        statusPacketsPending.add(packet);

        notifyAll();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ////// Methods called from the dispatcher thread

    private synchronized boolean isEventPending()
    {
        return (connectEventPending || disconnectEventPending || (statusPacketsPending.size() > 0));
    }

    //this call holds a lock while checking if an event is pending - so it won't miss a notification.
    private synchronized void waitForPendingEvent()
    {
        // Checking and waiting under the same lock means an event queued between the check and
        // wait() cannot be missed. An interrupt, as sent by dispose(), ends the wait so the loop
        // can exit.
        if(isEventPending() == false)
        {
            try
            {
                //this call will release the lock
                wait();
            }
            catch(InterruptedException ignore)
            {
            }
        }
    }

    protected abstract void connectedEventCallback();
    protected abstract void disconnectedEventCallback();
    protected abstract void statusPacketCallback(Vector<byte[]> packets);
}
