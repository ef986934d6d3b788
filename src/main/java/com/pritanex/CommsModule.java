package com.pritanex;

import android.content.Context;

import java.util.Vector;

/**
 * Base class for one transport. Each instance is identified by its selector target, and the
 * arbitrator's selector decides which transport's events are passed on.
 */
public abstract class CommsModule
{
    public abstract boolean isConnected();

    ///assumes data is a single, contiguous Pritanex message.
    ///does not add framing - only safe to use in places where you know framing is already applied
    protected abstract void sendImpl(byte ... data) throws PritanexNotConnectedException;
    protected abstract void closeImpl();
    protected abstract void pauseImpl();
    protected abstract void resumeImpl();

    private final String name;
    private final int target;

    private final CommsArbitrator arbitrator;
    CommsModule(Context context, CommsArbitrator newArbitrator, int selectorTarget, String name)
    {
        this.name = name;
        this.arbitrator = newArbitrator;
        this.target = selectorTarget;
    }

    // process an event from underlying comm mechanism if this comm is selected || any comm is AUTO detected at the moment
    public synchronized void issueConnectedEvent()
    {
        CommsSelector currentSelector = arbitrator.commsSelector;

        //if we are in automatic mode (-1), and this is the first connected event found, we should pause all the other modules, because this
        //is the first one we found.
        if(currentSelector.getSelector() == -1)
        {
            arbitrator.pauseInstancesOtherThan(target);
            arbitrator.commsSelector.setSelector(target);
        }

        //if this communications was just found, or this instance's connected event was requested, issue the connected event
        if(currentSelector.getSelector() == target)
        {
            arbitrator.issueConnectedEvent();
        }
    }



    // process an event from underlying comm mechanism if this comm is selected
    public synchronized void issueDisconnectedEvent()
    {
        CommsSelector currentSelector = arbitrator.commsSelector;
        if(currentSelector.getSelector() == target)
        {
            arbitrator.issueDisconnectedEvent();
            arbitrator.commsSelector.setSelector(-1);
            arbitrator.resumeInstances();
        }
    }

    // process an event from underlying comm mechanism if this comm is selected
    void commsStatusReceivedEvent(Vector<byte[]> statusPacketsPending)
    {
        CommsSelector currentSelector = arbitrator.commsSelector;
        // Status packets from a module that is not selected are dropped.
        if(currentSelector.getSelector() == target)
        {
            arbitrator.eventHandler.statusPacketCallback(statusPacketsPending);
        }
    }
}
