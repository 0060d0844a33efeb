/*
 * Exit button handler for the main screen. It finishes the activity, then moves its task to the
 * back.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.MainActivity;

public class MainExitClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainExitClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
        this.activity.moveTaskToBack(true);
    }
}
