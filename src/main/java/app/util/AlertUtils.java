/*
 * Shows a dialog with a title, a message and an OK button that has no listener and so only closes
 * it.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a titled message with OK.
 */
public class AlertUtils {
	public static void showMessage(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
