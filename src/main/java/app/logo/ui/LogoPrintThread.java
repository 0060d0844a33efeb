package app.logo.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.norvazo.app.posprinterutility.LogoSelectActivity;

import app.printer.api.BitmapFormat;
import app.printer.api.ConnectionType;
import app.printer.api.CtsPrinter;
import app.printer.api.DitherMode;
import app.printer.api.PrintScale;
import app.printer.api.PrinterResult;
import app.printer.api.TextAlignment;
import app.printer.api.TextStyle;

/**
 * Thread for printing process
 */
public class LogoPrintThread extends Thread {

	/**
	 * Runs off the UI thread; every dialog call goes back through the handler.
	 */
	public final LogoSelectActivity activity;
	/**
	 * Created when the thread object is constructed, so it posts to the looper of the constructing
	 * thread, not to this worker.
	 */
	public final Handler handler = new Handler();
	public final ConnectionType connectionType;
	public final String address;
	public final LogoSelectActivity.Operation action;
	public final boolean disconnectAfter;

	public PrinterResult connectResult;
	public PrinterResult printResult = PrinterResult.SUCCESS;
	public final String fileName;

	/**
	 * Constructor
	 * @param activity activity
	 * @param connectionType Connection type
	 * @param address Printer address
	 * @param action Action for printing process
	 * @param disconnectAfter If false, disconnect after processing
	 * @param fileName logo file name shown in the error dialog
	 */
	public LogoPrintThread(LogoSelectActivity activity, ConnectionType connectionType, String address, LogoSelectActivity.Operation action, boolean disconnectAfter, String fileName) {
		this.activity = activity;
		this.connectionType = connectionType;
		this.address = address;
		this.action = action;
		this.disconnectAfter = disconnectAfter;
		this.fileName = fileName;
	}

	// Thread for printing process
	@Override
	public void run() {
		// Display progress dialog
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.progressDialog.show();
			}
		});

		// Connect to printer
		connectResult = activity.printer.connect(connectionType, address, 9100);

		if (PrinterResult.SUCCESS == connectResult) {
			switch (action) {
				case PRINT_BITMAP:
					Bitmap bitmap = activity.bitmap;
					// Second option selects 4bpp, otherwise 1bpp
					int bitsPerPixel = (activity.getSelectedBppIndex() == 1) ? 4 : 1;
					BitmapFormat format = (bitsPerPixel != 4) ? BitmapFormat.FORMAT_1BPP_INDEXED : BitmapFormat.FORMAT_4BPP_INDEXED;
					TextAlignment alignment = TextAlignment.LEFT;
					String text = null;
					activity.printer.initialize();
					// Text is null here, so no text line is printed before the bitmap.
					if (!TextUtils.isEmpty(text)) {
						activity.printer.printText(text, alignment, TextStyle.DEFAULT, PrintScale.DEFAULT);
					}
					// Throws ClassCastException unless the printer was created as a CtsPrinter.
					CtsPrinter ctsPrinter = (CtsPrinter) activity.printer;
					int alignmentValue = CtsPrinter.mapPortType(alignment);
					int mode = 0;
					// Dither and format values are ORed into one mode word for the driver.
					mode |= CtsPrinter.mapPaperKind(DitherMode.BAYER);
					mode |= CtsPrinter.mapPrinterModel(format);
					if ((mode & 8) > 0) {
						mode = 256;
					}
					int bitmapResult;
					// A driver exception is logged and counted as code -1; the buffer is still
					// printed afterward, and the bitmap's failure is the one reported.
					try {
						bitmapResult = ctsPrinter.printer.printBitmap(bitmap, -11, alignmentValue, mode);
					} catch (Exception e) {
						Log.e("CTS Printer", "" + e.getMessage());
						bitmapResult = -1;
					}
					PrinterResult bitmapPrintResult = PrinterResult.fromCode(bitmapResult);
					activity.printer.setLeftMargin(32);
					activity.printer.setLineSpacing(-4);
					activity.printer.feedLines(2);
					printResult = activity.printer.printBuffer();
					if (PrinterResult.SUCCESS != bitmapPrintResult) {
						printResult = bitmapPrintResult;
					}
					break;
			}

			// Disconnect
			if (!disconnectAfter) {
				activity.printer.disconnect();
			}
		}

		// Get result
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.progressDialog.dismiss();

				// A failed connection is reported first; printResult is not checked then.
				if (PrinterResult.SUCCESS != connectResult) {
					LogoSelectActivity.showErrorDialog(activity, activity.context, connectResult, fileName, address, LogoSelectActivity.Operation.ON_CREATE == action);
				} else if (PrinterResult.SUCCESS != printResult) {
					LogoSelectActivity.showErrorDialog(activity, activity.context, printResult, fileName, address, LogoSelectActivity.Operation.ON_CREATE == action);
					// Status is queried only after a print failure on a good connection.
					activity.printer.getPrinterStatus();
				}
			}
		});
	}
}
