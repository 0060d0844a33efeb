/*
 * Dialog button handler that resets one MSW setting element to its default. It copies defaultIndex
 * into selectedIndex, shows the matching name in the menu row at position, restores the normal
 * background color and redraws the list.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.MswSettingActivity;
import com.norvazo.app.posprinterutility.R;

public class MswResetClickListener implements DialogInterface.OnClickListener {
    public final MswSettingActivity activity;
    public final int index;
    public final String[] names;
    public final int position;

    public MswResetClickListener(MswSettingActivity mswSettingActivity, int index, int position, String[] names) {
        this.activity = mswSettingActivity;
        this.index = index;
        this.position = position;
        this.names = names;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MswSettingActivity mswSettingActivity = this.activity;
        // defaultIndex is used both as the element's choice and as a position in names, so names
        // must follow the element's choice order. For example, default 1 shows names[1].
        int defaultIndex = mswSettingActivity.printerConfig.elements[this.index].defaultIndex;
        mswSettingActivity.printerConfig.elements[this.index].selectedIndex = defaultIndex;
        mswSettingActivity.menuItems.get(this.position).value = this.names[defaultIndex];
        this.activity.menuItems.get(this.position).backgroundColor = R.color.colorBackground;
        this.activity.listView.invalidateViews();
    }
}
