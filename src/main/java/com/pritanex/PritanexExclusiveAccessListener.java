/*
 * The queued and lost events carry an application title as a string; the acquired event carries
 * nothing.
 */
package com.pritanex;

/**
 * Your class must implement this interface in order to be told when this application gains,
 * waits for or loses exclusive access to the Pritanex.
 */
public interface PritanexExclusiveAccessListener {

	public void pritanexAcquiredExclusiveAccessEvent();

	public void pritanexExclusiveAccessQueuedEvent(String applicationTitle);

	public void pritanexLostExclusiveAccessEvent(String applicationTitle);
}
