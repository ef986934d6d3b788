/*
 * Checked exception with the fixed message "Card collision"; it names neither the cards nor how
 * many answered.
 */
package com.pritanex;

/**
 * Exception used when more than one card answers in the reader's field.
 */
public class PritanexProxcardCollisionException extends PritanexException {

	private static final long serialVersionUID = 2839176502318469730L;

	public PritanexProxcardCollisionException() {
		super("Card collision");
	}
}
