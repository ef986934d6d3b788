/*
 * Unchecked, so any call can throw it without declaring it; its message is always the same fixed
 * text.
 */
package com.pritanex;

/**
 * Thrown when a blocking Pritanex call is made on the main (event dispatch) thread.
 */
public class PritanexEventDispatchException extends RuntimeException {

	private static final long serialVersionUID = -5307462319548812047L;

	public PritanexEventDispatchException() {
		super("Pritanex API must not be called on the main thread");
	}
}
