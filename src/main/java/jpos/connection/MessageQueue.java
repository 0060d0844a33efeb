package jpos.connection;

import java.util.Vector;

/**
 * Unbounded FIFO of messages; take blocks until put supplies one.
 */
public final class MessageQueue {
    /**
     * Vector of items (messages)
     */
	  public Vector items = null;
    /**
     * Number of messages in the queue
     */
    public int size = 0;

    /**
     * Method put :
     * <p/>
     * adds a message at the end of the queue. notify waiting threads.
     *
     * @param message
     *            Message
     */
    public synchronized final void put(Message message) {
        items.addElement(message);
        // size must move with items, since take waits on size rather than on the Vector.
        size++;
        // A single notify wakes one waiting consumer per message put.
        notify();
    }
    /**
     * Removes and returns the first message, or null when the queue is empty; never waits.
     */
    public synchronized final Message poll() {
        if (size == 0) {
            return null;
        }
        size--;
        return (Message) items.remove(0);
    }
    /**
     * Method take :
     * <p/>
     * Removes the first message of the queue. While the queue is empty, wait until someone calls notify()
     * <p/>
     * Returns : Message
     */
    public final Message take() {

        Message message;
        synchronized(this){
            while(size == 0){
                try{
                    // Interrupts are swallowed and the wait resumes, so take cannot be cancelled
                    // by interrupting the thread.
                    wait();
                }catch(InterruptedException e) {
                    // keep waiting
                }
            }
            message = (Message) items.firstElement();

            // Re-entering the monitor this thread already holds; it adds no extra exclusion.
            synchronized(this) {
                if (size > 0) {
                    items.removeElementAt(0);
                    items.trimToSize();
                    size--;
                }
            }
        }
        return message;

    }
    /**
     * Method MessageQueue :
     * <p/>
     * constructor
     */
    public MessageQueue()
    {
        super();
        items= new Vector(0);
        size = 0;
    }


}
