/*
 * Connects a BaseTransport to a TCP host and port by retrying short connect attempts until an
 * overall deadline, then stores the socket's streams in the inherited output and input fields.
 * Each blocking step runs on its own helper thread, which the caller joins at once.
 * SocketConnectThread fills socket, WriteThread and ReadThread use output and input, and a
 * HostPingThread probe or an SnmpClient query decides reachability before every write. flush sends
 * at most one queued DataBlock per call through write, and disconnect sends an empty write before
 * closing the streams and socket.
 */
package app.transport;

import android.os.Build;

import jpos.connection.BaseTransport;
import jpos.connection.DataBlock;
import jpos.connection.Message;
import jpos.connection.JposException;
import app.diag.SnmpClient;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketConnection extends BaseTransport {

    public Socket socket = null;

    public SocketConnection(String name, String address, int portNumber, int connectTimeout) throws JposException {

        super();

        this.address = address;
        this.port = portNumber;
        InetSocketAddress sockAddr = new InetSocketAddress(this.address, this.port);

        // The overall connect budget is at least 1000 ms; any smaller value, including zero or
        // negative, is raised to 1000.
        if (connectTimeout <= 1000) {
            connectTimeout = 1000;
        }

        int timeout = 200;
        long deadline = System.currentTimeMillis() + connectTimeout;
        boolean ok = false;
        int attempt = 0;

        // retry with growing per-attempt timeouts until the overall deadline
        do {
            // Per-attempt timeouts run 200, 300, 500 and 1000 ms, then grow by 1000 ms each time,
            // and each is cut to the time left. Example with connectTimeout 1500, where every
            // attempt uses its full timeout: 200 plus a 100 ms pause, then 300 plus 100, then 500
            // plus 100 (1300 ms elapsed). The fourth attempt is cut to 200, and the loop ends at
            // 1600 ms.
            if (attempt != 0) {
                if(attempt == 1) {
                    timeout = 300;
                } else if(attempt == 2) {
                    timeout = 500;
                } else if(attempt == 3) {
                    timeout = 1000;
                } else {
                    timeout += 1000;
                }
            }

            long remaining = deadline - System.currentTimeMillis();
            if (remaining > 0 && timeout > remaining) {
                timeout = (int) remaining;
            }

            SocketConnectThread thread = new SocketConnectThread(this, sockAddr, timeout);
            thread.start();

            try {
                // The constructor waits for each attempt to finish before it reads
                // thread.connected and decides whether to retry.
                thread.join();
            } catch (InterruptedException e) {
            }

            ok = thread.connected;

            attempt++;

            if(ok)
                break;

            try {
                Thread.sleep(100);
            } catch (Exception ee) {
            }

        } while (System.currentTimeMillis() < deadline);

        if (!ok) {
            throw new JposException("Can not open the device");
        }

        try {
            // Reads on the connected socket time out after 4000 ms. output is a PrintStream
            // without autoflush, so WriteThread flushes it explicitly.
            this.socket.setSoTimeout(4000);
            this.output = new PrintStream(this.socket.getOutputStream(), false);
            this.input = this.socket.getInputStream();
        } catch (Exception e) {
            throw new JposException("Can not open the device");
        }

        deviceName = name;
        deviceId = 6;
    }

    @Override
    public final void flush() throws JposException {
        Message m = state.poll();
        if (m != null) {
            byte[] data = ((DataBlock) m.payload).data;

            try {
                write(data);
            } catch (Exception e) {
                throw new JposException(1009);
            }
        }
    }

    /**
     * Every write, including the empty one from disconnect, first checks that the host answers. It
     * then sends data on a WriteThread and waits for it. An unreachable host, or a write that did
     * not complete, raises a JposException.
     */
    public final void write(byte[] data) throws JposException {

        boolean reachable = false;

        // emulators skip the reachability check
        if ("sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)) {
            reachable = true;
        } else {
            // Flag 8 selects an SNMP query; otherwise InetAddress.isReachable probes on
            // HostPingThread decide reachability.
            if ((this.flags & 8) != 0) {
                SnmpClient snmp = new SnmpClient();
                int cnt = 0, ret = -1, timeout;
                long deadline = System.currentTimeMillis() + 4000L;

                do {
                    // The SNMP queries share a 4000 ms budget. The first three are capped at 200,
                    // 500 and 1000 ms, and later ones get all the remaining time. The loop stops
                    // on the first result other than -1, or when time runs out. The host counts as
                    // reachable only when that result is 2.
                    timeout = (int) (deadline - System.currentTimeMillis());
                    if (timeout > 0) {
                        if (cnt == 0) {
                            if (timeout > 200) {
                                timeout = 200;
                            }
                        } else if (cnt == 1) {
                            if (timeout > 500) {
                                timeout = 500;
                            }
                        } else if (cnt == 2) {
                            if (timeout > 1000) {
                                timeout = 1000;
                            }
                        }

                        ret = snmp.snmpGet(1, this.address, "public", timeout);
                    } else {
                        break;
                    }

                    if (ret != -1) {
                        break;
                    }

                    cnt++;
                } while (true);

                if (2 == ret) {
                    reachable = true;
                }
            } else {
                HostPingThread thread;
                // Ping probes also share a 4000 ms budget. Their timeouts run 500, 500, 1000,
                // 2000, 3000 ms, and the value is raised only while it is below 4000. A 100 ms
                // pause follows each miss.
                int cnt = 0, timeout = 500;
                long deadline = System.currentTimeMillis() + 4000L;

                do {
                    thread = new HostPingThread(this.address, timeout);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                    }
                    reachable = thread.reachable;

                    if (cnt == 0) {
                        timeout = 500;
                    } else if (cnt == 1) {
                        timeout = 1000;
                    } else {
                        if (timeout < 4000) {
                            timeout += 1000;
                        }
                    }

                    if(reachable)
                        break;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e1) {
                    }

                    cnt++;

                } while (System.currentTimeMillis() < deadline);
            }
        }

        if (!reachable) {
            throw new JposException("Can not connect the device");
        }

        WriteThread writeThread = new WriteThread(this, data);
        writeThread.start();

        try {
            writeThread.join();
        } catch (InterruptedException e) {
        }

        if (!writeThread.success) {
            throw new JposException(1009);
        }
    }

    @Override
    public final int readRaw(byte data[], int size) throws JposException {

        // The read runs on a ReadThread and returns the count it reports; a stream error leaves
        // done false and becomes JposException 1009.
        ReadThread readThread = new ReadThread(this, data, size);
        readThread.start();

        try {
            readThread.join();
        } catch (InterruptedException e) {
        }

        if (!readThread.done) {
            throw new JposException(1009);
        }

        return readThread.count;
    }

    @Override
    public final int writeRaw(byte data[], int size) throws JposException {
        return readRaw(data, size);
    }

    @Override
    public final void disconnect() {
        // The empty write still runs the full reachability check, so disconnect can spend several
        // seconds probing. A failure there is only logged, and the closes still run.
        byte NUL[] = {};
        try {
            write(NUL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            input.close();
            output.close();
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
