package com.pritanex;

/**
 * Thrown when exchanging data with a smartcard fails because the waiting time between the terminal
 * and the smartcard was exceeded.
 */
public class PritanexSmartcardWaitingTimeExceededException extends PritanexSmartcardException {

    /** Auto-generated serial version uid */
    private static final long serialVersionUID = 2416725418718087218L;

    /** Instantiates a new PritanexSmartcardWaitingTimeExceededException  */
    public PritanexSmartcardWaitingTimeExceededException() {
        // The message is fixed; this exception carries no details of the exchange that timed out.
        super("Card waiting time exceeded");
    }
}
