package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import app.styleable.StyleableIds;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import com.norvazo.app.posprinterutility.R;

import java.util.Locale;

/**
 * Auto-complete text view whose dropdown runs through modalListPopup. Inside a TextInputLayout it
 * can widen itself to fit its items and take the layout's hint.
 */
public class MaterialAutoCompleteTextView extends AutoCompleteTextView {
	/**
	 * The one popup used both for the dropdown and for width measuring.
	 */
	public final ListPopupWindow modalListPopup;
	public final AccessibilityManager accessibilityManager;
	/**
	 * Reused by onMeasure so a measure pass does not allocate a new Rect.
	 */
	public final Rect tempRect = new Rect();


	public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
		// The context may be wrapped with a theme overlay before the superclass reads any
		// attributes. Later reads use getContext() so they resolve against that overlay.
		super(MaterialThemeOverlay.wrap(context, attrs, R.attr.autoCompleteTextViewStyle, 0), attrs, R.attr.autoCompleteTextViewStyle);

		// This is the overlay-wrapped context when an overlay applies. Every later read goes
		// through it.
		Context themedContext = getContext();

		// Recycled at the end of the constructor, after its last read.
		TypedArray typedArray = themedContext.obtainStyledAttributes(attrs,
									StyleableIds.MaterialAutoCompleteTextView, R.attr.autoCompleteTextViewStyle,
									R.style.Widget_AppCompat_AutoCompleteTextView);

		// An explicit 0 at index 0 removes the key listener, so the text cannot be typed. Items
		// can still be picked from the dropdown.
		if (typedArray.hasValue(0) && typedArray.getInt(0, 0) == 0) {
			setKeyListener(null);
		}

		accessibilityManager = (AccessibilityManager) themedContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Built on the themed context so the popup style resolves against the overlay.
		modalListPopup = new ListPopupWindow(themedContext, null, R.attr.listPopupWindowStyle, 0);

