/*
 * Wraps a context in the theme overlay named by the materialThemeOverlay attribute, then applies
 * the view's own theme on top of it. When no overlay is set, or the context is already wrapped
 * with that overlay, the context comes back unchanged.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.norvazo.app.posprinterutility.R;

public class MaterialThemeOverlay {
	public static final int[] ANDROID_THEME_OVERLAY_ATTRS =
		new int[]{
			android.R.attr.theme, R.attr.theme
		};
	public static final int[] MATERIAL_THEME_OVERLAY_ATTR = new int[]{R.attr.materialThemeOverlay};

	public static Context wrap(
		Context context,
		AttributeSet attrs,
		int defStyleAttr,
		int defStyleRes) {
		TypedArray typedArray =
			context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
		int themeOverlayId = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		// This check stops the same overlay from being wrapped twice when the caller passes in a
		// context that wrap already produced.
		boolean isWrappedAlready = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayId;
		if (themeOverlayId != 0 && !isWrappedAlready) {
			ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, themeOverlayId);
			typedArray = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
			int themeId = typedArray.getResourceId(0, 0);
			int materialThemeId = typedArray.getResourceId(1, 0);
			typedArray.recycle();
			// android:theme wins over the app theme attribute. Forcing applyStyle lets its values
			// replace the overlay's.
			int finalThemeId = themeId != 0 ? themeId : materialThemeId;
			if (finalThemeId != 0) {
				wrappedContext.getTheme().applyStyle(finalThemeId, true);
			}

			return wrappedContext;
		} else {
			return context;
		}
	}
}
