package app.pos.core.model;

import android.content.Context;

import java.util.List;

/**
 * A ListItemAdapter whose rows carry a radio mark, one row selected at a time.
 */
public class RadioListAdapter extends ListItemAdapter {
	public RadioListAdapter(Context context, int resource, List<? extends ListItem> items) {
		super(context, resource, items);
	}

	public void selectItem(int position) {
		for (int i = 0; i < getCount(); i++) {
			// Every other row is cleared, so at most one row is selected. A position outside
			// 0..count-1 clears all rows.
			getItem(i).selected = i == position;
		}
		notifyDataSetChanged();
	}
}
