/*
 * Sorts Map.Entry objects by their Integer value, largest first, by comparing the second entry's
 * value against the first's.
 */
package app.logo.ui;

import com.norvazo.app.posprinterutility.LogoSelectActivity;

import java.util.Comparator;
import java.util.Map;

/*
 * List order as value descending order
 */
public class EntryValueComparator implements Comparator {
	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object first, Object second) {
		// Swapping the operands reverses the natural order, so entries with values 3 and 7 sort as
		// 7, then 3.
		return ((Map.Entry<Integer, Integer>) second).getValue().compareTo(((Map.Entry<Integer, Integer>) first).getValue());
	}

	public EntryValueComparator(LogoSelectActivity activity) {}
}
