/*
 * Do-nothing dialog button handler for the main screen. Its activity argument is ignored.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.MainActivity;

public class MainDialogNoOpListener implements DialogInterface.OnClickListener {
    public MainDialogNoOpListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
