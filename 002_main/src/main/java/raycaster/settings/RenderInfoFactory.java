/*
 * Copies the dimensions and voxel value range of the image stack held by MasterControl into a new
 * RenderInfo.
 */
package raycaster.settings;

import main.ImageStack;
import main.MasterControl;

/**
 * Builds the RenderInfo of the volume currently loaded.
 */
public final class RenderInfoFactory {
	private RenderInfoFactory() {}

	public static RenderInfo create_render_info() {
		ImageStack is = MasterControl.get_is();
		// A fresh object on each call, so later changes to the loaded stack do not alter it.
		RenderInfo info = new RenderInfo();
		info.set_slice_width(is.get_dim_x());
		info.set_slice_height(is.get_dim_y());
		info.set_slice_count(is.get_dim_z());
		info.set_max_voxel_value(is.get_voxel_value_range());
		return info;
	}
}
