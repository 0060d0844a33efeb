/*
 * Reads the chosen LAN printer's address, subnet mask, gateway and DHCP setting through the probe
 * that found it (m_discoveryType 0, 1 or 2) and shows them as four rows. The user can edit them
 * and write them back the same way. startSearch does the read on a worker thread and posts the
 * outcome to handler, which stores it in ipSettings and rebuilds the rows on the UI thread.
 * ConnectRunnable blocks while it sends ipSettings back, then posts a dialog; a task code of 0
 * counts as sent.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.common.util.log.Logger;
import app.discovery.DeviceDiscovery;
import app.discovery.Discovery;
import app.discovery.NetworkInfo;
import app.discovery.PrinterInfo;
import app.discovery.RequestParams;
import app.discovery.ServiceDiscovery;
import app.discovery.ServiceInfo;
import app.logo.ui.IpAddressCancelListener;
import app.logo.ui.IpAddressConnectListener;
import app.logo.ui.IpAddressDismissListener;
import app.logo.ui.IpAddressEditListener;
import app.logo.ui.IpAddressNoOpListener;
import app.logo.ui.IpAddressRadioClickListener;
import app.logo.ui.IpAddressRadioListener;
import app.logo.ui.IpAddressRebootClickListener;
import app.pos.core.model.ListItem;
import app.pos.core.model.ListItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the network settings of the LAN printer chosen in PrinterSelectActivity, read through the
 * discovery protocol that found it, lets the user edit them and sends them back the same way.
 * ipSettings keeps the IP address in name, the subnet mask in ip, the gateway in mask, and DHCP on
 * as retryCount 1.
 */
