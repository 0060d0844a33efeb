/*
 * Keeps the picked picture (logoImage) apart from its scaled copy (bitmap). A pick decodes the
 * image, resizeLogo scales it to targetLogoWidthDots, and showSelection rebuilds the three rows
 * from bitmap, the width and mode. The rows open the image picker (request code 1), the width
 * dialog and the bits-per-pixel dialog, whose OK buttons are wired after each dialog is shown. The
 * print and set menu items act only once a scaled bitmap exists. A test print runs on
 * LogoPrintThread with the printer shared through PrinterState, which is created if none exists
 * yet.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.common.util.log.Logger;
import app.logo.ui.EntryValueComparator;
import app.logo.ui.LogoPrintClickListener;
import app.logo.ui.LogoPrintThread;
import app.logo.ui.LogoSelectConfirmListener;
import app.logo.ui.LogoSelectResultListener;
import app.logo.ui.LogoSizeClickListener;
import app.logo.ui.LogoWidthClickListener;
import app.logo.ui.PreferenceHelper;
import app.pos.core.model.ListItem;
import app.pos.core.model.ListItemAdapter;
import app.pos.core.model.PrinterState;
import app.printer.api.Printer;
import app.printer.api.PrinterFamily;
import app.printer.api.PrinterResult;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a picture for the logo list: the image, its width in dots and 1 or 4 bits per pixel, with
 * an optional test print. OK saves the resized picture as a PNG under the FILENAME extra in the
 * app's files and returns FILENAME and FILEBPP.
 */
public class LogoSelectActivity extends Activity {
	/**
	 * Resolves to this activity's fully qualified class name, used as the log tag.
	 */
	public static final String TAG = TagHolder.class.getEnclosingClass().getName();
	/** Paper width in dots; the width choices are parts of it. */
	public static final int PAPER_DOTS = 576;
	public Context context;
	public ListView listView;
	public List<ListItem> items = new ArrayList<ListItem>();
	public ProgressDialog progressDialog;
	public Printer printer;
	/** The picked picture. */
	public Bitmap logoImage;
	/** The picture at the chosen width. */
	public Bitmap bitmap;
	/**
	 * Starts at full paper width, so a picture picked before any width choice is scaled to 576
	 * dots.
	 */
	public int targetLogoWidthDots = PAPER_DOTS;
	/** Bits per pixel, 1 or 4. */
	public int mode = 1;
	public String fileName;
	public AlertDialog dialog;
	public AlertDialog widthDialog;
	/**
	 * Volatile, so a value written by one thread is seen by reads on another.
	 */
	public volatile Thread printThread;

	public enum Operation {
		ON_CREATE,
		GET_PRINTER_INFO,
		PRINT_BITMAP
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			switch (position) {
				case 0:
					// Request code 1 is the only one onActivityResult accepts.
					startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
					break;
				case 1:
					showWidthDialog();
					break;
				case 2:
					showSizeDialog();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_listview_only);
		setTitle(R.string.title_activity_logo_select);
		context = this;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		fileName = getIntent().getStringExtra("FILENAME");
		listView = (ListView) findViewById(R.id.listView_only_listView0001);
		listView.setAdapter(new ListItemAdapter(this, R.layout.text_2_row, items));
		listView.setOnItemClickListener(itemClickListener);
		// The first build shows no image, because bitmap is still null.
		showSelection();
	}

	/** Rebuilds the rows: image, width and bits per pixel. */
	public void showSelection() {
		items.clear();
		// With no bitmap, the image passed is null and the adapter falls back to icon id 0.
		// Otherwise the row shows the scaled picture and its size, for example 576x288.
		ListItem image = new ListItem(getString(R.string.logo_image_label), bitmap == null
			? getString(R.string.logo_image_none) : bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap, null, mode, fileName);
		items.add(image);
		items.add(new ListItem(getString(R.string.logo_width_label), targetLogoWidthDots + " dots", 0));
		items.add(new ListItem(getString(R.string.logo_bpp_label), mode + " bpp", 0));
		((ListItemAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a result without a URI or any other request code is ignored.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try (InputStream stream = getContentResolver().openInputStream(data.getData())) {
				// decodeStream returns null for data it cannot decode. If opening the stream fails
				// instead, logoImage keeps the previous picture, which is then scaled again.
				logoImage = BitmapFactory.decodeStream(stream);
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
			// Runs even when decoding failed; resizeLogo skips a null picture but still rebuilds
			// the rows.
			resizeLogo(logoImage, targetLogoWidthDots);
		}
	}

	/** Scales the picture to the width, keeping its proportions. */
	public void resizeLogo(Bitmap source, int widthDots) {
		if (source != null) {
			// The height scales by the same ratio in integer arithmetic, rounded down, with a
			// minimum of 1. An 800x600 picture at 288 dots gives 600*288/800 = 216. Multiplying
			// before dividing keeps the precision.
			int height = Math.max(1, source.getHeight() * widthDots / source.getWidth());
			bitmap = Bitmap.createScaledBitmap(source, widthDots, height, true);
		}
		showSelection();
	}

	/** 0 for 1 bpp, 1 for 4 bpp. */
	public int getSelectedBppIndex() {
		// Any mode other than 4 maps to index 0, the 1 bpp choice.
		return mode == 4 ? 1 : 0;
	}

	/** A dialog with a radio group of the choices; the listener goes on its OK button. */
	public AlertDialog choiceDialog(int titleId, RadioGroup group) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId);
		builder.setView(group);
		// The caller sets the OK button's own click listener after show(), because getButton
		// returns null before then. A listener set that way replaces the automatic dismiss, so the
		// dialog stays open unless that listener closes it.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog choice = builder.create();
		choice.show();
		return choice;
	}

