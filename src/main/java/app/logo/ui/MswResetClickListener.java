package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.MswSettingActivity;
import com.norvazo.app.posprinterutility.R;

/**
 * Resets switch index to its default value, shows the default name in menu row position and
 * restores the normal background.
 */
public class MswResetClickListener implements DialogInterface.OnClickListener {
    public final MswSettingActivity activity;
    public final int index;
    public final String[] names;
    public final int position;

    public MswResetClickListener(MswSettingActivity mswSettingActivity, int i, int i2, String[] strArr) {
        this.activity = mswSettingActivity;
        this.index = i;
        this.position = i2;
        this.names = strArr;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MswSettingActivity mswSettingActivity = this.activity;
        int i2 = mswSettingActivity.printerConfig.elements[this.index].defaultIndex;
        mswSettingActivity.printerConfig.elements[this.index].selectedIndex = i2;
        // names must have an entry at the default index, or this throws.
        mswSettingActivity.menuItems.get(this.position).value = this.names[i2];
        this.activity.menuItems.get(this.position).backgroundColor = R.color.colorBackground;
        this.activity.listView.invalidateViews();
    }
}
