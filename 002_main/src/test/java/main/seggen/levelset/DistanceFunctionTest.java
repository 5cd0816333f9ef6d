/*
 * Builds a level-set distance function from a bit-cube segment and checks its values. It must be
 * non-positive exactly on the segment's voxels, and front voxels and points inside take set
 * values, before and after both kinds of reinitialization. A second test builds the function from
 * a seed sphere and checks its edge, its mean curvature and the speed derived from that curvature.
 */
package main.seggen.levelset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedList;

import misc.Voxel;
import misc.grid.BitCube;

import org.junit.Test;

public class DistanceFunctionTest
{
	private static final int D = 20;
	/**
	 * The bounds are inclusive and cover the whole volume.
	 */
	private static final int[] MIN = { 0, 0, 0 }, MAX = { D - 1, D - 1, D - 1 };

	/** An L-shaped segment: a box with a bar sticking out. */
	private static BitCube segment()
	{
		// The box covers 5..11 on every axis. The bar runs along x = 12..16 at y = z = 8.
		BitCube bc = new BitCube(D, D, D);
		for (int z = 5; z < 12; z++)
			for (int y = 5; y < 12; y++)
				for (int x = 5; x < 12; x++)
					bc.setXYZ(x, y, z, true);
		for (int x = 12; x < 17; x++)
			bc.setXYZ(x, 8, 8, true);
		return bc;
	}

	private static void assert_inside_is(BitCube bc, DistanceFunction phi)
	{
		for (int z = 0; z < D; z++)
			for (int y = 0; y < D; y++)
				for (int x = 0; x < D; x++)
					assertEquals(x + "," + y + "," + z, bc.getXYZ(x, y, z), phi.get_dist(x, y, z) <= 0);
	}

	@Test
	public void segment_init_and_reinit_keep_phi_nonpositive_exactly_inside()
	{
		BitCube bc = segment();
		// The spacing is 1, 1 and 2, so each z step counts 2 while x and y steps count 1.
		DistanceFunction phi = new DistanceFunction(bc, D, D, D, 1, 1, 2, MIN, MAX);
		assert_inside_is(bc, phi);
		// front voxels lie half a voxel inside the front, the centre deeper
		assertEquals(-0.5, phi.get_dist(5, 8, 8), 1e-6);
		assertEquals(0.5, phi.get_dist(4, 8, 8), 1e-6);
		// (8, 8, 8) lies 3 voxels past the front voxel at x = 5, so -0.5 - 3 = -3.5.
		assertEquals(-3.5, phi.get_dist(8, 8, 8), 1e-6);
		// The tip of the bar, (16, 8, 8), has outside neighbours, so it is on the front. The box
		// centre is not.
		assertTrue(phi.is_front3d(16, 8, 8));
		assertTrue(!phi.is_front3d(8, 8, 8));

		ArrayList<Voxel> front = new ArrayList<Voxel>();
		for (int z = 0; z < D; z++)
			for (int y = 0; y < D; y++)
				for (int x = 0; x < D; x++)
					if (phi.is_front3d(x, y, z))
						front.add(new Voxel(x, y, z));
		// The reinitialization is run in both modes, true and false, on the same front list.
		for (boolean fast : new boolean[] { true, false })
		{
			phi.reinitialize_distances3d(front, fast);
			assert_inside_is(bc, phi);
			// four voxels of 2 mm above the front voxel (8, 8, 5)
			assertEquals(7.5, phi.get_dist(8, 8, 1), 1e-6);
		}
	}

	@Test
	public void seed_spheres_have_positive_curvature()
	{
		LinkedList<Voxel> seeds = new LinkedList<Voxel>();
		seeds.add(new Voxel(10, 10, 10));
		// Seed sphere of radius 4 with unit spacing: z = 14 is on its edge and z = 15 outside.
		DistanceFunction phi = new DistanceFunction(seeds, 4, D, D, D, 1, 1, 1, MIN, MAX);
		assertTrue(phi.get_dist(10, 10, 14) <= 0);
		assertTrue(phi.get_dist(10, 10, 15) > 0);
		// a sphere of radius r has mean curvature 2/r
		assertEquals(2.0 / 4, phi.compute_curvature3d(10, 10, 14), 0.05);
		// edge stopping: stopping * (1 - eps * curvature)
		assertEquals(0.5 * (1 - 0.1 * 0.5), phi.compute_speed3d(10, 10, 14, 0.1, 0.5), 0.01);
	}
}
