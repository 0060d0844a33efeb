/*
 * Button click listener that ends IpAddressSettingActivity with RESULT_CANCELED through
 * finishWithResult, whichever button index it receives, giving the same outcome as cancelling the
 * dialog.
 */
package app.logo.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;

public class IpAddressDismissListener implements DialogInterface.OnClickListener {
    public final IpAddressSettingActivity activity;

    @Override
    public void onClick(DialogInterface d, int i) {
        activity.finishWithResult(Activity.RESULT_CANCELED);
    }

    public IpAddressDismissListener(IpAddressSettingActivity act) {
        activity = act;
    }
}
