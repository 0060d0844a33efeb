/*
 * Applies the choice from a radio-group dialog on the IP address settings screen. The checked
 * button's id picks the row text from names, the list is redrawn, retryCount is set, and the list
 * is rebuilt from ipSettings.
 */
package app.logo.ui;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;

public class IpAddressRadioClickListener implements DialogInterface.OnClickListener {
    public final IpAddressSettingActivity activity;
    public final int index;
    public final RadioGroup group;
    public final String[] names;

    public IpAddressRadioClickListener(IpAddressSettingActivity ipAddressSettingActivity, RadioGroup radioGroup, int index, String[] names) {
        this.activity = ipAddressSettingActivity;
        this.group = radioGroup;
        this.index = index;
        this.names = names;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Button ids are used directly as array positions, so the buttons must be numbered 0, 1, …
        // to line up with names. Id 0 gives retryCount 1; any other id gives 0.
        int checkedRadioButtonId = this.group.getCheckedRadioButtonId();
        this.activity.items.get(this.index).value = this.names[checkedRadioButtonId];
        this.activity.listView.invalidateViews();
        this.activity.ipSettings.retryCount = checkedRadioButtonId == 0 ? 1 : 0;
        IpAddressSettingActivity ipAddressSettingActivity = this.activity;
        IpAddressSettingActivity.populateList(ipAddressSettingActivity, ipAddressSettingActivity.ipSettings);
    }
}
