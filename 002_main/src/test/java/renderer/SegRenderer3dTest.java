package renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.HashMap;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.GeometryExport;
import misc.grid.BitCube;

import org.junit.Test;

/**
 * A segment of the image stack gets a closed marching cubes surface in the 3D view, rebuilt when
 * the segment changes. Java3D needs a display, so the test is skipped without one.
 */
public class SegRenderer3dTest
{
	@Test
	public void segments_get_closed_surfaces_that_follow_changes() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		final ImageStack is = MasterControl.get_is();
		is.set_grid(ImageStack.create_voxel_cube_instance(10, 10, 10));
		final SegRenderer3d sr = new SegRenderer3d(is, null);
		final Segment[] seg = new Segment[1];

		// 2x2x2 voxels
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			seg[0] = is.create_segment("sr3d test", 0xff0000);
			fill(seg[0].get_bc(), 4, 5);
			seg[0].new_data(true);
		}});
		Shape3D shp = wait_for(sr, seg[0]);
		int small = GeometryExport.count_triangles(shp);
		assertTrue(small > 0);
		assert_closed(shp);

		// 4x4x4 voxels: a larger closed surface
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			fill(seg[0].get_bc(), 3, 6);
			seg[0].new_data(true);
		}});
		wait_for(sr, seg[0]);
		assertTrue(GeometryExport.count_triangles(shp) > small);
		assert_closed(shp);

		is.delete_segment(seg[0]);
		assertEquals(null, sr.get_surface(seg[0]));
	}

	private static void fill(BitCube bc, int from, int to)
	{
		for (int z = from; z <= to; z++)
			for (int y = from; y <= to; y++)
				for (int x = from; x <= to; x++)
					bc.setXYZ(x, y, z, true);
	}

	private static Shape3D wait_for(SegRenderer3d sr, Segment seg) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		// The builder is started on the event thread; wait until it has run.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		while (sr.is_building(seg) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return sr.get_surface(seg);
	}

	/** Every edge (vertices merged by position) belongs to exactly two triangles; V - E + F = 2. */
	private static void assert_closed(Shape3D shp)
	{
		HashMap<Point3f, Integer> verts = new HashMap<Point3f, Integer>();
		HashMap<Long, Integer> edges = new HashMap<Long, Integer>();
		int faces = 0;
		for (int g = 0; g < shp.numGeometries(); g++)
		{
			IndexedTriangleArray ita = (IndexedTriangleArray) shp.getGeometry(g);
			for (int i = 0; i < ita.getIndexCount(); i += 3)
			{
				int[] v = new int[3];
				for (int k = 0; k < 3; k++)
				{
					Point3f p = new Point3f();
					ita.getCoordinate(ita.getCoordinateIndex(i + k), p);
					Integer id = verts.get(p);
					if (id == null)
						verts.put(p, id = verts.size());
					v[k] = id;
				}
				for (int k = 0; k < 3; k++)
				{
					long a = Math.min(v[k], v[(k + 1) % 3]), b = Math.max(v[k], v[(k + 1) % 3]);
					Long key = a * 1000000 + b;
					Integer n = edges.get(key);
					edges.put(key, n == null ? 1 : n + 1);
				}
				faces++;
			}
		}
		for (int n : edges.values())
			assertEquals(2, n);
		assertEquals(2, verts.size() - edges.size() + faces);
	}
}
