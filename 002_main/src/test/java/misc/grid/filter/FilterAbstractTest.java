/*
 * Shared harness for filter tests. It builds a VoxelCube of side DIM, then three filters of one
 * type over it: a grid-only one, a gradient-only one over a GradientFunctionMock of the same cube,
 * and a combined one. sample_value_at_and_expect runs all five sampling paths at one point.
 * Through get_temp_vector_value, it requires every gradient to have three equal components that
 * match the expected value exactly.
 */
package misc.grid.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.grid.gradients.GradientFunction;
import misc.grid.gradients.GradientFunctionMock;

import org.junit.Assert;

public abstract class FilterAbstractTest {

	private final float STEP_SIZE = 0.125f;
	
	protected final int DIM;
	
	protected final RegularGrid3i _volume;
	
	protected final GridFilter _grid_filter;
	protected final GradientFilter _gradient_filter;
	protected final GridAndGradientFilter _combined_filter;
	
	protected final Point3f _center_point;
	
	protected final float _test_accuracy;
	
	/**
	 * Scratch point and vector shared by the sampling helpers; each helper reads _temp_vector
	 * right after the call that filled it.
	 */
	private final Point3f _filter_point = new Point3f();
	private final Vector3f _temp_vector = new Vector3f();
	
	public FilterAbstractTest(
			final int cube_dimensions, final float test_accuracy, 
			final FilterType type, final FilterOptions filter_options) {
		DIM = cube_dimensions;
		_test_accuracy = test_accuracy;
		// Centre of the cube; for DIM = 4 it is (1.5, 1.5, 1.5).
		final float cp_coords = (DIM - 1) / 2f;
		_center_point = new Point3f(cp_coords, cp_coords, cp_coords);
		
		_volume = new VoxelCube(DIM, DIM, DIM);
		
		_grid_filter = FilterFactory.create_grid_filter(_volume, type, filter_options);

		final GradientFunction gf =  new GradientFunctionMock(_volume);
		_gradient_filter = FilterFactory.create_gradient_filter(gf, type, filter_options);

		
		_combined_filter = FilterFactory.create_grid_and_gradient_filter
				(_volume, gf, type, filter_options);

		
	}
	

	
	/**
	 * Tolerance comparison used for the weight checks; the sampling checks below use
	 * assert_equals_exactly with a delta of 0.
	 */
	protected void assert_equals(final float expected, final float actual) {
		Assert.assertEquals(expected, actual, _test_accuracy);
	}

	protected void assert_equals_exactly(final float expected, final float actual) {
		Assert.assertEquals(expected, actual, 0f);
	}

	
	protected void test_get_filter_radius(final int expected_radius) {
		Assert.assertEquals(
				expected_radius, 
				_grid_filter.get_filter_radius());
		Assert.assertEquals(
				expected_radius, 
				_gradient_filter.get_filter_radius());
		Assert.assertEquals(
				expected_radius, 
				_combined_filter.get_filter_radius());
		
	}


	protected void sample_value_at_and_expect(float x, float y, float z, float expected) {
		_filter_point.x = x;
		_filter_point.y = y;
		_filter_point.z = z;
		
		// All five values are read from the same _filter_point, so the coordinates must be stored
		// before any sampling.
		final float grid_value = sample_grid_value(_grid_filter);
		
		final float vector_value = sample_vector_value(_gradient_filter);
		
		final float combined_grid_value = sample_grid_value(_combined_filter);
		
		final float combined_vector_value = sample_vector_value(_combined_filter);
		
		final float combined_value = sample_combined_value(_combined_filter);

		assert_equals_exactly(expected, grid_value);
		assert_equals_exactly(expected, vector_value);
		assert_equals_exactly(expected, combined_grid_value);
		assert_equals_exactly(expected, combined_vector_value);
		assert_equals_exactly(expected, combined_value);

	}

	private float sample_grid_value(final GridFilter filter) {
		
		float point_value = filter.sample_grid_value_at(_filter_point);
		float coordinate_value = filter.sample_grid_value_at(_filter_point.x, _filter_point.y, _filter_point.z);
		
		
		// The Point3f overload must give bit-identical results to the float overload.
		assert_equals_exactly(point_value, coordinate_value);
		
		return point_value;
	}
	
	private float sample_vector_value(final GradientFilter filter) {
		filter.sample_gradient_at(_filter_point, _temp_vector);
		float point_value = get_temp_vector_value();
		
		filter.sample_gradient_at(_filter_point.x, _filter_point.y, _filter_point.z, _temp_vector);
		float coordinate_value = get_temp_vector_value();
		
		assert_equals_exactly(point_value, coordinate_value);
		
		return point_value;
	}

	private float get_temp_vector_value() {
		final float x = _temp_vector.x;
		final float y = _temp_vector.y;
		final float z = _temp_vector.z;
		assert_equals_exactly(x, y);
		assert_equals_exactly(x, z);
		return x;
	}

	private float sample_combined_value(final GridAndGradientFilter filter) {
		final float point_grid_value = filter.sample_grid_value_and_gradient_at(_filter_point, _temp_vector);
		final float point_vector_value = get_temp_vector_value();
		
		final float coordinate_grid_value = filter.sample_grid_value_and_gradient_at(_filter_point.x, _filter_point.y, _filter_point.z, _temp_vector);
		
		final float coordinate_vector_value = get_temp_vector_value();
		
		// The combined filter's gradient components must equal its grid value, so this check
		// passes only when the gradient matches the value in every component.
		assert_equals_exactly(point_grid_value, point_vector_value);
		assert_equals_exactly(point_grid_value, coordinate_grid_value);
		assert_equals_exactly(point_grid_value, coordinate_vector_value);
		return point_grid_value;
	}


	/**
	 * Leaves a single voxel at 1 and all others cleared, so the samples trace the filter's
	 * response to one voxel.
	 */
	protected void reset_cube_and_set_voxel_value(final int index) {
		_volume.clear();
		_volume.set(index, 1);
	}


	protected void test_sample_methods(final FilterValueExpecter expecter) {


		// Steps by 0.125 from 0 up to but excluding dim - 1; DIM = 4 gives 24 positions per axis
		// and 13824 points in all.
		for (float x = 0; x < _volume.get_dim_x() - 1; x += STEP_SIZE){
			for (float y = 0; y < _volume.get_dim_y() - 1; y += STEP_SIZE){
				for (float z = 0; z < _volume.get_dim_z() - 1; z += STEP_SIZE){

					final float expected_value = expecter.expect_at(x, y, z);

					sample_value_at_and_expect(x, y, z, expected_value);
					


				}
			}

		}
	}





}
