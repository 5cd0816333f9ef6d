package misc.transform;

import java.io.Serializable;

import javax.vecmath.Point3f;

/**
 * A mapping of points from atlas voxel space into image voxel space. Serializable, since the
 * transform file holds it.
 */
public abstract class Transformation implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Maps p in place.
	 */
	public abstract void transform(Point3f p);

	/**
	 * Returns the image of (x, y, z) as a new point.
	 */
	public Point3f transform(float x, float y, float z)
	{
		Point3f p = new Point3f(x, y, z);
		transform(p);
		return p;
	}
}
