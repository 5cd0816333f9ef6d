/*
 * Builds a cubic voxel volume, pads it by the chosen type's filter radius, and obtains an
 * on-the-fly gradient function on the padded view. Subclasses sample through it and check the
 * results held in one reused vector.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.PaddedRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;

import org.junit.Assert;

public abstract class GradientFunctionAbstractTest {

	protected final GradientFunction _gradient_function;
	protected final RegularGrid3i _volume;
	
	private final float _test_accuracy;
	private final Vector3f _result_vector = new Vector3f();
	
	
	public GradientFunctionAbstractTest( int cube_dimensions, float test_accuracy, GradientFunctionType type )
	{
		_test_accuracy = test_accuracy;
		
		_volume = new VoxelCube( cube_dimensions, cube_dimensions, cube_dimensions );
		// Padding by the type's radius gives stencils neighbours beyond the cube's edge.
		RegularGrid3i padded_volume = new PaddedRegularGrid3i( _volume, type.get_filter_radius() );
		
		_gradient_function = GradientFunctionFactory.create_gradient_function(padded_volume, type, GradientCachingMethod.ON_THE_FLY);
	}
	
	
	protected void assert_result_values(double x, double y, double z)
	{
		Assert.assertEquals(x, _result_vector.x, _test_accuracy);
		Assert.assertEquals(y, _result_vector.y, _test_accuracy);
		Assert.assertEquals(z, _result_vector.z, _test_accuracy);
	}
	
	
	protected void gradient_at(int x, int y, int z)
	{
		// Overwrites the shared result vector, so assert_result_values checks only the latest
		// call.
		_gradient_function.gradient_at(x, y, z, _result_vector);
	}

}
