/*
 * Samples a voxel volume and its gradient at arbitrary points with a separable cubic kernel from
 * the two-parameter (b, c) family. The constructor turns b and c into polynomial coefficients
 * scaled by 6. Each sampling call computes four weights per axis, walks the 4x4x4 neighbourhood
 * through precomputed index offsets, and sums along x, then y, then z. The weight arrays and
 * gradient accumulators are instance fields reused by every call.
 */
package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;
import misc.helper.Helper;

final public class CubicFilter extends AbstractFilter {
	
	final static public class CubicFilterOptions implements FilterOptions{
		public CubicFilterOptions(final float b, final float c) {
			_b = b;
			_c = c;
		}

		public float _b = 0; //Keys 0 , 1/3 (Mitchel)
		public float _c = 0; //Keys
	}
	
	/**
	 * A radius of 2 means four samples per axis, from the truncated coordinate minus 1 to the
	 * truncated coordinate plus 2.
	 */
	@Override
	public int get_filter_radius() {
		return 2;
	}
	
	
	/**
	 * Coefficients of 6 times the kernel for distances below 1; the inner piece has no linear
	 * term.
	 */
	private final float _inner_3;
	private final float _inner_2;
	private final float _inner_0;

	/**
	 * Coefficients of 6 times the kernel for distances from 1 to 2; b = c = 0 makes all four of
	 * them zero.
	 */
	private final float _outer_3;
	private final float _outer_2;
	private final float _outer_1;
	private final float _outer_0;

	/**
	 * Offsets from the neighbourhood's lowest corner to its 64 voxels. k walks them in loop order,
	 * so they must run with x fastest, then y, then z.
	 */
	private final int[] _index_offsets;
	
	/**
	 * One factor of 1/6 for each of the three axes, because every weight is six times the kernel
	 * value.
	 */
	protected static final float NORMALIZATION = 1f / 216;
	
	private final Vector3f sum_x_gradient = new Vector3f();
	private final Vector3f sum_y_gradient = new Vector3f();	
	
	private final float[] x_weights = new float[4];
	private final float[] y_weights = new float[4];
	private final float[] z_weights = new float[4];


	CubicFilter(final RegularGrid3i volume, final GradientFunction gradientFunction, 
			final CubicFilterOptions options) {
		super(volume, gradientFunction);


		final float b = options._b;
		final float c = options._c;

		_inner_3 = 12f - 9 * b - 6 * c;
		_inner_2 = -18 + 12 * b + 6 * c;
		_inner_0 = 6 - 2 * b;
		_outer_3 = -b - 6 * c;
		_outer_2 = 6f * b + 30 * c;
		_outer_1 = -12f * b - 48 * c;
		_outer_0 = 8f * b + 24 * c;

		
		final RegularGrid3 grid = get_non_null_grid();
		_index_offsets = IndexOffsetCalculator.calculate_index_offsets(grid, get_filter_radius());
		
		
		
		
	}



	float outer_weighting_function(final float x) {
		return ((_outer_3 * x + _outer_2) * x + _outer_1) * x + _outer_0;
		
	}

	float inner_weighting_function(final float x) {
		return ((_inner_3 * x + _inner_2) * x * x + _inner_0);
	}


	
	/**
	 * f_rounded_down is the lowest sample coordinate. For example, f = 2.25 gives 1, and the
	 * weights are outer(1.25), inner(0.25), inner(0.75) and outer(1.75).
	 */
	void evaluate_for_one_dimension(final float f, final float f_rounded_down, final float[] weight_store) {
		weight_store[0] = outer_weighting_function(f - f_rounded_down);
		weight_store[1] = inner_weighting_function(f - (f_rounded_down + 1));
		weight_store[2] = inner_weighting_function(f_rounded_down + 2 - f);
		weight_store[3] = outer_weighting_function(f_rounded_down + 3 - f);
	}

