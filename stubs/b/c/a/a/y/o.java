package b.c.a.a.y;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stand-in for the material library's dropdown item listener: puts the picked item in the field
 * and closes the dropdown.
 */
public class o implements AdapterView.OnItemClickListener {
	private final p view;

	public o(p view) {
		this.view = view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		p.a(view, parent.getItemAtPosition(position));
		view.e.A.dismiss();
	}
}
