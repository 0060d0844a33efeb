/*
 * Activity that shows a printer's Bluetooth device name and PIN code as two editable rows. The
 * printer comes from the shared PrinterState. onCreate builds the rows and calls connect, which
 * reuses or creates that printer and starts a PrinterConnectThread with the ON_CREATE event.
 * readBluetoothSettings fills the rows and the bluetooth fields from the printer. The fields are
 * public and the activity is handed to its helper listeners and thread. closeConnection is reached
 * from both Up and Back: it stops the thread, releases the shared printer and finishes.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.pos.core.model.ListItem;
import app.pos.core.model.ListItemAdapter;
import app.pos.core.model.PrinterState;
import app.printer.api.ConnectionType;
import app.printer.api.CtsPrinter;
import app.printer.api.Printer;
import app.printer.api.PrinterFamily;
import app.printer.api.PrinterResult;
import app.logo.ui.BluetoothNameEditListener;
import app.logo.ui.BluetoothReconnectClickListener;
import app.logo.ui.BluetoothSettingClickListener;
import app.logo.ui.BluetoothSettingNoOpListener;
import app.logo.ui.PreferenceHelper;
import app.logo.ui.PrinterConnectThread;

import java.util.ArrayList;
import java.util.List;

public class BluetoothSettingActivity extends Activity {
	/**
	 * Fully qualified name of this activity, reached through the nested marker class, and used as
	 * the log tag.
	 */
	public static final String className =
		BluetoothSettingActivityTag.class.getEnclosingClass().getName();
	public Printer printerInterface;
	public ListView listView;
	public ListAdapter listAdapter;
	public List<ListItem> settingItems = new ArrayList<ListItem>();
	public Context context;
	public String bluetoothName;
	public String bluetoothPin;
	public String bluetoothAddress;
	/**
	 * Volatile, so a write here is seen by any other thread that reads it.
	 */
	public volatile Thread connectThread;
	public ProgressDialog progressDialog;
	/**
	 * Positions 0 and 1 match the name and PIN rows in the order onCreate adds them. The editor
	 * starts with the row's current value. OK hands the editor and position to
	 * BluetoothNameEditListener.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			String title = settingItems.get(position).title;
			String value = settingItems.get(position).value;

			final EditText editText = new EditText(context);
			editText.setText(value);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.ic_menu_edit);
			builder.setTitle(title);
			builder.setPositiveButton(android.R.string.ok, new BluetoothNameEditListener(BluetoothSettingActivity.this, editText, position));
			builder.setNegativeButton(android.R.string.cancel, new BluetoothSettingNoOpListener(BluetoothSettingActivity.this));
			AlertDialog dialog = builder.create();
			// The four numbers are the spacing around the editor, in pixels, for the left, top,
			// right and bottom.
			dialog.setView(editText, 80, 10, 80, 10);
			dialog.show();
		}
	};

	/**
	 * With no printer this only logs. Otherwise the printer's message for the result is followed
	 * by its code, e.g. "... ( Error Code : 7 )" for code 7, and shown through showAlert.
	 */
	public static void showConnectionError(BluetoothSettingActivity context, Context ctx, PrinterResult result, String ifType, String keepConnect,boolean isKeepConnect) {
		Printer curPrt = context.printerInterface;
		if (curPrt == null) {
			Log.e(BluetoothSettingActivity.className, "csjPtr:null");
		} else {
			context.showAlert(ctx, "", curPrt.getErrorMessage(ctx, result) +
													   " ( Error Code : " +
													   result.code + " )", ifType, keepConnect,
								  isKeepConnect);
		}
	}

	/**
	 * The three values are read with retry through one shared one-element array. The second and
	 * third reads run only when the first succeeds. printerInterface must be a CtsPrinter, or the
	 * cast throws, and settingItems must hold at least two rows.
	 */
	public static PrinterResult readBluetoothSettings(BluetoothSettingActivity ctx) {
		String[] value = {""};
		PrinterResult result = ((CtsPrinter) ctx.printerInterface).readWithRetry((byte) 0x5A, value);
		String deviceName = null;
		String pokeCode = null;
		String macAddress = null;
		if (result == PrinterResult.SUCCESS) {
			deviceName = value[0];
			result = ((CtsPrinter) ctx.printerInterface).readWithRetry((byte) 0x5C, value);
			if (result == PrinterResult.SUCCESS) {
				pokeCode = value[0];
			}
			result = ((CtsPrinter) ctx.printerInterface).readWithRetry((byte) 0x63, value);
			if (result == PrinterResult.SUCCESS) {
				macAddress = value[0];
			}
		}
		// The rows and fields are written even when a read fails, holding null for each value not
		// read.
		ctx.settingItems.get(0).value = deviceName;
		ctx.settingItems.get(1).value = pokeCode;
		ctx.bluetoothName = deviceName;
		ctx.bluetoothPin = pokeCode;
		ctx.bluetoothAddress = macAddress;
		// When all three values are present, the third read succeeded, so the result returned is
		// SUCCESS.
		if ((deviceName == null) || (pokeCode == null) || (macAddress == null))
			return PrinterResult.ERR_FAILURE;
		else {
			return result;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The keyboard stays hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_bluetooth_setting);
		context = this;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		// Clearing first keeps the name at index 0 and the PIN at index 1. The " " values hold the
		// rows until readBluetoothSettings fills them.
		settingItems.clear();
		settingItems.add(new ListItem(getString(R.string.bluetooth_device_name_label), " ",
										  R.drawable.k_menu_more_holo_light));
		settingItems.add(new ListItem(getString(R.string.bluetooth_pin_code_label), " ",
										  R.drawable.k_menu_more_holo_light));
		listAdapter = new ListItemAdapter(this,
											  R.layout.text_2_row, settingItems);
		listView = (ListView) findViewById(R.id.bluetooth_listView01);
		listView.setAdapter(listAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);
		connect(ActivityEvent.ON_CREATE);
	}

	/**
	 * The adapter is detached from the list before the references are dropped.
	 */
	@Override
	public void onDestroy() {
		if (null != listView) {
			listView.setAdapter(null);
			listView = null;
		}

		if (null != listAdapter) {
			listAdapter = null;
		}

		if (null != settingItems) {
			settingItems.clear();
			settingItems = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// Up closes the connection and finishes, instead of the default navigation.
		if (id == android.R.id.home) {
			closeConnection();
			return true;
		}
		switch (menuItem.getItemId()) {
			case R.id.action_set:
				AlertDialog.Builder mDialogBuilder =
					new AlertDialog.Builder(context);
				mDialogBuilder.setTitle(R.string.title_activity_bluetooth_setting);
				mDialogBuilder.setMessage(R.string.set_bluetooth_menu);
				mDialogBuilder.setPositiveButton(android.R.string.ok, new BluetoothSettingClickListener(this));
				// A null listener lets Cancel just dismiss the dialog.
				mDialogBuilder.setNegativeButton(android.R.string.cancel, null);
				mDialogBuilder.show();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * The thread is interrupted before the printer is disconnected. The shared PrinterState
	 * reference is cleared too, so the next connect creates a fresh printer. finish comes last.
	 */
	public final void closeConnection() {
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}
		if (printerInterface != null) {
			printerInterface.disconnect();
			printerInterface = null;
			PrinterState.instance.printer = null;
		}
		finish();
	}

	public final void connect(BluetoothSettingActivity.ActivityEvent evt) {
		PrinterFamily manager = PrinterFamily.CTS;
		// The spinner is built non-cancelable but not shown here.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connect_ing));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);

		PrinterState ps = PrinterState.instance;
		printerInterface = ps.printer;
		String interfaceType = ps.interfaceType;
		String address = ps.address;
		boolean isKeepConnect = ps.isKeepConnected();
		ConnectionType type = PreferenceHelper.toInterfaceType(interfaceType);
		// A new printer is stored back into PrinterState, so later screens reuse the same
		// instance.
		if (printerInterface == null) {
			ps.printer = printerInterface = Printer.createPrinter(context, manager);
		}
		connectThread =
			new PrinterConnectThread(this, type, address, evt, isKeepConnect, interfaceType);
		connectThread.start();
	}

	/**
	 * The message is the result, a blank line, then "ifType : ", with "[ keepConnect ]" added
	 * except for USB. For example "Wi-Fi" and "On" give "...\n\nWi-Fi : [ On ]". The dialog is
	 * non-cancelable, so only OK closes it, which runs BluetoothReconnectClickListener with
	 * isKeepConnect.
	 */
	public final void showAlert(Context context, String title, String result, String ifType, String keepConnect, boolean isKeepConnect) {
		String toastMsg = result + "\n\n";
		toastMsg += ifType + " : ";
		if (!ifType.equals("USB"))
			toastMsg += "[ " + keepConnect + " ]";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(toastMsg);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new BluetoothReconnectClickListener(this, (isKeepConnect)));
		AlertDialog dlgAlert = builder.create();
		dlgAlert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bluetooth_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the connection, which finishes the activity, and then the default handling
		// still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeConnection();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Passed to connect and then to the connection thread, to tell it which step to run.
	 */
	public enum ActivityEvent {
		ON_CREATE,
		GET_PRINTER_INFO,
		GET_BLUETOOTH_SETTING,
		SET_BLUETOOTH_SETTING;

		ActivityEvent() {
		}
	}

	public enum SettingKey {
		DEVICENAME,
		PINCODE;

		SettingKey() {
		}
	}

	// Marker class; its enclosing class supplies the activity's name.
	public static final class BluetoothSettingActivityTag {
	}
}
