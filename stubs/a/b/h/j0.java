package a.b.h;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Stand-in for the support library's list popup: a platform PopupWindow showing a ListView of the
 * adapter under the anchor q, with the item listener r.
 */
public class j0 {
	public final PopupWindow A;
	/** Anchor view. */
	public View q;
	/** Item click listener. */
	public AdapterView.OnItemClickListener r;
	/** The dropdown list while it is shown. */
	public ListView d;
	private final Context context;
	private ListAdapter adapter;

	public j0(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		this.context = context;
		A = new PopupWindow(context, attrs, defStyleAttr, defStyleRes);
	}

	/** Modal: the popup takes focus. */
	public void s(boolean modal) {
		A.setFocusable(modal);
	}

	/** Adapter. */
	public void o(ListAdapter adapter) {
		this.adapter = adapter;
		if (d != null) {
			d.setAdapter(adapter);
		}
	}

	/** Whether the popup is showing. */
	public boolean a() {
		return A.isShowing();
	}

	/** Background. */
	public Drawable n() {
		return A.getBackground();
	}

	/** Shows the list under the anchor. */
	public void i() {
		d = new ListView(context);
		d.setAdapter(adapter);
		d.setOnItemClickListener(r);
		A.setContentView(d);
		A.setWidth(q.getWidth());
		A.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		A.showAsDropDown(q);
	}
}
