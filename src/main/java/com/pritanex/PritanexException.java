/*
 * Checked root of the Pritanex exceptions; the subclasses here pass fixed messages through its
 * String constructor.
 */
package com.pritanex;

/**
 * Base of the checked Pritanex exceptions; RemotePritanexException carries them across the
 * service boundary by class name and message.
 */
public class PritanexException extends Exception {

	private static final long serialVersionUID = 4510380427916522813L;

	public PritanexException() {
		super();
	}

	public PritanexException(String msg) {
		super(msg);
	}
}
