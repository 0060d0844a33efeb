/*
 * Lets the user choose a model definition file for the connected printer. onCreate reuses the
 * printer held in PrinterState, or creates and stores one, then starts ModelSelectThread to
 * connect in the ON_CREATE phase. A tapped row is mapped back to its asset file name, then saved
 * both in PrinterState and in the ModelFileName preference before the screen closes.
 * showErrorDialog reports a PrinterResult, and closeAndFinish stops the thread, disconnects and
 * clears the shared printer.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.common.util.log.Logger;
import app.logo.ui.ModelSelectRetryClickListener;
import app.logo.ui.ModelSelectThread;
import app.logo.ui.PreferenceHelper;
import app.pos.core.model.ListItem;
import app.pos.core.model.PrinterState;
import app.pos.core.model.RadioListAdapter;
import app.printer.api.Printer;
import app.printer.api.PrinterFamily;
import app.printer.api.PrinterResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the chosen printer's model and firmware, lists the model files under assets/printer that
 * match the model, and keeps the one the user taps.
 */
public class ModelSelectActivity extends Activity {
	/**
	 * The enclosing class of TagHolder is this activity, so the tag is its fully qualified class
	 * name.
	 */
	public static final String logTag = TagHolder.class.getEnclosingClass().getName();
	public Context context;
	public ListView listView;
	public List<ListItem> printerFiles = new ArrayList<ListItem>();
	public ProgressDialog progressDialog;
	public Printer connection;
	public String modelName;
	public int firmwareVersion;
	/**
	 * volatile so that a change made on one thread is seen on the others; closeAndFinish sets it
	 * to null.
	 */
	public volatile Thread connectThread;

	/**
	 * Phase handed to ModelSelectThread; onCreate passes ON_CREATE.
	 */
	public enum ConnectPhase {
		ON_CREATE,
		GET_PRINTER_INFO
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			((RadioListAdapter) listView.getAdapter()).selectItem(position);
			// Row titles are file names without their extension, so the loop below looks for the
			// real asset name; if nothing matches, the bare title is what gets stored.
			String fileName = printerFiles.get(position).title;
			try {
				for (String asset : getAssets().list("printer")) {
					// When several assets have the same base name, the one listed last wins.
					if (stripExtension(asset).equals(fileName)) {
						fileName = asset;
					}
				}
			} catch (IOException e) {
				// If the assets can't be listed, fileName stays the bare title.
				Log.e(logTag, "" + e.getMessage());
			}
			// Written to both places: PrinterState for screens already running, and the preference
			// that MainActivity.loadPrinter reads back on resume.
			PrinterState.instance.modelFileName = fileName;
			PreferenceHelper.setPreference(context, "ModelFileName", fileName);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_listview_only);
		setTitle(R.string.title_activity_model_select);
		context = this;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		listView = (ListView) findViewById(R.id.listView_only_listView0001);
		listView.setAdapter(new RadioListAdapter(this, R.layout.text_2_row_radio, printerFiles));
		listView.setOnItemClickListener(itemClickListener);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connect_ing));
		progressDialog.setCancelable(false);
		PrinterState state = PrinterState.instance;
		connection = state.printer;
		// The printer is shared through PrinterState; one is created only when no other screen has
		// left one there.
		if (connection == null) {
			state.printer = connection = Printer.createPrinter(context, PrinterFamily.CTS);
		}
		// The thread gets the interface as converted by PreferenceHelper and also as its raw
		// preference string, along with the address and the keep-connection flag.
		connectThread = new ModelSelectThread(this, PreferenceHelper.toInterfaceType(state.interfaceType), state.address,
			ConnectPhase.ON_CREATE, state.isKeepConnected(), state.interfaceType);
		connectThread.start();
	}

	/** "Model A.xml" gives "Model A"; a name without a dot is returned as it is. */
	public static String stripExtension(String fileName) {
		// A null name gives dot -1 and is returned as null; "a.b.xml" gives "a.b" because only the
		// last dot counts.
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	public static void showErrorDialog(ModelSelectActivity activity, Context context, PrinterResult result,
									   String interfaceName, String address, boolean finishActivity) {
		// The text comes from Logger.resultMessage, using the activity's current printer, the
		// result, the interface name and the address.
		String message = Logger.resultMessage(activity.connection, context, result, interfaceName, address);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		builder.setMessage(message);
		// The dialog can't be cancelled, so it ends only through OK, whose listener receives
		// finishActivity.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new ModelSelectRetryClickListener(activity, finishActivity));
		builder.show();
	}

	/** Stops the thread, releases the shared printer and closes. */
	public void closeAndFinish() {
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

	/**
	 * logTag takes its name from this class's enclosing class.
	 */
	public static final class TagHolder {
	}
}
