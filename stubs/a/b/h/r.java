package a.b.h;

import android.content.Context;
import android.widget.RadioButton;

/** Stand-in for the support library's radio button: the platform RadioButton. */
public class r extends RadioButton {
	public r(Context context) {
		super(context);
	}
}
