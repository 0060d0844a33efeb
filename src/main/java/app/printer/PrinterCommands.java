package app.printer;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import app.diag.Logger;
import errors.SnmpException;
import app.reader.session.CsjposPrinter;
import app.reader.session.ReceiptPrinter;

/**
 * Each command method follows one pattern: log the call, return 1002 when no printer is attached,
 * map an SnmpException through CsjposPrinter.mapErrorCode, turn any other exception into 1104, then
 * log the result.
 */
public class PrinterCommands extends CsjposPrinter {

    /**
     * <p>Clears the output</p>
     *
     * <p>Calls {@link ReceiptPrinter#resetState} method</p>
     *
     * @see ReceiptPrinter#resetState
     *
     * @return Error code:
     *                  0       Success
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int clearOutput(){
        // Overwritten on every path, so the initial 0 is never what gets returned.
        int ret = 0;

        if(logger.enabled)
            logger.logCall("clearOutput");

        try {

            if(this.printer == null) {
                ret = 1002;
            } else {
                printer.resetState();

                ret = 0;
            }

        } catch (SnmpException e) {
            // Device errors carry both a code and an index, and the caller gets whatever value the
            // mapping produces for that pair.
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {
            // Any other exception, including a runtime one, is reported as 1104 instead of being
            // thrown to the caller.
            ret = 1104;
        }

        if(logger.enabled)
            logger.logResult("clearOutput", ret, null);

        return ret;
    }

    /**
     * <p>Cuts the paper</p>
     *
     * <p>Calls {@link ReceiptPrinter#printText} for the values -1 to -4
     * and {@link ReceiptPrinter#cutPaper} for 0 to 100</p>
     *
     * @see ReceiptPrinter#cutPaper
     *
     * @param percentage	Value within [0, 100] passed to the printer,
     *                      or -1 to -4 to send one of the cut sequences
     *
     * @return Error code:
     *                  0       Success
     *                  1002    No printer
     *                  1101    Value out of range
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int cutPaper(int percentage) {
        int ret = 0;
        String command;

        if(logger.enabled)
            logger.logCall("cutPaper", percentage);

        // Only the four negative values -1 to -4 are let through below zero; any other negative
        // value, or anything above 100, returns 1101 without touching the printer or the null
        // check.
        if(!(percentage==-1||percentage==-2||percentage==-3||percentage==-4)&&(percentage<0||percentage>100)) {
            ret = 1101;
        } else {
            try {

                if (this.printer == null) {
                    ret = 1002;
                } else {
                    if(percentage == -1){
                        // Each negative value maps to a fixed escape sequence sent through
                        // printText instead of cutPaper, so the printer reads the sequence from
                        // the text stream rather than from the cut call.
                        command = new String("\u001B|P");
                        printer.printText(command);
                    } else if(percentage == -2) {
                        command = new String("\u001B|90P");
                        printer.printText(command);
                    } else if(percentage == -3){
                        command = new String("\u001B|fP");
                        printer.printText(command);
                    } else if(percentage == -4){
                        command = new String("\u001B|90fP");
                        printer.printText(command);
                    } else {
                        // Reached only for 0 to 100, because the range check above already
                        // returned 1101 for everything else.
                        printer.cutPaper(percentage);
                    }

                    ret = 0;
                }

            } catch (SnmpException e) {
                ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
            } catch (Exception e) {
                ret = 1104;
            }
        }

        if(logger.enabled)
            logger.logResult("cutPaper", ret, null);

        return ret;
    }

    /**
     * <p>Performs a mark feed</p>
     *
     * <p>Calls {@link ReceiptPrinter#feed} method</p>
     *
     * @see ReceiptPrinter#feed
     *
     * @param units	Value passed to the printer
     *
     * @return Error code:
     *                  0       Success
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int markFeed(int units) {
        int ret = 0;

        if(logger.enabled)
            logger.logCall("markFeed", units);

        try {

            if (this.printer == null) {
                ret = 1002;
            } else {
                printer.feed(units);

                ret = 0;
            }

        } catch (SnmpException e) {
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {

            ret = 1104;
        }

        if(logger.enabled)
            logger.logResult("markFeed", ret, null);

        return ret;
    }

    /**
     * <p>Prints a stored bitmap</p>
     *
     * <p>Calls {@link ReceiptPrinter#getTextWidth} method</p>
     *
     * @see ReceiptPrinter#getTextWidth
     *
     * @param nvLogoID	ID number of the required bitmap
     *
     * @return Result of the printer call, or error code:
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int printNvBitmap(int nvLogoID) {
        int ret = 0;

        if(logger.enabled)
            logger.logCall("printNVBitmap", nvLogoID);

        try {

            if (this.printer == null) {
                ret = 1002;
            } else {
                // The printer call's own return value goes back to the caller unchanged, so
                // success is not forced to 0 here.
                ret = printer.getTextWidth(nvLogoID);
            }

        } catch (SnmpException e) {
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {
            ret = 1104;
        }

        if(logger.enabled)
            logger.logResult("printNVBitmap", ret, null);

        return ret;
    }

    /**
     * <p>Prints text with specific size, style and alignment</p>
     *
     * <p>Calls {@link ReceiptPrinter#createFont} method</p>
     *
     * @see ReceiptPrinter#createFont
     *
     * @param task	Text to print
     * @param size	Size of the printed task
     * @param style	Style of the printed characters
     * @param align	Alignment of printed characters
     *
     * @return Result of the printer call, or error code:
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int printText(String task, int size, int style, int align) {
        int ret = 0;

        if(logger.enabled) {
            // The text is left out of the argument list on purpose and written in a separate
            // detail block, so long or multi-line text does not end up inside the parameter list.
            Object[] params = new Object[]{"[See below]", size, style, align};
            if(logger.debugEnabled) {
                String msg = String.format("METHOD call   %s", "printText") + Logger.formatArgs(params);
                // the text itself is logged after the parameter list
                if(logger.infoEnabled) {
                    msg += "\r\n-----------------Parameter Detail----------------------";
                    // The line break is added only for non-empty text; null text still gets
                    // appended and shows as "null" between the separators.
                    if(task != null && task.length() > 0)
                        msg += "\r\n";
                    msg += task;
                    msg += "\r\n-------------------------------------------------------";
                }
                // Written only when call tracing is on, unlike the other methods, which go through
                // logCall whenever the logger is enabled.
                logger.writeLine(msg);
            }
        }

        try {

            if (this.printer == null) {
                ret = 1002;
            } else {
                // Returns the printer's result directly, so the caller receives createFont's value
                // on success.
                ret = printer.createFont(task, size, style, align);
            }

        } catch (SnmpException e) {
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {
            ret = 1104;
        }

        if(logger.enabled)
            logger.logResult("printText", ret, null);

        return ret;
    }

    /**
     * <p>Reads data from the printer</p>
     *
     * <p>Calls {@link ReceiptPrinter#readBytes} method</p>
     *
     * @see ReceiptPrinter#readBytes
     *
     * @param index	Value passed to the printer
     * @param retData	First element receives the error code:
     *                  0       Success
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     * @return Bytes read, empty on failure
     */
    public byte[] readData(int index, int[] retData) {
        int ret = 0;

        if(logger.enabled)
            logger.logCall("readData", index);

        // The caller must pass an array with at least one element; a null or empty array throws
        // before the try block, so it is never caught.
        retData[0] = 0;
        // Starts as an empty array so that every failure path returns a non-null result.
        byte[] recvBytes = new byte[0];

        try {

            if (this.printer == null) {
                ret = 1002;
            } else {
                recvBytes = printer.readBytes(index);

                ret = 0;
            }

        } catch (SnmpException e) {
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {
            ret = 1104;
        }

        // Written after the try block, so the caller sees the final code on every path, whether it
        // succeeded or failed.
        retData[0] = ret;

        if(logger.enabled)
            logger.logResult("readData", ret, null);

        return recvBytes;
    }

    /**
     * <p>Sets the transaction mode</p>
     *
     * <p>Calls {@link ReceiptPrinter#setBufferState} method</p>
     *
     * @see ReceiptPrinter#setBufferState
     *
     * @param mode	Transaction mode to be set
     *
     * @return Error code:
     *                  0       Success
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int transactionPrint(int mode) {
        int ret = 0;

        if(logger.enabled)
            logger.logCall("transactionPrint", mode);

        try {

            if (this.printer == null) {
                ret = 1002;
            } else {
                printer.setBufferState(mode);

                ret = 0;
            }

        } catch (SnmpException e) {
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {
            ret = 1104;
        }

        if(logger.enabled)
            logger.logResult("transactionPrint", ret, null);

        return ret;
    }

    /**
     * <p>Performs a unit feed</p>
     *
     * <p>Calls {@link ReceiptPrinter#getBarcodeWidth} method</p>
     *
     * @see ReceiptPrinter#getBarcodeWidth
     *
     * @param units	Number of units
     *
     * @return Result of the printer call, or error code:
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int unitFeed(int units) {
        int ret = 0;

        if(logger.enabled)
            logger.logCall("unitFeed", units);

        try {

            if (this.printer == null) {
                ret = 1002;
            } else {
                // The return value is passed through as the result, so success is whatever that
                // call returns rather than 0.
                ret = printer.getBarcodeWidth(units);
            }

        } catch (SnmpException e) {
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {
            ret = 1104;
        }

        if(logger.enabled)
            logger.logResult("unitFeed", ret, null);

        return ret;
    }

    /**
     * <p>Writes raw data to the printer</p>
     *
     * <p>Calls {@link ReceiptPrinter#writeRaw} method</p>
     *
     * @see ReceiptPrinter#writeRaw
     *
     * @param data	Bytes to be written
     * @return Result of the printer call, or error code:
     *                  1002    No printer
     *                  1104    Unexpected error
     *                  or the code mapped from the device error
     */
    public int writeData(byte[] data) {
        int ret = 0;

        if(logger.enabled)
            logger.logCall("writeData", new Object[]{data});

        try {

            if (this.printer == null) {
                ret = 1002;
            } else {
                // The raw write's own result goes back to the caller; the data array is handed
                // over without any length or null check here.
                ret = printer.writeRaw(data);
            }

        } catch (SnmpException e) {
            ret = CsjposPrinter.mapErrorCode(e.errorCode, e.errorIndex);
        } catch (Exception e) {
            ret = 1104;
        }

        // Logged under the name writeOutput, so log searches for writeData will not find this
        // result line.
        if(logger.enabled)
            logger.logResult("writeOutput", ret, null);

        return ret;
    }

    @Override
    public int connectUsbDevice(int bdrate, UsbDevice device) {
        return super.connectUsbDevice(bdrate, device);
    }

    @Override
    public int connectAddress(int type0, String addr0) {
        return super.connectAddress(type0, addr0);
    }

    @Override
    public int connectAddressTimeout(int connType, String addr, int timeout) {
        return super.connectAddressTimeout(connType, addr, timeout);
    }

    @Override
    public int disconnect() {
        return super.disconnect();
    }

    @Override
    public int printBitmap(Bitmap bitmap, int fontSize, int fontStyle, int align) {
        return super.printBitmap(bitmap, fontSize, fontStyle, align);
    }

    @Override
    public int printBitmapFile(String path, int fontSize, int fontStyle, int align) {
        return super.printBitmapFile(path, fontSize, fontStyle, align);
    }

    @Override
    public int setNvBitmap(int nvLogoID, String printBitmap, int memoryType, int nvBitmapSystem) {
        return super.setNvBitmap(nvLogoID, printBitmap, memoryType, nvBitmapSystem);
    }
}
