package com.pritanex;

/**
 * Indicates that no card is in the field when initiating an exchange with it
 */
public class PritanexProxcardNoCardInFieldException extends PritanexException
{

/**
 * Fixed so serialized forms stay compatible.
 */
private static final long serialVersionUID = 5628789987956481747L;

    public PritanexProxcardNoCardInFieldException()
    {
        super("No card in field");
    }

    public PritanexProxcardNoCardInFieldException(String detailMessage)
    {
        super(detailMessage);
    }

}
