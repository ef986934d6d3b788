package com.pritanex;

/**
 * Exception used when IO between Pritanex Unit and Smart card fails.
 */
public class PritanexIOException extends PritanexException {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible as long as the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -8172223357624188566L;

	/**
     * Constructs PritanexIOException using a default message
     */
    public PritanexIOException() {
        super("IO Exception");
    }

    /**
     * Constructs PritanexIOException using a proprietary message
     * @param msg the message used
     */
    public PritanexIOException(String msg) {
        // Lets the thrower describe the specific IO failure instead of the default message.
        super(msg);
    }
}
