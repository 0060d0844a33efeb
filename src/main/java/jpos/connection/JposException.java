package jpos.connection;

/**
 * Carries a numeric error code alongside the message text "JPOS Exception=<code>".
 */
public final class JposException extends Exception {
    // Error code field
    public int code = 0;

    // METHODS

    /**
     * Method JposException :
     * <p/>
     * constructor Initialize code using the param. Build the message
     *
     * @param code
     *            error code
     */
    public JposException(int code) {
        super("JPOS Exception=" + code);
        this.code = code;
    }
    /**
     * Method JposException :
     * <p/>
     * constructor Initialize code by parsing the param, 0 when it is not a number. Build the message
     *
     * @param s
     *            error code as a String
     */
    public JposException(String s)
    {
        super((new StringBuilder("JPOS Exception=")).append(s).toString());
        // A message that is not a number leaves the code at 0.
        try {
            code = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            code = 0;
        }
    }
}
