/*
 * Acts on one logo list entry when its dialog is confirmed, using the checked radio button id to
 * choose between printing that entry and deleting it.
 */
package app.logo.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.RadioGroup;

import com.norvazo.app.posprinterutility.LogoRegistActivity;

/**
 * Dialog Listener
 */
public class LogoRegistItemListener implements DialogInterface.OnClickListener {

	public final LogoRegistActivity activity;
	public final RadioGroup radioGroup;
	public final int position;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// This relies on the radio buttons having ids 0 and 1. Any other checked id, including
			// -1 when none is checked, does nothing.
			switch(radioGroup.getCheckedRadioButtonId()){
				case 0:
					activity.connectPrinter(LogoRegistActivity.Operation.PRINT_BITMAP, position);
					break;
				case 1:
					// Delete the logo file and renumber the remaining entries
					String fileName = activity.logoItems.get(position).fileName;
					activity.context.deleteFile(fileName);
					// Removal shifts later items down, so titles are rebuilt from 1 in list order.
					// For example, deleting the second of three entries gives the old third the
					// title makeLogoName(2).
					activity.logoItems.remove(position);
					for (int i = 0; i < activity.logoItems.size(); i++) {
						activity.logoItems.get(i).title = LogoRegistActivity.makeLogoName(i + 1);
					}
					activity.listView.invalidateViews();
					activity.saveLogoList();
					break;
			}				
		} catch (Exception e) {
			// Any failure, such as a position outside the list, is only logged.
			Log.e(LogoRegistActivity.TAG, "" + e.getMessage());
		}

	}

	public LogoRegistItemListener(LogoRegistActivity activity, RadioGroup radioGroup, int position) {
		this.activity = activity;
		this.radioGroup = radioGroup;
		this.position = position;
	}
}
