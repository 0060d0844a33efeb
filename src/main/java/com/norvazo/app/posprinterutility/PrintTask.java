/*
 * Runs one printer operation off the UI thread: it posts ShowProgressRunnable, connects with the
 * activity's shared printer, performs the step chosen by operation, optionally disconnects, and
 * posts DismissProgressRunnable to report the outcome. Results reach the UI side through
 * connectResult and printResult, which the dismiss runnable reads after run has written them. The
 * logo list and the printer are read from the activity, so connectPrinter must have set the
 * printer before the thread starts.
 */
package com.norvazo.app.posprinterutility;

import android.os.Handler;
import android.util.Log;

import app.printer.api.BitmapFormat;
import app.printer.api.ConnectionType;
import app.printer.api.CtsPrinter;
import app.printer.api.DitherMode;
import app.printer.api.PrintScale;
import app.printer.api.PrinterResult;
import app.printer.api.TextAlignment;
import app.printer.api.TextStyle;

public class PrintTask extends Thread
{
    public final LogoRegistActivity activity;
    public final ConnectionType connectionType;
    public final String address;
    public final LogoRegistActivity.Operation operation;
    public final int logoIndex;
    public final boolean keepConnected;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the task, so both
     * runnables run there; construction must therefore happen on a thread with a Looper, as in
     * onCreate's call through connectPrinter.
     */
    public final Handler handler = new Handler();

    public PrinterResult connectResult;
    /**
     * Stays null when connecting fails.
     */
    public PrinterResult printResult;
    public final String interfaceName;

    public PrintTask(LogoRegistActivity activity, ConnectionType connectionType, String address, LogoRegistActivity.Operation operation, int logoIndex, boolean keepConnected, String interfaceName)
    {
        this.activity = activity;
        this.connectionType = connectionType;
        this.address = address;
        this.operation = operation;
        this.logoIndex = logoIndex;
        this.keepConnected = keepConnected;
        this.interfaceName = interfaceName;
    }

