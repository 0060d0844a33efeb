/*
 * Handles the OK button of a dialog that edits one Bluetooth setting row, either the device name
 * or the PIN code, picked by the row index. Text that passes the matching check is stored into the
 * activity's settingItems at that same index. Text that fails dismisses the dialog and shows a
 * warning with the matching tooltip string.
 */
package app.logo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.printer.api.Printer;
import app.util.AlertUtils;

import com.norvazo.app.posprinterutility.BluetoothSettingActivity;
import com.norvazo.app.posprinterutility.R;

public class BluetoothNameEditListener implements DialogInterface.OnClickListener {
    public final BluetoothSettingActivity activity;
    public final EditText text;
    /**
     * Position in settingItems. It is also read as a SettingKey ordinal to choose which check
     * applies.
     */
    public final int index;

    public BluetoothNameEditListener(BluetoothSettingActivity bluetoothSettingActivity, EditText editText, int index) {
        this.activity = bluetoothSettingActivity;
        this.text = editText;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String value = this.text.getText().toString();
        // The index must be a valid SettingKey ordinal, or values() throws.
        if (BluetoothSettingActivity.SettingKey.DEVICENAME == BluetoothSettingActivity.SettingKey.values()[this.index]) {
            if (Printer.isValidSsid(value)) {
                this.activity.settingItems.get(this.index).value = value;
                return;
            }
            // The dialog is dismissed before the warning so the edit dialog is not left open
            // beneath it. The stored value stays unchanged.
            dialogInterface.dismiss();
            AlertUtils.showMessage(this.activity.context, "Warning", this.activity.getResources().getString(R.string.bluetooth_device_name_tooltip));
        } else if (Printer.isValidPinCode(value)) {
            this.activity.settingItems.get(this.index).value = value;
        } else {
            dialogInterface.dismiss();
            AlertUtils.showMessage(this.activity.context, "Warning", this.activity.getResources().getString(R.string.bluetooth_pin_code_tooltip));
        }
    }
}
