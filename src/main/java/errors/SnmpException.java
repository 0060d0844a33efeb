/*
 * Exception carrying an SNMP-style error code and error index; constructors default the index to 0
 * and build the message from the numbers when none is given.
 */
package errors;

public final class SnmpException extends Exception {
    public int errorCode;
    public int errorIndex;

    public SnmpException(int errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
        this.errorIndex = 0;
    }

    public SnmpException(int errorCode, int errorIndex) {
        super(errorCode + ", " + errorIndex);
        this.errorCode = errorCode;
        this.errorIndex = errorIndex;
    }

    public SnmpException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorIndex = 0;
    }

    public SnmpException(int errorCode, int errorIndex, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorIndex = errorIndex;
    }

    /**
     * Fixes the error code at 114 and keeps the given index and message.
     */
    public SnmpException(int errorIndex, String message, byte ignored) {
        this(114, errorIndex, message);
    }
}
