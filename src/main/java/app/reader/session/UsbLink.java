package app.reader.session;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import errors.SnmpException;
import jpos.connection.BaseTransport;
import jpos.connection.DeviceRegistry;

/**
 * Opens the link to a printer through DeviceRegistry (TCP 6, Bluetooth 7 or 8, USB 2) and keeps
 * the transport in settings. The printer is not identified: mode 2 selects the KanjiPrinter path,
 * the model stays unknown (0) and the reply string is empty. A link that cannot be opened throws
 * SnmpException with index 60001, which the caller reports as not found.
 */
public class UsbLink {
    public final byte flag;
    public BaseTransport settings;
    public int mode = 2;
    public int model = 0;
    public String usbTimeout = "";

    public UsbLink(byte flag) {
        this.flag = flag;
    }

    public int openTcp(String address, int port, int timeout) throws SnmpException {
        // Type 6 is TCP.
        return open(6, address, port, null, null, timeout);
    }

    public int openNetwork(String address, boolean insecure, int timeout) throws SnmpException {
        // An insecure link uses type 8, otherwise type 7.
        return open(insecure ? 8 : 7, address, 0, null, null, 0);
    }

    public int openUsb(Context context, UsbDevice device, int timeout) throws SnmpException {
        // With no device given, the first entry of the device map is taken. Which one that is
        // depends on the map's iteration order.
        if (device == null && context != null) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice found : manager.getDeviceList().values()) {
                device = found;
                break;
            }
        }
        // Also reached when no context was given to look a device up.
        if (device == null) {
            throw new SnmpException(1009, 60001, "Can not find the USB device");
        }
        return open(2, device.getDeviceName(), 0, context, device, 0);
    }

    private int open(int type, String address, int port, Context context, UsbDevice device, int timeout)
            throws SnmpException {
        try {
            // settings is replaced only when the open succeeds. A failed open leaves the previous
            // transport in place.
            settings = (BaseTransport) DeviceRegistry.getInstance().open(type, address, port, context, device, timeout, flag);
        } catch (Throwable e) {
            // DeviceRegistry rethrows the transport's exceptions unchecked, and a transport class
            // can fail to load; either way the link is not there.
            throw new SnmpException(1009, 60001, e.toString());
        }
        // Always 0. A failure is reported only by the exception.
        return 0;
    }
}
