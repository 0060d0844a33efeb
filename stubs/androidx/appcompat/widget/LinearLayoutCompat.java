package androidx.appcompat.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's LinearLayoutCompat: a platform LinearLayout that lays its
 * children out with the weight a_4 and gravity b of their a_2 params.
 */
public class LinearLayoutCompat extends LinearLayout {
	public LinearLayoutCompat(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
			if (params instanceof a_2) {
				((a_2) params).weight = ((a_2) params).a_4;
				((a_2) params).gravity = ((a_2) params).b;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public static class a_2 extends LinearLayout.LayoutParams {
		/** Weight. */
		public float a_4;
		/** Gravity. */
		public int b = -1;

		public a_2(int width, int height) {
			super(width, height);
		}
	}
}
