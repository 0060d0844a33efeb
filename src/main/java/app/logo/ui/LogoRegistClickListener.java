/*
 * Turns the checked radio option into a connectPrinter call on LogoRegistActivity when a dialog
 * button is clicked, starting either an ERASE_LOGO or a REGIST_LOGO operation.
 */
package app.logo.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.RadioGroup;

import com.norvazo.app.posprinterutility.LogoRegistActivity;
import com.norvazo.app.posprinterutility.R;

import app.util.AlertUtils;

public class LogoRegistClickListener implements DialogInterface.OnClickListener {
    public final RadioGroup group;
    public final LogoRegistActivity activity;

    public LogoRegistClickListener(LogoRegistActivity a, RadioGroup g) {
        activity = a;
        group = g;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        try {
            // Id 0 erases and id 1 registers; any other id, including -1 for no choice, does
            // nothing.
            switch (group.getCheckedRadioButtonId()) {
                case 0:
                    activity.connectPrinter(LogoRegistActivity.Operation.ERASE_LOGO, 0);
                    return;
                case 1:
                    // An empty logoItems list is reported with an alert, and no connection is
                    // made.
                    if (activity.logoItems.isEmpty()) {
                        AlertUtils.showMessage(activity.context, "Alert", activity.getString(R.string.error_empty_image_list));
                        return;
                    }
                    activity.connectPrinter(LogoRegistActivity.Operation.REGIST_LOGO, 0);
                    break;
            }
        } catch (Exception e) {
            // Any exception from connectPrinter or the alert is only logged; prepending an empty
            // string turns a null message into the text null.
            Log.e(LogoRegistActivity.TAG, "" + e.getMessage());
        }
    }
}
