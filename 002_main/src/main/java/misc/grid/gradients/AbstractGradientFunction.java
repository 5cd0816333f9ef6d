/*
 * Supplies the coordinate-based and voxel-based gradient lookups and every grid-dimension query by
 * forwarding them to a wrapped volume. Subclasses supply only the index-based gradient, the filter
 * radius and the normalization switch.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.Voxel;
import misc.grid.RegularGrid3i;

/**
 * Partial implementation of the class GradientFunction, delegating the calls for getting grid dimensions
 * to the underlying volume.
 *
 */
public abstract class AbstractGradientFunction extends GradientFunction {

	protected final RegularGrid3i _volume;
	
	public AbstractGradientFunction(RegularGrid3i volume)
	{
		super(volume);
		
		_volume = volume;
	}
	
	
	@Override
	public void gradient_at(int x, int y, int z, Vector3f gradient_return)
	{
		// Converts coordinates to a flat index using the volume's own layout, so subclasses
		// implement only the index form; no bounds check happens here.
		int index = _volume.coordinates_to_index(x, y, z);
		gradient_at(index, gradient_return);
	}
	
	
	@Override
	public void gradient_at(Voxel v, Vector3f gradient_return)
	{
		// Reads the voxel's public coordinates and reuses the coordinate path.
		gradient_at(v._x, v._y, v._z, gradient_return);
	}

	
	@Override
	public int get_dim_x() {
		return _volume.get_dim_x();
	}

	@Override
	public int get_dim_y() {
		return _volume.get_dim_y();
	}

	@Override
	public int get_dim_z() {
		return _volume.get_dim_z();
	}

	@Override
	public int get_max_voxel_value() {
		return _volume.get_max_voxel_value();
	}

	@Override
	public int get_number_of_voxels() {
		return _volume.get_number_of_voxels();
	}

	@Override
	public int coordinates_to_index(int x, int y, int z) {
		return _volume.coordinates_to_index(x, y, z);
	}

	@Override
	public int get_index_offset_for_y_plus_1() {
		return _volume.get_index_offset_for_y_plus_1();
	}

	@Override
	public int get_index_offset_for_z_plus_1() {
		return _volume.get_index_offset_for_z_plus_1();
	}

	@Override
	public int get_img_size() {
		return _volume.get_img_size();
	}
}
