/*
 * Fills every gradient component with the raw voxel value at the index. It reads no neighbours, so
 * its radius is zero, and it ignores normalization.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

public class GradientFunctionMock extends AbstractGradientFunction {

	public GradientFunctionMock(RegularGrid3i volume)
	{
		super(volume);
	}
	

	@Override
	public int get_filter_radius() {
		return 0;
	}

	@Override
	public void gradient_at(int index, Vector3f gradient_return)
	{
		int value = _volume.get(index);
		
		gradient_return.x = value;
		gradient_return.y = value;
		gradient_return.z = value;
	}

	@Override
	public void set_normalized(boolean normalized) {
	}
}
