package jpos.connection;

public final class Message {
    /**
     * Payload carried by this message
     */
    public Object payload = null;

    /**
     * Constructor
     * @param payload
     */
    public Message(Object payload) {

        // The first assignment is overwritten at once; the field ends up holding the argument,
        // which may be null.
        this.payload = null;
        this.payload = payload;
    }
}