	public void showWidthDialog() {
		Map<Integer, Integer> widths = new LinkedHashMap<Integer, Integer>();
		// Four choices, 25, 50, 75 and 100 percent of 576 dots: 144, 288, 432 and 576.
		for (int percent = 25; percent <= 100; percent += 25) {
			widths.put(percent, PAPER_DOTS * percent / 100);
		}
		List<Map.Entry<Integer, Integer>> choices = new ArrayList<Map.Entry<Integer, Integer>>(widths.entrySet());
		// Sorted with EntryValueComparator, so the radio ids follow the sorted order rather than
		// the insertion order.
		Collections.sort(choices, new EntryValueComparator(this));
		List<String> names = new ArrayList<String>();
		int checked = 0;
		for (Map.Entry<Integer, Integer> choice : choices) {
			// The Integer is unboxed against the int field, so this compares numbers. If no choice
			// matches the current width, the first one stays checked.
			if (choice.getValue() == targetLogoWidthDots) {
				checked = names.size();
			}
			names.add(choice.getValue() + " dots");
		}
		RadioGroup group = Logger.radioGroup(context, names.toArray(new String[0]), checked);
		widthDialog = choiceDialog(R.string.logo_width_label, group);
		// choices.get(checked) is the entry that was checked when the dialog opened.
		widthDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
			new LogoWidthClickListener(this, group, choices, choices.get(checked)));
	}

	public void showSizeDialog() {
		RadioGroup group = Logger.radioGroup(context, getResources().getStringArray(R.array.logo_bpp_choices),
			getSelectedBppIndex());
		dialog = choiceDialog(R.string.logo_bpp_label, group);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			LogoSizeClickListener listener = new LogoSizeClickListener(LogoSelectActivity.this, group);

			@Override
			public void onClick(View view) {
				// The rows are rebuilt after the listener runs, so the bpp row shows whatever mode
				// it set.
				listener.onClick(view);
				showSelection();
			}
		});
	}

	/** Connects to the chosen printer and runs the operation on LogoPrintThread. */
	public void startOperation(Operation operation) {
		// Only configured here; this method does not show it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connect_ing));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		PrinterState state = PrinterState.instance;
		printer = state.printer;
		// With no shared printer yet, a CTS-family one is created and stored in PrinterState so
		// other screens reuse it.
		if (printer == null) {
			printer = Printer.createPrinter(context, PrinterFamily.CTS);
			state.printer = printer;
		}
		// The interface, address and keep-connection flag are read from the shared state at the
		// time of the call.
		printThread = new LogoPrintThread(this, PreferenceHelper.toInterfaceType(state.interfaceType), state.address,
			operation, state.isKeepConnected(), state.interfaceType);
		printThread.start();
	}

	public static void showErrorDialog(LogoSelectActivity activity, Context context, PrinterResult result,
									   String interfaceName, String address, boolean finishActivity) {
		// The message names the interface and, except for USB, the address.
		String message = Logger.resultMessage(activity.printer, context, result, interfaceName, address);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		builder.setMessage(message);
		// Not cancelable, so only OK closes it and the confirm listener runs.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new LogoSelectConfirmListener(activity, finishActivity));
		builder.show();
	}

	/** Saves the picture as a PNG under fileName, when there is one, and closes. */
	public void finishSelection() {
		if (bitmap != null) {
			// MODE_PRIVATE replaces any earlier file of that name. A write error is only logged,
			// and the screen still closes.
			try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logo_select, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		// Print and set need a scaled bitmap; without one, the item falls through to the default
		// handling.
		if ((id == R.id.action_print || id == R.id.action_set) && bitmap != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.title_activity_logo_select);
			if (id == R.id.action_print) {
				builder.setMessage(R.string.logo_test_print_message);
				builder.setPositiveButton(android.R.string.ok, new LogoPrintClickListener(this));
			} else {
				builder.setMessage(R.string.logo_select_message);
				builder.setPositiveButton(android.R.string.ok, new LogoSelectResultListener(this));
			}
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Marker class whose enclosing class supplies TAG.
	 */
	public static final class TagHolder {
	}
}
