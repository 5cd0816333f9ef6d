/*
 * Base for the sampling filters. It keeps a voxel volume and a gradient function, either of which
 * may be null but not both, and reads the grid's index offsets and maximum voxel value from
 * whichever one is present. The Point3f overloads unpack the point and delegate to the
 * float-coordinate versions.
 */
package misc.grid.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;

public abstract class AbstractFilter extends BasicFilterOperations implements
		GridFilter, GradientFilter, GridAndGradientFilter
{
	protected final int _index_offset_for_y_plus_1;
	protected final int _index_offset_for_z_plus_1;
	
	
	protected final int _max_voxel_value;
	
	protected final RegularGrid3i _volume;

	
	protected final GradientFunction _gradient_function;
	
	AbstractFilter(final RegularGrid3i volume, final GradientFunction gradient_function) {
		super(gradient_function);
		
		_gradient_function = gradient_function;
		_volume = volume;
		
		// This must run after both fields are assigned. It throws IllegalStateException when both
		// are null, so grid-only and gradient-only filters still get their geometry.
		final RegularGrid3 grid = get_non_null_grid();
		_index_offset_for_y_plus_1 = grid.get_index_offset_for_y_plus_1();
		_index_offset_for_z_plus_1 = grid.get_index_offset_for_z_plus_1();
		_max_voxel_value = grid.get_max_voxel_value();
		

	}
	
	
	protected RegularGrid3 get_non_null_grid(){
		// Prefers the volume and falls back to the gradient function, which is also a
		// RegularGrid3.
		final RegularGrid3 instance = _volume == null ? _gradient_function : _volume;
		if (instance == null) throw new IllegalStateException("Only one instance may be null");
		return instance;
	}
	

	
	public float sample_grid_value_at(final Point3f p){
		return sample_grid_value_at(p.x, p.y, p.z);
	}
	
	public void sample_gradient_at(final Point3f p, final Vector3f gradient_return){
		sample_gradient_at(p.x, p.y, p.z, gradient_return);
	}
	
	public float sample_grid_value_and_gradient_at(final Point3f p, final Vector3f gradient_return){
		return sample_grid_value_and_gradient_at(p.x, p.y, p.z, gradient_return);
	}
	
	
}
