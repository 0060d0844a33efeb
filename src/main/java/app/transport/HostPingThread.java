/*
 * Resolves a host and tests whether it answers within timeout milliseconds on a separate thread,
 * leaving the answer in the volatile reachable field for a caller that joins the thread; any
 * resolution or network exception leaves reachable false.
 */
package app.transport;

import java.net.InetAddress;

public final class HostPingThread extends Thread {

    public int timeout;
    public String address;
    public volatile boolean reachable;

    public HostPingThread(String address, int timeout) {
        super();
        this.address = address;
        this.timeout = timeout;
        this.reachable = false;
    }

    @Override
    public final void run() {
        try {
            InetAddress inet = InetAddress.getByName(this.address);
            reachable = inet.isReachable(timeout);
        } catch (Exception e) {
            reachable = false;
        }
    }
}
