package raycaster.settings;

/**
 * Facts about the volume a render was made from: its size and the maximum voxel value, which
 * is the upper end of the transfer function range.
 */
public final class RenderInfo {
	private int _slice_count;
	private int _slice_width;
	private int _slice_height;
	private int _max_voxel_value;

	public int get_slice_count() {
		return _slice_count;
	}

	public void set_slice_count(int slice_count) {
		_slice_count = slice_count;
	}

	public int get_slice_width() {
		return _slice_width;
	}

	public void set_slice_width(int slice_width) {
		_slice_width = slice_width;
	}

	public int get_slice_height() {
		return _slice_height;
	}

	public void set_slice_height(int slice_height) {
		_slice_height = slice_height;
	}

	public int get_max_voxel_value() {
		return _max_voxel_value;
	}

	public void set_max_voxel_value(int max_voxel_value) {
		_max_voxel_value = max_voxel_value;
	}
}