public class IpAddressSettingActivity extends Activity {
	/**
	 * Taken from the marker class's enclosing class, so it is this activity's fully qualified
	 * name.
	 */
	public static final String enclosingClassName =
		IpAddressSettingActivityTag.class.getEnclosingClass().getName();
	public Context context;
	public ListView listView;
	public List<ListItem> items = new ArrayList<ListItem>();
	public ProgressDialog progressDialog;
	public PrinterInfo selectedPrinter;
	/**
	 * Starts empty and is replaced by startSearch only when a read succeeds. The DHCP dialog reads
	 * retryCount from it, and ConnectRunnable sends it.
	 */
	public RequestParams ipSettings = new RequestParams();
	/** The DNS server a port 7303 printer reported; it is sent back unchanged. */
	public String dnsAddress = "";
	/**
	 * Created on the UI thread while the activity is constructed, so work that worker threads post
	 * to it runs on the UI thread.
	 */
	public Handler handler = new Handler();

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(items.get(position).title);
			// Rows 0 to 2 (address, mask, gateway) are edited as text. Row 3, DHCP, uses a
			// two-choice radio group.
			if (position < 3) {
				EditText editText = new EditText(context);
				editText.setText(items.get(position).value);
				builder.setView(editText);
				builder.setPositiveButton(android.R.string.ok, new IpAddressEditListener(IpAddressSettingActivity.this, editText,
					position, items.get(position).title, R.string.error_invalid_ip_address));
			} else {
				String[] names = getResources().getStringArray(R.array.ip_dhcp_choices);
				// retryCount 1 means DHCP is on and checks the first choice (id 0). Any other
				// value checks the second.
				RadioGroup group = Logger.radioGroup(context, names, ipSettings.retryCount == 1 ? 0 : 1);
				builder.setView(group);
				builder.setPositiveButton(android.R.string.ok, new IpAddressRadioClickListener(IpAddressSettingActivity.this, group,
					position, names));
			}
			builder.setNegativeButton(android.R.string.cancel, new IpAddressNoOpListener(IpAddressSettingActivity.this));
			builder.show();
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_listview_only);
		setTitle(R.string.title_activity_ip_address_setting);
		context = this;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		selectedPrinter = (PrinterInfo) getIntent().getSerializableExtra("SELECTEDPRINTER");
		listView = (ListView) findViewById(R.id.listView_only_listView0001);
		// The ArrayAdapter is backed by items itself, so populateList only has to change the list
		// and notify.
		listView.setAdapter(new ListItemAdapter(this, R.layout.text_2_row, items));
		listView.setOnItemClickListener(itemClickListener);
		// The read starts at once, and the list stays empty until the worker posts its result.
		startSearch(this);
	}

	/** Rebuilds the rows from the settings. */
	public static void populateList(IpAddressSettingActivity activity, RequestParams settings) {
		// The row order must match the positions the click listener relies on: 0 address, 1 subnet
		// mask, 2 gateway, 3 DHCP.
		activity.items.clear();
		activity.items.add(new ListItem(activity.getString(R.string.ip_address_name_label), settings.name, 0));
		activity.items.add(new ListItem(activity.getString(R.string.ip_subnetmask_name_label), settings.ip, 0));
		activity.items.add(new ListItem(activity.getString(R.string.ip_gateway_name_label), settings.mask, 0));
		activity.items.add(new ListItem(activity.getString(R.string.ip_dhcp_label),
			activity.getResources().getStringArray(R.array.ip_dhcp_choices)[settings.retryCount == 1 ? 0 : 1], 0));
		((ListItemAdapter) activity.listView.getAdapter()).notifyDataSetChanged();
	}

	/** The first local IPv4 address, through which the probes go out. */
	public static String localAddress() {
		String[] addresses = Discovery.getLocalIpv4Addresses();
		// With no local IPv4 address this returns an empty string, and the probes get that as
		// their local address.
		return addresses.length > 0 ? addresses[0] : "";
	}

	/** Reads the printer's current settings on a worker thread and shows them. */
	public static void startSearch(final IpAddressSettingActivity activity) {
		// Indeterminate and not cancelable, so the user waits until the posted result dismisses
		// it.
		activity.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.ip_address_name_label),
			activity.getString(R.string.connect_ing), true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				PrinterInfo printer = activity.selectedPrinter;
				// A fresh object, so a failed read leaves ipSettings as it was.
				RequestParams settings = new RequestParams();
				boolean read = false;
				// A one-element array passed to the probe, the usual Java way to let a call hand
				// back an extra int.
				int[] status = new int[1];
				// Type 0 (port 22093) reports all four values. A null reply means the printer did
				// not answer.
				if (printer.m_discoveryType == 0) {
					NetworkInfo info = new Discovery(activity).requestDevice(localAddress(), printer.m_macAddress,
						printer.m_serialNumber, status);
					if (info != null) {
						settings.name = info.ipAddress;
						settings.ip = info.subnetMask;
						settings.mask = info.gateway;
						// Only the exact string "1" counts as DHCP on; anything else, null
						// included, gives 0.
						settings.retryCount = "1".equals(info.dhcp) ? 1 : 0;
						read = true;
					}
				} else if (printer.m_discoveryType == 1) {
					// Type 1 (port 7303) takes the serial before the MAC, the reverse of type 0.
					// It reports no subnet mask, so settings.ip is left as RequestParams sets it.
					ServiceInfo info = new DeviceDiscovery(activity).searchDevice(localAddress(),
						printer.m_serialNumber, printer.m_macAddress, status);
					if (info != null) {
						settings.name = info.ipAddress;
						settings.mask = info.gatewayAddress;
						settings.retryCount = "1".equals(info.flag) ? 1 : 0;
						// Written from the worker thread before the post that hands the result
						// over.
						activity.dnsAddress = info.dnsAddress;
						read = true;
					}
				} else {
					// SLP has no query: the address it was found at is the one shown.
					settings.name = printer.m_ipAddress;
					// Any other type counts as read at once, so this branch never shows the error
					// dialog.
					read = true;
				}
				// Copied into finals because read and settings are reassigned, and the posted
				// Runnable can only capture effectively final locals.
				final boolean found = read;
				final RequestParams result = settings;
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						// Dismissed on both outcomes, before anything else is shown.
						activity.progressDialog.dismiss();
						if (found) {
							activity.ipSettings = result;
							populateList(activity, result);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(R.string.title_activity_ip_address_setting);
							builder.setMessage(R.string.error_read_ip_address);
							builder.setPositiveButton(android.R.string.ok, new IpAddressDismissListener(activity));
							AlertDialog dialog = builder.create();
							// A cancel listener covers closing the dialog with the back key, which
							// the OK listener would not see.
							dialog.setOnCancelListener(new IpAddressCancelListener(activity));
							dialog.show();
						}
					}
				});
			}
		}).start();
	}

	/** Sends the edited settings through the protocol the printer was found by. */
	public class ConnectRunnable implements Runnable {
		@Override
		public void run() {
			PrinterInfo printer = selectedPrinter;
			RequestParams settings = ipSettings;
			// DHCP is on only when retryCount is exactly 1, matching populateList.
			boolean dhcp = settings.retryCount == 1;
			int result;
			if (printer.m_discoveryType == 0) {
				// Each task is called with run() on the current thread, not started, so its result
				// code is ready on the next line and this method blocks until the exchange ends.
				Discovery.BroadcastSender task = new Discovery(context).new BroadcastSender(localAddress(),
					printer.m_macAddress, settings.name, settings.ip, settings.mask, dhcp);
				task.run();
				result = task.resultCode;
			} else if (printer.m_discoveryType == 1) {
				// Type 1 also sends back the DNS server that startSearch saved, and takes no
				// subnet mask.
				DeviceDiscovery.ProbeTask task = new DeviceDiscovery(context).new ProbeTask(localAddress(),
					printer.m_serialNumber, printer.m_macAddress, settings.name, settings.mask, dnsAddress, dhcp);
				task.run();
				result = task.result;
			} else {
				// The SLP target is IC plus the MAC's hex digits from the seventh on. For
				// 00:11:22:AA:BB:CC, removing the colons leaves 001122AABBCC, substring(6) keeps
				// AABBCC, and the target is ICAABBCC. A MAC with fewer than six digits after
				// removing the colons throws here.
				ServiceDiscovery.SendTask task = new ServiceDiscovery(context).new SendTask(localAddress(), "IC"
					+ printer.m_macAddress.replace(":", "").substring(6), settings.name, settings.ip, settings.mask);
				task.run();
				result = task.resultCode;
			}
			// Zero from any of the three tasks means sent; every other code counts as failed.
			final boolean sent = result == 0;
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.title_activity_ip_address_setting);
					builder.setMessage(sent ? R.string.set_ip_address_done : R.string.set_ip_address_failed);
					// The outcome is passed on to the OK listener.
					builder.setPositiveButton(android.R.string.ok, new IpAddressRebootClickListener(IpAddressSettingActivity.this, sent));
					builder.show();
				}
			});
		}
	}

	/** Sets the result, on the parent when there is one, and closes. */
	public void finishWithResult(int resultCode) {
		if (getParent() == null) {
			setResult(resultCode);
		} else {
			getParent().setResult(resultCode);
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ip_address_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				// Up in the action bar leaves without sending anything and reports
				// RESULT_CANCELED.
				finishWithResult(Activity.RESULT_CANCELED);
				return true;
			// Asks for confirmation before sending; the OK listener takes over from there.
			case R.id.action_set:
				builder.setTitle(R.string.title_activity_ip_address_setting);
				builder.setMessage(R.string.set_ip_address_message);
				builder.setPositiveButton(android.R.string.ok, new IpAddressConnectListener(this));
				builder.setNegativeButton(android.R.string.cancel, new IpAddressNoOpListener(this));
				builder.show();
				return true;
			case R.id.action_search:
				// A radio list of further actions with the first one checked;
				// IpAddressRadioListener acts on the choice.
				RadioGroup group = Logger.radioGroup(context, getResources().getStringArray(R.array.ip_address_more_choices), 0);
				builder.setTitle(getString(R.string.title_activity_ip_address_setting));
				builder.setView(group);
				builder.setPositiveButton(android.R.string.ok, new IpAddressRadioListener(this, group));
				builder.setNegativeButton(android.R.string.cancel, new IpAddressNoOpListener(this));
				builder.show();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	// Marker class; its enclosing class supplies the activity's name.
	public static final class IpAddressSettingActivityTag {
	}
}
