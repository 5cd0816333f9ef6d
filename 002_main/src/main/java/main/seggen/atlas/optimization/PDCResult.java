package main.seggen.atlas.optimization;

import javax.vecmath.Vector3f;

/**
 * The gradient computed for the control point (_x, _y, _z).
 */
public final class PDCResult
{
	public int _x, _y, _z;
	public Vector3f _gradient;

	public PDCResult(int x, int y, int z, Vector3f gradient)
	{
		_x = x;
		_y = y;
		_z = z;
		_gradient = gradient;
	}
}
