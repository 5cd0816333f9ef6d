/*
 * Recent-files entry for a REK volume: adds the absolute file path to the volume fields of
 * VolumeLoadInfo and stores it under FileName. It also appends the file name to the tooltip. The
 * empty constructor, also returned by clone, gives an instance to be filled by load.
 */
package loader;

import java.io.File;
import java.util.prefs.Preferences;

import main.MenuBar;

import misc.helper.Helper;

public class REKLoadInfo extends VolumeLoadInfo {

	public static String PREF_FILE_NAME = "FileName";

	protected String _file_name;
	
	public REKLoadInfo() {
		super();
		// Both constructors set the type object and id string, so either kind of instance is
		// identified as REK.
		_type = new REKType();
		_type_str = REKType.TYPE_ID;
		_file_name="";
	}
	
	public REKLoadInfo(File rek_file, 
			           int dim_x, int dim_y, int dim_z, 
			           int downscale_x, int downscale_y, int downscale_z,
			           boolean interpolate) {
		super(rek_file.getParent(), dim_x, dim_y, dim_z, 
			  downscale_x, downscale_y, downscale_z, interpolate);
		_type = new REKType();
		_type_str = REKType.TYPE_ID;
		_file_name  = rek_file.getAbsolutePath();
		
		_quick_load_str = Helper.truncate_file_name(_file_name, MenuBar.MAX_MENU_FILE_NAME_LENGTH);
	}

	@Override
	public String my_buid_ql_descr() {
		File f = new File(_file_name);
		return new StringBuilder().append(super.my_buid_ql_descr()).
								   append("REK-File: ").append(f.getName()).
								   append("<br/>").toString();
	}
	
	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		REKLoadInfo rli = (REKLoadInfo) obj;
		
		
		if(super.equals(rli) && this._file_name.equals(rli._file_name))
			return true;
		
		return false;
	}
	
	@Override
	public REKLoadInfo clone() {
		// Returns an empty instance, not a copy
		return new REKLoadInfo();
	}
	
	public void load(Preferences prefs) {
		
		// A missing key gives an empty string, so the path is empty rather than null.
		_file_name = prefs.get(PREF_FILE_NAME, "");
	}
	
	public void save(Preferences prefs) {
		super.save(prefs);
		prefs.put(PREF_FILE_NAME, _file_name);
	}
}
