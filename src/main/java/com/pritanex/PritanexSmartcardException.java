/*
 * Signals a smartcard failure as a PritanexException, with an optional message passed to its
 * superclass.
 */
package com.pritanex;

public class PritanexSmartcardException extends PritanexException 
{
	private static final long serialVersionUID = -134810145330098873L;

	public PritanexSmartcardException()
    {
    }
    
    public PritanexSmartcardException(String message)
    {
    	super(message);
    }
}
