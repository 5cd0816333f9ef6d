/*
 * Represents a project as an entry in the recent-files storage. The constructor that takes a
 * Project records the absolute path and parent directory and builds an HTML tooltip. The
 * no-argument constructor leaves the path null until load fills it. equals and save add the path
 * to the superclass state.
 */
package loader;

import java.io.File;
import java.util.prefs.Preferences;

import main.MenuBar;
import main.Project;

import misc.helper.Helper;

public class ProjectLoadInfo extends LoadInfo {

	public static String PREF_FILE_NAME = "FileName";
	public static String PREF_SEG_NUM = "SegNum";

	/**
	 * Absolute project path, which ProjectLoader uses to reopen the file; equals needs it set, by
	 * the project constructor or by load.
	 */
	protected String _file_name;
	
	public ProjectLoadInfo() {
		super();
		_file_name = null;
		_type_str="Project";
	}
	
	public ProjectLoadInfo(Project p, int dim_x, int dim_y, int dim_z) {
		super();

		// The parent directory becomes the base directory, which QuickLoadStorage checks before
		// calling equals.
		File project_file = new File(p.get_file_name());
		
		_base_dir = project_file.getParent();
		_file_name   = project_file.getAbsolutePath();
		
		// The menu shows the truncated path, and the tooltip gives name, directory, load time,
		// dimensions and segment count.
		_quick_load_str = Helper.truncate_file_name(_file_name, MenuBar.MAX_MENU_FILE_NAME_LENGTH);
		_quick_load_descr = new StringBuilder("<html>Project: ").
								                 append(p.get_name()).
								                 append(" (").
								                 append(p.get_descr()).
								                 append(")<br/>").
						 		         append("Base Dir: ").
						 		         append(_base_dir).
						 		         append("<br/>").
								         append("Loaded at ").
								         append(_date).
								         append("<br/>").
						                 append("Dim: ").
						                 append(dim_x).append(" x ").
						                 append(dim_y).append(" x ").
						                 append(dim_z).
						                 append("<br/>").
						                 append("Segments: ").
						                 append(p.get_segment_number()).
						                 append("</html>").toString();
		_type_str = "Project";
	}

	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		ProjectLoadInfo pli = (ProjectLoadInfo) obj;
		
		if(super.equals(pli) && this._file_name.equals(pli._file_name))
			return true;
		
		return false;
	}

	public void load(Preferences prefs) {
		// A missing key gives an empty path rather than null.
		_file_name = prefs.get(PREF_FILE_NAME, "");
	}

	public void save(Preferences prefs) {
		// Superclass fields are written first, then the path goes into the same node.
		super.save(prefs);
		prefs.put(PREF_FILE_NAME, _file_name);
	}
}
