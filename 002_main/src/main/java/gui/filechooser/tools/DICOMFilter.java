package gui.filechooser.tools;

import java.io.File;
import java.io.IOException;

import misc.dicom.DiDataElement;
import misc.dicom.DiFileInputStream;

/**
 * The DICOMFilter passes DICOM image files, but no DICOMDIR files.
 */

public class DICOMFilter extends DefaultFilter {
	//------------------------------
	//  DATA
	//------------------------------
	private static final String _DESCRIPTION = "DICOM Images";
	/**
	 * Media storage SOP class UID that marks a DICOMDIR; files carrying it are rejected.
	 */
	private static final String DICOM_DIR = "1.2.840.10008.1.3.10";
	
	//------------------------------
	//  CONSTRUCTORS
	//------------------------------
	/** constuctor */
	public DICOMFilter() {
	}

	//------------------------------
	//  PUBLIC METHODS
	//------------------------------

	/**
	 * Accept DICOM files that are not DICOMDIR files.
	 *
	 * @param f
	 * @return	true if file is a valid DICOM image file, otherwise false.
	 */
	public boolean accept(File f) {
		// Stays false for files the base filter rejects and for files that fail to open or read.
		boolean valid_dicom = false;
		if (super.accept(f)) {
			DiFileInputStream dfs = null;
			try {
				dfs = new DiFileInputStream(f);
				valid_dicom = dfs.skip_header();
				// Only files whose header passes skip_header are searched for the media storage
				// element.
				if (valid_dicom) {
					// special case: we do not add
					// subdirectories
					DiDataElement de = new DiDataElement();
					// tag (0002,0002): media storage SOP class UID
					while (de.get_tag()!=131074)
						de.read_next(dfs);
					// The loop stops at the first element with that tag, so this is its value.
					String media_id = de.get_value_as_string();
					valid_dicom = !DICOM_DIR.equals(media_id);
				}
				dfs.close();
			} catch (IOException e) {
				valid_dicom = false;
				e.printStackTrace();
				if (dfs != null) {
					try {
						dfs.close();
					} catch (Exception ce) {
					}
				}
			}
		}
		return valid_dicom;
	}

	/**
	* Return the description of this filter.
	*/
	public final String getDescription() {
		return _DESCRIPTION;
	}
}
