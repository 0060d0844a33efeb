/*
 * Dialog button handler that does nothing. It accepts the activity argument but ignores it.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.BluetoothSettingActivity;

public class BluetoothSettingNoOpListener implements DialogInterface.OnClickListener {
    public BluetoothSettingNoOpListener(BluetoothSettingActivity bluetoothSettingActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
