/*
 * Adapts the abstract Printer API to one PrinterCommands instance: most public operations forward
 * their arguments to a single PrinterCommands call, log any exception and convert the integer code
 * through PrinterResult.fromCode, with -1 standing for a caught exception. The inherited
 * connectionType, address and port fields are written by connect and reset to UNSELECTED by
 * disconnect, so that connect can tell whether an open link must be closed first. Reads go through
 * sendAndRead, which writes a command, waits 100 ms and gathers chunks with readAll. readWithRetry
 * repeats readTextResponse until two consecutive replies match, and getErrorMessage maps codes to
 * localized strings by numeric range.
 */
package app.printer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norvazo.app.posprinterutility.R;

import app.printer.PrinterCommands;
import app.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class CtsPrinter extends Printer {

	public static final byte[] PING_COMMAND = {};
	public static final byte[] RESET_COMMAND = {};
	public static final byte[] EMPTY_COMMAND = {};
	public static final byte[] IDLE_COMMAND = {};

	/**
	 * Built in the constructor with the context and shared by every method, so all calls act on
	 * the same port.
	 */
	public PrinterCommands printer;

	public CtsPrinter(Context context) {
		super(context);
		this.printer = new PrinterCommands();
		this.printer.setContext(context);
	}

	@Override
	public PrinterResult connect(ConnectionType type, String address, int timeout) {
		int ret = 0;
		// An open link is closed first when the type changes, when a non-USB address differs, or
		// when a WIFI call passes a timeout different from the stored port. For example, a link
		// stored as WIFI, A, 3000 followed by connect(WIFI, A, 5000) disconnects, because port
		// holds the last timeout.
		if ((ConnectionType.UNSELECTED != this.connectionType)
				&& ((type != this.connectionType)
						|| ((type != ConnectionType.USB) && (!address.equals(this.address)))
						|| ((type == ConnectionType.WIFI) && (timeout != this.port)))) {
			disconnect();
		}

		/* ポートをオープン. */
		ret = connectByType(type, address, timeout);

		/* エラーチェック. */
		if (1001 == ret) {
			/* 機種をチェック. */
			int model = this.printer.printerCheck();
			// Reached only when connectByType returned 1001. A printerCheck result of 0 leads to
			// the status check; any other value reopens the port, and the reopen code becomes the
			// result.
			if (0 == model) {
				/* 状態をチェック. */
				int state = this.printer.status();

				// Bits are tested in the order 0x10, 0x20, 0x80, so the first set bit wins: a
				// state of 0x30 gives 1201. A nonzero state with none of these bits leaves ret at
				// 1001.
				if (state == 0) {
					ret = 0;

				} else if (0 < (state & 0x10)) {
					ret = 1201;

				} else if (0 < (state & 0x20)) {
					ret = 1202;

				} else if (0 < (state & 0x80)) {
					ret = 1102;
				}
			} else {
				/* いったんポートを閉じてから再度オープンする. */
				this.printer.disconnect();
				ret = connectByType(type, address, timeout);
			}
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		// Stored whatever ret is, so after a failed open connectionType is not UNSELECTED and the
		// next connect disconnects first.
		this.connectionType = type;
		this.address = address;
		this.port = timeout;

		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult connectWithOptions(ConnectionType type, String address, int timeout, int retryInterval, int waitTimeout) {
		PrinterResult ret = PrinterResult.ERR_UNKNOWN;

		/* 既に接続されている? */
		disconnect();

		/* タイムアウト時刻を計算. */
		long endTime = System.currentTimeMillis() + waitTimeout;

		/* 待機 */
		try {
			// The wait happens once, before the loop. After it the loop calls connect back to
			// back, each call adding its own 100 ms sleep. If retryInterval is 1000 and
			// waitTimeout is 500, endTime has already passed, the loop never runs and ERR_UNKNOWN
			// is returned.
			Thread.sleep(retryInterval);
		} catch (InterruptedException e) {
		}

		/* タイムアウト時刻までループ. */
		while (endTime > System.currentTimeMillis()) {
			/* ポートをオープン. */
			ret = connect(type, address, timeout);

			/* エラーチェック. */
			if (PrinterResult.SUCCESS == ret) {
				// On timeout the result of the last attempt is returned, not a dedicated timeout
				// code.
				break;
			}
		}

		return ret;
	}

	@Override
	public PrinterResult getPrinterStatus() {
		int ret = -1;

		try {
			ret = this.printer.clearOutput();
		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
		}
		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult disconnect() {
		int ret = -1;

		try {
			ret = this.printer.disconnect();

			// Reset only when printer.disconnect did not throw.
			this.connectionType = ConnectionType.UNSELECTED;
		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
		}
		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult printBuffer() {
		int ret = -1;

		try {
			ret = this.printer.transactionPrint(12);
		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
		}
		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult printMatrix(byte[][] bitmaps) {
		PrinterResult ret = PrinterResult.SUCCESS;

		//ステータス確認: プリンタ接続確認。
		PrinterResult[] _result = new PrinterResult[1];
		// The link counts as alive only if the reply is exactly 3 bytes; otherwise no row is
		// written.
		byte[] read_data = this.sendAndRead(PING_COMMAND, 1000 /*Timeout*/, _result);
		if(3 != read_data.length) {
			return PrinterResult.ERR_PTR_COMMUNICATION;
		}

		// Stops at the first row whose write fails, so ret keeps that failure.
		for(int i = 0; i < bitmaps.length; i++)
		{
			//1Line印刷
			if(PrinterResult.SUCCESS != (ret = this.writeBytes(bitmaps[i]))) {
				//Error
				break;
			}
		}
		// Sent after the loop whether or not a row failed, and its result is not checked.
		this.writeBytes(RESET_COMMAND);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		return ret;
	}

	@Override
	public PrinterResult printText(String text, TextAlignment justification, TextStyle op, PrintScale size) {
		int alignment = mapPortType(justification);

		int attribute;
		// Depends on TextStyle declaration order: ordinals 1 to 4 map to 1, 8, 128 and 16, and any
		// other ordinal maps to 0. Reordering the enum changes what is sent.
		switch (op.ordinal()) {
			case 1:
				attribute = 1;
				break;
			case 2:
				attribute = 8;
				break;
			case 3:
				attribute = 128;
				break;
			case 4:
				attribute = 16;
				break;
			default:
				attribute = 0;
		}

		int textSize;
		// Ordinal 3 gives 17, which is 16 | 1, the values of ordinals 1 and 2 combined.
		switch (size.ordinal()) {
			case 1:
				textSize = 16;
				break;
			case 2:
				textSize = 1;
				break;
			case 3:
				textSize = 17;
				break;
			default:
				textSize = 0;
		}

		int ret;
		try {
			ret = this.printer.printText(text, alignment, attribute, textSize);
		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
			ret = -1;
		}

		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult setPrintDensity(int density) {
		// Stays null if an exception is thrown before any assignment, and null is then returned.
		PrinterResult ret = null;
		try{
			/* 機種を読み出す. */
			String[] model = {""};
			// model[0] keeps "" when nothing is read.
			this.readWithRetry((byte)0x43, model);

			if (!isOtherModel(model[0]))
			{
				ret = writeBytes(new byte[]{});
			}
			else
			{
				// Only a positive density reaches sendData, where it is passed as the lines
				// argument.
				if (0 < density)
				{
					ret = sendData(density, "", 0, 0);
				}
				else
				{
					ret = writeBytes(new byte[]{});
				}
			}

			if (PrinterResult.SUCCESS == ret)
			{
				PrinterResult[] result = new PrinterResult[1];
				// After a successful write, the result of this read, which may take up to 60000
				// ms, becomes the return value.
				sendAndRead(new byte[]{}, 60000, result);
				ret = result[0];
			}

		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
		}

		return ret;
	}

	@Override
	public PrinterResult setLineSpacing(int spacing) {
		int ret;

		try {
			ret = this.printer.cutPaper(spacing);
		}
		catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
			ret = -1;
		}
		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult setLeftMargin(int leftMargin) {
		int ret;

		try {
			ret = this.printer.unitFeed(leftMargin);
		}
		catch (Exception e){
			Log.e("CTS Printer", "" + e.getMessage());
			ret = -1;
		}

		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult setCharacterSpacing(int characterSpacing) {
		int ret;

		try {
			ret = this.printer.printNvBitmap(characterSpacing);
		}
		catch (Exception e){
			Log.e("CTS Printer", "" + e.getMessage());
			ret = -1;
		}
		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult initialize() {
		int ret;

		try {
			ret = this.printer.transactionPrint(11);
		}
		catch (Exception e){
			Log.e("CTS Printer", "" + e.getMessage());
			ret = -1;
		}
		return PrinterResult.fromCode(ret);
	}

	@Override
	public PrinterResult feedLines(int line) {
		int ret;

		try {
			ret = this.printer.markFeed(line);
		}
		catch (Exception e){
			Log.e("CTS Printer", "" + e.getMessage());
			ret = -1;
		}
		return PrinterResult.fromCode(ret);
	}

	@Override
	public String getErrorMessage(Context context, PrinterResult code) {
		int ret = code.code;

		// Default message, kept when the code falls outside every range or indexes past its array.
		String ret_msg = context.getResources().getString(R.string.cmp_e_unknown);
		try {
			// The code's range picks the array and the offset is subtracted: 1202 reads index 2 of
			// the 1200 array. A negative code, or one from 1300 to 8999 (for example 1300 - 9000),
			// gives a negative index. The exception is caught and the default message stays.
			if (ret < 1000) {
				String[] msgs = context.getResources().getStringArray(R.array.library_return_message_0000);
				ret = 0 + ret;
				if (ret < msgs.length)
					ret_msg = msgs[ret];
			} else if (ret < 1100) {
				String[] msgs = context.getResources().getStringArray(R.array.library_return_message_1000);
				ret = ret - 1000;
				if (ret < msgs.length)
					ret_msg = msgs[ret];
			} else if (ret < 1200) {
				String[] msgs = context.getResources().getStringArray(R.array.library_return_message_1100);
				ret = ret - 1100;
				if (ret < msgs.length)
					ret_msg = msgs[ret];
			} else if (ret < 1300) {
				String[] msgs = context.getResources().getStringArray(R.array.library_return_message_1200);
				ret = ret - 1200;
				if (ret < msgs.length)
					ret_msg = msgs[ret];
			} else if (ret < 9100) {
				String[] msgs = context.getResources().getStringArray(R.array.library_return_message_9000);
				ret = ret - 9000;
				if (ret < msgs.length)
					ret_msg = msgs[ret];
			}
		} catch (Exception e) {

		}

		return ret_msg;
	}

	/*プリンタ内部処理*/

	/**
	 *
	 * Internal processing
	 *
	 */
	public byte[] readAll(int timeout, PrinterResult[] result) {
		// result_fixed marks "nothing read yet" so that the break below can tell whether any chunk
		// arrived.
		final PrinterResult result_fixed = result[0] = PrinterResult.ERR_UNKNOWN;
		byte[] ret = new byte[0];
		PrinterResult ret2;

		final ArrayList<byte[]> buffer_list = new ArrayList<byte[]>();

		try {
			int total_length = 0;
			while(true) {
				int[] _result = new int[1];
				byte[] read_data = this.printer.readData(timeout, _result);
				ret2 = PrinterResult.fromCode(_result[0]);

				// The first empty or null chunk ends the loop. Its code replaces result[0] only
				// when no chunk arrived before, so a run of chunks reports the code of the last
				// chunk that held data.
				if(read_data == null || read_data.length <= 0) {
					if(result_fixed == result[0]) {
						result[0] = ret2;
					}
					break;
				}

				//Result
				result[0] = ret2;
				total_length += read_data.length;
				buffer_list.add(read_data);
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
				// After the first chunk the wait drops to 20 ms, so the loop ends soon after the
				// device stops sending.
				timeout = 20;	//適当なタイムアウト
			}

			//バッファマージ
			ret = new byte[total_length];
			int offset = 0;
			final Iterator<byte[]> iterator = buffer_list.iterator();
			while(iterator.hasNext()) {
				byte[] buffer = iterator.next();
				System.arraycopy(buffer, 0, ret, offset, buffer.length);
				offset += buffer.length;

			}

		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
		}

		return ret;
	}

	public final byte[] sendAndRead(byte[] send_data, int timeout, PrinterResult[] result) {
		byte[] ret = new byte[0];

		// Reads only when the write succeeds; otherwise the empty array is returned and result[0]
		// holds the write failure.
		result[0] = writeBytes(send_data);
		if(PrinterResult.SUCCESS == result[0]) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			ret = this.readAll(timeout, result);
		}

		return ret;
	}

	public final int connectByType(ConnectionType type, String address, int timeoutMS) {
		int ret = -1;
		try {
			// Dispatches on the enum ordinal. An unmatched ordinal, or an exception, returns -1.
			switch (type.ordinal()) {
				case 1:
					/* タイムアウト値を適用する. */
					ret = this.printer.connectAddressTimeout(0, address, timeoutMS);
					// A failed timed connect is retried once only if the device has WiFi and
					// NetworkUtils reports it connected; otherwise the result is 9003.
					if (0 != ret) {
						if ((this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI))
								&& (NetworkUtils.isWifiConnected(this.context))) {

							ret = this.printer.connectAddressTimeout(0, address, timeoutMS);
						} else {
							ret = 9003;
						}
					}
					break;

				case 2:
					ret = this.printer.connectAddress(2, address);
					break;

				case 3:
					ret = this.printer.connectAddress(1, address);
					break;

				case 4:
					ret = this.printer.connectAddress(2, address);
					break;

				case 5:
					/* USBホスト機能をサポートしているかを判定. */
					PackageManager _pm = this.context.getPackageManager();
					// Without USB host support no connection is attempted and 9004 is returned.
					if (_pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {

						ret = this.printer.connectUsbDevice(3, null);
					} else {
						/* ホスト非対応の端末の場合. */
						ret = 9004;
					}
					break;

				default:
					break;
			}
		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
		}

		return ret;
	}

	public PrinterResult sendData(final int lines, final String fold, final int size, final int linestart) {
		int result;

		try {
			result = this.printer.setNvBitmap(lines, fold, size, linestart);

		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
			result = -1;
		}
		return PrinterResult.fromCode(result);
	}

	/**
	 * Shared write path for printMatrix, setPrintDensity and sendAndRead.
	 */
	public PrinterResult writeBytes(byte[] data) {
		int ret;
		try {
			ret = this.printer.writeData(data);

		} catch (Exception e) {
			Log.e("CTS Printer", "" + e.getMessage());
			ret = -1;
		}
		return PrinterResult.fromCode(ret);
	}

	/**
	 * 指定の機種のいずれにも該当しない場合にtrueを返す.
	 *
	 * @param type
	 *                 機種名
	 */
	public final boolean isOtherModel(String type) {
		return !type.startsWith("") && !type.equals("") && !type.equals("") && !type.startsWith("")
				&& !type.startsWith("") && !type.startsWith("") && !type.startsWith("") && !type.startsWith("");
	}

	/** Whether the model answers the NV logo key-code list: every model that isOtherModel does not name. */
	public final boolean isLogoListSupported(String model) {
		return !isOtherModel(model);
	}

	/**
	 * Ordinals 0 and 1 give 2, ordinals 2 and 3 give 8, and any other ordinal gives 0.
	 */
	public static int mapPrinterModel(BitmapFormat bitmapFormat) {
		switch(bitmapFormat.ordinal()) {
			case 0:
			case 1:return 2;
			case 2:
			case 3:return 8;
		}

		return 0x00;
	}

	/**
	 * Used by printText: ordinals 1 and 2 pass through unchanged, and everything else becomes 0.
	 */
	public static int mapPortType(TextAlignment justification) {
		switch(justification.ordinal()) {
			case 1:return 1;
			case 2:return 2;
		}

		return 0;
	}

	public static int mapPaperKind(DitherMode ditherMode) {
		switch(ditherMode.ordinal()) {
			case 0:return 16;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:return 32;
		}

		return 0;
	}

	/**
	 * Reads decimal digits from ret at index i[0] up to the delimiter bpos and returns true only
	 * if 1 to keta digits come before a delimiter that lies within size. On success i[0] moves
	 * past the delimiter: "12," with i[0] = 0 gives val 12 and i[0] = 3. On failure val[0] may
	 * hold a partial number.
	 */
	public final boolean parseNumber(byte[] ret, int size, int keta, byte bpos, int[] i, int[] val)
	{
		val[0] = 0;

		if (size <= i[0])
		{
			return false;
		}

		/* 桁数分解析. */
		int j = 0;
		while (ret[i[0] + j] != bpos)
		{
			/* Numericか否か. */
			int digit = ret[i[0] + j] - '0';

			if (digit < 0 || digit > 9)
			{
				return false;
			}

			val[0] = val[0] * 10 + digit;
			j++;

			/* Checkする対象がSizeを超えている. */
			if (size <= i[0] + j)
			{
				return false;
			}

			if (j > keta)
			{
				return false;
			}
		}

		if (0 == j)
		{
			return false;
		}

		i[0] += j + 1;
		return true;
	}

	/**
	 * val[0] receives the raw byte value, for example 48 for '0', not the digit itself.
	 */
	public final boolean isBinaryDigit(byte byt, int[] val)
	{
		val[0] = byt;

		boolean ret = ((val[0] == '0') || val[0] == '1');
		return ret;
	}

	public final PrinterResult readTextResponse(byte service, String[] text) {
		String ret_s = "";
		final byte[] command = {};

		// A null array is rejected before anything is sent.
		if (text == null) {
			return PrinterResult.ERR_ILLEGAL;
		}

		PrinterResult[] result = new PrinterResult[1];

		//プリンタへ送信
		byte[] data = sendAndRead(command, 1000, result);

		// text[0] changes only when bytes arrive. ISO-8859-1 maps each byte to one char, and the
		// text after the first '_' is kept, trimmed: "X_ABC " gives "ABC", and a reply without '_'
		// gives "".
		if(data.length > 0){
			try{
				String response = new String(data, "ISO-8859-1");

				int index = response.indexOf("_");

				if(-1 != index){
					ret_s = response.substring(index + 1);
					ret_s = ret_s.trim();
				}
			}
			catch(UnsupportedEncodingException e){
				Log.e("CTS Printer", e.getMessage());
			}
			text[0] = ret_s;

		}

		// The read result is returned even when the reply had no '_'.
		return result[0];
	}

	public final PrinterResult readWithRetry(byte service, String[] text) {
		PrinterResult ret = PrinterResult.ERR_UNKNOWN;

		final int count = 3;

		// The sentinel array takes a priming read, so the first loop read is compared against that
		// reply.
		final String[] LAST_TEXT = {"DumyDumyDummy"};

		this.readTextResponse(service, LAST_TEXT);
		try {
			Thread.sleep(50);	/* 少し待つ. */
		} catch (InterruptedException e) {
		}

		// Up to three further reads; the loop ends early once a successful read equals the one
		// before it. If none match, the last read's result and text are returned.
		for(int i = 0; i < count; i++)
		{
			/* 規定回数Read. */
			ret = this.readTextResponse(service, text);

			/* 前回と同じ内容を読めたら終了. */
			if ((PrinterResult.SUCCESS == ret)
					&& (LAST_TEXT[0].length() == text[0].length())
					&& (LAST_TEXT[0].equals(text[0])))
			{
				break;
			}

			/* 次Data Checkへ. */
			LAST_TEXT[0] = new String(text[0]);
			try {
				Thread.sleep(50);	/* 少し待つ. */
			} catch (InterruptedException e) {
			}
		}

		return ret;
	}
}
