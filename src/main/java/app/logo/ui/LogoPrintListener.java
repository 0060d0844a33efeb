/*
 * Starts a PRINT_LOGO print task on LogoPrintActivity for the logo chosen in its list when a
 * dialog button is clicked.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.LogoPrintActivity;

public class LogoPrintListener implements DialogInterface.OnClickListener {
    public final LogoPrintActivity activity;

    public LogoPrintListener(LogoPrintActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        // Scans in list order and stops at the first selected logo, so only that index prints;
        // with no selection nothing starts.
        for (int index = 0; index < activity.logos.size(); index++) {
            if (activity.logos.get(index).selected) {
                activity.startPrintTask(LogoPrintActivity.PrintStep.PRINT_LOGO, index);
                break;
            }
        }
    }
}
