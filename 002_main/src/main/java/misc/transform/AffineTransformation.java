package misc.transform;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;

/**
 * An affine transformation given by a Java3D Transform3D. The matrix is kept as a row-major
 * double[16], so the object can be serialised and shared by threads.
 */
public class AffineTransformation extends Transformation
{
	private static final long serialVersionUID = 1L;

	private final double[] _m = new double[16];

	/**
	 * The identity.
	 */
	public AffineTransformation()
	{
		this(new Transform3D());
	}

	/**
	 * Copies the matrix of t.
	 */
	public AffineTransformation(Transform3D t)
	{
		t.get(_m);
	}

	/**
	 * Returns a new Transform3D with this matrix.
	 */
	public Transform3D getTrans()
	{
		return new Transform3D(_m);
	}

	@Override
	public void transform(Point3f p)
	{
		final double x = p.x, y = p.y, z = p.z;
		p.x = (float) (_m[0] * x + _m[1] * y + _m[2] * z + _m[3]);
		p.y = (float) (_m[4] * x + _m[5] * y + _m[6] * z + _m[7]);
		p.z = (float) (_m[8] * x + _m[9] * y + _m[10] * z + _m[11]);
	}
}
