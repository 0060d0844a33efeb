/*
 * Hands the chosen logo back to the calling activity. The file name and the activity's mode, as
 * text, go into a result intent marked RESULT_OK, and then the selection ends.
 */
package app.logo.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.norvazo.app.posprinterutility.LogoSelectActivity;

/**
 * Dialog Listener
 */
public class LogoSelectResultListener implements DialogInterface.OnClickListener {

	public final LogoSelectActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Bits per pixel of the logo image data
		String format = activity.mode + "";
        
		Intent intent = new Intent();
        intent.putExtra("FILENAME", activity.fileName);
        intent.putExtra("FILEBPP", format);
        
		// When this activity is embedded in a parent, the result is set on the parent instead.
		if (activity.getParent() == null) {
			activity.setResult(Activity.RESULT_OK, intent);               
       } else {
	    activity.getParent().setResult(Activity.RESULT_OK, intent);
       }            
        
        activity.finishSelection();
	}

	public LogoSelectResultListener(LogoSelectActivity activity) {
		this.activity = activity;
	}
}
