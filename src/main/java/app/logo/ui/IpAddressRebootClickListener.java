/*
 * Dialog button handler that, when built with reboot true, ends the IP address settings activity
 * through finishWithResult with RESULT_OK. With false a click only closes the dialog.
 */
package app.logo.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;

public class IpAddressRebootClickListener implements DialogInterface.OnClickListener {
    public final IpAddressSettingActivity activity;
    public final boolean reboot;

    public IpAddressRebootClickListener(IpAddressSettingActivity ipAddressSettingActivity, boolean reboot) {
        this.activity = ipAddressSettingActivity;
        this.reboot = reboot;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.reboot) {
            IpAddressSettingActivity ipAddressSettingActivity = this.activity;
            ipAddressSettingActivity.finishWithResult(Activity.RESULT_OK);
        }
    }
}
