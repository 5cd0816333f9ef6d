/*
 * Checks that NonrigidTransformation survives Java serialization and agrees with an affine
 * mapping. affine() combines a rotation about z, a non-uniform scale and a translation.
 * assert_same compares the two transformations' images of one point, component by component,
 * within 1e-3.
 */
package misc.transform;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class TransformationTest
{
	private static AffineTransformation affine()
	{
		Transform3D t = new Transform3D();
		t.rotZ(0.3);
		t.setScale(new Vector3d(1.5, 0.5, 2));
		t.setTranslation(new javax.vecmath.Vector3f(4, -2, 7));
		return new AffineTransformation(t);
	}

	private static void assert_same(Transformation a, Transformation b, float x, float y, float z)
	{
		Point3f pa = a.transform(x, y, z), pb = b.transform(x, y, z);
		assertEquals(pa.x, pb.x, 1e-3f);
		assertEquals(pa.y, pb.y, 1e-3f);
		assertEquals(pa.z, pb.z, 1e-3f);
	}

	@Test
	public void nonrigid_transformation_survives_the_transform_file() throws Exception
	{
		NonrigidTransformation t = new NonrigidTransformation(40, 30, 20, 5, 5, 5, affine());
		// The returned point is changed in place, so the copy must carry a displacement that is
		// not affine.
		t.get_grid_point(2, 2, 2).x += 3;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(t);
		// close flushes the stream before its bytes are taken.
		out.close();
		Object read = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();

		NonrigidTransformation r = (NonrigidTransformation) read;
		assertEquals(t.get_grid_dim(), r.get_grid_dim());
		assert_same(t, r, 19.5f, 14.5f, 9.5f);
		assert_same(t, r, 3, 28, 1);
	}

	@Test
	public void control_grid_reproduces_its_affine_transformation() throws Exception
	{
		AffineTransformation a = affine();
		NonrigidTransformation t = new NonrigidTransformation(40, 30, 20, 5, 5, 5, a);
		assert_same(a, t, 13.2f, 7.7f, 18.1f);
		// outside the grid it extrapolates linearly
		assert_same(a, t, 41, -3, 20);
		// After the grid is refined, the same point must still map as the affine transformation
		// maps it.
		t.inc_resolution();
		assertEquals(9, t.get_grid_dim().x);
		assert_same(a, t, 13.2f, 7.7f, 18.1f);
	}
}
