/*
 * Hosts a MaterialAutoCompleteTextView inside a TextInputLayout on a MainActivity and checks three
 * things: that the field takes the layout's hint, that it sizes itself to its widest adapter item
 * plus the popup's padding, and that a field which can't be typed in, with touch exploration on,
 * opens its own list popup. The field's modalListPopup and accessibilityManager are read directly.
 */
package com.google.android.material.textfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norvazo.app.posprinterutility.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialAutoCompleteTextViewTest {
	@Test
	public void takesTheLayoutsHintWidensToItsWidestItemAndFillsInThePickedItem() {
		// MainActivity serves only as a host Activity for the views.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextInputLayout layout = new TextInputLayout(activity, Robolectric.buildAttributeSet()
			.addAttribute(android.R.attr.hint, "Printer model").build());
		MaterialAutoCompleteTextView field = new MaterialAutoCompleteTextView(activity, null);
		layout.addView(field);
		activity.setContentView(layout);
		// The hint was set on the layout, and the field reports it as its own.
		assertEquals("Printer model", field.getHint().toString());

		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
			Arrays.asList("A", "A rather long model name for the list", "B"));
		field.setAdapter(adapter);
		// Item 1 is the longest text, so its measured width sets what the field should want.
		View widest = adapter.getView(1, null, layout);
		widest.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
														  ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured without limits to get the item's natural width.
		widest.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Rect padding = new Rect();
		// The popup background's padding is added when the popup has a background.
		if (field.modalListPopup.getBackground() != null) {
			field.modalListPopup.getBackground().getPadding(padding);
		}
		int wanted = widest.getMeasuredWidth() + padding.left + padding.right;
		// With a generous AT_MOST limit, the field measures to exactly that width.
		field.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST),
					  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(wanted, field.getMeasuredWidth());
		// One pixel less than it wants, the field is clamped to the limit.
		field.measure(View.MeasureSpec.makeMeasureSpec(wanted - 1, View.MeasureSpec.AT_MOST),
					  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(wanted - 1, field.getMeasuredWidth());

		// A field that can't be typed in, with touch exploration on, opens its own list popup.
		field.setInputType(InputType.TYPE_NULL);
		shadowOf(field.accessibilityManager).setTouchExplorationEnabled(true);
		field.showDropDown();
		assertTrue(field.modalListPopup.isShowing());
		// Picking item 1 copies its text into the field and closes the popup.
		field.modalListPopup.performItemClick(1);
		assertEquals("A rather long model name for the list", field.getText().toString());
		assertFalse(field.modalListPopup.isShowing());
	}
}
