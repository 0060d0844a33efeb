/*
 * Handles the OK button of a dialog that edits one IPv4 field of the IP address settings. Text
 * that passes the IPv4 check is written to the list row at index. It is then written to one
 * ipSettings field, picked by comparing the field label with three string resources; a label
 * matching none of them updates only the row. Text that fails the check dismisses the dialog and,
 * if a message resource was given, shows that message as a warning.
 */
package app.logo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.common.util.log.Logger;
import app.discovery.ServiceDiscovery;
import app.util.AlertUtils;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;
import com.norvazo.app.posprinterutility.R;

public class IpAddressEditListener implements DialogInterface.OnClickListener {
    public final IpAddressSettingActivity activity;
    public final String field;
    public final int index;
    /**
     * String resource shown when the input is not IPv4. A value of 0 means no warning is shown.
     */
    public final int messageId;
    public final EditText text;

    public IpAddressEditListener(IpAddressSettingActivity ipAddressSettingActivity, EditText editText, int index, String field, int messageId) {
        this.activity = ipAddressSettingActivity;
        this.text = editText;
        this.index = index;
        this.field = field;
        this.messageId = messageId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String value = this.text.getText().toString();
        if (ServiceDiscovery.isIpv4Address(value)) {
            this.activity.items.get(this.index).value = value;
            if (Logger.stringEquals(this.activity, R.string.ip_address_name_label, this.field)) {
                this.activity.ipSettings.name = value;
            } else if (Logger.stringEquals(this.activity, R.string.ip_subnetmask_name_label, this.field)) {
                this.activity.ipSettings.ip = value;
            } else if (Logger.stringEquals(this.activity, R.string.ip_gateway_name_label, this.field)) {
                this.activity.ipSettings.mask = value;
            }
        } else {
            dialogInterface.dismiss();
            if (this.messageId != 0) {
                AlertUtils.showMessage(this.activity.context, "Warning", this.activity.getResources().getString(this.messageId));
            }
        }
    }
}
