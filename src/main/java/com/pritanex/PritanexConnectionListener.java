/*
 * Two argument-free callbacks, one for each change in connection state.
 */
package com.pritanex;

/**
 * Your class must implement this interface in order to be told when the Pritanex connects or
 * disconnects.
 */
public interface PritanexConnectionListener {

	public void pritanexConnectedEvent();

	public void pritanexDisconnectedEvent();
}
