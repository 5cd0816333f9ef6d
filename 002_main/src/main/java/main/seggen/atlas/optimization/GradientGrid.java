package main.seggen.atlas.optimization;

import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

/**
 * One gradient vector per control point of a nonrigid transformation; unset entries are zero.
 */
public final class GradientGrid
{
	private final Point3i _dim;
	private final Vector3f[] _gradients;

	public GradientGrid(Point3i dim)
	{
		_dim = new Point3i(dim);
		_gradients = new Vector3f[dim.x * dim.y * dim.z];
		for (int i = 0; i < _gradients.length; i++)
			_gradients[i] = new Vector3f();
	}

	public void set_gradient(int x, int y, int z, Vector3f gradient)
	{
		_gradients[x + _dim.x * (y + _dim.y * z)] = gradient;
	}

	public Vector3f get_gradient(int x, int y, int z)
	{
		return _gradients[x + _dim.x * (y + _dim.y * z)];
	}
}
