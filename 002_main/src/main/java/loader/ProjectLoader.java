/*
 * Reopens a recorded project by passing its stored file to the global project's load_project.
 */
package loader;

import java.io.File;

import main.MasterControl;
import main.Project;

public class ProjectLoader {

	private File _project_file; 
	
	public ProjectLoader(ProjectLoadInfo qi) {
		_project_file = new File(qi._file_name);
	}
	
	public void load() {
		Project p = MasterControl.get_project();
		p.load_project(_project_file);
	}
}
