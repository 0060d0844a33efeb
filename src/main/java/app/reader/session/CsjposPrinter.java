/*
 * Wraps one ReceiptPrinter session behind calls that return integer codes, with 0 meaning success.
 * The connect methods open a UsbLink by connection type and wrap it in a KanjiPrinter or a
 * CardSession, chosen by the link's mode. They then run that session's startup sequence, and
 * disconnect releases it. The print and NV-bitmap methods check their arguments and forward them
 * to the session, and session exceptions are translated by mapErrorCode or collapsed to 1104. The
 * printer field is the shared state: until a connect sets it, every print call returns 1002.
 */
package app.reader.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import app.diag.Logger;
import errors.SnmpException;

import java.nio.charset.Charset;

public class CsjposPrinter {
    /**
     * Connect timeout chosen by type in openConnection: type 0 uses serialTimeout, types 1 and 2
     * use networkTimeout, type 3 uses usbTimeout. Values below minTimeout are raised to it.
     */
    public int serialTimeout = 4000;
    public int networkTimeout = 8000;
    public int usbTimeout = 8000;
    /**
     * These static fields are shared by every instance, so changing defaultPort or minTimeout
     * affects every connection opened afterwards in the process.
     */
    public static int defaultPort = 9100;
    public static int minTimeout = 1000;
    public Context context = null;
    /**
     * Cleared at the start of each connect attempt and set when the open fails. takeLastError
     * reads it and clears it again.
     */
    public String lastErrorMessage = "";
    public String address = "";
    /**
     * Non-null means a session is open. Both connect paths refuse with 1001 while it is set, and
     * only closeConnection clears it.
     */
    public ReceiptPrinter printer;
    public Logger logger = null;

    static {
        Charset.availableCharsets();
        defaultPort = 9100;
        minTimeout = 1000;
    }

    public CsjposPrinter() {
        // Calls go to the Logger only when its enabled flag is set. When the flag is off, the
        // public methods skip logging and also never clear lastErrorMessage.
        logger = new Logger("CSJPOSLib");
    }

    public void setContext(Context context) {
        // openUsb receives this.context, which stays null until this is called, so set it before a
        // type 3 or USB-device connect.
        this.context = context;
    }

    /** Refreshes the printer's status: 0, 1104 when it does not answer, 1002 with no session. */
    public int printerCheck() {
        return this.printer == null ? 1002 : this.printer.getModel();
    }

    /** The status bits of the last printerCheck: 0x10 cover open, 0x20 paper empty, 0x80 offline. */
    public int status() {
        return this.printer == null ? 1002 : this.printer.getHeight();
    }

    /**
     * Opens the link on defaultPort (9100 unless changed). Callers that need another port use
     * connectAddressTimeout.
     */
    public int connectAddress(int mode, String address) {
        int result;
        if (logger.enabled) {
            logger.logCall("connect", Integer.valueOf(mode), address);
        }
        result = openConnection(mode, address, defaultPort);
        if (logger.enabled) {
            // Reading the message through takeLastError clears it, so each failure is reported in
            // at most one result log.
            logger.logResult("connect", result, takeLastError());
        }
        return result;
    }

    public int connectUsbDevice(int mode, UsbDevice device) {
        if (this.logger.enabled) {
            this.logger.logCall("connect", Integer.valueOf(mode), "[UsbDevice]");
        }
        int result = connectUsb(mode, device);
        if (this.logger.enabled) {
            this.logger.logResult("connect", result, takeLastError());
        }
        return result;
    }

    public int disconnect() {
        int result;
        if (this.logger.enabled) {
            this.logger.logCall("disconnect");
        }
        // closeConnection drops the session only when its readStatus returns 0. Otherwise the
        // printer stays set and later connects keep returning 1001.
        result = closeConnection();
        if (this.logger.enabled) {
            this.logger.logResult("disconnect", result, null);
        }
        return result;
    }

    public int printBitmap(Bitmap bitmap, int width, int alignment, int mode) {
        int result;
        if (this.logger.enabled) {
            this.logger.logCall("printBitmap", "[Bitmap]", Integer.valueOf(width), Integer.valueOf(alignment), Integer.valueOf(mode));
        }
        result = sendBitmap(bitmap, width, alignment, mode);
        if (this.logger.enabled) {
            this.logger.logResult("printBitmap", result, null);
        }
        return result;
    }

