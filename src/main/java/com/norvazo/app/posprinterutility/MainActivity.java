/*
 * Builds a six-row menu from saved preferences and opens another screen for each tapped row.
 * onResume calls loadPrinter, which reads the interface type, the address that goes with it and
 * the model settings. It copies them into the shared PrinterState singleton and rebuilds menuItems
 * in place, so the adapter bound in onCreate shows the new values. The click listener's positions
 * must stay in the same order as the rows loadPrinter adds. The Back key is consumed and asks for
 * confirmation before the app exits.
 */
package com.norvazo.app.posprinterutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.logo.ui.MainDialogNoOpListener;
import app.logo.ui.MainExitClickListener;
import app.logo.ui.PreferenceHelper;
import app.pos.core.model.ListItem;
import app.pos.core.model.ListItemAdapter;
import app.pos.core.model.PrinterState;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the chosen interface and printer, then one row per screen. Back asks to exit.
 */
public class MainActivity extends Activity {
	/**
	 * Set to this activity in onCreate; the click listener and loadPrinter use it as the Context.
	 */
	public Context context;
	public ListView listView;
	public ListItemAdapter listAdapter;
	/**
	 * The one list the adapter holds, so it is cleared and refilled rather than replaced.
	 */
	public List<ListItem> menuItems = new ArrayList<ListItem>();
	/**
	 * Last values read by loadPrinter; interfaceType is forwarded when row 0 is tapped.
	 */
	public String interfaceType;
	public String address;

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Intent intent;
			// Positions 0 to 5 match the rows in the order loadPrinter adds them: interface, logo,
			// Bluetooth, IP address, model, memory switches.
			switch (position) {
				case 0:
					intent = new Intent(context, InterfaceSelectActivity.class);
					// Passes the currently saved interface so the selection screen can start from
					// it.
					intent.putExtra("INTERFACETYPE", interfaceType);
					break;
				case 1:
					intent = new Intent(context, LogoMenuActivity.class);
					break;
				case 2:
					intent = new Intent(context, BluetoothSettingActivity.class);
					break;
				case 3:
					// The IP address of a LAN printer: pick it from a Wi-Fi search first.
					intent = new Intent(context, PrinterSelectActivity.class);
					// The next screen is passed as the class's toString text, e.g. "class
					// com.norvazo...IpAddressSettingActivity", not as a Class object.
					intent.putExtra("NEXTACTIVITY", IpAddressSettingActivity.class.toString());
					intent.putExtra("INTERFACETYPE", "Wi-Fi");
					// The flag is passed as the string "false", not as a boolean extra.
					intent.putExtra("KEEPCONNECTION", "false");
					break;
				case 4:
					intent = new Intent(context, ModelSelectActivity.class);
					break;
				case 5:
					intent = new Intent(context, MswSettingActivity.class);
					break;
				// A position outside the six rows starts nothing.
				default:
					return;
			}
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_listview_only);
		// Kept as a field because the anonymous listener and the helper calls need a Context.
		context = this;
		// The adapter wraps menuItems directly, so loadPrinter only has to change the list and
		// call notifyDataSetChanged.
		listAdapter = new ListItemAdapter(this, R.layout.text_2_row, menuItems);
		listView = (ListView) findViewById(R.id.listView_only_listView0001);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Shows the saved choices again each time the screen comes back, e.g. when PrinterSelectActivity
	 * returns here with CLEAR_TOP|SINGLE_TOP after saving a printer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadPrinter();
	}

	/** Reads the saved interface and printer and rebuilds the rows. */
	public void loadPrinter() {
		// Defaults to an empty string when nothing has been chosen yet; the checks below rely on
		// it never being null.
		interfaceType = PreferenceHelper.getPreference(context, "InterfaceType", "");
		// Picks the preference holding the address: any type starting with "Bluetooth" reads
		// BluetoothAddress, exactly "Wi-Fi" reads WiFiAddress, and every other non-empty type
		// reads UsbDeviceClass.
		String key = interfaceType.startsWith("Bluetooth") ? "BluetoothAddress"
			: interfaceType.equals("Wi-Fi") ? "WiFiAddress" : "UsbDeviceClass";
		// With no interface chosen, no address is looked up and the first row shows only its
		// label.
		address = interfaceType.isEmpty() ? "" : PreferenceHelper.getPreference(context, key, "");
		// Other screens read the connection and model settings from this shared singleton, so it
		// is refreshed on every resume.
		PrinterState ps = PrinterState.instance;
		ps.interfaceType = interfaceType;
		ps.address = address;
		ps.keepConnection = PreferenceHelper.getPreference(context, "KeepConnection", "false");
		ps.modelName = PreferenceHelper.getPreference(context, "ModelName", "");
		ps.modelFileName = PreferenceHelper.getPreference(context, "ModelFileName", "");

		// Cleared first because this runs on every resume; without it the six rows would be
		// appended again each time.
		menuItems.clear();
		// Row 0 shows the chosen interface name, or the port label when none is set, with its
		// address underneath.
		menuItems.add(new ListItem(interfaceType.isEmpty() ? getString(R.string.printer_port_label) : interfaceType,
								   address, R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		menuItems.add(new ListItem(getString(R.string.title_activity_logo_menu), "",
								   R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		menuItems.add(new ListItem(getString(R.string.title_activity_bluetooth_setting), "",
								   R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		menuItems.add(new ListItem(getString(R.string.title_activity_ip_address_setting), "",
								   R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		// Shows the kept model file without its extension, e.g. "Model A.xml" appears as "Model
		// A".
		menuItems.add(new ListItem(getString(R.string.title_activity_model_select), ModelSelectActivity.stripExtension(ps.modelFileName),
								   R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		menuItems.add(new ListItem(getString(R.string.title_activity_msw_setting), "",
								   R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens an exit confirmation instead of closing the screen; returning true stops the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.exit_message);
			builder.setPositiveButton(android.R.string.ok, new MainExitClickListener(this));
			builder.setNegativeButton(android.R.string.cancel, new MainDialogNoOpListener(this));
			builder.show();
			return true;
		}
		// Every other key gets the normal Activity handling.
		return super.onKeyDown(keyCode, event);
	}
}
