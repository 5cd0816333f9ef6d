/*
 * Marks three separate blobs in a 40x20x10 bit cube and checks what the connected parts finder
 * makes of them. It checks the number of parts found, their order and their sizes. It then
 * computes the active statistic components for the cube part over a value grid, and checks the
 * border contact flag of the L-shaped part.
 */
package main.seggen.connect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import main.ImageStack;
import main.seggen.connect.connectivity.PartStatistics;
import main.seggen.connect.connectivity.StatisticComponentManager;
import main.seggen.connect.connectivity.StatisticComponentResult;
import main.seggen.connect.connectivity.components.MinMaxMeanComponent;
import main.seggen.connect.connectivity.components.VolumeBorderContactComponent;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;

import org.junit.Test;

public class ConnectedPartsFinderTest
{
	@Test
	public void two_blobs_give_two_parts_with_their_statistics()
	{
		BitCube bc = new BitCube(40, 20, 10);
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(40, 20, 10);
		// a 3x3x3 cube, and an L of 5 + 4 voxels touching the volume border; only diagonal contact
		for (int z = 2; z < 5; z++)
			for (int y = 2; y < 5; y++)
				for (int x = 2; x < 5; x++)
				{
					bc.setXYZ(x, y, z, true);
					vc.set(x, y, z, 10 + x);
				}
		// (5, 5, 5) meets the cube only at its corner (4, 4, 4), yet the test expects it as a part
		// of its own.
		bc.setXYZ(5, 5, 5, true);
		// The bar x = 35..39 at y = 10 reaches the last column, and all of the L lies in slice z =
		// 0, so it touches the volume border. With the 4 voxels at x = 35 below, it has 5 + 4 = 9
		// voxels.
		for (int x = 35; x < 40; x++)
			bc.setXYZ(x, 10, 0, true);
		for (int y = 11; y < 15; y++)
			bc.setXYZ(35, y, 0, true);
		// The bounding box is computed from the set voxels before detection.
		bc.calc_bb();

		ArrayList<ConnectedPart> parts = new ConnectedPartsFinder(bc).detect_connected_parts(null);

		assertEquals(3, parts.size());
		assertEquals(9, parts.get(0).get_voxel_number()); // the L lies at z = 0, found first
		assertEquals(27, parts.get(1).get_voxel_number());
		assertEquals(1, parts.get(2).get_voxel_number());

		PartStatistics ps = new PartStatistics(vc, parts.get(1), StatisticComponentManager.get_instance().get_all_active_components());
		ps.compute();
		StatisticComponentResult[] res = ps.get_results();
		// Cube values are 10 + x for x = 2..4, so 12..14, with 9 voxels each. That gives a minimum
		// of 12, a maximum of 14 and a mean of exactly 13.
		assertEquals(12, res[0].get_value_by_name(MinMaxMeanComponent.MIN_ID));
		assertEquals(14, res[0].get_value_by_name(MinMaxMeanComponent.MAX_ID));
		assertEquals(13.0, (Double) res[0].get_value_by_name(MinMaxMeanComponent.MEAN_ID), 1e-9);
		// The cube spans 2..4 on every axis, clear of the border. This result comes back as the
		// string "false", while the part's own flag is a boolean.
		assertEquals("false", res[1].get_value_by_name(VolumeBorderContactComponent.VOLUME_BORDER_CONTACT_ID));
		assertEquals(true, parts.get(0).get_volume_border_contact());
	}
}
