package misc.grid.gradients;

import java.util.Arrays;

import javax.vecmath.Vector3f;

import misc.grid.PaddedRegularGrid3i;
import misc.grid.RegularGrid3i;

/**
 * Gradients of all voxels, computed once in the constructor; read-only afterwards, so threads may
 * share it. Indexes outside the stored range, and the border voxels of an unpadded volume whose
 * neighbours lie outside it, are computed on each call.
 */
final class PreCalcGradientCache extends AbstractGradientCache {

	private final int _first_index;
	private final float[] _values;

	PreCalcGradientCache(final RegularGrid3i volume, final GradientFunction gradient_function) {
		super(volume, gradient_function);
		final int dx = volume.get_dim_x(), dy = volume.get_dim_y(), dz = volume.get_dim_z();
		if (volume.get_number_of_voxels() == 0) {
			_first_index = 0;
			_values = new float[0];
			return;
		}
		_first_index = volume.coordinates_to_index(0, 0, 0);
		final int last_index = volume.coordinates_to_index(dx - 1, dy - 1, dz - 1);
		_values = new float[3 * (last_index - _first_index + 1)];
		Arrays.fill(_values, Float.NaN);

		final Vector3f g = new Vector3f();
		if (volume instanceof PaddedRegularGrid3i) {
			// The padded view reads 0 outside the volume, so every index in the range is safe.
			for (int i = _first_index; i <= last_index; i++) {
				gradient_function.gradient_at(i, g);
				store(i, g);
			}
		} else {
			final int m = gradient_function.get_filter_radius();
			for (int z = m; z < dz - m; z++)
				for (int y = m; y < dy - m; y++)
					for (int x = m; x < dx - m; x++) {
						final int i = volume.coordinates_to_index(x, y, z);
						gradient_function.gradient_at(i, g);
						store(i, g);
					}
		}
	}

	private void store(final int index, final Vector3f g) {
		final int v = 3 * (index - _first_index);
		_values[v] = g.x;
		_values[v + 1] = g.y;
		_values[v + 2] = g.z;
	}

	@Override
	public void gradient_at(final int index, final Vector3f gradient_return) {
		final int v = 3 * (index - _first_index);
		if (v < 0 || v >= _values.length || Float.isNaN(_values[v])) {
			_gradient_function.gradient_at(index, gradient_return);
			return;
		}
		gradient_return.x = _values[v];
		gradient_return.y = _values[v + 1];
		gradient_return.z = _values[v + 2];
	}
}
