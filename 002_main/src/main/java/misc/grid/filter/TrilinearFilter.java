/*
 * Samples a voxel volume and its gradients at fractional coordinates by blending the 2x2x2 voxels
 * from the floored point upward. prepare floors each coordinate, writes per-axis weights into
 * shared arrays and returns the base index. The sampling loops then walk the precomputed offsets
 * in x-fastest order, the order IndexOffsetCalculator produces. The weight arrays and partial
 * gradient vectors are fields reused by every call, so concurrent calls on one instance would
 * overwrite each other's values.
 */
package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;

/**
 * Trilinear interpolation between the 2x2x2 voxels around the sample point; gradients are
 * interpolated with the same weights.
 */
final public class TrilinearFilter extends AbstractFilter {

	/**
	 * Eight offsets (radius 1 gives n = 2, so 2^3), read by k in the same z, y, x nesting as the
	 * loops below.
	 */
	private final int[] _index_offsets;

	/**
	 * Weights of the lower and upper neighbour per axis, overwritten by prepare before each
	 * sample.
	 */
	private final float[] x_weights = new float[2];
	private final float[] y_weights = new float[2];
	private final float[] z_weights = new float[2];

	private final Vector3f sum_x_gradient = new Vector3f();
	private final Vector3f sum_y_gradient = new Vector3f();

	TrilinearFilter(final RegularGrid3i volume, final GradientFunction gradient_function) {
		super(volume, gradient_function);
		final RegularGrid3 grid = get_non_null_grid();
		// The same offsets are added to indices of _volume and of _gradient_function.
		_index_offsets = IndexOffsetCalculator.calculate_index_offsets(grid, get_filter_radius());
	}

	@Override
	public int get_filter_radius() {
		return 1;
	}

	/** Largest integer not above f. */
	static int floor(final float f) {
		final int i = (int) f;
		// The cast truncates toward zero, so negatives need one less: -1.5 gives -1, and -1.5 < -1
		// yields -2; -2.0 stays -2.
		return f < i ? i - 1 : i;
	}

	private static void evaluate_for_one_dimension(final float f, final int f_rounded_down, final float[] weight_store) {
		// t lies in [0, 1); x = 3.25 gives ix = 3 and weights 0.75 and 0.25.
		final float t = f - f_rounded_down;
		weight_store[0] = 1 - t;
		weight_store[1] = t;
	}

	/**
	 * Sets the weights for the point and returns the index of its lowest voxel in grid.
	 */
	private int prepare(final RegularGrid3 grid, final float x, final float y, final float z) {
		final int ix = floor(x);
		final int iy = floor(y);
		final int iz = floor(z);
		evaluate_for_one_dimension(x, ix, x_weights);
		evaluate_for_one_dimension(y, iy, y_weights);
		evaluate_for_one_dimension(z, iz, z_weights);
		return grid.coordinates_to_index(ix, iy, iz);
	}

	@Override
	public float sample_grid_value_at(final float x, final float y, final float z) {
		final int index_base = prepare(_volume, x, y, z);
		int k = 0;
		float sum = 0;
		// Each inner sum is weighted and folded into the next axis, collapsing x, then y, then z.
		for (int cz = 0; cz < 2; cz++) {
			float sum_y = 0;
			for (int cy = 0; cy < 2; cy++) {
				float sum_x = 0;
				for (int cx = 0; cx < 2; cx++) {
					sum_x += _volume.get(index_base + _index_offsets[k]) * x_weights[cx];
					++k;
				}
				sum_y += sum_x * y_weights[cy];
			}
			sum += sum_y * z_weights[cz];
		}
		return sum;
	}

	@Override
	public void sample_gradient_at(final float x, final float y, final float z, final Vector3f gradient_return) {
		final int index_base = prepare(_gradient_function, x, y, z);
		int k = 0;
		// The result is accumulated, so any earlier content must be cleared.
		gradient_return.set(0f, 0f, 0f);
		for (int cz = 0; cz < 2; cz++) {
			sum_y_gradient.set(0f, 0f, 0f);
			for (int cy = 0; cy < 2; cy++) {
				sum_x_gradient.set(0f, 0f, 0f);
				for (int cx = 0; cx < 2; cx++) {
					add_scaled_gradient(index_base + _index_offsets[k], x_weights[cx], sum_x_gradient);
					++k;
				}
				add_scaled_vector(sum_y_gradient, sum_x_gradient, y_weights[cy]);
			}
			add_scaled_vector(gradient_return, sum_y_gradient, z_weights[cz]);
		}
	}

	@Override
	public float sample_grid_value_and_gradient_at(final float x, final float y, final float z, final Vector3f gradient_return) {
		final int index_base = prepare(_volume, x, y, z);
		int k = 0;
		float sum = 0;
		gradient_return.set(0f, 0f, 0f);
		for (int cz = 0; cz < 2; cz++) {
			float sum_y = 0;
			sum_y_gradient.set(0f, 0f, 0f);
			for (int cy = 0; cy < 2; cy++) {
				float sum_x = 0;
				sum_x_gradient.set(0f, 0f, 0f);
				for (int cx = 0; cx < 2; cx++) {
					// One prepare on _volume serves both value and gradient, so both are read at
					// the same index.
					final int index = index_base + _index_offsets[k];
					sum_x += _volume.get(index) * x_weights[cx];
					add_scaled_gradient(index, x_weights[cx], sum_x_gradient);
					++k;
				}
				sum_y += sum_x * y_weights[cy];
				add_scaled_vector(sum_y_gradient, sum_x_gradient, y_weights[cy]);
			}
			sum += sum_y * z_weights[cz];
			add_scaled_vector(gradient_return, sum_y_gradient, z_weights[cz]);
		}
		return sum;
	}
}
