package gui.filechooser.tools;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import misc.dicom.DiFileInputStream;

/**
 * Sorts directories before files, then DICOM files by series UID ignoring case, and within one
 * series by image number. With the same series and image numbers 3 and 7, the result is -1.
 */
public class DICOMComparator implements Comparator<File> {
	//-----------------------------
	//  DATA
	//-----------------------------
	/** the only File Comparator */
	private static DICOMComparator FC = new DICOMComparator();
	/** optimization for listing directories */
	private HashMap<File, HashMap<File, DiFileInputStream.QuickInfo>> _all_dir_cache;

	//------------------------------
	//  CONSTRUCTOR
	//------------------------------
	private DICOMComparator() {
		_all_dir_cache = new HashMap<File, HashMap<File, DiFileInputStream.QuickInfo>>();
	}

	/**
	 * One shared instance, so every caller shares the header cache. Entries are never removed, so
	 * changes to a file after its first read are not seen.
	 */
	public static DICOMComparator getFileComparator() {
		return FC;
	}

	//------------------------------
	//  PRIVATE METHODS
	//------------------------------
	private DiFileInputStream.QuickInfo get_quick_info(File f) {
		DiFileInputStream.QuickInfo qi = null;

		// look in the cache
		HashMap<File, DiFileInputStream.QuickInfo> subdir_map = _all_dir_cache.get(f.getParentFile());
		if (subdir_map==null) {
			subdir_map = new HashMap<File, DiFileInputStream.QuickInfo>();
			// Cached per parent directory, then per file. A file without a parent goes under the
			// null key, which HashMap accepts.
			_all_dir_cache.put(f.getParentFile(), subdir_map);
		}

		// look in the subdir
		if (subdir_map.containsKey(f))
			qi = subdir_map.get(f);
		else {
			// load the file
			DiFileInputStream dfs;
			try {
				dfs = new DiFileInputStream(f);
				try {
					dfs.skip_header();
					qi = dfs.get_quick_info();
					// Only successful reads are cached, so a failing file is read again on every
					// comparison.
					subdir_map.put(f,qi);
				} finally {
					dfs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// finished
		return qi;
	}

	//------------------------------
	//  COMPARATOR INTERFACE
	//------------------------------
	public int compare(File f1, File f2) {
		// directories first -- XOR to detect on difference
		if (f1.isDirectory() ^ f2.isDirectory())
			return (f1.isDirectory() ? -1 : 1);

		// now DICOM files
		DiFileInputStream.QuickInfo q1 = get_quick_info(f1);
		DiFileInputStream.QuickInfo q2 = get_quick_info(f2);

		// finished
		if (q1==null) {
			// Files whose header could not be read sort after all readable files.
			return (q2==null ? 0 : 1);
		}
		else if (q2==null) {
			return -1;
		}
		else {
			try {
				// same series?
				if (q1._series_uid.equals(q2._series_uid)) {
					// compare the image number
					if (q1._image_number<q2._image_number)
						return -1;
					else if (q1._image_number!=q2._image_number)
						return +1;
					else
						return 0;
				}
			} catch (NullPointerException ex) {
				System.err.println("q1 = "+q1);
				System.err.println("q2 = "+q2);
				System.err.println(f1.getAbsolutePath());
				System.err.println(q1);
				System.err.println(f2.getAbsolutePath());
				System.err.println(q2);
				ex.printStackTrace();
			}
			// compare series UID
			if (q1._series_uid==null || q2._series_uid==null)
				return (q1._series_uid==null ? (q2._series_uid==null ? 0 : 1) : -1);
			return q1._series_uid.compareToIgnoreCase(q2._series_uid);
		}
	}
}
