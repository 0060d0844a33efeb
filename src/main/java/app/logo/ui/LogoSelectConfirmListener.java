package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.LogoSelectActivity;

/**
 * Dialog Confirm Listener
 */
public class LogoSelectConfirmListener implements DialogInterface.OnClickListener {

	public final LogoSelectActivity activity;
	public final boolean enabled;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// When disabled the click only closes the dialog.
		if (enabled) {
			activity.finishSelection();
		}
	}
        
	/**
	 * Constructor
	 * @param activity activity
	 * @param enabled Set true if you wish to finish selection
	 */
	public LogoSelectConfirmListener(LogoSelectActivity activity, boolean enabled) {
		this.activity = activity;
		this.enabled = enabled;
	}
}