	@Override
	public float sample_grid_value_and_gradient_at(final float x, final float y,
			final float z, final Vector3f gradient_return) {
		// The cast truncates toward zero, so this equals floor minus 1 only for non-negative
		// coordinates.
		final int x_rounded_down = (int) x - 1;
		final int y_rounded_down = (int) y - 1;
		final int z_rounded_down = (int) z - 1;

		int index_base = _volume.coordinates_to_index(x_rounded_down, y_rounded_down, z_rounded_down);

		evaluate_for_one_dimension(x, x_rounded_down, x_weights);
		evaluate_for_one_dimension(y, y_rounded_down, y_weights);
		evaluate_for_one_dimension(z, z_rounded_down, z_weights);
		int k = 0;

		float sum = 0;
		gradient_return.set(0f, 0f, 0f);
		
		for (int cz = 0; cz < 4; cz++) {
			float sum_y = 0;
			sum_y_gradient.set(0f, 0f, 0f);
			for (int cy = 0; cy < 4; cy++) {
				float sum_x = 0;
				sum_x_gradient.set(0f, 0f, 0f);
				for (int cx = 0; cx < 4; cx++) {
					
					// Each voxel feeds both the value and, with the same x weight, the gradient,
					// so both results come from one pass over the 64 voxels.
					int index = index_base + _index_offsets[k];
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
		
		// Only the value is clamped to [0, maximum voxel value]; the gradient is only scaled.
		sum *= NORMALIZATION;
		gradient_return.scale(NORMALIZATION);
		return Helper.clamp(sum, 0, _max_voxel_value);

	}
	
	
	
	
	@Override
	public float sample_grid_value_at(final float x, final float y, final float z) {
		final int x_rounded_down = (int) x - 1;
		final int y_rounded_down = (int) y - 1;
		final int z_rounded_down = (int) z - 1;

		int index_base = _volume.coordinates_to_index(x_rounded_down, y_rounded_down, z_rounded_down);

		evaluate_for_one_dimension(x, x_rounded_down, x_weights);
		evaluate_for_one_dimension(y, y_rounded_down, y_weights);
		evaluate_for_one_dimension(z, z_rounded_down, z_weights);
		int k = 0;

		float sum = 0;

		for (int cz = 0; cz < 4; cz++) {
			float sum_y = 0;
			for (int cy = 0; cy < 4; cy++) {
				float sum_x = 0;
				for (int cx = 0; cx < 4; cx++) {
					
					int index = index_base + _index_offsets[k];
					sum_x += _volume.get(index) * x_weights[cx];
					++k;
				}
				sum_y += sum_x * y_weights[cy];
			}
			sum += sum_y * z_weights[cz];
		}

		sum *= NORMALIZATION;
		return Helper.clamp(sum, 0, _max_voxel_value);

	}
	
	
	
	@Override
	public void sample_gradient_at(final float x, final float y, final float z, final Vector3f gradient_return) {
		final int x_rounded_down = (int) x - 1;
		final int y_rounded_down = (int) y - 1;
		final int z_rounded_down = (int) z - 1;

		// Uses the gradient function's geometry because a gradient-only filter is built with a
		// null volume.
		int index_base = _gradient_function.coordinates_to_index(x_rounded_down, y_rounded_down, z_rounded_down);

		evaluate_for_one_dimension(x, x_rounded_down, x_weights);
		evaluate_for_one_dimension(y, y_rounded_down, y_weights);
		evaluate_for_one_dimension(z, z_rounded_down, z_weights);
		int k = 0;

		gradient_return.set(0f, 0f, 0f);
		
		for (int cz = 0; cz < 4; cz++) {
			sum_y_gradient.set(0f, 0f, 0f);
			for (int cy = 0; cy < 4; cy++) {
				sum_x_gradient.set(0f, 0f, 0f);
				for (int cx = 0; cx < 4; cx++) {
					
					int index = index_base + _index_offsets[k];
					add_scaled_gradient(index, x_weights[cx], sum_x_gradient);
					k = k + 1;
				}
				add_scaled_vector(sum_y_gradient, sum_x_gradient, y_weights[cy]);
			}
			add_scaled_vector(gradient_return, sum_y_gradient, z_weights[cz]);
		}
		
		
		gradient_return.scale(NORMALIZATION);

	}


}
