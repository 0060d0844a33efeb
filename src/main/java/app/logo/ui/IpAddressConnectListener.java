/*
 * On a dialog button click, puts up a spinner progress dialog on IpAddressSettingActivity and
 * starts the activity's ConnectRunnable on a new thread.
 */
package app.logo.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;
import com.norvazo.app.posprinterutility.R;

public class IpAddressConnectListener implements DialogInterface.OnClickListener {
    public final IpAddressSettingActivity activity;

    public IpAddressConnectListener(IpAddressSettingActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        // Holding the activity's lock while the dialog field is replaced and the thread started
        // keeps this step from interleaving with other code that synchronizes on the activity.
        synchronized (activity) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setTitle(R.string.ip_address_name_label);
            activity.progressDialog.setMessage(activity.getString(R.string.connect_ing));
            activity.progressDialog.setIndeterminate(false);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot dismiss the spinner, so it stays up until code dismisses it.
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
            // The dialog is stored in progressDialog before the thread starts, so the runnable
            // already finds it there.
            new Thread(activity.new ConnectRunnable()).start();
        }
    }
}
