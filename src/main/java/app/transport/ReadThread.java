/*
 * Performs one non-blocking read from a SocketConnection's input stream on a worker thread. It
 * copies at most length bytes of what available() reports into buffer, then sets count and done
 * for the caller that joins it. done is true after a completed pass, even one that read nothing,
 * and false only when the stream throws.
 */
package app.transport;

import java.io.IOException;

public final class ReadThread extends Thread {

    public byte[] buffer;
    public int length;
    public volatile boolean done;
    public int count;
    public SocketConnection owner;

    public ReadThread(SocketConnection owner, byte[] data, int size) {
        super();
        this.owner = owner;
        this.buffer = data;
        this.length = size;
        this.done = false;
        this.count = 0;
    }

    @Override
    public final void run() {

        this.count = 0;

        try {

            int availSize = owner.input.available();
            this.count = availSize;

            if (owner.input.available() > 0) {
                if (this.length < availSize) {
                    availSize = this.length;
                }

                for (int i = 0; i < availSize; i++) {
                    buffer[i] = (byte) owner.input.read();
                }

                this.count = availSize;
            }

            this.done = true;
        } catch (IOException ex) {
            this.done = false;
        }
    }
}
