/*
 * Starts the activity's bitmap print operation when a dialog button is clicked, whichever button
 * was pressed.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.LogoSelectActivity;

/**
 * Dialog Listener
 */
public class LogoPrintClickListener implements DialogInterface.OnClickListener {


	/**
	 * The activity that runs the print operation, set once in the constructor.
	 */
	public final LogoSelectActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startOperation(LogoSelectActivity.Operation.PRINT_BITMAP);
	}

	public LogoPrintClickListener(LogoSelectActivity activity) {
		this.activity = activity;
	}
}
