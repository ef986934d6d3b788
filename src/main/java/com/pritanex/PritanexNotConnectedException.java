package com.pritanex;

/**
 * Thrown when the reader is not connected.
 * 
 */
public class PritanexNotConnectedException extends PritanexException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -3471983746836567648L;
	public PritanexNotConnectedException() {
		super("Pritanex Not Connected");
	}
}
