package com.pritanex;

/**
 * Thrown when exclusive access to the Pritanex has not been acquired.
 * 
 */

public class PritanexNoExclusiveAccessException extends PritanexException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible as long as the class shape
	 * stays the same.
	 */
	private static final long serialVersionUID = 7842921507599227449L;
	public PritanexNoExclusiveAccessException() {
		super("Exclusive access to Pritanex has not been acquired.");
	}
}
