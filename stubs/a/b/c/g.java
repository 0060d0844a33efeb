package a.b.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;

/**
 * Stand-in for the support library's alert dialog and its builder a_2, built on the platform
 * AlertDialog from the params in a_4.
 */
public class g {
	public final AlertDialog dialog;

	public g(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public static class a_2 {
		public final AlertController.b_2 a_4 = new AlertController.b_2();
		private final Context context;
		private int positiveText;
		private int negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public a_2(Context context) {
			this.context = context;
		}

		/** Title from a resource. */
		public void e(int titleId) {
			a_4.e = context.getText(titleId);
		}

		/** Message from a resource. */
		public void b(int messageId) {
			a_4.g = context.getText(messageId);
		}

		/** Positive button. */
		public void d(int textId, DialogInterface.OnClickListener listener) {
			positiveText = textId;
			positiveListener = listener;
		}

		/** Negative button. */
		public void c(int textId, DialogInterface.OnClickListener listener) {
			negativeText = textId;
			negativeListener = listener;
		}

		/** Creates the dialog. */
		public g a() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(a_4.e).setMessage(a_4.g).setCancelable(a_4.n);
			if (a_4.c != 0) {
				builder.setIcon(a_4.c);
			}
			if (positiveText != 0) {
				builder.setPositiveButton(positiveText, positiveListener);
			}
			if (negativeText != 0) {
				builder.setNegativeButton(negativeText, negativeListener);
			}
			AlertDialog dialog = builder.create();
			if (a_4.s != null && a_4.x) {
				dialog.setView(a_4.s, a_4.t, a_4.u, a_4.v, a_4.w);
			} else if (a_4.s != null) {
				dialog.setView(a_4.s);
			}
			return new g(dialog);
		}

		/** Creates and shows the dialog. */
		public g f() {
			g dialog = a();
			dialog.show();
			return dialog;
		}
	}
}
