/*
 * Closes the size dialog and records the chosen bit depth in the activity's mode field, which the
 * result listener later returns as FILEBPP.
 */
package app.logo.ui;

import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.norvazo.app.posprinterutility.LogoSelectActivity;

/**
 * Button Listener
 */
public class LogoSizeClickListener implements View.OnClickListener {

	public final LogoSelectActivity activity;
	public final RadioGroup radioGroup;

	@Override
	public void onClick(View arg0) {
		try {
                    activity.dialog.dismiss();                    
			// Button id 0 sets mode 1 and id 1 sets mode 4. Any other id leaves mode unchanged.
			switch (radioGroup.getCheckedRadioButtonId()) {
				case 0:
					activity.mode = 1;
					break;
				case 1:
					activity.mode = 4;
					break;
			}
		} catch (Exception e) {
			Log.e(LogoSelectActivity.TAG, "" + e.getMessage());
		}
	}

	/**
	 * Constructor
	 * @param activity activity
	 * @param radioGroup Radio group for this dialog
	 */
	public LogoSizeClickListener(LogoSelectActivity activity, RadioGroup radioGroup) {
		this.activity = activity;
		this.radioGroup = radioGroup;
	}
}
