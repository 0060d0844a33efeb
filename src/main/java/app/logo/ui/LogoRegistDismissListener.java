/*
 * Dialog click listener for LogoRegistActivity whose handler takes no action, so clicking its
 * button only triggers the dialog's own behaviour.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.LogoRegistActivity;

public class LogoRegistDismissListener implements DialogInterface.OnClickListener {
    public LogoRegistDismissListener(LogoRegistActivity a) {}

    @Override
    public void onClick(DialogInterface d, int i) {

    }
}
