package gui.filechooser.tools;

/**
 * Accepts all plain files and no directories.
 */
public class NoDirFilter extends DefaultFilter {
	/** constructor */
	public NoDirFilter() {
		_allow_directories = false;
	}

	public String getDescription() {
		return "All Files (no directories)";
	}
}
