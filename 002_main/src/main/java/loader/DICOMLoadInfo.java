/*
 * Describes a series of DICOM files in one directory that is loaded as a volume, adding the list
 * of file names to the base load data. The constructors set the DICOM type and copy the names
 * through init. clone returns an empty prototype that load fills from preferences. save writes the
 * base data first, then the name count and each name.
 */
package loader;

import java.io.File;
import java.util.Arrays;
import java.util.prefs.Preferences;

import main.MenuBar;

import misc.dicom.DicomFileFilter;
import misc.helper.Helper;

/**
 * load information for DICOM file series
 */
public class DICOMLoadInfo
extends VolumeLoadInfo
{
	//------------------------------
	//  DATA
	//------------------------------
	public static String PREF_FILE_NAME_NUMBER = "FileNameNumber";
	public static String PREF_FILE_NAME = "FileName";
	/** file names */
	protected String [] _file_names;

	//------------------------------
	//  CONSTRUCTOR
	//------------------------------
	/** care! should be used only from clone */
	public DICOMLoadInfo()
	{
		// Leaves _file_names null until load fills it from preferences.
		super();
		_type = new DICOMType();
		_type_str = DICOMType.TYPE_ID;
	}

	/** the DICOM files of base_dir, in name order */
	public DICOMLoadInfo(String base_dir)
	{
		super();
		_base_dir = base_dir;
		DicomFileFilter filter = new DicomFileFilter();
    	String [] file_names = new File(base_dir).list((dir, name) -> filter.accept(new File(dir, name)));
		// Sorts plain string order, so "IM10" comes before "IM2".
		Arrays.sort(file_names);
		_type = new DICOMType();
		_type_str = DICOMType.TYPE_ID;
		init(file_names);
	}

    public DICOMLoadInfo(
    	String base_dir, 
    	String [] file_names, 
	    int dim_x, 	int dim_y, int dim_z,
		int downscale_x, int downscale_y, int downscale_z,
		boolean interpolate)
    {
    	super(base_dir, dim_x, dim_y, dim_z,
    		downscale_x, downscale_y, downscale_z, interpolate);
		_type = new DICOMType();
		_type_str = DICOMType.TYPE_ID;

		init(file_names);
	}

	/** comparison of load elements
	 */
	public boolean equals(Object obj) {
		// pointers
		if (this == obj)
		    return true;
		if (obj == null)
		    return false;
		if (getClass() != obj.getClass())
		    return false;
		DICOMLoadInfo dli = (DICOMLoadInfo) obj;

		// Names are compared by position, so the same files in a different order are not equal.
		if (!super.equals(dli))
			return false;
		if (_file_names.length!=dli._file_names.length)
			return false;
		for (int i=0; i<_file_names.length; i++) {
			if (!_file_names[i].equals(dli._file_names[i]))
				return false;
		}
		return true;
	}

	/** initialisation */
	private void init(String [] file_names)
	{
		_type_str = "DICOM";

		// Copies each name so the array is not shared with the caller.
		_file_names = new String [file_names.length];
		for (int i=0; i<file_names.length; i++)
    		_file_names[i] = new String(file_names[i]);

		// Needs at least one file name; an empty array makes this index fail.
		_quick_load_str = Helper.truncate_file_name(
			_file_names[0], MenuBar.MAX_MENU_FILE_NAME_LENGTH);
	}

	//------------------------------
	//  INTERFACE
	//------------------------------
	/** prototype factory method */
	public DICOMLoadInfo clone()
	{
		return new DICOMLoadInfo();
	}

	/** load preferences */
	public void load(Preferences prefs)
	{
		// A missing count gives 0 and an empty list, and a missing name reads as an empty string.
		int length = prefs.getInt(PREF_FILE_NAME_NUMBER,0);
		_file_names = new String[length];
		for (int j=0; j<length; j++)
			_file_names[j] = prefs.get(PREF_FILE_NAME+j,""); 
	}
	
	/** save preferences */
	public void save(Preferences prefs)
	{
		super.save(prefs);

		// store instance specific data
		prefs.putInt(PREF_FILE_NAME_NUMBER, _file_names.length);
		// Keys are the prefix plus the index, such as "FileName0" and "FileName1", which load
		// reads back in the same order.
		for (int i=0; i<_file_names.length; i++)
    		prefs.put(PREF_FILE_NAME+i, _file_names[i]);
	}

}
