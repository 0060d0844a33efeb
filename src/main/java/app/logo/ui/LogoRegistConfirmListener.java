package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.LogoRegistActivity;

/**
 * Dialog Confirm Listener
 */
public class LogoRegistConfirmListener implements DialogInterface.OnClickListener {

	public final LogoRegistActivity activity;
	public final boolean enabled;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// When disabled the click only closes the dialog and the activity stays open.
		if (enabled) {
			activity.releaseAndFinish();
		}
	}

	/**
	 * Constructor
	 * @param activity activity
	 * @param enabled Set true to call releaseAndFinish on click
	 */
	public LogoRegistConfirmListener(LogoRegistActivity activity, boolean enabled) {
		this.activity = activity;
		this.enabled = enabled;
	}
}
