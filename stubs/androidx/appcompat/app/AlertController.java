package androidx.appcompat.app;

import android.view.View;

/**
 * Stand-in for the support library's alert controller: only its params b_2, which a.b.c.g.a_2
 * turns into a platform AlertDialog.
 */
public class AlertController {
	public static class b_2 {
		/** Icon resource id. */
		public int c;
		/** Title. */
		public CharSequence e;
		/** Message. */
		public CharSequence g;
		/** Cancelable. */
		public boolean n = true;
		/** Custom view. */
		public View s;
		/** Custom view spacing left, top, right, bottom. */
		public int t, u, v, w;
		/** Whether the spacing above is used. */
		public boolean x;
	}
}
