package a.b.c;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for the support library's activity base class: a platform Activity whose p() hands out
 * the platform action bar.
 */
public class h extends Activity {
	public a_2 p() {
		ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new a_2(actionBar);
	}
}
