/*
 * Each button has one callback, called with true on press and false on release.
 */
package com.pritanex;

/**
 * Your class must implement this interface in order to recieve the Pritanex's button presses and
 * releases.
 */
public interface PritanexButtonListener {

	public void pritanexLeftButtonEvent(boolean pressed);

	public void pritanexRightButtonEvent(boolean pressed);
}
