package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.common.util.log.Logger;
import app.logo.ui.MswConfirmListener;
import app.logo.ui.MswPortRadioClickListener;
import app.logo.ui.MswResetClickListener;
import app.logo.ui.MswSettingApplyClickListener;
import app.logo.ui.MswSettingNoOpListener;
import app.logo.ui.MswTransferThread;
import app.logo.ui.PreferenceHelper;
import app.pos.core.model.ListItem;
import app.pos.core.model.ListItemAdapter;
import app.pos.core.model.PrinterState;
import app.printer.api.Printer;
import app.printer.api.PrinterFamily;
import app.printer.api.PrinterResult;
import app.xmldata.CellGrid;
import app.xmldata.GridCell;
import app.xmldata.ModelFileReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The memory switches of the model kept by ModelSelectActivity: loads its file, reads each switch
 * from the printer, lets the user choose values (a value off its default is highlighted) and
 * writes them back.
 */
public class MswSettingActivity extends Activity {
	/**
	 * The enclosing class of TagHolder is this activity, so the tag is its fully qualified class
	 * name.
	 */
	public static final String TAG = TagHolder.class.getEnclosingClass().getName();
	public Context context;
	public ListView listView;
	public List<ListItem> menuItems = new ArrayList<ListItem>();
	public ProgressDialog progressDialog;
	public AlertDialog dialog;
	public Printer connection;
	/**
	 * Stays null when no model file is set; the Set menu item checks for that.
	 */
	public CellGrid printerConfig;
	public String modelName;
	public int firmwareVersion;
	/**
	 * volatile so that a change made on one thread is seen on the others; close sets it to null.
	 */
	public volatile Thread connectThread;

