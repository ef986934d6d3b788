package com.pritanex;

/**
 * Exception used when function is not supported by the Pritanex Unit
 */
public class PritanexFunctionNotSupportedException extends PritanexException {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible as long as the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -1479203616925867488L;

	/**
     * Constructs PritanexFunctionNotSupportedException using a default message
     */
    public PritanexFunctionNotSupportedException() {
        // Callers that need only the type of failure can rely on this fixed message.
        super("This function is not supported");
    }
}
