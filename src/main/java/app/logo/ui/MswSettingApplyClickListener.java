/*
 * Dialog button handler that asks the MSW settings activity to start a connection with the SET_MSW
 * stage. It keeps no state beyond the activity reference.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.MswSettingActivity;

public class MswSettingApplyClickListener implements DialogInterface.OnClickListener {
    public final MswSettingActivity activity;

    public MswSettingApplyClickListener(MswSettingActivity mswSettingActivity) {
        this.activity = mswSettingActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MswSettingActivity mswSettingActivity = this.activity;
        MswSettingActivity.Stage stage = MswSettingActivity.Stage.SET_MSW;
        mswSettingActivity.startConnection(stage);
    }
}