    public int setNvBitmap(int slot, String path, int width, int mode) {
        int result;
        if (this.logger.enabled) {
            this.logger.logCall("setNVBitmap", Integer.valueOf(slot), path, Integer.valueOf(width), Integer.valueOf(mode));
        }
        result = sendNvBitmap(slot, path, width, mode);
        if (this.logger.enabled) {
            // The result is logged under a different tag than the call above, so the two entries
            // do not share a name.
            this.logger.logResult("setNVBitmapLib", result, null);
        }
        return result;
    }

    public int printBitmapFile(String path, int width, int alignment, int mode) {
        int result;
        if (this.logger.enabled) {
            this.logger.logCall("printBitmap", path, Integer.valueOf(width), Integer.valueOf(alignment), Integer.valueOf(mode));
        }
        result = sendBitmapPath(path, width, alignment, mode);
        if (this.logger.enabled) {
            this.logger.logResult("printBitmap", result, null);
        }
        return result;
    }

    private int connectUsb(int type, UsbDevice device) {
        // Codes used here: 1001 means a session already exists, 1101 means an unsupported type,
        // 1004, 1005 or 1003 come from the open's error index, and 1104 covers any other
        // exception.
        int result = 1003;
        lastErrorMessage = "";
        try {
            if (this.printer != null) {
                return 1001;
            }
            UsbLink modem = new UsbLink((byte) 1);
            // Only type 3 opens anything on this path. Types 0 to 2, and any other value, return
            // 1101 without touching the device.
            switch (type) {
                case 0:
                case 1:
                case 2:
                    result = 1101;
                    break;
                case 3:
                    try {
                        result = modem.openUsb(this.context, device, this.usbTimeout);
                        break;
                    } catch (SnmpException errEx) {
                        // The SnmpException error index picks the code: 60001 gives 1004, 60003
                        // gives 1005, and anything else gives 1003. The message is kept for
                        // takeLastError.
                        if (errEx.errorIndex == 60001) {
                            result = 1004;
                        } else if (errEx.errorIndex == 60003) {
                            result = 1005;
                        } else {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", errEx.getMessage() + " (" + errEx.errorCode + "," + errEx.errorIndex + ")");
                        lastErrorMessage = errEx.getMessage();
                        break;
                    }
                default:
                    result = 1101;
                    break;
            }
            if (result == 0) {
                // The link's mode after the open selects the session class: mode 2 builds a
                // KanjiPrinter and any other mode a CardSession. Both receive the address field as
                // their first argument.
                if (modem.mode == 2) {
                    this.printer = new KanjiPrinter(this.address, modem);
                } else {
                    this.printer = new CardSession(this.address, modem);
                }
                // Startup sequence for the new session. For KanjiPrinter, disconnect sends the
                // auto-status enable bytes and writeTimeout(0) zeroes forcedDelay. If any step
                // throws, the half-built session is closed and 1003 is returned.
                try {
                    this.printer.disconnect();
                    this.printer.reset();
                    this.printer.writeTimeout(0);
                } catch (SnmpException e) {
                    closeConnection();
                    return 1003;
                }
            }
        } catch (Exception ex) {
            result = 1104;
            Log.e("CSJPOSLib", ex.toString());
            lastErrorMessage = ex.toString();
            // This also runs when the failure came before printer was set. In that case
            // closeConnection finds no session and just returns 1002.
            closeConnection();
        }
        return result;
    }

    public int connectAddressTimeout(int type, String address, int port) {
        int result;
        if (this.logger.enabled) {
            this.logger.logCall("connect", Integer.valueOf(type), address, Integer.valueOf(port));
        }
        result = openConnection(type, address, port);
        if (this.logger.enabled) {
            this.logger.logResult("connect", result, takeLastError());
        }
        return result;
    }

    private int openConnection(int type, String address, int port) {
        // The timeout comes from the type-specific field, or 8000 for unknown types, and is then
        // clamped up to minTimeout. Example: networkTimeout of 500 with type 1 becomes 1000.
        int timeout;
        if (type == 0) {
            timeout = this.serialTimeout;
        } else if (type == 1 || type == 2) {
            timeout = this.networkTimeout;
        } else if (type == 3) {
            timeout = this.usbTimeout;
        } else {
            timeout = 8000;
        }
        int result = 1003;
        lastErrorMessage = "";
        try {
            if (this.printer != null) {
                return 1001;
            }
            UsbLink modem = new UsbLink((byte) 1);
            int connectTimeout = minTimeout;
            if (timeout < minTimeout) {
                timeout = connectTimeout;
            }
            // Each case ends in break from both its try and its catch, so no case falls through
            // into the next open. Type 0 opens TCP on the given port, types 1 and 2 call
            // openNetwork with false and true, and type 3 passes usbTimeout and a null device.
            switch (type) {
                case 0:
                    try {
                        result = modem.openTcp(address, port, timeout);
                        break;
                    } catch (SnmpException errEx) {
                        if (errEx.errorIndex == 60001) {
                            result = 1004;
                        } else if (errEx.errorIndex == 60003) {
                            result = 1005;
                        } else {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", errEx.getMessage() + " (" + errEx.errorCode + "," + errEx.errorIndex + ")");
                        lastErrorMessage = errEx.getMessage();
                        break;
                    }
                case 1:
                    try {
                        result = modem.openNetwork(address, false, timeout);
                        break;
                    } catch (SnmpException errEx) {
                        if (errEx.errorIndex == 60001) {
                            result = 1004;
                        } else if (errEx.errorIndex == 60003) {
                            result = 1005;
                        } else {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", errEx.getMessage() + " (" + errEx.errorCode + "," + errEx.errorIndex + ")");
                        lastErrorMessage = errEx.getMessage();
                        break;
                    }
                case 2:
                    try {
                        result = modem.openNetwork(address, true, timeout);
                        break;
                    } catch (SnmpException errEx) {
                        if (errEx.errorIndex == 60001) {
                            result = 1004;
                        } else if (errEx.errorIndex == 60003) {
                            result = 1005;
                        } else {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", errEx.getMessage() + " (" + errEx.errorCode + "," + errEx.errorIndex + ")");
                        lastErrorMessage = errEx.getMessage();
                        break;
                    }
                case 3:
                    try {
                        // This branch uses usbTimeout as given rather than the clamped timeout
                        // computed above.
                        result = modem.openUsb(this.context, null, this.usbTimeout);
                        break;
                    } catch (SnmpException errEx) {
                        if (errEx.errorIndex == 60001) {
                            result = 1004;
                        } else if (errEx.errorIndex == 60003) {
                            result = 1005;
                        } else {
                            result = 1003;
                        }
                        Log.e("CSJPOSLib", errEx.getMessage() + " (" + errEx.errorCode + "," + errEx.errorIndex + ")");
                        lastErrorMessage = errEx.getMessage();
                        break;
                    }
                default:
                    result = 1101;
                    break;
            }
            if (result == 0) {
                if (modem.mode == 2) {
                    this.printer = new KanjiPrinter(this.address, modem);
                } else {
                    this.printer = new CardSession(this.address, modem);
                }
                try {
                    this.printer.disconnect();
                    this.printer.reset();
                    this.printer.writeTimeout(0);
                } catch (SnmpException e) {
                    closeConnection();
                    return 1003;
                }
            }
        } catch (Exception ex) {
            result = 1104;
            Log.e("CSJPOSLib", ex.toString());
            lastErrorMessage = ex.toString();
            closeConnection();
        }
        return result;
    }

    private int closeConnection() {
        // The result is 1002 when no session exists. If readStatus throws, the exception is only
        // logged and 1002 is returned with the printer left in place.
        int result = 1002;
        try {
            if (this.printer != null) {
                result = this.printer.readStatus();
            }
            if (result == 0) {
                this.printer = null;
            }
        } catch (Exception ex) {
            Log.e("CSJPOSLib", ex.toString());
        }
        return result;
    }

    private int sendBitmap(Bitmap bitmap, int width, int alignment, int mode) {
        // Result is 0 after a successful forward, 1002 with no session, 1101 from argument checks,
        // mapErrorCode's value for an SnmpException, or 1104 for any other exception.
        int result = 0;
        try {
            if (this.printer != null) {
                // The width passed to the session is the original argument, while the alignment
                // passed on is mapAlignment's translated value held in errorCode.
                int errorCode = validateCode(width);
                if (errorCode == 1101) {
                    return errorCode;
                }
                errorCode = mapAlignment(alignment);
                if (errorCode == 1101) {
                    return errorCode;
                }
                // Diffusion is turned off only when the high nibble of the low byte is exactly
                // 0x20. Bit 1 wins over the others when choosing the method value; otherwise bits
                // 2, 8 and 256 give 2, 8 and 16, and none of them gives 1. Example: mode 0x22
                // gives no diffusion and method 2.
                int diffusion = (mode & 0xf0) != 32 ? 1 : 0;
                int red = 1;
                if ((mode & 1) != 1) {
                    if ((mode & 2) == 2) {
                        red = 2;
                    } else if ((mode & 8) == 8) {
                        red = 8;
                    } else if ((mode & 256) == 256) {
                        red = 16;
                    }
                }
                this.printer.printBitmap(bitmap, width, errorCode, red, diffusion != 0);
            } else {
                result = 1002;
            }
        } catch (SnmpException errEx) {
            result = mapErrorCode(errEx.errorCode, errEx.errorIndex);
        } catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    private int sendNvBitmap(int keycode, String filename, int size, int options) {
        int result = 0;
        try {
            if (this.printer != null) {
                int errorCode = validateCode(size);
                if (errorCode == 1101) {
                    return errorCode;
                }
                // Options 0x28 trace to diffusion off, because (0x28 & 0xf0) is 0x20, and mode 8,
                // because the low nibble is 8. Any other low nibble leaves mode 4.
                boolean diffusion = (options & 0xf0) != 32;
                int mode = 4;
                if ((options & 15) == 8) {
                    mode = 8;
                }
                // Unlike the print paths, the size goes through validateCode and its result, held
                // in errorCode, is what the session receives.
                this.printer.storeBitmap(keycode, filename, errorCode, mode, diffusion);
            } else {
                result = 1002;
            }
        } catch (SnmpException errEx) {
            result = mapErrorCode(errEx.errorCode, errEx.errorIndex);
        } catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    private int sendBitmapPath(String path, int width, int alignment, int mode) {
        int result = 0;
        try {
            if (this.printer != null) {
                int errorCode = validateCode(width);
                if (errorCode == 1101) {
                    return errorCode;
                }
                errorCode = mapAlignment(alignment);
                if (errorCode == 1101) {
                    return errorCode;
                }
                // Same bit decoding as sendBitmap: the 0x20 high nibble disables diffusion, and
                // bits 1, 2, 8 and 256 pick methods 1, 2, 8 and 16 in that order of priority.
                int diffusion = (mode & 0xf0) != 32 ? 1 : 0;
                int method = 1;
                if ((mode & 1) != 1) {
                    if ((mode & 2) == 2) {
                        method = 2;
                    } else if ((mode & 8) == 8) {
                        method = 8;
                    } else if ((mode & 256) == 256) {
                        method = 16;
                    }
                }
                this.printer.printBitmapFile(path, width, errorCode, method, diffusion != 0);
            } else {
                result = 1002;
            }
        } catch (SnmpException errEx) {
            result = mapErrorCode(errEx.errorCode, errEx.errorIndex);
        } catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * -11 passes through unchanged, any other negative value becomes 1101, and non-negative values
     * are returned as given. Example: 384 gives 384, and -5 gives 1101. Callers treat a return of
     * 1101 as rejection.
     */
    public static int validateCode(int size) {
        if (size != -11) {
            return size >= 0 ? size : 1101;
        } else {
            return -11;
        }
    }

    /**
     * 0, 1 and 2 become -1, -2 and -3. Other non-negative values pass through, for example 50
     * gives 50, and negatives give 1101.
     */
    public static int mapAlignment(int alignment) {
        switch (alignment) {
            case 0:
                return -1;
            case 1:
                return -2;
            case 2:
                return -3;
            default:
                return alignment >= 0 ? alignment : 1101;
        }
    }

    /**
     * Codes 108, 109, 111 and 112 map to 1102 to 1105. Code 114 is refined by errorIndex: 201
     * gives 1201, 203 gives 1202, 206 gives 1204 and 207 gives 1203. Anything else, including 114
     * with another index, leaves the switch and returns 1101.
     */
    public static int mapErrorCode(int errorCode, int errorIndex) {
        switch (errorCode) {
            case 108:
                return 1102;
            case 109:
                return 1103;
            case 111:
                return 1104;
            case 112:
                return 1105;
            case 114:
                switch (errorIndex) {
                    case 201:
                        return 1201;
                    case 203:
                        return 1202;
                    case 206:
                        return 1204;
                    case 207:
                        return 1203;
                    default:
                        break;
                }
        }
        return 1101;
    }

    private String takeLastError() {
        String msg = this.lastErrorMessage;
        this.lastErrorMessage = "";
        return msg;
    }
}
