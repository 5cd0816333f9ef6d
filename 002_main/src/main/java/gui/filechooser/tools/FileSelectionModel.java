package gui.filechooser.tools;

/**
 * Names of the properties that the DirView and the FileTreeChooser fire when the file selection
 * changes.
 */
public final class FileSelectionModel {
	/** the shown directory changed; the new value is the directory (File) */
	public static final String DIRECTORY_CHANGED_PROPERTY = "directoryChanged";
	/** the selected files changed; the new value is the lead selected File or null */
	public static final String SELECTED_FILE_CHANGED_PROPERTY = "SelectedFileChangedProperty";
	/** a file was double clicked; the new value is that File */
	public static final String FILE_DOUBLE_CLICKED_PROPERTY = "fileDoubleClicked";

	private FileSelectionModel() {
	}
}
