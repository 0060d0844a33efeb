/*
 * Do-nothing dialog button handler for the MSW settings screen. Its activity argument is ignored.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.MswSettingActivity;

public class MswSettingNoOpListener implements DialogInterface.OnClickListener {
    public MswSettingNoOpListener(MswSettingActivity mswSettingActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
