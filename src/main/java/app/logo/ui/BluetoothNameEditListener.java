package app.logo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.printer.api.Printer;

import com.norvazo.app.posprinterutility.BluetoothSettingActivity;
import com.norvazo.app.posprinterutility.R;

/**
 * Validates edited text for the item at index, as a device name if that item is DEVICENAME and as
 * a PIN code otherwise.
 */
public class BluetoothNameEditListener implements DialogInterface.OnClickListener {
    public final BluetoothSettingActivity activity;
    public final EditText text;
    public final int index;

    public BluetoothNameEditListener(BluetoothSettingActivity bluetoothSettingActivity, EditText editText, int i) {
        this.activity = bluetoothSettingActivity;
        this.text = editText;
        this.index = i;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String obj = this.text.getText().toString();
        BluetoothSettingActivity bluetoothSettingActivity = null;
        // The index must be a valid SettingKey ordinal, or values() throws.
        if (BluetoothSettingActivity.SettingKey.DEVICENAME == BluetoothSettingActivity.SettingKey.values()[this.index]) {
            if (Printer.isValidSsid(obj)) {
                bluetoothSettingActivity = this.activity;
                // A valid value is only stored in the list item; it reaches the printer later,
                // when the settings are applied.
                bluetoothSettingActivity.settingItems.get(this.index).value = obj;
                return;
            }
            // Invalid input is dropped: the dialog closes and a warning shows the rule for the
            // field.
            dialogInterface.dismiss();
            BluetoothSettingActivity bluetoothSettingActivity2 = this.activity;
            a.g.b.g.l0(bluetoothSettingActivity2.context, "Warning", bluetoothSettingActivity2.getResources().getString(R.string.bluetooth_device_name_tooltip));
        } else if (Printer.isValidPinCode(obj)) {
            bluetoothSettingActivity = this.activity;
            bluetoothSettingActivity.settingItems.get(this.index).value = obj;
        } else {
            dialogInterface.dismiss();
            BluetoothSettingActivity bluetoothSettingActivity3 = this.activity;
            a.g.b.g.l0(bluetoothSettingActivity3.context, "Warning", bluetoothSettingActivity3.getResources().getString(R.string.bluetooth_pin_code_tooltip));
        }
    }
}
