/*
 * Describes the DICOM series format: it supplies its id and menu label, and creates the matching
 * loader, open dialog and empty load info.
 */
package loader;

import main.ImageStack;

public class DICOMType extends VolumeDataType {

	public static String TYPE_ID = "DICOM";

	public DICOMType() {
		super(TYPE_ID, "Open DICOM Series");
	}
	
	@Override
	public VolumeDataLoader get_loader(ImageStack is, VolumeLoadInfo qli) {
		return new DICOMLoader(is, (DICOMLoadInfo)qli);
	}
	
	@Override
	public OpenDialog get_dialog(String path, ImageStack is) {
		return new OpenDICOMDialog(path, is);
	}
	
	@Override
	public VolumeLoadInfo get_info() {
		return new DICOMLoadInfo();
	}
	
}