    @Override
    public void run()
    {
        handler.post(new ShowProgressRunnable(this));

        // The connect result decides everything after it; on failure no operation runs and no
        // disconnect is attempted.
        this.connectResult = this.activity.printer.connect(this.connectionType, this.address, 9100);

        if (PrinterResult.SUCCESS == this.connectResult)
        {
            final PrintScale printScale = PrintScale.DEFAULT;
            final TextStyle textStyle = TextStyle.DEFAULT;
            final  DitherMode ditherMode = DitherMode.BAYER;
            final  TextAlignment acAlignment  = TextAlignment.LEFT;
            final  BitmapFormat bitmapFormat_4bit  = BitmapFormat.FORMAT_4BPP_INDEXED;
            final  BitmapFormat bitmapFormat_1bit  = BitmapFormat.FORMAT_1BPP_INDEXED;
            switch (this.operation)
            {
                case ERASE_LOGO:
                    this.printResult = this.activity.printer.setPrintDensity(0);
                    break;
                case PRINT_BITMAP:
                {
                    // logoIndex must be a valid position in logoItems; it is the index the caller
                    // passed to connectPrinter.
                    final   String filename = activity.logoItems.get(this.logoIndex).fileName;
                    final   String uri = this.activity.context.getFileStreamPath(filename).getAbsolutePath();

                    int logoNumber = activity.logoItems.get(this.logoIndex).bpp;

                    BitmapFormat bitmapFormat = bitmapFormat_1bit;
                    // The stored bpp picks the bitmap format: 4 selects the 4-bit indexed format,
                    // and every other value, including 1, falls back to 1-bit.
                    switch (logoNumber) {
                        case 4:
                            bitmapFormat = bitmapFormat_4bit;
                            break;
                        default:
                            bitmapFormat = bitmapFormat_1bit;
                            break;
                    }

                    // ロゴ名称を印字してから画像を印字する
                    String logoName = activity.logoItems.get(this.logoIndex).title;
                    this.activity.printer.initialize();
                    if (logoName != null && logoName.length() > 0)
                    {
                        this.activity.printer.printText(logoName, acAlignment, textStyle, printScale);
                    }

                    CtsPrinter ctsPrinter = (CtsPrinter) this.activity.printer;
                    int alignment = CtsPrinter.mapPortType(acAlignment);
                    int mode = CtsPrinter.mapPaperKind(ditherMode) | 0 | CtsPrinter.mapPrinterModel(bitmapFormat);
                    // If mode has the 8 bit set, the print mode becomes 256; otherwise mode is
                    // passed through unchanged.
                    int printMode = (mode & 8) > 0 ? 256 : mode;
                    int code;
                    try
                    {
                        code = ctsPrinter.printer.printBitmapFile(uri, -11, alignment, printMode);
                    }
                    catch (Exception e)
                    {
                        Log.e("CTS Printer", "" + e.getMessage());
                        code = -1;
                    }
                    // The buffer is still printed after a failed bitmap, whose result is then the
                    // one reported.
                    PrinterResult bitmapResult = PrinterResult.fromCode(code);

                    this.activity.printer.setLeftMargin(32);
                    this.activity.printer.setLineSpacing(-4);
                    this.activity.printer.feedLines(2);
                    this.printResult = this.activity.printer.printBuffer();
                    // Example: if the bitmap returned a failure code but printBuffer succeeded,
                    // printResult ends as the bitmap's failure; a successful bitmap leaves
                    // printBuffer's result.
                    if (PrinterResult.SUCCESS != bitmapResult) {
                        this.printResult = bitmapResult;
                    }
                }
                    break;
                case REGIST_LOGO:

                    // Each sendData below overwrites printResult, and printBuffer overwrites it
                    // again at the end, so the reported result is printBuffer's.
                    this.printResult = this.activity.printer.setPrintDensity(0);

                    // Logoを登録する.
                    for (int cnt = 0; cnt < activity.logoItems.size(); cnt++)
                    {
                        final String filename = activity.logoItems.get(cnt).fileName;
                        final String uri = this.activity.context.getFileStreamPath(filename).getAbsolutePath();
                        int logoNumber = activity.logoItems.get(cnt).bpp;

                        BitmapFormat bitmapFormat = bitmapFormat_1bit;
                        switch (logoNumber) {
                            case 4:
                                bitmapFormat = bitmapFormat_4bit;
                                break;
                            default:
                                bitmapFormat = bitmapFormat_1bit;
                                break;
                        }
                        CtsPrinter ctsPrinter = (CtsPrinter) this.activity.printer;
                        // Logos go to slots numbered from 1, the first list item to slot 1, the
                        // second to slot 2 and so on, with the same bpp-to-format rule as
                        // PRINT_BITMAP.
                        this.printResult = ctsPrinter.sendData(cnt+1, uri, 0, CtsPrinter.mapPaperKind(ditherMode) | 0 | CtsPrinter.mapPrinterModel(bitmapFormat));
                    }

                    // 登録されたLogoの名称を印字する.
                    this.activity.printer.initialize();
                    for (int cnt = 0; cnt < activity.logoItems.size(); cnt++)
                    {
                        // The printed names match the slot numbers: item index 2 prints the name
                        // built from 3, giving "03" after "Logo ".
                        String print_text = LogoRegistActivity.makeLogoName(cnt + 1);
                        this.activity.printer.printText(print_text, acAlignment, textStyle, printScale);
                        this.activity.printer.setCharacterSpacing(cnt + 1);
                        this.activity.printer.setLeftMargin(32);
                    }

                    this.activity.printer.setLineSpacing(-4);
                    this.activity.printer.feedLines(2);
                    this.printResult = this.activity.printer.printBuffer();
                    break;
                case GET_PRINTER_INFO:
                    this.printResult = PrinterResult.SUCCESS;
                    break;
                case ON_CREATE:
                    this.printResult = PrinterResult.SUCCESS;
                    break;
                default:
                    break;
            }

            // Disconnects only when keep-connected is off; otherwise the shared printer stays
            // connected for the next task.
            if (!this.keepConnected)
            {
                this.activity.printer.disconnect();
            }
        }

        // Posted on both the success and the failure path of connecting, so the progress dialog
        // gets dismissed either way.
        handler.post(new DismissProgressRunnable(this));
    }
}
