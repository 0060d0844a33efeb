/*
 * Binds each ListItem to a row inflated from the layout id given at construction, reusing the row
 * view the list hands back when there is one.
 */
package app.pos.core.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvazo.app.posprinterutility.R;

import java.util.List;

/**
 * Shows ListItems in text_2_row or text_2_row_radio.
 */
public class ListItemAdapter extends ArrayAdapter<ListItem> {
	private final int resource;

	@SuppressWarnings("unchecked")
	public ListItemAdapter(Context context, int resource, List<? extends ListItem> items) {
		super(context, resource, (List<ListItem>) items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
			: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		ListItem item = getItem(position);
		((TextView) view.findViewById(R.id.row_title)).setText(item.title);
		((TextView) view.findViewById(R.id.row_value)).setText(item.value);
		ImageView icon = view.findViewById(R.id.row_icon);
		// A bitmap takes priority over the drawable id, so logo rows show their picture instead of
		// an icon.
		if (item.image != null) {
			icon.setImageBitmap(item.image);
		} else {
			icon.setImageResource(item.iconId);
		}
		((ImageView) view.findViewById(R.id.row_arrow)).setImageResource(item.arrowId);
		RadioButton radio = view.findViewById(R.id.row_radio);
		// A layout without row_radio gives null here, so the check mark is set only where the
		// layout has one.
		if (radio != null) {
			radio.setChecked(item.selected);
		}
		// A colour of 0 means none and clears the background; a reused row view needs this reset,
		// or it would keep the colour of the row it showed before.
		view.setBackgroundColor(item.backgroundColor == 0 ? 0 : getContext().getColor(item.backgroundColor));
		return view;
	}
}
