/*
 * Dialog button handler that closes the Bluetooth setting activity's connection when built with
 * retry true. With false a click does nothing beyond closing the dialog.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.BluetoothSettingActivity;

public class BluetoothReconnectClickListener implements DialogInterface.OnClickListener {
    public final BluetoothSettingActivity activity;
    public final boolean retry;

    public BluetoothReconnectClickListener(BluetoothSettingActivity bluetoothSettingActivity, boolean retry) {
        this.activity = bluetoothSettingActivity;
        this.retry = retry;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.retry) {
            this.activity.closeConnection();
        }
    }
}
