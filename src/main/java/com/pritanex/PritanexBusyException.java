/*
 * Checked exception that always carries the fixed message "Pritanex is busy" and no cause.
 */
package com.pritanex;

/**
 * Exception used when the Pritanex is busy with another operation or another module holds it.
 */
public class PritanexBusyException extends PritanexException {

	private static final long serialVersionUID = -2749314570263215098L;

	public PritanexBusyException() {
		super("Pritanex is busy");
	}
}
