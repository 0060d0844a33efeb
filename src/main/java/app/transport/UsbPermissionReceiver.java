/*
 * Listens for the permission reply broadcast that UsbConnection.requestPermission asks for. When
 * the action matches, it unregisters the connection's own receiver field, so each registration
 * lasts one request; UsbConnection judges the grant itself by polling hasPermission.
 */
package app.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

public final class UsbPermissionReceiver extends BroadcastReceiver {

    public UsbConnection connection;

    public UsbPermissionReceiver(UsbConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.norvazo.port.android.USB_PERMISSION".equals(action)) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            connection.context.unregisterReceiver(connection.permissionReceiver);
        }
    }
}
