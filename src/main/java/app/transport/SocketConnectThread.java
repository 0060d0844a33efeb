/*
 * Makes one TCP connect attempt with a timeout on a worker thread, storing the new Socket directly
 * in the owner's socket field and reporting the outcome through the volatile connected flag. The
 * owner's socket is cleared first, so after a failed attempt it holds either an unconnected Socket
 * or null.
 */
package app.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketConnectThread extends Thread {

    public InetSocketAddress address;
    public int timeout;
    public SocketConnection owner;
    public volatile boolean connected;

    public SocketConnectThread(SocketConnection owner, InetSocketAddress address, int timeout) {
        super();
        this.owner = owner;
        this.address = address;
        this.timeout = timeout;
        this.connected = false;
    }

    @Override
    public final void run() {

        this.owner.socket = null;

        try {
            this.owner.socket = new Socket();
            this.owner.socket.connect(address, timeout);
            this.connected = true;
        } catch (IOException e) {
            this.connected = false;
        }
    }
}
