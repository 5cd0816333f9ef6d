package misc.helper;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Small helpers for file names.
 */
public class FileHelper {

	private FileHelper(){ }

	/**
	 * Returns a filter that accepts names ending with ext, e.g. ".seg". The directory is ignored.
	 */
	public static FilenameFilter get_extension_filter(final String ext) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(ext);
			}
		};
	}

	/**
	 * Returns the name of the file without its last extension, e.g. "a.b.seg" gives "a.b".
	 */
	public static String file_name_without_extension(File file) {
		String name = file.getName();
		int idx = name.lastIndexOf('.');
		return idx < 0 ? name : name.substring(0, idx);
	}
}
