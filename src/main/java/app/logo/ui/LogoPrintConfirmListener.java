/*
 * Confirmation listener for LogoPrintActivity: an instance built with confirm true releases and
 * finishes the activity on click, and one built with false ignores the click, so one class serves
 * both buttons.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.LogoPrintActivity;

public class LogoPrintConfirmListener implements DialogInterface.OnClickListener {
    public final boolean confirm;
    public final LogoPrintActivity activity;

    public LogoPrintConfirmListener(LogoPrintActivity a, boolean cmdOk) {
        confirm = cmdOk;
        activity = a;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        if (confirm) {
            activity.releaseAndFinish();
        }
    }
}
