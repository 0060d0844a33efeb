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

/**
 * Runs a printer connection off the UI thread; the dialog and result reporting are posted to the
 * handler, so the thread must be built on a thread with a Looper.
 */
public class PrinterConnectThread extends Thread {
    public final BluetoothSettingActivity activity;
    public final String address;
    public final boolean keepOpen;
    public final BluetoothSettingActivity.ActivityEvent mode;
    public final String printerName;
    public final ConnectionType connection;
    public PrinterResult connectResult;
    public PrinterResult errorResult;
    public final Handler handler = new Handler();

    public PrinterConnectThread(BluetoothSettingActivity bluetoothSettingActivity, ConnectionType conn, String str, BluetoothSettingActivity.ActivityEvent stage, boolean z, String str2) {
        this.activity = bluetoothSettingActivity;
        this.connection = conn;
        this.address = str;
        this.mode = stage;
        this.keepOpen = z;
        this.printerName = str2;
    }

    @Override
    public void run() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                String tag = BluetoothSettingActivity.className;
                PrinterConnectThread.this.activity.getClass();
                PrinterConnectThread.this.activity.progressDialog.show();
            }
        });
        // Port 9100 is passed for every connection type; the stage decides the work done once
        // connected.
        this.connectResult = this.activity.printerInterface.connect2(this.connection, this.address, 9100);
        if (PrinterResult.SUCCESS == this.connectResult) {
            int ordinal = this.mode.ordinal();
            // Ordinals 0 to 2 only read settings and ordinal 3 writes them, so reordering the
            // Stage enum changes what this thread does.
            if (!(ordinal == 0 || ordinal == 1 || ordinal == 2)) {
                if (ordinal == 3) {
                    BluetoothSettingActivity bluetoothSettingActivity = this.activity;
                    // Items 0 and 1 are taken as device name and PIN, so the list order must keep
                    // those two first.
                    String str = bluetoothSettingActivity.settingItems.get(0).value;
                    String str2 = bluetoothSettingActivity.settingItems.get(1).value;
                    CtsPrinter ctsPrinter = (CtsPrinter) bluetoothSettingActivity.printerInterface;
                    ctsPrinter.getClass();
                    PrinterResult printerResult = PrinterResult.ERR_ILLEGAL;
                    ArrayList arrayList = new ArrayList();
                    // The PIN is checked first; if it or the name is invalid, nothing is sent and
                    // the result stays ERR_ILLEGAL.
                    if (Printer.isValidPinCode(str2)) {
                        byte[] bArr = null;
                        byte[] bArr2 = null;
                        try {
                            bArr2 = str2.getBytes("US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("CTS Printer", e.getMessage());
                        }
                        byte[] bArr3 = CtsPrinter.EMPTY_COMMAND;
                        // Each command is the fixed template followed by the ASCII payload; for a
                        // 4-character PIN the length byte is 6.
                        byte[] bArr4 = new byte[(bArr3.length + bArr2.length)];
                        System.arraycopy(bArr3, 0, bArr4, 0, bArr3.length);
                        System.arraycopy(bArr2, 0, bArr4, bArr3.length, bArr2.length);
                        // Length byte of the command header covers the payload plus two bytes
                        bArr4[3] = (byte) (bArr2.length + 2);
                        arrayList.add(bArr4);
                        if (Printer.isValidSsid(str)) {
                            try {
                                bArr = str.getBytes("US-ASCII");
                            } catch (UnsupportedEncodingException e2) {
                                Log.e("CTS Printer", e2.getMessage());
                            }
                            byte[] bArr5 = CtsPrinter.IDLE_COMMAND;
                            byte[] bArr6 = new byte[(bArr5.length + bArr.length)];
                            System.arraycopy(bArr5, 0, bArr6, 0, bArr5.length);
                            System.arraycopy(bArr, 0, bArr6, bArr5.length, bArr.length);
                            bArr6[3] = (byte) (bArr.length + 2);
                            arrayList.add(bArr6);
                            // PIN and name commands are sent together in one call, and only when
                            // both are valid.
                            printerResult = ctsPrinter.printMatrix((byte[][]) arrayList.toArray(new byte[arrayList.size()][]));
                        } else {
                            Log.e("CTS Printer", Logger.newBuilder("ERROR_BAD_ARGUMENTS - Bluetooth Device Name:[", str).append("]").toString());
                        }
                    } else {
                        Log.e("CTS Printer", Logger.newBuilder("ERROR_BAD_ARGUMENTS - Bluetooth PIN Code:[", str2).append("]").toString());
                    }
                    this.errorResult = printerResult;
                    // Reconnect follows the write, with delay and timeout arguments of 5000 and
                    // 10000.
                    this.activity.printerInterface.connectWithOptions(this.connection, this.address, 9100, 5000, 10000);
                }
            } else {
                this.errorResult = BluetoothSettingActivity.readBluetoothSettings(this.activity);
            }
            // With keepOpen the connection stays open for the caller; otherwise it is closed
            // whether the work succeeded or not.
            if (!this.keepOpen) {
                this.activity.printerInterface.disconnect2();
            }
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothSettingActivity.ActivityEvent stage = BluetoothSettingActivity.ActivityEvent.ON_CREATE;
                String tag = BluetoothSettingActivity.className;
                PrinterConnectThread.this.activity.getClass();
                PrinterConnectThread.this.activity.progressDialog.dismiss();
                // A connect failure is reported before any work error; the last flag is true only
                // in the ON_CREATE stage.
                if (PrinterResult.SUCCESS != PrinterConnectThread.this.connectResult) {
                    BluetoothSettingActivity bluetoothSettingActivity = PrinterConnectThread.this.activity;
                    boolean z = stage == PrinterConnectThread.this.mode;
                    BluetoothSettingActivity bluetoothSettingActivity2 = PrinterConnectThread.this.activity;
                    BluetoothSettingActivity.showConnectionError(bluetoothSettingActivity, bluetoothSettingActivity2.context, PrinterConnectThread.this.connectResult, PrinterConnectThread.this.printerName, PrinterConnectThread.this.address, z);
                } else if (PrinterResult.SUCCESS != PrinterConnectThread.this.errorResult) {
                    BluetoothSettingActivity bluetoothSettingActivity3 = PrinterConnectThread.this.activity;
                    boolean z2 = stage == PrinterConnectThread.this.mode;
                    BluetoothSettingActivity bluetoothSettingActivity4 = PrinterConnectThread.this.activity;
                    BluetoothSettingActivity.showConnectionError(bluetoothSettingActivity3, bluetoothSettingActivity4.context, PrinterConnectThread.this.errorResult, PrinterConnectThread.this.printerName, PrinterConnectThread.this.address, z2);
                } else if (PrinterConnectThread.this.activity.bluetoothName.length() == 0 || PrinterConnectThread.this.activity.bluetoothPin.length() == 0 || PrinterConnectThread.this.activity.bluetoothAddress.length() == 0) {
                    BluetoothSettingActivity bluetoothSettingActivity5 = PrinterConnectThread.this.activity;
                    boolean z3 = stage == PrinterConnectThread.this.mode;
                    BluetoothSettingActivity bluetoothSettingActivity6 = PrinterConnectThread.this.activity;
                    bluetoothSettingActivity5.showAlert(bluetoothSettingActivity6.context, "", bluetoothSettingActivity6.getString(R.string.error_does_not_support_function), PrinterConnectThread.this.printerName, PrinterConnectThread.this.address, z3);
                }
                // Refresh the list on every outcome so the stored values show up.
                PrinterConnectThread.this.activity.listView.invalidateViews();
            }
        });
    }
}
