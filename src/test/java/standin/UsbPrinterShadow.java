package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The USB host for the printer stand-in: bulk OUT transfers go to the printer, bulk IN transfers
 * return its answers. Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinterShadow {
	public static PrinterStandIn printer;
	/**
	 * Replies not yet read by an IN transfer, shared by all connections and guarded by locking on
	 * itself.
	 */
	private static final ByteArrayOutputStream answers = new ByteArrayOutputStream();

	/** Attaches one USB printer (one interface, bulk IN and OUT) with permission granted. */
	public static UsbDevice attach(Context context, PrinterStandIn standIn) {
		printer = standIn;
		// Drops replies left from an earlier attach so the new printer's first read sees only its
		// own answers.
		answers.reset();
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		// Address 0x81 has the direction bit set, so it is the IN endpoint and 0x02 is OUT;
		// bulkTransfer branches on that direction.
		usbInterface.setEndpoints(new UsbEndpoint[]{
			new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
			new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
		configuration.setInterfaces(new UsbInterface[]{usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
			"Printer maker", "Receipt printer", "1.0", new UsbConfiguration[]{configuration}, "1",
			false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (answers) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				// Only the length bytes from offset go to the printer, and the whole length is
				// always reported as written.
				byte[] answer = printer.take(Arrays.copyOfRange(buffer, offset, offset + length));
				answers.write(answer, 0, answer.length);
				return length;
			}
			// With 10 bytes pending and length 4, the first 4 are copied to offset, the other 6
			// stay queued and 4 is returned; with nothing pending it returns 0.
			byte[] pending = answers.toByteArray();
			int n = Math.min(length, pending.length);
			System.arraycopy(pending, 0, buffer, offset, n);
			answers.reset();
			answers.write(pending, n, pending.length - n);
			return n;
		}
	}
}
