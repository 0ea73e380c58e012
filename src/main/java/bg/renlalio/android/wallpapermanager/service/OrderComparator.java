/*
 * Sorts files by their position in a list of file names, with files absent from the list placed
 * after all listed ones. Ties, and a null or empty list, fall back to FileNameComparator's
 * descending order by numeric name, then modification time.
 */
package bg.renlalio.android.wallpapermanager.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class OrderComparator implements Comparator {
	
	private ArrayList<String> order;
	
	public OrderComparator(ArrayList<String> order) {
		this.order = order;
	}
	
	private int positionOf(File file) {
		String fname = (file != null) ? file.getName() : null;
		int result = ((fname != null) ? order.indexOf(fname) : -1);
		// Unlisted or null files map to Integer.MAX_VALUE, so they tie with each other and go on
		// to the name comparison.
		return ((result < 0) ? Integer.MAX_VALUE : result);
	}
	
	private int compareByName(File o1, File o2) {
		return new FileNameComparator().compareFiles(o1, o2);
	}
	
	public int compareFiles(File o1, File o2) {
		int result;
		if ((order == null) || (order.size() == 0) ) {
			result = compareByName(o1, o2);
		} else {
			int pos1 = positionOf(o1);
			int pos2 = positionOf(o2);
			// Listed files in list order, newest first; unlisted files last
			result = Integer.compare(pos1, pos2);
			// Compare by name
			if (result == 0) {
				result = compareByName(o1, o2);
			}
		}		
		return result;
	}	

	@Override
	public int compare(Object o1, Object o2) {
		return compareFiles((File) o1, (File) o2);
	}

}
