/*
 * Sets spacings 0.5, 1.0, 2.5 and image position (10, -20, 5) on a fresh stack's DICOM info. It
 * checks that a world point is position plus index times spacing, that the inverse restores the
 * index, and that directions are only divided by the spacings.
 */
package main;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.Voxel;

import org.junit.Test;

/**
 * Grid and world coordinates of a volume with anisotropic spacing and an image position.
 */
public class CoordinateConverterTest
{
	@Test
	public void grid_world_round_trip_uses_spacing_and_origin()
	{
		ImageStack is = new ImageStack();
		ImageStack.DICOMInfo di = is.get_dicom_info();
		di._pixel_spacing[0] = 0.5;
		di._pixel_spacing[1] = 1.0;
		di._pixel_spacing[2] = 2.5;
		di._ipp.set(10, -20, 5);
		CoordinateConverter cc = CoordinateConverter.get_converter(is);

		Point3d w = cc.grid_to_world_p3d(new Voxel(2, 3, 4));
		// Voxel (2,3,4) maps to (10 + 2*0.5, -20 + 3*1.0, 5 + 4*2.5) = (11, -17, 15).
		assertEquals(11.0, w.x, 1e-9);
		assertEquals(-17.0, w.y, 1e-9);
		assertEquals(15.0, w.z, 1e-9);

		Point3d g = cc.world_to_grid_p3d(w);
		assertEquals(2.0, g.x, 1e-9);
		assertEquals(3.0, g.y, 1e-9);
		assertEquals(4.0, g.z, 1e-9);

		// the argument is not changed
		Point3d p = new Point3d(1.5, 2.5, 3.5);
		Point3d back = cc.world_to_grid_p3d(cc.grid_to_world_p3d(p));
		assertEquals(1.5, p.x, 0);
		assertEquals(p.x, back.x, 1e-9);
		assertEquals(p.y, back.y, 1e-9);
		assertEquals(p.z, back.z, 1e-9);

		// directions ignore the origin
		Vector3f d = cc.world_to_grid_v3f(new Vector3d(1, 1, 1));
		// Dividing (1,1,1) by the spacings gives (2, 1, 0.4), with no origin subtracted.
		assertEquals(2.0f, d.x, 1e-6f);
		assertEquals(1.0f, d.y, 1e-6f);
		assertEquals(0.4f, d.z, 1e-6f);
	}
}
