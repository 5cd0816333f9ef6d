/*
 * Defines a gradient estimator that is itself a regular 3D grid. A sample point can be given as a
 * flat index, as coordinates or as a voxel. Its stencil radius tells callers how far a volume must
 * be padded, and a switch turns value-range scaling on or off.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.Voxel;
import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;

public abstract class GradientFunction extends RegularGrid3 {
	
	public abstract void gradient_at(int index, Vector3f gradient_return);
	
	public abstract void gradient_at(int x, int y, int z, Vector3f gradient_return);
	
	public abstract void gradient_at(Voxel v, Vector3f gradient_return);
	
	
	public abstract int get_filter_radius();
	
	public abstract void set_normalized(boolean normalized);
	

	public GradientFunction(int dim_x, int dim_y, int dim_z)
	{
		super(dim_x, dim_y, dim_z);
	}


	public GradientFunction(RegularGrid3i volume)
	{
		super(volume);
	}

}
