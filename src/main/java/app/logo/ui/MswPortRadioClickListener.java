/*
 * Applies a radio-button choice for one setting element on the MSW settings screen. It closes the
 * dialog, stores the checked id as the element's selectedIndex, and shows names[id] in the menu
 * row at subIndex. The row's color shows whether the choice equals the element's default.
 */
package app.logo.ui;

import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import app.pos.core.model.ListItem;

import com.norvazo.app.posprinterutility.MswSettingActivity;
import com.norvazo.app.posprinterutility.R;

public class MswPortRadioClickListener implements View.OnClickListener {
    public final MswSettingActivity activity;
    /**
     * Position in printerConfig.elements. subIndex is the menu row position, and the two can
     * differ.
     */
    public final int index;
    public final RadioGroup group;
    public final String[] names;
    public final int subIndex;

    public MswPortRadioClickListener(MswSettingActivity mswSettingActivity, RadioGroup radioGroup, int index, int subIndex, String[] names) {
        this.activity = mswSettingActivity;
        this.group = radioGroup;
        this.index = index;
        this.subIndex = subIndex;
        this.names = names;
    }

    @Override
    public void onClick(View view) {
        try {
            this.activity.dialog.dismiss();
            int checkedRadioButtonId = this.group.getCheckedRadioButtonId();
            this.activity.printerConfig.elements[this.index].selectedIndex = checkedRadioButtonId;
            this.activity.menuItems.get(this.subIndex).value = this.names[checkedRadioButtonId];
            ListItem listItem = this.activity.menuItems.get(this.subIndex);
            MswSettingActivity mswSettingActivity = this.activity;
            // The default choice gets colorBackground and any other choice gets the accent color.
            // For example, with default 2, checking 0 gives the accent color.
            listItem.backgroundColor = checkedRadioButtonId == mswSettingActivity.printerConfig.elements[this.index].defaultIndex ? R.color.colorBackground : R.color.textColorBackgroundAccent;
            this.activity.listView.invalidateViews();
        } catch (Exception e) {
            Log.e(MswSettingActivity.TAG, "" + e.getMessage());
        }
    }
}
