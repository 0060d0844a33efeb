package app.pos.core.model;

import android.graphics.Bitmap;

/**
 * One row of the screens' lists: a title and a value under it, with an icon (a drawable or a
 * logo image), an arrow, the radio mark and a background colour.
 */
public class ListItem {
	public String title;
	public String value;
	/**
	 * 0 when the row has no icon drawable.
	 */
	public int iconId;
	public int arrowId;
	public boolean selected;
	public Bitmap image;
	public int bpp;
	public String fileName;
	/** A colour resource id, 0 for none. */
	public int backgroundColor;

	/**
	 * A row made this way has no arrow (arrowId 0).
	 */
	public ListItem(String title, String value, int iconId) {
		this(title, value, iconId, 0);
	}

	public ListItem(String title, String value, int iconId, int arrowId) {
		this.title = title;
		this.value = value;
		this.iconId = iconId;
		this.arrowId = arrowId;
	}

	/** A logo image row; it has no arrow, so arrow is not used. */
	public ListItem(String title, String value, Bitmap image, Bitmap arrow, int bpp, String fileName) {
		// Icon and arrow ids stay 0. The adapter shows image instead of the icon only while image
		// is not null.
		this(title, value, 0, 0);
		this.image = image;
		this.bpp = bpp;
		this.fileName = fileName;
	}
}
