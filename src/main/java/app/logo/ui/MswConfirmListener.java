/*
 * Confirmation listener for MswSettingActivity: an instance built with confirm true calls close on
 * the activity when clicked, and one built with false ignores the click, so a single class covers
 * both buttons.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.MswSettingActivity;

public class MswConfirmListener implements DialogInterface.OnClickListener {
    public final boolean confirm;
    public final MswSettingActivity activity;

    public MswConfirmListener(MswSettingActivity activity, boolean confirm) {
        this.activity = activity;
        this.confirm = confirm;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        if (confirm) {
            activity.close();
        }
    }
}
