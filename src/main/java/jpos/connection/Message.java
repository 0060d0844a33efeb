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

        this.payload = payload;
    }
}
