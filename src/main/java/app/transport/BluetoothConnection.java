/*
 * Opens an RFCOMM socket to a Bluetooth device by address and exposes it as a BaseTransport that
 * sends queued message data and reads whatever bytes the stream reports as available. The
 * constructor connects and stores the socket's streams in the inherited output and input fields.
 * flush, readRaw, write and disconnect all use those fields afterwards, so they rely on a
 * constructor that returned normally. flush takes at most one queued message from state per call
 * and sends its DataBlock bytes through write.
 */
package app.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import jpos.connection.BaseTransport;
import jpos.connection.DataBlock;
import jpos.connection.Message;
import jpos.connection.JposException;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothConnection extends BaseTransport {

    public static final UUID BT_UUID = UUID.fromString("");

    /**
     * Created in the constructor, which closes it again if any step fails; disconnect closes it
     * after both streams.
     */
    public BluetoothSocket socket = null;

    public BluetoothConnection(String name, String address, boolean insecure) throws JposException {

        super();

        try {

            this.address = address;

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = btAdapter.getRemoteDevice(this.address);

            // A running scan is stopped before the socket is created and connected.
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }

            if (insecure) {
                socket = device.createInsecureRfcommSocketToServiceRecord(BT_UUID);
            } else {
                socket = device.createRfcommSocketToServiceRecord(BT_UUID);
            }

            if (socket == null) {
                throw new JposException("Can not open the device.");
            }

            socket.connect();
            output = socket.getOutputStream();
            input = socket.getInputStream();
        } catch (Exception e) {
            // Any failure in the try block ends here, including the JposException for a null
            // socket. A socket that was already created is closed, and the thread pauses one
            // second. The error is then rethrown with the original exception's text, and
            // deviceName and deviceId stay unset.
            if (socket != null) {
                try {
                    socket.close();
                    Thread.sleep(1000);
                } catch (Exception e1) {
                }
            }
            throw new JposException(e.toString());
        }

        deviceName = name;
        deviceId = 7;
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

    @Override
    public final int readRaw(byte data[], int size) throws JposException {
        // p counts the bytes copied into data and is the return value. The outer loop polls
        // available() again after each batch and stops when it reports zero or p reaches size, so
        // it returns 0 at once when nothing is pending. Example: size 10, with 4 bytes reported
        // and then 0, returns 4.
        int p = 0, num;
        try {
            // keep reading while the stream reports data and the buffer has room
            do {
                num = input.available();
                if (input.available() > 0) {
                    int i = 0;
                    while (i < num && p < size) {
                        data[p++] = (byte) input.read();
                        i++;
                    }
                }
            } while (num != 0 && p < size);
        } catch (IOException e) {
            throw new JposException(1009);
        }
        return p;
    }

    @Override
    public final int writeRaw(byte data[], int size) throws JposException {
        return readRaw(data, size);
    }

    @Override
    public final void disconnect() {

        // Setting flag 1 sends an empty write first. Input, output and socket are then closed in
        // that order. The fields are nulled only when all three closes succeed, so after a failed
        // close a second call runs the closes again.
        if ((output != null) || (input != null)) {
            if (hasFlag((byte) 1)) {
                byte NUL[] = {};

                try {
                    write(NUL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                input.close();
                output.close();
                socket.close();

                output = null;
                input = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole array and flushes it, then pauses 2 ms before polling available().
     * IOException and InterruptedException propagate to the caller, and flush converts them to a
     * JposException with code 1009.
     */
    public final void write(final byte[] data) throws IOException, InterruptedException {

        output.write(data, 0, data.length);
        output.flush();
        Thread.sleep(2);
        input.available();
    }
}
