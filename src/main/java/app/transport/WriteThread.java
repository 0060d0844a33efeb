/*
 * Writes a byte array to a SocketConnection's output stream on a worker thread and flushes it,
 * then after a 2 ms pause records the input stream's available() count. success becomes true only
 * when the write, the flush and the available() call all complete. Any IOException leaves it false
 * for the caller that joins the thread.
 */
package app.transport;

import java.io.IOException;

public final class WriteThread extends Thread {

    public byte[] data;
    public volatile boolean success;
    public int available;
    public SocketConnection owner;

    public WriteThread(SocketConnection owner, byte[] data) {
        super();
        this.owner = owner;
        this.data = data;
        this.success = false;
        this.available = 0;
    }

    @Override
    public final void run() {

        this.available = 0;

        try {
            owner.output.write(data, 0, data.length);
            owner.output.flush();
        } catch (IOException ex) {
            success = false;
            return;
        }

        try {
            Thread.sleep(2);
        } catch (Exception e) {

        }

        try {
            available = owner.input.available();
            success = true;
            return;
        } catch (IOException ex) {

        }

        success = false;
    }
}
