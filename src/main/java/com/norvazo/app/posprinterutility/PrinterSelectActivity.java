package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.printer.api.ConnectionType;
import app.printer.api.Printer;
import app.printer.api.PrinterFamily;
import app.printer.api.PrinterResult;
import app.discovery.PrinterFinder;
import app.discovery.PrinterInfo;
import app.discovery.ServiceDiscovery;
import app.pos.core.model.ListItem;
import app.pos.core.model.PrinterState;
import app.pos.core.model.RadioListAdapter;
import app.logo.ui.PreferenceHelper;
import app.util.AlertUtils;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PrinterSelectActivity extends Activity {

    //Log info.
    public static final String className = new Object() {}.getClass().getEnclosingClass().getName();

    //Interface type.
    public String interfaceType;

    //ListView.
    public ListView listView;

    //ListAdapter.
    public ListAdapter listAdapter;

    //Context.
    public Context context;

    //Printer.
    public Printer printer;

    /**
     * Activity that displays a list of the printers detected to be connected by each interface.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Select the layout resource to inflate
        setContentView(R.layout.activity_listview_only);

        Intent intent = getIntent();
        nextActivity = intent.getStringExtra("NEXTACTIVITY");
        interfaceType = intent.getStringExtra("INTERFACETYPE");
        keepConnection = intent.getStringExtra("KEEPCONNECTION");

        context = this;

        printers = null;

        //Modify the activity title.
        setTitle(getString(R.string.title_activity_printer_select));

        //Display the Up button available to The action bar.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        //Listview settings.
        listView = (ListView)findViewById(R.id.listView_only_listView0001);

        // Listview select set
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Listview select event
        listView.setOnItemClickListener(onItemClickListener);

        //Refresh the printer list.
        refreshPrinterList();
    }

    @Override
    public void onDestroy() {
        if (null != listView) {
            listView.setAdapter(null);
            listView = null;
        }
        if (null != listAdapter) {
            listAdapter = null;
        }
        // printers is cleared only when printerItems was non-null, which holds unless onDestroy
        // already ran.
        if (null != printerItems) {
            printerItems.clear();
            printerItems = null;
            printers = null;
        }
        if (null != progressDialog) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }
    /**
     * Previously established connection is disconnected.
     */
    public final void cancelAndFinish() {

        // Interrupting only asks the search thread to stop; a task already scanning may still post
        // its result to the handler afterwards.
        if (null != searchThread) {
            searchThread.interrupt();
            searchThread = null;
        }

        if (null != printer) {
            // Closing the shared printer and clearing PrinterState keeps other screens from using
            // a connection this activity opened.
            printer.disconnect();
            printer = null;
            PrinterState.instance.printer = null;
        }

        finish();
    }
    /**
     * Adds a finished search's rows on the UI thread. A screen destroyed during the search takes
     * none, and false is returned.
     */
    public final boolean addFound(List<ListItem> found) {
        if (null == listAdapter) {
            return false;
        }
        printerItems.addAll(found);
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public final void refreshPrinterList() {
        //Check that the selected interface is supported and enabled.
        Context activity = this;
        boolean checkWiFi = true;
        String warningMessage = "";
        // The first pass checks hardware support, so an unknown interface type is rejected before
        // the enabled-state checks; a null interfaceType throws here.
        switch (interfaceType) {
            case "Bluetooth (Insecure)":
                // fall through
            case "Bluetooth (Secure)":
                // fall through
            case "Bluetooth":
                checkWiFi = false;
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                    warningMessage = activity.getString(R.string.does_not_support_bluetooth);
                    AlertUtils.showMessage(activity, "Warning", warningMessage + " \n\n" + activity.getString(R.string.select_other_interface));
                    return;
                }
                break;
            case "USB":
                checkWiFi = false;
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                    warningMessage = activity.getString(R.string.does_not_support_usb);
                    AlertUtils.showMessage(activity, "Warning", warningMessage + " \n\n" + activity.getString(R.string.select_other_interface));
                    return;
                }
                break;
            case "Wi-Fi":
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                    warningMessage = activity.getString(R.string.does_not_support_wifi);
                    AlertUtils.showMessage(activity, "Warning", warningMessage + " \n\n" + activity.getString(R.string.select_other_interface));
                    return;
                } else {
                    checkWiFi = true;
                }
                break;
            default:
                AlertUtils.showMessage(activity, "Warning", warningMessage + " \n\n" + activity.getString(R.string.select_other_interface));
                return;
        }

        // Wi-Fi is only refused when NetworkUtils.isWifiConnected reports false and no local IPv4 address exists, so
        // a wired or other network still allows the search.
        if (checkWiFi && !NetworkUtils.isWifiConnected(activity) && (ServiceDiscovery.getLocalIpv4Addresses().length <= 0)) {
            String message = getString(R.string.please_wifi_on);
            AlertUtils.showMessage(activity, "Warning", message);
            return;
        }

        switch (interfaceType) {
            case "Bluetooth (Insecure)":
                // fall through
            case "Bluetooth (Secure)":
                // fall through
            case "Bluetooth":
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                // A device without an adapter is treated the same as one with Bluetooth turned
                // off.
                if (ba != null ? ba.isEnabled() : false) {
                    break; // OK
                } else {
                    String message = activity.getString(R.string.please_bluetooth_on);
                    AlertUtils.showMessage(activity, "Warning", message);
                    return;
                }
            case "USB":
                // OK
                break;
            case "Wi-Fi":
                // OK
                break;
            default:
                String message = getString(R.string.select_other_interface);
                AlertUtils.showMessage(activity, "Warning", message);
                return;
        }

        //Initialize the printer list.
        printers = null;
        // Clearing and rebinding a new adapter before any thread starts means a repeated search
        // never shows rows from the previous one.
        printerItems.clear();
        listAdapter = new RadioListAdapter(this.context, R.layout.text_2_row_radio, printerItems);
        listView.setAdapter(listAdapter);

        //Search for Wi-Fi printer.
        if (interfaceType.equals("Wi-Fi")) {
            //Create the progress dialog.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.wifi_label);
            progressDialog.setMessage(getString(R.string.search_ing));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be cancelled, so the user waits until the search task posts its
            // result and dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            //Create and start a search thread.
            searchThread = new Thread(new WifiSearchTask());
            searchThread.start();
        }

        //Search for Bluetooth printer.
        else if (interfaceType.equals("Bluetooth") ||
                interfaceType.equals("Bluetooth (Secure)") ||
                interfaceType.equals("Bluetooth (Insecure)")) {

            //Create the progress dialog.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.bluetooth_label);
            progressDialog.setMessage(getString(R.string.search_ing));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            //Create and start a search thread.
            searchThread = new Thread(new BluetoothSearchTask());
            searchThread.start();
        }

        //Search for USB printer.
        else if (interfaceType.equals("USB")) {
            //Create the progress dialog.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.usb_label);
            progressDialog.setMessage(getString(R.string.search_ing));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            //Create and start a search thread.
            searchThread = new Thread(new UsbSearchTask());
            searchThread.start();
        }
    }

    /**
     * A search thread for Wi-Fi printer.
     *
     */
    public class WifiSearchTask implements Runnable {
        @Override
        public void run() {
            PrinterFinder printerFinder = new PrinterFinder();
            printerFinder.m_context = context;
            int[] status = new int[1];
            // Wi-Fi scans with the first argument 0 and 3, Bluetooth with 1 and 10; results are
            // read only when status[0] comes back 0, so on any other status the list stays empty
            // and the not-found dialog is shown.
            printerFinder.scanPrinters(0, 3, status);
            final List<ListItem> found = new ArrayList<ListItem>();
            if (0 == status[0]) {
                final PrinterInfo[] printers = printerFinder.getCachedPrinters();
                // This runs on the search thread, so the rows are collected in found and reach
                // printerItems only in the posted runnable below, on the UI thread.
                PrinterSelectActivity.this.printers = printers;
                if (null != printers) {
                    for (int i=0; i<printers.length; i++) {
                        // The row title holds the IP address, which is what the click handler
                        // stores as the address and what is matched against
                        // PrinterState.instance.address when restoring the check mark.
                        found.add(new ListItem(printers[i].m_ipAddress,
                                "[ " + printers[i].m_macAddress + " ] [ " + printers[i].m_productName + " ]",
                                0, R.drawable.k_arrow_right_holo_light));
                    }
                }
            }
            // Adapter notification, dialog dismissal and dialogs must run on the UI thread, so
            // they are posted through the handler created with this activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!addFound(found)) {
                        return;
                    }
                    ((BaseAdapter) listAdapter).notifyDataSetChanged();//Update the list item.
                    //Dismiss the progress dialog.
                    progressDialog.dismiss();
                    //Display an error dialog when no printers are detected.
                    if (null == printerItems || printerItems.isEmpty()) {
                        String message = getString(R.string.search_not_found);
                        AlertUtils.showMessage(context, "Wi-Fi", message);
                    } else {
                        //Check the previously selected printer.
                        String address = PrinterState.instance.address;
                        if (null != printerItems && !printerItems.isEmpty()) {
                            for (int i=0; i<printerItems.size(); i++) {
                                // title.equals(address) tolerates a null stored address and simply
                                // matches nothing; every matching row is checked, not only the
                                // first.
                                if (printerItems.get(i).title.equals(address)) {
                                    printerItems.get(i).selected = true;
                                    listView.invalidateViews();
                                }
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * A search thread for Bluetooth printer.
     *
     */
    public class BluetoothSearchTask implements Runnable {
        @Override
        public void run() {
            PrinterFinder printerFinder = new PrinterFinder();
            printerFinder.m_context = context;
            int[] status = new int[1];
            printerFinder.scanPrinters(1, 10, status);
            final List<ListItem> found = new ArrayList<ListItem>();
            if (0 == status[0]) {
                final PrinterInfo[] printers = printerFinder.getCachedPrinters();
                PrinterSelectActivity.this.printers = printers;
                if (null != printers) {
                    for (int i=0; i<printers.length; i++) {
                        // For Bluetooth the device address becomes the title, so the stored
                        // address and the row title use the same form.
                        found.add(new ListItem(printers[i].m_ipAddress,
                                "[ " + printers[i].m_productName + " ]",
                                0, R.drawable.k_arrow_right_holo_light));
                    }
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!addFound(found)) {
                        return;
                    }
                    ((BaseAdapter) listAdapter).notifyDataSetChanged();//Update the list item.

                    //Dismiss the progress dialog.
                    progressDialog.dismiss();

                    //Display an error dialog when no printers are detected.
                    if (null == printerItems || printerItems.isEmpty()) {
                        String message = getString(R.string.search_not_found);
                        AlertUtils.showMessage(context, interfaceType, message);
                    } else {
                        //Check the previously selected printer.
                        String address = PrinterState.instance.address;
                        if (null != printerItems && !printerItems.isEmpty()) {
                            for (int i=0; i<printerItems.size(); i++) {
                                if (printerItems.get(i).title.equals(address)) {
                                    printerItems.get(i).selected = true;
                                    listView.invalidateViews();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A search thread for USB printer.
     *
     */
    public class UsbSearchTask implements Runnable {
        public PrinterResult lastResult;
        @Override
        public void run() {
            PrinterState state = PrinterState.instance;
            // The printer lives in PrinterState.instance so it is shared; an existing one is
            // disconnected before reconnecting so connect starts from a closed link.
            printer = state.printer;
            if (printer == null) {
                printer = Printer.createPrinter(context, PrinterFamily.CTS);
                state.printer = printer;
            } else {
                printer.disconnect();
            }
            // USB discovery is done by trying to connect; success alone decides whether a single
            // USB row is listed.
            lastResult = printer.connect(ConnectionType.USB, null, 0);
            final List<ListItem> found = new ArrayList<ListItem>();
            if (PrinterResult.SUCCESS == lastResult) {
                // The connection only proves the device is present and is dropped right away;
                // selection does not keep it open.
                printer.disconnect();
                PrinterInfo printerInfo = new PrinterInfo();
                printers = new PrinterInfo[] { printerInfo };
                // The row title is the usb_device_class string rather than a real address, and it
                // is what gets saved as UsbDeviceClass when clicked.
                printers[0].m_ipAddress = getResources().getString(R.string.usb_device_class);
                found.add(	new ListItem(printers[0].m_ipAddress,
                        "",
                        0, R.drawable.k_arrow_right_holo_light));
                // The single USB row is pre-checked because it is always the only entry.
                found.get(0).selected = true;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!addFound(found)) {
                        return;
                    }
                    ((BaseAdapter) listAdapter).notifyDataSetChanged();// Update the list item.
                    //Dismiss the progress dialog.
                    progressDialog.dismiss();

                    //Display an error dialog when no printers are detected.
                    if (null == printerItems || printerItems.isEmpty()) {
                        String message = getString(R.string.search_not_found);
                        AlertUtils.showMessage(context, interfaceType, message);
                    }
                }
            });
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A handler for posting from the search threads to the UI thread.
     */
    public Handler handler = new Handler();

    /**
     * The running search thread.
     */
    public volatile Thread searchThread;

    /**
     * The progress dialog shown while searching.
     */
    public ProgressDialog progressDialog;

    /**
     * I store the printer information.
     */
    public PrinterInfo[] printers;

    /**
     * I store the printer list to be used in the ListView.
     */
    public List<ListItem> printerItems = new ArrayList<>();

    // Extras passed by the calling activity.
    public String nextActivity;
    public String keepConnection;

    /**
     * Item click event of the ListView.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((RadioListAdapter)listAdapter).selectItem(position);     //Select the item clicked.
            // nextActivity is compared with Class.toString(), so the caller must pass that exact
            // form ("class " plus the name); a missing extra makes this throw.
            if (nextActivity.equals(MainActivity.class.toString())) {
                String address = printerItems.get(position).title;
                PrinterState ps = PrinterState.instance;
                ps.interfaceType = interfaceType;
                // The interface is saved both in PrinterState and in preferences, so the next
                // start can restore the same choice.
                PreferenceHelper.setPreference(context, "InterfaceType", ps.interfaceType);
                ps.address = address;
                switch (interfaceType) {
                    case "Bluetooth":
                        // fall through
                    case "Bluetooth (Secure)":
                        // fall through
                    case "Bluetooth (Insecure)":
                        // All three Bluetooth variants share one preference key, so switching
                        // between secure and insecure keeps the same saved device.
                        PreferenceHelper.setPreference(context, "BluetoothAddress", address);
                        break;
                    case "Wi-Fi":
                        PreferenceHelper.setPreference(context, "WiFiAddress", address);
                        break;
                    case "USB":
                        PreferenceHelper.setPreference(context, "UsbDeviceClass", address);
                        break;
                }
                ps.keepConnection = keepConnection;
                // Keeping the connection is only stored for Bluetooth.
                PreferenceHelper.setPreference(context, "KeepConnection",
                        (interfaceType.equals("Bluetooth") || interfaceType.equals("Bluetooth (Secure)") || interfaceType.equals("Bluetooth (Insecure)") ?
                                Boolean.valueOf(keepConnection.trim().equalsIgnoreCase("true")).toString() :
                                "false"));

                Intent intent = new Intent(context,MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of
                // stacking a new one over this list.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (nextActivity.equals(IpAddressSettingActivity.class.toString())) {
                Intent intent = new Intent(context,IpAddressSettingActivity.class);
                // printers[position] relies on printers and printerItems being filled in the same
                // order by the search task.
                intent.putExtra("SELECTEDPRINTER", printers[position]);
                // Request code 4097 is matched in onActivityResult so a successful IP change
                // reloads the list.
                startActivityForResult(intent, 4097);
            }
        }
    };

    /**
     * Refresh the printer list when a started activity returns OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean refresh = false;
        // Only 4096 and 4097 with RESULT_OK trigger a new search; any other result leaves the list
        // as it is.
        switch (requestCode) {
            case 4096:
                if (resultCode == RESULT_OK) {
                    refresh = true;
                }
                break;
            case 4097:
                if (resultCode == RESULT_OK) {
                    refresh = true;
                }
                break;
        }
        if (refresh) {
            refreshPrinterList();
        }
    }

    /**
     * Create an option in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.printer_select, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Event Callback hardware key press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back stops the search and releases the printer before the default handling
                // finishes the activity.
                cancelAndFinish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The action bar handles click events for each item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //The Home/Up button (in the action bar) closes this activity; the search item searches again.
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelAndFinish();
                return true;
            // Searching again reuses refreshPrinterList, so every support and enabled check runs
            // once more.
            case R.id.action_search://Search again
                refreshPrinterList();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