		this.modalListPopup.setModal(true);
		// Anchored to this view so the dropdown opens under it.
		this.modalListPopup.setAnchorView(this);
		// The dropdown does not need the input method.
		this.modalListPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		// modalListPopup must hold the same adapter as this view. setAdapter repeats this step.
		this.modalListPopup.setAdapter(getAdapter());
		this.modalListPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Puts the picked item's text in the field without filtering, then closes the
				// popup.
				updateText(MaterialAutoCompleteTextView.this, parent.getItemAtPosition(position));
				modalListPopup.dismiss();
			}
		});

		typedArray.recycle();

	}

	/**
	 * Walks every ancestor, not just the direct parent. Returns null when there is no
	 * TextInputLayout above this view.
	 */
	public final TextInputLayout findTextInputLayoutAncestor() {
		// The search starts at the direct parent.
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof TextInputLayout) {
				return (TextInputLayout) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	@Override
	public CharSequence getHint() {
		TextInputLayout mTextInputLayout = findTextInputLayoutAncestor();
		// The layout's hint replaces this view's own hint only while the layout provides the hint.
		return mTextInputLayout != null && mTextInputLayout.isProvidingHint()
			   ? mTextInputLayout.getHint()
			   : super.getHint();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		TextInputLayout mTextInputLayout = findTextInputLayoutAncestor();
		// Only on one manufacturer's devices, and only when no hint of its own is set. Sets an
		// empty hint rather than null.
		if (mTextInputLayout != null && mTextInputLayout.isProvidingHint() && super.getHint() == null &&
			Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("meizu")) {
			setHint("");
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures first. Only the width is changed afterwards, and the height is
		// kept.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only an AT_MOST width is adjusted. EXACTLY and UNSPECIFIED keep the superclass result.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			final int originalWidth = getMeasuredWidth();
			ListAdapter mAdapter = getAdapter();
			TextInputLayout mTextInputLayout = findTextInputLayoutAncestor();

			int adapterCount;
			// Without an adapter or a TextInputLayout, adapterCount is 0, so the width stays the
			// superclass result.
			if (mAdapter == null || mTextInputLayout == null) {
				adapterCount = 0;
			} else {
				// UNSPECIFIED specs let each item take its natural width.
				int adapterMeasuredWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
				int adapterMeasuredHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
				int adapterItemsCount = getAdapter().getCount();
				ListPopupWindow mPopup = this.modalListPopup;
				// At most 15 items are measured, ending near the selection. The position is -1
				// while modalListPopup is not showing, which is clamped to 0. With 40 items and selection 30,
				// the end is min(40, 45) = 40, so items 25..39 are measured. With 10 items, all 10
				// are measured.
				int position = Math.max(0, !mPopup.isShowing() ? ListView.INVALID_POSITION : mPopup.getSelectedItemPosition());
				int requiredAdapterItemsCount = 15;
				int adapterItemsMaxCount = Math.min(adapterItemsCount, position + requiredAdapterItemsCount);
				int adapterItemsIndex = Math.max(0, adapterItemsMaxCount - requiredAdapterItemsCount);
				View itemView = null;
				int itemType = 0;
				int width = 0;

				// Measure up to 15 items around the current selection to find the widest one
				while (adapterItemsIndex < adapterItemsMaxCount) {
					int positionType = mAdapter.getItemViewType(adapterItemsIndex);
					// A view is only reused while the view type stays the same. A new type drops
					// it so the adapter never gets a view of the wrong type.
					if (positionType != itemType) {
						itemType = positionType;
						itemView = null;
					}

					// The TextInputLayout is passed as parent so items inflate with layout params
					// from it.
					itemView = mAdapter.getView(adapterItemsIndex, itemView, mTextInputLayout);
					// measure() needs layout params, and a fresh view from getView may have none.
					if (itemView.getLayoutParams() == null) {
						itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
																			ViewGroup.LayoutParams.WRAP_CONTENT));
					}

					itemView.measure(adapterMeasuredWidth, adapterMeasuredHeight);
					width = Math.max(width, itemView.getMeasuredWidth());
					adapterItemsIndex++;
				}

				Drawable background = this.modalListPopup.getBackground();

				// The dropdown background padding counts toward the width; padding of 8 left and 8
				// right adds 16.
				if (background != null) {
					background.getPadding(this.tempRect);
					width += tempRect.left + tempRect.right;
				}

				// The end icon's width is added so items are not hidden under it.
				adapterCount = width + (mTextInputLayout.getEndIconView().getMeasuredWidth());
			}

			final int wanted = Math.max(originalWidth, adapterCount);
			// The AT_MOST limit given by the parent.
			final int given = MeasureSpec.getSize(widthMeasureSpec);
			// Never narrower than the superclass width, never wider than the parent allows.
			// Example: 200 measured, 320 wanted, limit 300 gives 300.
			setMeasuredDimension(Math.min(wanted, given), getMeasuredHeight());
		}
	}

	@Override
	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		super.setAdapter(adapter);
		// Keeps modalListPopup on the adapter the superclass now holds, including null.
		this.modalListPopup.setAdapter(getAdapter());
	}

	@Override
	public void showDropDown() {
		// For a non-editable field with touch exploration on, the modalListPopup.show() path is taken instead of
		// the normal dropdown show.
		if (getInputType() == InputType.TYPE_NULL &&
			this.accessibilityManager != null && this.accessibilityManager.isTouchExplorationEnabled()) {
			// The modal popup is shown here because the field has no input type to open the normal
			// dropdown from.
			this.modalListPopup.show();
		} else {
			super.showDropDown();
		}
	}

	/**
	 * Puts the item's text in the field without starting filtering. Before API 17 there is no
	 * setText(text, false), so the adapter is detached around setText. Reattaching it also resets
	 * modalListPopup's adapter through the setAdapter override.
	 */
	public static void updateText(MaterialAutoCompleteTextView mTextView, Object mItem) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// false keeps the new text from starting the filter.
			mTextView.setText(mTextView.convertSelectionToString(mItem), false);
		} else {
			ListAdapter mAdapter = mTextView.getAdapter();
			// Detaching also clears modalListPopup's adapter, through the setAdapter override,
			// until the reattach below.
			mTextView.setAdapter(null);
			mTextView.setText(mTextView.convertSelectionToString(mItem));
			mTextView.setAdapter((ListAdapter & Filterable) mAdapter);
		}
	}
}
