/*
 * Checked exception that always carries the fixed message given below and no cause.
 */
package com.pritanex;

/**
 * Exception used when the Pritanex service cannot be bound.
 */
public class PritanexDriverNotInstalledException extends PritanexException {

	private static final long serialVersionUID = 6013587246208133719L;

	public PritanexDriverNotInstalledException() {
		super("Pritanex driver is not installed");
	}
}
