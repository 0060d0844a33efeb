/*
 * Ends IpAddressSettingActivity with RESULT_CANCELED, through its finishWithResult method,
 * whenever the dialog this listener is attached to is cancelled rather than answered by a button.
 */
package app.logo.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;

public class IpAddressCancelListener implements DialogInterface.OnCancelListener {
    public final IpAddressSettingActivity activity;

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finishWithResult(Activity.RESULT_CANCELED);
    }

    public IpAddressCancelListener(IpAddressSettingActivity a) {
        activity = a;
    }
}
