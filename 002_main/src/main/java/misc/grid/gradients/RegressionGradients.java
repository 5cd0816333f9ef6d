/*
 * Estimates the gradient from the full 3×3×3 neighbourhood. Each value is weighted by its distance
 * from the centre, multiplied by its offset on each axis and summed. Each sum is then divided by
 * the weighted sum of squared offsets, which gives a weighted regression slope per axis.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

final class RegressionGradients extends AbstractGradientFunctionImpl {

	private final int[] index_offset = new int[27];
	private float _total_x_normalization;
	private float _total_y_normalization;
	private float _total_z_normalization;
	
	
	RegressionGradients(RegularGrid3i volume)
	{
		super(volume);

		// The static block has already filled the static normalizers, because class initialization
		// finishes before any constructor runs.
		_total_x_normalization = _x_normalization * _normalization;
		_total_y_normalization = _y_normalization * _normalization;
		_total_z_normalization = _z_normalization * _normalization;
		
		calculate_index_offsets();
	}
	

	private void calculate_index_offsets() {

		for (int z=0; z<3; ++z)
		{
			for (int y=0; y<3; ++y)
			{
				for (int x=0; x<3; ++x)
				{
					// x varies fastest, matching the static tables; for example, k=0 is
					// (-1,-1,-1), and k=13 is the centre with offset 0.
					int k = x + 3*y + 9*z;
					index_offset[k] = (x-1) + _offset_for_y_plus_1*(y-1) + _offset_for_z_plus_1*(z-1);
				}
			}
		}
	}
	
	
	@Override
	public int get_filter_radius() {
		return 2;
	}


	@Override
	public void gradient_at(int index, Vector3f gradient_return)
	{
		// Cleared first because the loop accumulates into the caller's vector.
		gradient_return.set( 0, 0, 0 );
		
		for (int k=0; k<27; ++k)
		{
			float f = weight_function[k] * _volume.get( index+index_offset[k] );

			gradient_return.x += f * xk[k];
			gradient_return.y += f * yk[k];			
			gradient_return.z += f * zk[k];			
		}
		
		gradient_return.x *= _total_x_normalization;
		gradient_return.y *= _total_y_normalization;
		gradient_return.z *= _total_z_normalization;
	}


	private final static float[] xk = new float[27];
	private final static float[] yk = new float[27];
	private final static float[] zk = new float[27];

	private static final float[] weight_function = new float[27];

	private static float _x_normalization = 0.0f;
	private static float _y_normalization = 0.0f;
	private static float _z_normalization = 0.0f;
	
	
	static
	{
		for (int z=0; z<3; ++z)
		{
			for (int y=0; y<3; ++y)
			{
				for (int x=0; x<3; ++x)
				{
					int k = x + 3*y + 9*z;
					
					xk[k] = x-1;
					yk[k] = y-1;
					zk[k] = z-1;
					
					// The weight is the Euclidean distance from the centre, so the centre weighs 0
					// and each corner weighs √3.
					weight_function[k] = (float) Math.sqrt( (x-1)*(x-1) + ( (y-1)*(y-1) + (z-1)*(z-1) ) );
				}
			}
		}
				
		// Init normalization values
		float x_normalization = 0.0f;
		float y_normalization = 0.0f;
		float z_normalization = 0.0f;
		
		for (int k=0; k<27; ++k)
		{
			// For x, the 18 cells with offset ±1 sum to 2·1 + 8·√2 + 8·√3 ≈ 27.17; y and z give
			// the same value by symmetry.
			x_normalization += weight_function[k]*xk[k]*xk[k];
			y_normalization += weight_function[k]*yk[k]*yk[k];
			z_normalization += weight_function[k]*zk[k]*zk[k];
		}
		
		_x_normalization = 1.0f / x_normalization;
		_y_normalization = 1.0f / y_normalization;
		_z_normalization = 1.0f / z_normalization;		
	}


	@Override
	public void set_normalized(boolean normalized)
	{
		// Normalized mode also divides by the volume's maximum value; otherwise only the weight
		// sums apply.
		if (normalized)
		{
			_total_x_normalization = _x_normalization * _normalization;
			_total_y_normalization = _y_normalization * _normalization;
			_total_z_normalization = _z_normalization * _normalization;
		} else
		{
			_total_x_normalization = _x_normalization;
			_total_y_normalization = _y_normalization;
			_total_z_normalization = _z_normalization;			
		}
	}
}
