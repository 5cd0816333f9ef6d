package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;

/**
 * Takes value and gradient of the voxel nearest to the sample point.
 */
final public class NearestNeighbourFilter extends AbstractFilter {

	NearestNeighbourFilter(final RegularGrid3i volume, final GradientFunction gradient_function) {
		super(volume, gradient_function);
	}

	/** Reads only the nearest voxel itself. */
	@Override
	public int get_filter_radius() {
		return 0;
	}

	/** Index of the voxel nearest to the point; halves round up. */
	private static int nearest_index(final RegularGrid3 grid, final float x, final float y, final float z) {
		return grid.coordinates_to_index(
				TrilinearFilter.floor(x + 0.5f), TrilinearFilter.floor(y + 0.5f), TrilinearFilter.floor(z + 0.5f));
	}

	@Override
	public float sample_grid_value_at(final float x, final float y, final float z) {
		return _volume.get(nearest_index(_volume, x, y, z));
	}

	@Override
	public void sample_gradient_at(final float x, final float y, final float z, final Vector3f gradient_return) {
		_gradient_function.gradient_at(nearest_index(_gradient_function, x, y, z), gradient_return);
	}

	@Override
	public float sample_grid_value_and_gradient_at(final float x, final float y, final float z, final Vector3f gradient_return) {
		final int index = nearest_index(_volume, x, y, z);
		_gradient_function.gradient_at(index, gradient_return);
		return _volume.get(index);
	}
}
