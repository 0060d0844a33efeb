package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the material library's text field layout: a vertical LinearLayout that holds its
 * field, provides the android:hint it is given and has an end icon, which is not shown.
 */
public class TextInputLayout extends LinearLayout {
	private final CharSequence hint;
	private final ImageView endIconView;

	public TextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
		hint = array.getText(0);
		array.recycle();
		endIconView = new ImageView(context);
	}

	/** Whether this layout provides the hint. */
	public boolean isProvidingHint() {
		// Always true here, unlike the material layout, where it turns false once the hint is
		// disabled.
		return true;
	}

	public CharSequence getHint() {
		return hint;
	}

	public View getEndIconView() {
		return endIconView;
	}
}
