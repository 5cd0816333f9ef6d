/*
 * Fills simple shapes into the temporary segment of a fresh 12x12x12 volume and checks voxel
 * counts and single voxels inside and outside. Further tests build a cylinder from two seed points
 * and save a torus to a file and load it back. All tests share the global image stack from
 * MasterControl, and fill replaces its grid before every shape.
 */
package main.seggen.simplegeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.ComponentFinder;
import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.seggen.SegGenSimpleGeoThread;
import main.tools.ToolSegGen;

import misc.grid.BitCube;

import org.junit.Test;

/**
 * Simple shapes filled into the temporary segment: the voxels of a box, also at the border of
 * the volume and rotated, and a shape written to a file and read back.
 */
public class SimpleShapeTest
{
	/**
	 * Sets a new grid, then fetches the temporary segment and runs the generator synchronously
	 * through my_run, so the returned bit cube holds the finished shape.
	 */
	private static BitCube fill(BasicShape sh)
	{
		ImageStack is = MasterControl.get_is();
		is.set_grid(ImageStack.create_voxel_cube_instance(12, 12, 12));
		Segment tmp = is.get_segment(ToolSegGen.TMP_SEG_NAME);
		SegGenSimpleGeoThread t = new SegGenSimpleGeoThread(tmp, false);
		t.set_param(sh.create_param());
		t.my_run();
		return tmp.get_bc();
	}

	private static Box box(int dx, int dy, int dz, double x, double y, double z)
	{
		Box b = new Box();
		b.set_dim_x(dx);
		b.set_dim_y(dy);
		b.set_dim_z(dz);
		b.set_reference_point(new Point3d(x, y, z));
		return b;
	}

	@Test
	public void a_box_holds_its_voxels_also_at_the_last_plane_and_turned()
	{
		// A 4x3x2 box at (5,5,5) covers x 3..6, y 4..6 and z 4..5, so it holds 4 * 3 * 2 = 24
		// voxels; (3,4,4) and (6,6,5) are opposite corners.
		BitCube bc = fill(box(4, 3, 2, 5, 5, 5));
		assertEquals(24, bc.count_voxels());
		assertTrue(bc.getXYZ(3, 4, 4) && bc.getXYZ(6, 6, 5));

		// at the upper border of the volume: x 10 and 11
		assertEquals(2 * 2 * 2, fill(box(2, 2, 2, 11, 5, 5)).count_voxels());

		Box turned = box(5, 3, 1, 5, 5, 5);
		Matrix4d rot = new Matrix4d();
		rot.rotZ(Math.PI / 2);
		turned.set_rotation(rot);
		bc = fill(turned);
		// After a quarter turn about z the 5x3x1 box spans x 4..6 and y 3..7 at z 5, giving 15
		// voxels. (3,5,5) lay inside the unturned box (x 3..7) but is outside now.
		assertEquals(15, bc.count_voxels());
		assertTrue(bc.getXYZ(4, 3, 5) && bc.getXYZ(6, 7, 5));
		assertEquals(false, bc.getXYZ(3, 5, 5));
	}

	@Test
	public void shapes_from_seeds_follow_the_seeds()
	{
		// a cylinder along the seed direction (6,3,2)/7 around the centre (5,3,3)
		Zylinder zyl = new Zylinder();
		zyl.set_radius(1);
		// The seed difference (6,3,2) has length sqrt(36 + 9 + 4) = 7, which calculate_param gives
		// as the height.
		zyl.set_from_seeds(new Point3d(2, 2, 2), new Point3d(8, 5, 4));
		zyl.calculate_param();
		assertEquals(7, zyl.get_height());
		// This point lies 2.5 along the axis from the centre, inside the half height 3.5, and on
		// the axis itself.
		assertTrue(zyl.contains(new Point3d(5 + 15 / 7.0, 3 + 7.5 / 7, 3 + 5 / 7.0)));
		// (0.447, -0.894, 0) is perpendicular to (6,3,2), since 6 * 0.447 - 3 * 0.894 is about 0,
		// so this point is 2 from the axis, beyond radius 1.
		assertFalse(zyl.contains(new Point3d(5 + 2 * 0.447, 3 - 2 * 0.894, 3)));

		// without seeds the box keeps its size
		MasterControl.get_is().set_grid(ImageStack.create_voxel_cube_instance(12, 12, 12));
		MasterControl.get_is().get_seeds().clear();
		BoxGUI gui = new BoxGUI();
		GMPanel panel = gui.get_gui();
		Box box = (Box) gui.get_shape();
		int dim_x = box.get_dim_x();
		ComponentFinder.button(panel, "Create from Seeds").doClick();
		assertEquals(dim_x, box.get_dim_x());
	}

	@Test
	public void a_saved_shape_loads_as_the_same_shape() throws IOException
	{
		Torus t = new Torus();
		t.set_torus_r(6.5);
		t.set_tube_r(2);
		t.set_half_torus(true);
		t.set_reference_point(new Point3d(3, 4, 5));
		Matrix4d rot = new Matrix4d();
		rot.rotX(0.3);
		t.set_rotation(rot);
		File f = File.createTempFile("torus", ".shape");
		f.deleteOnExit();
		BasicShapeSaveLoad.save(t, f);

		BasicShape sh = BasicShapeSaveLoad.load(f);
		assertEquals(Torus.class, sh.getClass());
		Torus l = (Torus) sh;
		assertEquals(6.5, l.get_torus_r(), 0);
		assertEquals(2, l.get_tube_r(), 0);
		assertTrue(l.is_half_torus());
		Point3d ref = new Point3d();
		l.get_reference_point(ref);
		assertEquals(new Point3d(3, 4, 5), ref);
		Matrix4d lrot = new Matrix4d();
		l.get_rotation(lrot);
		// epsilonEquals with 1e-12 allows rounding in the matrix that is read back.
		assertTrue(rot.epsilonEquals(lrot, 1e-12));
	}
}
