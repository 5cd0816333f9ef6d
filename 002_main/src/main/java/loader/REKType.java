/*
 * Links the REK id to its loader, its dialog and an empty REKLoadInfo; get_loader casts its
 * argument to REKLoadInfo.
 */
package loader;

import main.ImageStack;

public class REKType extends VolumeDataType {
	public static String TYPE_ID = "REK";
	public REKType() {
		super(TYPE_ID, "Import Fraunhofer Raw Volume Format (.REK)");
	}
	
	public VolumeDataLoader get_loader(ImageStack is, VolumeLoadInfo qli) {
		return new REKLoader(is, (REKLoadInfo)qli);
	}
	
	public OpenDialog get_dialog(String path, ImageStack is) {
		return new OpenREKDialog(path, is);
	}
	
	public VolumeLoadInfo get_info() {
		return new REKLoadInfo();
	}
}
