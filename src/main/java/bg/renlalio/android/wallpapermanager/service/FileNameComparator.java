package bg.renlalio.android.wallpapermanager.service;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {
	
	/**
	 * Filenames without a dot or with a non-numeric stem parse to 0, so they are ordered by
	 * modification time.
	 */
	private int parseIndex(String name) {
		int index = 0;
		try {
			index = Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
		} catch (Exception ex) {
		}
		return index;
	}
	
	/**
	 * @return Descending order, the reverse of {@link Long#compare(long, long)}
	 */
	public int compareFiles(File o1, File o2) {
		int result = 0;
		int fileIndex1 = parseIndex(o1.getName());
		int fileIndex2 = parseIndex(o2.getName());
		result = Integer.compare(fileIndex1, fileIndex2);
		// Compare by time
		if (fileIndex1 == fileIndex2) {
			result = Long.compare(o1.lastModified(), o2.lastModified());
		}
		// Reverse order because we'd like descending order for files
		result *= -1;
		return result;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareFiles((File)o1, (File)o2);
	}

}
