/*
 * Estimates a voxel value and gradient at a fractional position with a separable, Lanczos-windowed
 * sinc over six voxels per axis. prepare turns each coordinate into six normalised weights and
 * returns the grid index of the block's first voxel. The sample methods then walk the 216 voxels
 * with x fastest, sum along x, and weight each row by y and each slice by z. The weight arrays and
 * accumulator vectors are fields that every call overwrites, so calls on one instance must not
 * overlap.
 */
package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;
import misc.helper.Helper;

/**
 * Separable sinc filter with a Lanczos window over 6x6x6 voxels. The weights of each axis are
 * scaled to sum to 1, so a constant volume stays constant.
 */
final public class WindowedSincFilter extends AbstractFilter {

	private static final int RADIUS = 3;
	private static final int WIDTH = 2 * RADIUS;

	/**
	 * Offsets from the base index, read with k in the loops' order: x fastest, then y, then z.
	 */
	private final int[] _index_offsets;

	private final float[] x_weights = new float[WIDTH];
	private final float[] y_weights = new float[WIDTH];
	private final float[] z_weights = new float[WIDTH];

	/**
	 * Row and slice accumulators for gradient sums, reset before each use.
	 */
	private final Vector3f sum_x_gradient = new Vector3f();
	private final Vector3f sum_y_gradient = new Vector3f();

	WindowedSincFilter(final RegularGrid3i volume, final GradientFunction gradient_function) {
		super(volume, gradient_function);
		final RegularGrid3 grid = get_non_null_grid();
		_index_offsets = IndexOffsetCalculator.calculate_index_offsets(grid, RADIUS);
	}

	@Override
	public int get_filter_radius() {
		return RADIUS;
	}

	/** sinc(t) * sinc(t / RADIUS) for |t| < RADIUS, else 0. */
	static float windowed_sinc(final float t) {
		// t = 0 is handled apart because sin(pt)/pt would be 0/0 there.
		if (t == 0)
			return 1;
		if (t <= -RADIUS || t >= RADIUS)
			return 0;
		final double pt = Math.PI * t;
		return (float) (Math.sin(pt) / pt * Math.sin(pt / RADIUS) / (pt / RADIUS));
	}

	/**
	 * Weights of the six voxels first .. first+5 for the coordinate f, normalised to sum 1.
	 */
	private static void evaluate_for_one_dimension(final float f, final int first, final float[] weight_store) {
		// Example: f = 2.5 gives first = 0 and taps at t = 2.5, 1.5, 0.5, -0.5, -1.5, -2.5, so the
		// weights are symmetric. At f = 2, only t = 0 gives a clearly nonzero raw weight, so that
		// voxel ends up with a weight of about 1.
		float sum = 0;
		for (int i = 0; i < WIDTH; i++) {
			weight_store[i] = windowed_sinc(f - (first + i));
			sum += weight_store[i];
		}
		for (int i = 0; i < WIDTH; i++)
			weight_store[i] /= sum;
	}

	private int prepare(final RegularGrid3 grid, final float x, final float y, final float z) {
		// Subtracting RADIUS - 1 puts the six taps at floor(x)-2 .. floor(x)+3, three on each side
		// of x.
		final int ix = TrilinearFilter.floor(x) - RADIUS + 1;
		final int iy = TrilinearFilter.floor(y) - RADIUS + 1;
		final int iz = TrilinearFilter.floor(z) - RADIUS + 1;
		evaluate_for_one_dimension(x, ix, x_weights);
		evaluate_for_one_dimension(y, iy, y_weights);
		evaluate_for_one_dimension(z, iz, z_weights);
		return grid.coordinates_to_index(ix, iy, iz);
	}

	/**
	 * Negative lobes can overshoot, so the value is clamped to [0, max]; the gradient is not.
	 */
	@Override
	public float sample_grid_value_at(final float x, final float y, final float z) {
		final int index_base = prepare(_volume, x, y, z);
		int k = 0;
		float sum = 0;
		for (int cz = 0; cz < WIDTH; cz++) {
			float sum_y = 0;
			for (int cy = 0; cy < WIDTH; cy++) {
				float sum_x = 0;
				for (int cx = 0; cx < WIDTH; cx++) {
					// Summing each axis in turn gives the same result as weighting each voxel by
					// the product of its three weights.
					sum_x += _volume.get(index_base + _index_offsets[k]) * x_weights[cx];
					++k;
				}
				sum_y += sum_x * y_weights[cy];
			}
			sum += sum_y * z_weights[cz];
		}
		return Helper.clamp(sum, 0, _max_voxel_value);
	}

	@Override
	public void sample_gradient_at(final float x, final float y, final float z, final Vector3f gradient_return) {
		final int index_base = prepare(_gradient_function, x, y, z);
		int k = 0;
		gradient_return.set(0f, 0f, 0f);
		for (int cz = 0; cz < WIDTH; cz++) {
			sum_y_gradient.set(0f, 0f, 0f);
			for (int cy = 0; cy < WIDTH; cy++) {
				sum_x_gradient.set(0f, 0f, 0f);
				for (int cx = 0; cx < WIDTH; cx++) {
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
		for (int cz = 0; cz < WIDTH; cz++) {
			float sum_y = 0;
			sum_y_gradient.set(0f, 0f, 0f);
			for (int cy = 0; cy < WIDTH; cy++) {
				float sum_x = 0;
				sum_x_gradient.set(0f, 0f, 0f);
				for (int cx = 0; cx < WIDTH; cx++) {
					// Each index is computed once and serves both the value sum and the gradient
					// sum in a single pass.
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
		return Helper.clamp(sum, 0, _max_voxel_value);
	}
}
