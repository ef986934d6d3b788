/*
 * Marks the case of no card being present, with no message.
 */
package com.pritanex;

public class PritanexSmartcardNoCardPresentException extends PritanexException 
{
	private static final long serialVersionUID = -6482194498937422667L;
}
