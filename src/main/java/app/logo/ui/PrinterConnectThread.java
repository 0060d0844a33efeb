/*
 * Runs a printer connection off the UI thread for the Bluetooth setting screen and reports back
 * through a Handler. After showing the progress dialog it connects. For ActivityEvent ordinals 0
 * to 2 it reads the current Bluetooth settings through the activity. For ordinal 3 it builds and
 * sends packets carrying the edited PIN and device name, then reconnects with timing arguments.
 * Unless keepOpen is set it disconnects, and a posted UI task dismisses the progress dialog,
 * reports any error and redraws the list.
 */
package app.logo.ui;

import android.os.Handler;
import android.util.Log;

import app.common.util.log.Logger;
import app.printer.api.ConnectionType;
import app.printer.api.CtsPrinter;
import app.printer.api.Printer;
import app.printer.api.PrinterResult;

import com.norvazo.app.posprinterutility.BluetoothSettingActivity;
import com.norvazo.app.posprinterutility.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterConnectThread extends Thread {
    public final BluetoothSettingActivity activity;
    public final String address;
    public final boolean keepOpen;
    public final BluetoothSettingActivity.ActivityEvent mode;
    public final String printerName;
    public final ConnectionType connection;
    public PrinterResult connectResult;
    public PrinterResult errorResult;
    /**
     * Bound to the Looper of the thread that builds this object, so that thread must be the UI
     * thread for the posted tasks to reach dialogs and views.
     */
    public final Handler handler = new Handler();

    public PrinterConnectThread(BluetoothSettingActivity activity, ConnectionType connection, String address, BluetoothSettingActivity.ActivityEvent mode, boolean keepOpen, String printerName) {
        this.activity = activity;
        this.connection = connection;
        this.address = address;
        this.mode = mode;
        this.keepOpen = keepOpen;
        this.printerName = printerName;
    }

    @Override
    public void run() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                PrinterConnectThread.this.activity.progressDialog.show();
            }
        });
        // A failed connect skips every printer step, and the UI task then reports connectResult.
        this.connectResult = this.activity.printerInterface.connect(this.connection, this.address, 9100);
        if (PrinterResult.SUCCESS == this.connectResult) {
            int ordinal = this.mode.ordinal();
            // Ordinals above 3 only connect and, unless keepOpen is set, disconnect.
            if (!(ordinal == 0 || ordinal == 1 || ordinal == 2)) {
                if (ordinal == 3) {
                    BluetoothSettingActivity bluetoothSettingActivity = this.activity;
                    // Rows 0 and 1 of settingItems are taken as the device name and the PIN code.
                    String deviceName = bluetoothSettingActivity.settingItems.get(0).value;
                    String pinCode = bluetoothSettingActivity.settingItems.get(1).value;
                    CtsPrinter ctsPrinter = (CtsPrinter) bluetoothSettingActivity.printerInterface;
                    // Starts as ERR_ILLEGAL, so an invalid PIN or name is reported without
                    // anything being sent.
                    PrinterResult printerResult = PrinterResult.ERR_ILLEGAL;
                    ArrayList packets = new ArrayList();
                    if (Printer.isValidPinCode(pinCode)) {
                        byte[] nameBytes = null;
                        byte[] pinBytes = null;
                        try {
                            pinBytes = pinCode.getBytes("US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("CTS Printer", e.getMessage());
                        }
                        // Each packet is the command header followed by the ASCII payload. For
                        // example, a 4-digit PIN sets the header's fourth byte to 6.
                        byte[] pinCommand = CtsPrinter.EMPTY_COMMAND;
                        byte[] pinPacket = new byte[(pinCommand.length + pinBytes.length)];
                        System.arraycopy(pinCommand, 0, pinPacket, 0, pinCommand.length);
                        System.arraycopy(pinBytes, 0, pinPacket, pinCommand.length, pinBytes.length);
                        // Length byte of the command header covers the payload plus two bytes
                        pinPacket[3] = (byte) (pinBytes.length + 2);
                        packets.add(pinPacket);
                        // The name packet is built only after a valid PIN, and both packets go out
                        // in one call. If the name is invalid, nothing is sent and ERR_ILLEGAL
                        // remains.
                        if (Printer.isValidSsid(deviceName)) {
                            try {
                                nameBytes = deviceName.getBytes("US-ASCII");
                            } catch (UnsupportedEncodingException e2) {
                                Log.e("CTS Printer", e2.getMessage());
                            }
                            byte[] nameCommand = CtsPrinter.IDLE_COMMAND;
                            byte[] namePacket = new byte[(nameCommand.length + nameBytes.length)];
                            System.arraycopy(nameCommand, 0, namePacket, 0, nameCommand.length);
                            System.arraycopy(nameBytes, 0, namePacket, nameCommand.length, nameBytes.length);
                            // Same length rule as the PIN packet. For example, a 10-character name
                            // gives 12.
                            namePacket[3] = (byte) (nameBytes.length + 2);
                            packets.add(namePacket);
                            // packets holds the PIN packet first and the name packet second.
                            printerResult = ctsPrinter.printMatrix((byte[][]) packets.toArray(new byte[packets.size()][]));
                        } else {
                            Log.e("CTS Printer", Logger.newBuilder("ERROR_BAD_ARGUMENTS - Bluetooth Device Name:[", deviceName).append("]").toString());
                        }
                    } else {
                        Log.e("CTS Printer", Logger.newBuilder("ERROR_BAD_ARGUMENTS - Bluetooth PIN Code:[", pinCode).append("]").toString());
                    }
                    this.errorResult = printerResult;
                    // Reconnects after writing, passing 5000 and 10000 as extra arguments. Its
                    // return value is ignored, so errorResult reflects only the write.
                    this.activity.printerInterface.connectWithOptions(this.connection, this.address, 9100, 5000, 10000);
                }
            } else {
                // Ordinals 0 to 2 read the settings through readBluetoothSettings, and its result
                // becomes errorResult.
                this.errorResult = BluetoothSettingActivity.readBluetoothSettings(this.activity);
            }
            if (!this.keepOpen) {
                this.activity.printerInterface.disconnect();
            }
        }
        // Posted after the show task, so on the UI thread it runs after the dialog was shown.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothSettingActivity.ActivityEvent stage = BluetoothSettingActivity.ActivityEvent.ON_CREATE;
                PrinterConnectThread.this.activity.progressDialog.dismiss();
                // Checks run in order: the connect result, then the read or write result, then an
                // empty bluetoothName, bluetoothPin or bluetoothAddress, which shows the
                // unsupported-function alert. The last argument of each call tells whether this
                // run is ON_CREATE.
                if (PrinterResult.SUCCESS != PrinterConnectThread.this.connectResult) {
                    BluetoothSettingActivity bluetoothSettingActivity = PrinterConnectThread.this.activity;
                    BluetoothSettingActivity.showConnectionError(bluetoothSettingActivity, bluetoothSettingActivity.context, PrinterConnectThread.this.connectResult, PrinterConnectThread.this.printerName, PrinterConnectThread.this.address, stage == PrinterConnectThread.this.mode);
                } else if (PrinterResult.SUCCESS != PrinterConnectThread.this.errorResult) {
                    BluetoothSettingActivity bluetoothSettingActivity = PrinterConnectThread.this.activity;
                    BluetoothSettingActivity.showConnectionError(bluetoothSettingActivity, bluetoothSettingActivity.context, PrinterConnectThread.this.errorResult, PrinterConnectThread.this.printerName, PrinterConnectThread.this.address, stage == PrinterConnectThread.this.mode);
                } else if (PrinterConnectThread.this.activity.bluetoothName.length() == 0 || PrinterConnectThread.this.activity.bluetoothPin.length() == 0 || PrinterConnectThread.this.activity.bluetoothAddress.length() == 0) {
                    BluetoothSettingActivity bluetoothSettingActivity = PrinterConnectThread.this.activity;
                    bluetoothSettingActivity.showAlert(bluetoothSettingActivity.context, "", bluetoothSettingActivity.getString(R.string.error_does_not_support_function), PrinterConnectThread.this.printerName, PrinterConnectThread.this.address, stage == PrinterConnectThread.this.mode);
                }
                // The list is redrawn in every case, including after an error.
                PrinterConnectThread.this.activity.listView.invalidateViews();
            }
        });
    }
}
