package app.pos.core.model;

/**
 * A row for a logo registered in the printer: the ListItem with the printer's logo number.
 */
public class LogoItem extends ListItem {
	public int logoId;

	public LogoItem(String title, String value, int iconId, int arrowId, int logoId, String fileName) {
		super(title, value, iconId, arrowId);
		this.logoId = logoId;
		// The ListItem constructor used here does not take fileName, so it is set afterwards.
		this.fileName = fileName;
	}
}
