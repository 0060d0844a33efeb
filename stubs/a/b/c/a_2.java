package a.b.c;

import android.app.ActionBar;

/**
 * Stand-in for the support library's action bar: forwards to the platform ActionBar.
 */
public class a_2 {
	private final ActionBar actionBar;

	public a_2(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Shows the Up arrow. */
	public void d(boolean enabled) {
		actionBar.setDisplayHomeAsUpEnabled(enabled);
	}

	/** Makes the home button clickable. */
	public void c(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}
}
