package b.c.a.a.z.a;

import a.b.g.c;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.norvazo.app.posprinterutility.R;

public class a_2 {
	public static final int[] a =
		new int[]{
			android.R.attr.theme, R.attr.theme
		};
	public static final int[] b = new int[]{R.attr.materialThemeOverlay};

	/**
	 * Wraps the context with materialThemeOverlay when one is set. Returns the context unchanged
	 * when there is no overlay, or when it is already wrapped with the same id, so overlays do not
	 * stack.
	 */
	public static Context a(
		Context context,
		AttributeSet attrs,
		int defStyleAttr,
		int defStyleRes) {
		TypedArray typedArray =
			context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
		int themeOverlayId = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		boolean isWrappedAlready = context instanceof c && ((c) context).a == themeOverlayId;
		if (themeOverlayId != 0 && !isWrappedAlready) {
			c wrappedContext = new c(context, themeOverlayId);
			typedArray = context.obtainStyledAttributes(attrs, a);
			int themeId = typedArray.getResourceId(0, 0);
			int materialThemeId = typedArray.getResourceId(1, 0);
			typedArray.recycle();
			// android:theme wins over the app theme attribute.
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
