/*
 * Dialog button handler that asks the Bluetooth setting activity to connect to the printer with
 * the SET_BLUETOOTH_SETTING event. It keeps no state beyond the activity reference.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.BluetoothSettingActivity;

public class BluetoothSettingClickListener implements DialogInterface.OnClickListener {
    public final BluetoothSettingActivity activity;

    public BluetoothSettingClickListener(BluetoothSettingActivity bluetoothSettingActivity) {
        this.activity = bluetoothSettingActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        BluetoothSettingActivity bluetoothSettingActivity = this.activity;
        BluetoothSettingActivity.ActivityEvent stage = BluetoothSettingActivity.ActivityEvent.SET_BLUETOOTH_SETTING;
        bluetoothSettingActivity.connect(stage);
    }
}
