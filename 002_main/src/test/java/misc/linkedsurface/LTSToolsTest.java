package misc.linkedsurface;

import javax.vecmath.Point3d;

import org.junit.Assert;
import org.junit.Test;

import main.MasterControl;

import misc.grid.BitCube;

/**
 * Voxelizing a closed surface, as the deformable model's Voxelize button and the placement preview
 * do. The image stack has no volume loaded, so grid and world coordinates are the same.
 */
public class LTSToolsTest {

	/** Octahedron |x-c|+|y-c|+|z-c| <= r with outward normals */
	private static LinkedTriaSurface octahedron(double c, double r) {
		LinkedTriaSurface lts = new LinkedTriaSurface();
		LinkedTriaSurface.LinkedVert[] v = {
			lts.add_vert(new Point3d(c + r, c, c)), lts.add_vert(new Point3d(c - r, c, c)),
			lts.add_vert(new Point3d(c, c + r, c)), lts.add_vert(new Point3d(c, c - r, c)),
			lts.add_vert(new Point3d(c, c, c + r)), lts.add_vert(new Point3d(c, c, c - r)) };
		int[][] faces = { {0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5}, {0, 3, 5} };
		for (int[] f : faces)
			lts.add_face(v[f[0]], v[f[1]], v[f[2]]);
		return lts;
	}

	@Test
	public void filledVoxelizationSetsTheInside() {
		Assert.assertEquals(1.0, MasterControl.get_is().get_spacing_x(), 0);
		LinkedTriaSurface lts = octahedron(12, 8);
		Assert.assertTrue(lts.is_closed());

		BitCube bc = new BitCube(25, 25, 25);
		LTSTools.voxelize(lts, bc, true);
		for (int z = 0; z < 25; z++)
			for (int y = 0; y < 25; y++)
				for (int x = 0; x < 25; x++) {
					int d = Math.abs(x - 12) + Math.abs(y - 12) + Math.abs(z - 12);
					if (d <= 6)
						Assert.assertTrue(x + "," + y + "," + z, bc.getXYZ(x, y, z));
					if (d >= 10)
						Assert.assertFalse(x + "," + y + "," + z, bc.getXYZ(x, y, z));
				}

		// without fill only the surface is set
		BitCube shell = new BitCube(25, 25, 25);
		LTSTools.voxelize(lts, shell, false);
		Assert.assertFalse(shell.getXYZ(12, 12, 12));
		Assert.assertTrue(shell.getXYZ(20, 12, 12));
		Assert.assertTrue(shell.count_voxels() < bc.count_voxels());
	}
}
