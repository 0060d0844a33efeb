/*
 * Lists the logo numbers registered on a printer and prints the chosen one, doing all printer I/O
 * on a background PrintTask thread. onCreate starts a task in the ON_CREATE step to connect and
 * read the logo list, and the RadioListAdapter is built over the same logos list that the task's
 * result later fills on the UI thread. Printer state is shared through PrinterState.instance:
 * startPrintTask reuses that printer or creates and stores one, and releaseAndFinish interrupts
 * the thread, disconnects and clears the shared printer. Each task posts a progress spinner first
 * and a FinishPrintRunnable last, which copies results, reports errors and refreshes the list.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.pos.core.model.LogoItem;
import app.pos.core.model.PrinterState;
import app.pos.core.model.RadioListAdapter;
import app.printer.api.ConnectionType;
import app.printer.api.CtsPrinter;
import app.printer.api.PrintScale;
import app.printer.api.Printer;
import app.printer.api.PrinterFamily;
import app.printer.api.PrinterResult;
import app.printer.api.TextAlignment;
import app.printer.api.TextStyle;
import app.logo.ui.LogoPrintConfirmListener;
import app.logo.ui.LogoPrintListener;
import app.logo.ui.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogoPrintActivity extends Activity {
	public static final String TAG = TagHolder.class.getEnclosingClass().getName();
	public static final class TagHolder { }
	
	 /* =============================================================================
	 * structs / enums 
	 * =============================================================================
	 */
	public enum PrintStep { ON_CREATE, GET_PRINTER_INFO, GET_LOGO_LIST, PRINT_LOGO }
	 /* =============================================================================
	 * private / protected / public fields
	 * =============================================================================
	 */
	public Context context;
	/**
	 * Replaced on every startPrintTask call; the task's runnables read this field when they run,
	 * so they act on whichever dialog is current then.
	 */
	public ProgressDialog progressDialog;
	public Printer printer;
	public volatile Thread printThread;
	public ListView listView;
	public ListAdapter adapter;
	/**
	 * Filled only on the UI thread by FinishPrintRunnable; the PRINT_LOGO step reads entry
	 * logoIndex from it, and onDestroy sets it to null, which the runnable treats as a closed
	 * screen.
	 */
	public List<LogoItem> logos = new ArrayList<>();
	
	/* =============================================================================
	 * override methods
	 * =============================================================================
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* remove focus of UI when started activity */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.activity_logo_print);
		context = this;
		
		/* ActionBarによるUI表示 */
		ActionBar actionBar = getActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		

		/* ListViewにデータを設定 */
		startPrintTask(PrintStep.ON_CREATE, -1);
		adapter = new RadioListAdapter(this, R.layout.text_2_row_radio, logos);

		/* ListViewの動作を設定 */
		listView = (ListView) findViewById(R.id.logo_print_listView01);
		listView.setAdapter(adapter);
		// Single-choice mode; which row shows as chosen is driven through
		// RadioListAdapter.selectItem in the click listener.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);
	}
	@Override
	public void onDestroy() {
		if ( listView != null ) {
			listView.setAdapter(null);
			listView = null;
		}
		if ( adapter != null ) {
			adapter = null;
		}
		// A null logos tells a still-running task's FinishPrintRunnable to show nothing.
		if ( logos != null ) {
			logos.clear();
			logos = null;
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Releases the printer and thread before the event goes on to the superclass.
			releaseAndFinish();
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == android.R.id.home) {
			/* 上向き矢印アイコンが押された時、Activityを終了する */
			releaseAndFinish();
			return true;

		} else if (i == R.id.action_print) {
			/* 印刷ボタンが押された場合、確認ダイアログを表示する */
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// OK is handled by a LogoPrintListener given this activity; cancel only closes the
			// dialog.
			builder.setTitle(R.string.title_activity_logo_print);
			builder.setMessage(R.string.print_registered_image_message);
			builder.setPositiveButton(android.R.string.ok, new LogoPrintListener(this));
			builder.setNegativeButton(android.R.string.cancel, null);
			/* 印刷ボタンが押されると、アラートが表示されるようにする */
			builder.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logo_print, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/* =============================================================================
	 * protected / public / private inner class
	 * =============================================================================
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			/* 表示項目クリック時はラジオボタンをON、その他をOFFとする */
			((RadioListAdapter)adapter).selectItem(position);
		}
	};
	/* =============================================================================
	 * helper methods
	 * =============================================================================
	 */
	/**
	 * 画面を閉じる
	 **/
	public final void releaseAndFinish() {
		/* スレッドを停止させる */
		if (printThread != null) {
			// The field is cleared so a second call does nothing more; the task holds its own
			// Printer reference, so it can still use the printer after the field here is cleared.
			printThread.interrupt();
			printThread = null;
		}

		/* プリンタを切断する */
		if (printer != null) {
			printer.disconnect();
			printer = null;
			// Clearing the shared printer makes the next startPrintTask create a new Printer.
			PrinterState.instance.printer = null;
		}

		/* 画面を閉じる */
		finish();
	}

	/**
	 * ロゴ印刷タスク実行
	 */
	public final void startPrintTask(PrintStep step, int logoIndex) {
		/* 印刷タスク表示UI初期化 */
		PrinterFamily fam = PrinterFamily.CTS;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connect_ing));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until FinishPrintRunnable dismisses it.
		progressDialog.setCancelable(false);

		/* プリンタインスタンス生成 */
		printer  = PrinterState.instance.printer;
		String connectName = PrinterState.instance.interfaceType;
		String address = PrinterState.instance.address;
		boolean keepConnect = PrinterState.instance.isKeepConnected();
		ConnectionType interfaceType = PreferenceHelper.toInterfaceType(connectName);

		// A printer already stored in PrinterState is reused; only when none exists is a new one
		// created and stored for later screens.
		if (printer == null) {
			// Created for the CTS family; the list steps cast the printer to CtsPrinter and rely
			// on this.
			printer = Printer.createPrinter(context, fam);
			PrinterState.instance.printer = printer;
		}

		/* プリント処理実行 */
		printThread = new PrintTask(this, interfaceType, address, step, logoIndex, keepConnect, connectName);
		printThread.start();
	}

	/**
	 * ロゴ印刷タスク
	 */
	public class PrintTask extends Thread {
		public final LogoPrintActivity activity;
		/**
		 * Created in the constructor, which startPrintTask runs on the UI thread, so every post
		 * from run() executes on the UI thread in posting order.
		 */
		public final Handler handler = new Handler();
		/**
		 * result holds the connect outcome; lastResult holds the outcome of the step and is only
		 * read when result is SUCCESS.
		 */
		public PrinterResult result;
		public PrinterResult lastResult;
		public final ConnectionType connectionType;
		public final String address;
		public final PrintStep step;
		public final int logoIndex;
		public final boolean keepConnected;
		public final String connectionName;
		/** Held by the task, since releaseAndFinish clears the activity's field while it runs. */
		public final Printer printer;
		/** The logo list read by the task, put into logos on the UI thread when it finishes. */
		public List<LogoItem> loaded;

		@Override
		public void run() {

			// Posted before connecting; since both posts use the same handler, the dialog is
			// always shown before it is dismissed.
			handler.post(new ShowProgressRunnable(this));
			result = printer.connect(connectionType, address, 9100);

			/* 接続が成功した場合のみ取得する */
			if (result == PrinterResult.SUCCESS) {
				switch (step) {
				case ON_CREATE:
				case GET_PRINTER_INFO:
				case GET_LOGO_LIST:
					CtsPrinter ctsPrinter = (CtsPrinter) printer;
					// One-element array used as an out parameter: readWithRetry fills info[0], and
					// isLogoListSupported decides from it whether the list query can be used.
					String[] info = {""};
					ctsPrinter.readWithRetry((byte) 67, info);
					int[] logoNumbers;
					if (ctsPrinter.isLogoListSupported(info[0])) {
						byte[] ack = {6};
						ArrayList<Integer> list = new ArrayList<>();
						/* 登録済みロゴ番号を問い合わせる */
						ctsPrinter.writeBytes(new byte[]{29, 56, 76, 4, 0, 0, 0, 48, 64, 75, 67});
						// The same 100 ms pause follows each write before the next read.
						long waitTime = 100;
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
						}
						boolean hasMore;
						do {
							byte[] response = ctsPrinter.readAll(1000, new PrinterResult[1]);
							// A reply shorter than 4 bytes or without the two expected header
							// bytes ends the loop, keeping the numbers already read.
							if (response.length < 4 || response[0] != 55 || response[1] != 114) {
								break;
							}
							// The third byte marks the final block (64) or that more blocks follow
							// (65); any other value stops reading.
							if (response[2] == 64) {
								hasMore = false;
							} else if (response[2] == 65) {
								hasMore = true;
							} else {
								break;
							}
							/* 続きがある場合は ACK を返す */
							if (hasMore) {
								ctsPrinter.writeBytes(ack);
								try {
									Thread.sleep(waitTime);
								} catch (InterruptedException e) {
								}
							}
							/* 2桁ずつロゴ番号を読み取る */
							int pos = 3;
							// Numbers come as two-character digit pairs from index 3 until a zero
							// byte. For example, the characters '0' and '7' parse to 7 and are
							// kept, 25 is dropped as outside 1 to 20, and a non-digit pair is
							// skipped.
							while (response[pos] != 0 && response.length > pos + 2) {
								byte[] digits = new byte[2];
								digits[0] = response[pos++];
								digits[1] = response[pos++];
								try {
									int number = Integer.parseInt(new String(digits, "ISO-8859-1"));
									if (1 <= number && 20 >= number) {
										list.add(number);
									}
								} catch (NumberFormatException e) {
									/* 数字でない場合は読み飛ばす */
								} catch (UnsupportedEncodingException e) {
									Log.e("CTS Printer", "" + e.getMessage());
									break;
								}
							}
						} while (hasMore);
						// Sent once more after the loop, whether it ended on the final block or by
						// a break.
						ctsPrinter.writeBytes(ack);
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
						}
						// Copied in reply order; duplicates are kept as they arrived.
						logoNumbers = new int[list.size()];
						for (int i = 0; i < list.size(); i++) {
							logoNumbers[i] = list.get(i);
						}
					} else {
						/* 取得できない場合は 1 〜 20 を表示する */
						logoNumbers = new int[20];
						// When the query is not supported, every number from 1 to 20 is offered.
						for (int i = 0; i < 20; i++) {
							logoNumbers[i] = i + 1;
						}
					}
					loaded = new ArrayList<>();
					// CTSプリンタの場合ロゴ番号に固定長のロゴ名を付加したものを表示する
					for (int logoNumber : logoNumbers) {
						// 01 〜 20
						String logoName = "Logo " + String.format(Locale.US, "%1$02d", logoNumber);
						// The name is the number padded to two digits, e.g. 7 gives "Logo 07" and
						// 12 gives "Logo 12".
						loaded.add(new LogoItem(logoName, "", 0, 0, logoNumber, ""));
					}
					// The first entry starts selected; an empty list selects nothing and leads to
					// the logo_empty alert.
					if (loaded.size() > 0) {
						loaded.get(0).selected = true;
					}
					// SUCCESS even when the reply was short or malformed, since reply problems
					// only shorten the list.
					lastResult = PrinterResult.SUCCESS;
					break;
				case PRINT_LOGO:
					// Read on the worker thread; logoIndex must be a valid index into logos, so
					// the -1 used by ON_CREATE would throw here.
					final int logoNo = activity.logos.get(logoIndex).logoId;
					final String message = activity.logos.get(logoIndex).title;
					// Commands run in this order, and only printBuffer's result is kept as
					// lastResult.
					printer.initialize();
					printer.printText(message, TextAlignment.LEFT, TextStyle.DEFAULT, PrintScale.DEFAULT);
					printer.setCharacterSpacing(logoNo);
					printer.setLeftMargin(32);
					printer.setLineSpacing(-4);
					printer.feedLines(2);
					lastResult = printer.printBuffer();

					break;
				}
				// The connection stays open only when keepConnected is set; a failed connect skips
				// this whole block.
				if (!keepConnected) {
					printer.disconnect();
				}
			}
			// Posted even after a failed connect, so the spinner is always dismissed.
			handler.post(new FinishPrintRunnable(this));
		}

		public class ShowProgressRunnable implements Runnable {
			public final PrintTask printTask;

			public ShowProgressRunnable(PrintTask printTask) {
				this.printTask = printTask;
			}

			@Override
			public void run() {
				printTask.activity.progressDialog.show();
			}
		}

		public class FinishPrintRunnable implements Runnable {
			public final PrintTask printTask;

			public FinishPrintRunnable(PrintTask printTask) {
				this.printTask = printTask;
			}

			@Override
			public void run() {
				// Only errors from the ON_CREATE step pass finishOnDismiss as true to the alert's
				// listener.
				final boolean detMsgDialog = (PrintStep.ON_CREATE == printTask.step);
				printTask.activity.progressDialog.dismiss();
				// A screen closed while the task ran shows nothing more.
				if (null == printTask.activity.logos || null == printTask.activity.printer) {
					return;
				}
				// loaded is set only by the list steps after a successful connect; PRINT_LOGO
				// leaves the list unchanged.
				if (null != printTask.loaded) {
					printTask.activity.logos.clear();
					printTask.activity.logos.addAll(printTask.loaded);
					((RadioListAdapter) printTask.activity.adapter).notifyDataSetChanged();
				}
				// A connect failure is reported first; otherwise a step failure is reported and
				// the status is queried, and otherwise an empty list gets its own alert.
				if (PrinterResult.SUCCESS != printTask.result) {
					showError(printTask.activity, printTask.activity.context, printTask.result, printTask.connectionName, printTask.address, detMsgDialog);
				} else {
					if (PrinterResult.SUCCESS != printTask.lastResult) {
						showError(printTask.activity, printTask.activity.context, printTask.lastResult, printTask.connectionName, printTask.address, detMsgDialog);
						printTask.activity.printer.getPrinterStatus();

					} else if (printTask.activity.logos.size() == 0) {
						String m = printTask.activity.getString(R.string.logo_empty);
						printTask.activity.showAlert(printTask.activity.context, "", m, printTask.connectionName, printTask.address, detMsgDialog);
					}
				}
				// Redraws the visible rows so their radio states match the current data.
				printTask.activity.listView.invalidateViews();
			}
		}

		/**
		 * The printer is copied from the activity at creation, so the task keeps it even if
		 * releaseAndFinish clears the field.
		 */
		public PrintTask(LogoPrintActivity activity, ConnectionType connectionType, String ipAddr, PrintStep step, int logoIndx, boolean keepConnected, String connectName) {
			this.activity = activity;
			this.connectionType = connectionType;
			this.address = ipAddr;
			this.step = step;
			this.logoIndex = logoIndx;
			this.keepConnected = keepConnected;
			this.connectionName = connectName;
			this.printer = activity.printer;
		}
	}

	public static void showError(LogoPrintActivity activity, Context context, PrinterResult result, String connName, String address, boolean toCreate) {
		// Text comes from the activity's printer, e.g. its message followed by " ( Error Code : 5
		// )" for a result whose code is 5; FinishPrintRunnable has already checked that printer is
		// non-null.
		String message = activity.printer.getErrorMessage(context, result) + " ( Error Code : " + result.code + " )";
		activity.showAlert(context, "", message, connName, address, toCreate);
	}

	/**
	 * アラートを表示する
	 */
	public final void showAlert(Context context, String title, String msg, String interfaceName, String address, boolean finishOnDismiss) {
		/* アラートの内容設定 */
		String message = msg + "\n\n" + interfaceName + " : ";
		// USB connections show no address; any other interface name gets the address appended in
		// brackets.
		if (!interfaceName.equals("USB")) {
			message += ("[ " + address + " ]");
		}

		/* アラートの生成、イベントの設定を行う */
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// Not cancelable, so only OK closes it, through a LogoPrintConfirmListener given
		// finishOnDismiss.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new LogoPrintConfirmListener(this, finishOnDismiss));

		/* アラートを表示する */
		builder.create().show();
	}
}
