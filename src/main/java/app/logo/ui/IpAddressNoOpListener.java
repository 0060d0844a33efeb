/*
 * Do-nothing dialog button handler for the IP address settings screen. Its activity argument is
 * ignored.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.IpAddressSettingActivity;

public class IpAddressNoOpListener implements DialogInterface.OnClickListener {
    public IpAddressNoOpListener(IpAddressSettingActivity ipAddressSettingActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
