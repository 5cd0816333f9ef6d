package gui.filechooser.tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Base of the file filters: accepts plain files, and directories only if allowed.
 */
public class DefaultFilter extends FileFilter {
	//------------------------------
	//  DATA
	//------------------------------
	/** whether directories pass */
	protected boolean _allow_directories = false;

	//------------------------------
	//  PUBLIC METHODS
	//------------------------------
	/** lets directories pass or not */
	public void allowDirectories(boolean allow) {
		_allow_directories = allow;
	}

	public boolean accept(File f) {
		if (f == null)
			return false;
		if (f.isDirectory())
			return _allow_directories;
		return f.isFile();
	}

	public String getDescription() {
		return "All Files";
	}
}
