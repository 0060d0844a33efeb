/*
 * Lists four printer connection types as radio rows. The row whose title equals the INTERFACETYPE
 * extra starts out selected. Tapping a row maps its title to a fixed interface label and a
 * keep-connection flag, then starts PrinterSelectActivity with those and MainActivity as the next
 * screen. Back and Up only finish.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.pos.core.model.ListItem;
import app.pos.core.model.RadioListAdapter;

import java.util.ArrayList;
import java.util.List;

public class InterfaceSelectActivity extends Activity {
	/**
	 * Fully qualified name of this activity, reached through the nested marker class.
	 */
	public static final String className =
		InterfaceSelectActivityTag.class.getEnclosingClass().getName();
	public ListView listView;
	public ListAdapter listAdapter;
	public List<ListItem> portItems = new ArrayList<ListItem>();
	public String interfaceType;
	public Context context;
	/**
	 * The rows are matched by their displayed titles. Both Bluetooth types keep the connection
	 * open, while Wi-Fi and USB do not. The local interfaceType hides the field, which stays
	 * unchanged. A title that matches none leaves the label empty, and nothing starts.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			boolean keepConnection = false;
			String port = portItems.get(position).title;
			String interfaceType = "";

			if (port.equals(getResources().getString(R.string.printer_port_wifi))) {
				interfaceType = "Wi-Fi";
				keepConnection = false;
			} else if (port.equals(getResources()
									   .getString(R.string.printer_port_bluetooth_insecure))) {
				interfaceType = "Bluetooth (Insecure)";
				keepConnection = true;
			} else if (port.equals(getResources()
									   .getString(R.string.printer_port_bluetooth_secure))) {
				interfaceType = "Bluetooth (Secure)";
				keepConnection = true;
			} else if (port.equals(getResources().getString(R.string.printer_port_usb))) {
				interfaceType = "USB";
				keepConnection = false;
			}

			if (interfaceType.length() > 0) {
				Intent intent = new Intent(context, PrinterSelectActivity.class);
				// Class.toString() gives "class " followed by the fully qualified name, not the
				// bare name.
				intent.putExtra("NEXTACTIVITY",
									MainActivity.class.toString());
				intent.putExtra("INTERFACETYPE", interfaceType);
				// The flag travels as the string "true" or "false".
				intent.putExtra("KEEPCONNECTION", Boolean.toString(keepConnection));
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_listview_only);
		Intent intent = getIntent();
		interfaceType = intent.getStringExtra("INTERFACETYPE");
		context = InterfaceSelectActivity.this;
		setTitle(getResources().getString(R.string.printer_port_label));
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// The order of adding fixes indexes 0 to 3, which the preselection below relies on.
		portItems.clear();
		portItems.add(new ListItem(getResources().getString(R.string.printer_port_wifi),
										 getResources().getString(
											 R.string.printer_port_wifi_description),
										 0, R.drawable.k_arrow_right_holo_light));
		portItems.add(new ListItem(getResources().getString(
			R.string.printer_port_bluetooth_insecure),
										 getResources().getString(
											 R.string.printer_port_bluetooth_insecure_description),
										 0, R.drawable.k_arrow_right_holo_light));
		portItems.add(new ListItem(getResources().getString(
			R.string.printer_port_bluetooth_secure),
										 getResources().getString(
											 R.string.printer_port_bluetooth_secure_description),
										 0, R.drawable.k_arrow_right_holo_light));
		portItems.add(new ListItem(getResources().getString(R.string.printer_port_usb),
										 getResources().getString(
											 R.string.printer_port_usb_description), 0,
										 R.drawable.k_arrow_right_holo_light));
		// The radio-row adapter, used with single choice mode, shows one selected port.
		listAdapter = new RadioListAdapter(this,
										   R.layout.text_2_row_radio, portItems);
		listView = (ListView) findViewById(R.id.listView_only_listView0001);
		listView.setAdapter(listAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);

		// equals is called on the extra, so INTERFACETYPE must be present. An extra equal to the
		// USB title gives index 3. No match leaves -1, and no row is marked.
		String value0 = getResources().getString(R.string.printer_port_wifi);
		String value1 = getResources().getString(R.string.printer_port_bluetooth_insecure);
		String value2 = getResources().getString(R.string.printer_port_bluetooth_secure);
		String value3 = getResources().getString(R.string.printer_port_usb);
		int currentIndex = -1;
		if (interfaceType.equals(value0)) {
			currentIndex = 0;
		} else if (interfaceType.equals(value1)) {
			currentIndex = 1;
		} else if (interfaceType.equals(value2)) {
			currentIndex = 2;
		} else if (interfaceType.equals(value3)) {
			currentIndex = 3;
		}
		if (currentIndex >= 0) {
			portItems.get(currentIndex).selected = true;
		}
	}

	/**
	 * The adapter is detached and the list emptied before the references are dropped.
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

		if (null != portItems) {
			portItems.clear();
			portItems = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish is called, and then the default Back handling still runs.
			finish();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// Up only finishes, returning to the previous screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	// Marker class; its enclosing class supplies the activity's name.
	public static final class InterfaceSelectActivityTag {
	}
}
