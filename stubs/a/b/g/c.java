package a.b.g;

import android.content.Context;
import android.view.ContextThemeWrapper;

/** Stand-in for the support library's theme wrapper: keeps the theme id in a. */
public class c extends ContextThemeWrapper {
	public final int a;

	public c(Context base, int themeResId) {
		super(base, themeResId);
		a = themeResId;
	}
}
