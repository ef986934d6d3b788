package com.pritanex;

/**
 * Thrown when the pritanex driver is not open.
 */

public class PritanexNotOpenException extends RuntimeException {
	private static final long serialVersionUID = 4551987779811931032L;
	public PritanexNotOpenException() {
		super("The pritanex driver is not open");
	}
}
