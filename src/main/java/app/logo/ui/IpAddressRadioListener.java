/*
 * Acts on the option checked in a radio group when a dialog button is clicked: it either starts a
 * printer search or opens the selected printer's address in a viewing activity.
 */
package app.logo.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioGroup;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;

public class IpAddressRadioListener implements DialogInterface.OnClickListener {
    public final RadioGroup radioGroup;
    public final IpAddressSettingActivity activity;

    public IpAddressRadioListener(IpAddressSettingActivity act, RadioGroup rg) {
        activity = act;
        radioGroup = rg;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        switch (radioGroup.getCheckedRadioButtonId()) {
            case 0:
                IpAddressSettingActivity.startSearch(activity);
                break;
            default:
                Uri u = Uri.parse("http://" + activity.selectedPrinter.m_ipAddress + "/");
                Intent intent = new Intent(Intent.ACTION_VIEW, u);
                activity.startActivityForResult(intent, 234);
                break;
        }
    }
}
