/*
 * Drives a USB device that has a single interface through bulk transfers as a BaseTransport. The
 * constructor picks the interface's bulk IN and OUT endpoints, requests permission when needed,
 * opens the device into the inherited usbConnection field and claims the interface. Every later
 * read and write claims the interface again, with force, before its transfer. flush sends at most
 * one queued DataBlock per call through writeBulk, and readRaw reads one packet within
 * readTimeout. disconnect makes an empty write before releasing the interface and closing the
 * connection.
 */
package app.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import jpos.connection.BaseTransport;
import jpos.connection.DataBlock;
import jpos.connection.Message;
import jpos.connection.JposException;

public final class UsbConnection extends BaseTransport {

    /**
     * All timeouts are in milliseconds. writeTimeout applies to each bulk OUT transfer and is
     * doubled above 3072 bytes. readTimeout applies to readRaw, and permissionTimeout bounds the
     * wait in requestPermission.
     */
    public int writeTimeout = 8000;
    public int readTimeout = 500;
    public long permissionTimeout = 30000;

    public UsbManager usbManager;
    public UsbEndpoint outEndpoint = null;
    public UsbEndpoint inEndpoint = null;
    public UsbDevice device = null;
    public UsbInterface usbInterface = null;
    public Context context;

    /**
     * Created once per connection, so UsbPermissionReceiver can unregister exactly this registered
     * object.
     */
    public final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);

    public UsbConnection(String name, Context context, UsbDevice device) throws JposException {

        super();

        try {

            inEndpoint = null;
            outEndpoint = null;
            this.context = context;
            this.device = device;

            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                throw new JposException("Can not open the device");
            }

            // Only devices with exactly one interface are accepted. Non-bulk endpoints are
            // ignored, and if several bulk endpoints share a direction, the last one scanned is
            // kept.
            if (device.getInterfaceCount() != 1) {
                throw new JposException("Can not open the device");
            }

            usbInterface = device.getInterface(0);
            if (usbInterface.getEndpointCount() <= 0) {
                throw new JposException("Can not open the device");
            }

            for (int ii = 0; ii < usbInterface.getEndpointCount(); ii++) {
                UsbEndpoint ep = usbInterface.getEndpoint(ii);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = ep;
                    } else {
                        outEndpoint = ep;
                    }
                }
            }

            if (inEndpoint == null || outEndpoint == null) {
                throw new JposException("Can not open the device");
            }

            // The returned flag is not checked here. If permission is still missing, a null from
            // openDevice and any exception both end in the same 'Can not open the device' error.
            requestPermission(device);

            usbConnection = usbManager.openDevice(this.device);
            if (usbConnection == null) {
                throw new JposException("Can not open the device");
            }
            usbConnection.claimInterface(usbInterface, false);
        } catch (Exception e) {
            // Every failure is rethrown with one message, including the JposExceptions thrown
            // above and any runtime exception, so callers cannot tell the causes apart.
            throw new JposException("Can not open the device");
        }

        deviceName = name;
        deviceId = 2;
    }

    @Override
    public final void flush() throws JposException {
        Message m = state.poll();
        if (m != null) {
            byte[] data = ((DataBlock) m.payload).data;
            try {
                writeBulk(data);
            } catch (Exception e) {
                throw new JposException(1009);
            }
        }
    }

    @Override
    public final int readRaw(byte data[], int size) throws JposException {
        return readBulk(data, size, readTimeout);
    }

    @Override
    public final int writeRaw(byte data[], int size) throws JposException {
        return readBulk(data, size, 1);
    }

    @Override
    public final void disconnect() {
        // writeBulk never calls bulkTransfer for zero bytes, because its loop needs remainLength
        // above zero; this empty write only claims the interface again.
        byte NUL[] = {};
        try {
            writeBulk(NUL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches endpoints by object identity across all of the device's interfaces and returns null
     * when none matches.
     */
    public final UsbInterface findInterface(UsbEndpoint ep) {
        for (int i = 0; i < device.getInterfaceCount(); i++){
            for(int j = 0; j < device.getInterface(i).getEndpointCount(); j++){
                if(device.getInterface(i).getEndpoint(j) == ep) {
                    return device.getInterface(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns true at once when permission is already held. Otherwise it registers the receiver
     * for the permission action, starts the system request and polls hasPermission every 100 ms on
     * the calling thread until permission is granted or permissionTimeout passes. A denial is not
     * seen by this loop, so it waits out the full timeout before returning false.
     */
    public final boolean requestPermission(UsbDevice device) {

        boolean hasPermission = false;

        if (!usbManager.hasPermission(device)) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                context, 0, new Intent("com.norvazo.port.android.USB_PERMISSION"), 0
            );

            IntentFilter filter = new IntentFilter("com.norvazo.port.android.USB_PERMISSION");
            context.registerReceiver(permissionReceiver, filter);

            usbManager.requestPermission(device, permissionIntent);

            // poll until the user answers the permission dialog or the timeout passes
            long startTime = System.currentTimeMillis();
            while (!usbManager.hasPermission(device)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if ((System.currentTimeMillis() - startTime) >= permissionTimeout) {
                    break;
                }
            }

            hasPermission = usbManager.hasPermission(device);
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Reads a single bulk packet of at most the endpoint's max packet size and copies min(size,
     * received) bytes into data. A negative bulkTransfer result yields 0. Example: with packet
     * size 64, 20 bytes received and size 10, the first 10 bytes are copied and 10 is returned.
     */
    public final int readBulk(byte[] data, int size, int timeout) throws JposException {

        int length = 0;

        try {

            UsbInterface iface = findInterface(inEndpoint);
            if (!usbConnection.claimInterface(iface, true)) {
                throw new JposException(1009);
            }

            int packetSize = inEndpoint.getMaxPacketSize();
            byte[] rcvData = new byte[packetSize];
            int ret = usbConnection.bulkTransfer(inEndpoint, rcvData, packetSize, timeout);

            length = size < ret ? size : ret;

            if (length > 0) {
                for (int i = 0; i < length; i++)
                    data[i] = rcvData[i];
            } else {
                length = 0;
            }
        } catch (Exception ex) {
            throw new JposException(1009);
        }

        return length;
    }

    /**
     * Sends the whole array, calling bulkTransfer again from offset wrote until every byte is
     * accepted. Each pass copies the remaining tail into a fresh chunk, so a short transfer
     * continues where it stopped. A negative result aborts with 'Write Fail'. Example: 5000 bytes
     * gets a 16000 ms timeout per transfer; if the first pass takes 4096 bytes, the second sends
     * the last 904.
     */
    public final void writeBulk(byte[] data) throws JposException, InterruptedException {

        UsbInterface iface = findInterface(outEndpoint);
        if (!usbConnection.claimInterface(iface, true)) {
            throw new JposException("Can not connect the device");
        }

        int wrote = 0, remainLength = data.length;
        // large payloads get twice the write timeout
        int timeout = remainLength > 3072 ? (writeTimeout << 1) : writeTimeout;

        while (remainLength > 0) {
            int len = remainLength;
            byte chunk[] = new byte[len];
            System.arraycopy(data, wrote, chunk, 0, len);
            int writeBytes = usbConnection.bulkTransfer(outEndpoint, chunk, chunk.length, timeout);
            if (writeBytes < 0) {
                throw new JposException("Write Fail");
            }

            wrote += writeBytes;
            remainLength -= writeBytes;
            Thread.sleep(2);
        }
    }
}
