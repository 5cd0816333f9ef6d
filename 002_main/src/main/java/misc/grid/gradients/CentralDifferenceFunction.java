/*
 * Estimates the gradient at a flat index by central differences along each axis: it takes half the
 * difference of the two neighbours and can also scale by the volume's value range.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

final class CentralDifferenceFunction extends AbstractGradientFunctionImpl {

	private float _calculation_weight;
	
	
	CentralDifferenceFunction(RegularGrid3i volume)
	{
		super(volume);
		
		_calculation_weight = 0.5f * _normalization;
	}
	
	
	@Override
	public int get_filter_radius() {
		return 1;
	}

	@Override
	public void gradient_at(int index, Vector3f gradient_return)
	{
		// Each axis reads index plus and minus its stride, so the voxel needs one neighbour on
		// every side; for example, neighbours 10 and 4 with weight 0.5 give 3.
		gradient_return.x = _calculation_weight * ( _volume.get(index+1)                     - _volume.get(index-1) );
		gradient_return.y = _calculation_weight * ( _volume.get(index+_offset_for_y_plus_1)  - _volume.get(index-_offset_for_y_plus_1) );
		gradient_return.z = _calculation_weight * ( _volume.get(index+_offset_for_z_plus_1)  - _volume.get(index-_offset_for_z_plus_1) );
	}


	@Override
	public void set_normalized(boolean normalized)
	{
		if (normalized)
			_calculation_weight = 0.5f * _normalization;
		else
			_calculation_weight = 0.5f;
	}

}