	/**
	 * Stage handed to MswTransferThread by startConnection; onCreate passes ON_CREATE.
	 */
	public enum Stage {
		ON_CREATE,
		GET_PRINTER_INFO,
		GET_MSW,
		SET_MSW
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The row position indexes elements directly because populateList adds one row per
			// element, in order.
			GridCell cell = printerConfig.elements[position];
			String[] names = new String[cell.entries.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = cell.entries[i].key;
			}
			// The radio group starts on the switch's current selection.
			RadioGroup group = Logger.radioGroup(context, names, cell.selectedIndex);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(cell.name);
			builder.setView(group);
			// The null listener is replaced once the dialog is shown, because getButton returns
			// the button only after show. Setting a listener on the button itself also keeps the
			// dialog open when it is clicked.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, new MswSettingNoOpListener(MswSettingActivity.this));
			dialog = builder.create();
			// The reset listener receives the row position twice, together with the entry names.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.msw_default_button),
				new MswResetClickListener(MswSettingActivity.this, position, position, names));
			dialog.show();
			// Must come after show(); before that, getButton has no button to return.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new MswPortRadioClickListener(MswSettingActivity.this, group, position, position, names));
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_listview_only);
		setTitle(R.string.title_activity_msw_setting);
		context = this;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		listView = (ListView) findViewById(R.id.listView_only_listView0001);
		listView.setAdapter(new ListItemAdapter(this, R.layout.text_2_row, menuItems));
		listView.setOnItemClickListener(itemClickListener);
		// The model file name defaults to empty in MainActivity.loadPrinter, so this catches the
		// case where no model has been chosen.
		String modelFile = PrinterState.instance.modelFileName;
		if (modelFile.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getString(R.string.error_no_model_selected));
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new MswConfirmListener(this, true));
			builder.show();
			// Returns before any file read or connection, leaving printerConfig null.
			return;
		}
		// The model file is read from assets under "printer/", using the device's language code
		// such as "en".
		printerConfig = new ModelFileReader(this, "printer/" + modelFile).read(Locale.getDefault().getLanguage());
		// Rows are drawn from the file's values first; the ON_CREATE stage then talks to the
		// printer.
		populateList(this, printerConfig, false);
		startConnection(Stage.ON_CREATE);
	}

	/**
	 * Rebuilds the rows from the grid: each switch's label and chosen value, highlighted when the
	 * value is not the default. With reset, every switch goes back to its default first.
	 */
	public static void populateList(MswSettingActivity activity, CellGrid grid, boolean reset) {
		// Cleared first, so each call replaces every row instead of appending.
		activity.menuItems.clear();
		for (GridCell cell : grid.elements) {
			if (reset) {
				// Reset restores each selection in the grid itself, not only in the rows shown.
				cell.selectedIndex = cell.defaultIndex;
			}
			// selectedIndex must be a valid index into entries; the row shows that entry's key as
			// its value.
			ListItem item = new ListItem(cell.name, cell.entries[cell.selectedIndex].key, 0);
			// A switch whose selection equals its default uses the normal background; any other
			// selection gets the accent background.
			item.backgroundColor = cell.selectedIndex == cell.defaultIndex ? R.color.colorBackground
				: R.color.textColorBackgroundAccent;
			activity.menuItems.add(item);
		}
		((ListItemAdapter) activity.listView.getAdapter()).notifyDataSetChanged();
	}

	/** Connects to the kept printer and runs the stage on MswTransferThread. */
	public void startConnection(Stage stage) {
		// Creates a new progress dialog for every stage run.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connect_ing));
		progressDialog.setCancelable(false);
		PrinterState state = PrinterState.instance;
		// Reuses the printer held in PrinterState and only creates one when none is there, the
		// same way as in ModelSelectActivity.
		connection = state.printer;
		if (connection == null) {
			state.printer = connection = Printer.createPrinter(context, PrinterFamily.CTS);
		}
		connectThread = new MswTransferThread(this, PreferenceHelper.toInterfaceType(state.interfaceType), state.address,
			stage, state.isKeepConnected(), state.interfaceType);
		connectThread.start();
	}

	public static void showError(MswSettingActivity activity, Context context, PrinterResult result,
								 String interfaceName, String address, boolean close) {
		String message = Logger.resultMessage(activity.connection, context, result, interfaceName, address);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new MswConfirmListener(activity, close));
		builder.show();
	}

	/** Decimal byte values separated by spaces or commas, e.g. "29 40 69". */
	public byte[] toByteArray(String text) {
		// Null, empty or all-space text gives an empty array.
		if (text == null || text.trim().isEmpty()) {
			return new byte[0];
		}
		// "29, 40 69" splits into {"29","40","69"}. trim removes only spaces, so text that starts
		// with a comma gives an empty first part, and parseInt throws NumberFormatException on it.
		String[] parts = text.trim().split("[ ,]+");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// The cast keeps the low 8 bits: "300" becomes 44 and "-1" becomes 0xFF.
			bytes[i] = (byte) Integer.parseInt(parts[i]);
		}
		return bytes;
	}

	public int toInt(String text) {
		// Surrounding spaces are allowed; anything else that isn't a decimal integer throws
		// NumberFormatException.
		return Integer.parseInt(text.trim());
	}

	/** Writes value as two bytes, low byte first. */
	public static void putShort(byte[] data, int offset, int value) {
		// Example: value 0x1234 gives data[offset]=0x34 and data[offset+1]=0x12. Bits above 16 are
		// dropped, and offset+1 must be inside the array.
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	/** Stops the thread, releases the shared printer and closes. */
	public void close() {
		// Interrupting only signals the thread; the field is cleared whether or not the thread has
		// stopped.
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}
		// Clearing PrinterState.printer as well makes the next screen create a new printer instead
		// of reusing this disconnected one.
		if (connection != null) {
			connection.disconnect();
			connection = null;
			PrinterState.instance.printer = null;
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.msw_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow goes through close, so it also stops the thread and releases the printer.
		if (item.getItemId() == android.R.id.home) {
			close();
			return true;
		}
		// Ignored when no model file was loaded; otherwise the values are applied only after OK in
		// the confirmation dialog.
		if (item.getItemId() == R.id.action_set && printerConfig != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.title_activity_msw_setting);
			builder.setMessage(R.string.set_msw_message);
			builder.setPositiveButton(android.R.string.ok, new MswSettingApplyClickListener(this));
			builder.setNegativeButton(android.R.string.cancel, new MswSettingNoOpListener(this));
			builder.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * TAG takes its name from this class's enclosing class.
	 */
	public static final class TagHolder {
	}
}
