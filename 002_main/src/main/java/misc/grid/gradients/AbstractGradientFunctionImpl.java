/*
 * Precomputes, once per volume, the flat-index strides for one step in y and in z, and the
 * reciprocal of the maximum voxel value, which concrete stencils share.
 */
package misc.grid.gradients;

import misc.grid.RegularGrid3i;

abstract class AbstractGradientFunctionImpl extends AbstractGradientFunction {

	protected final int _offset_for_y_plus_1;
	protected final int _offset_for_z_plus_1;

	protected final float _normalization;
	
	AbstractGradientFunctionImpl(RegularGrid3i volume)
	{
		super(volume);
		
		_offset_for_y_plus_1 = volume.get_index_offset_for_y_plus_1();
		_offset_for_z_plus_1 = volume.get_index_offset_for_z_plus_1();
		_normalization = 1.0f / volume.get_max_voxel_value();
	}
}
