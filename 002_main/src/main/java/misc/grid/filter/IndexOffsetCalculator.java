package misc.grid.filter;

import misc.grid.RegularGrid3;

/**
 * Index offsets of the voxels a filter of a given radius reads, relative to its lowest voxel.
 */
public final class IndexOffsetCalculator
{
	private IndexOffsetCalculator() {}

	/**
	 * Returns max(1, 2*radius)^3 offsets with x fastest, then y, then z. The row and slice
	 * strides come from the grid's getters, so padded grids get their own strides.
	 */
	public static int[] calculate_index_offsets(RegularGrid3 grid, int radius)
	{
		final int n = Math.max(1, 2 * radius);
		final int off_y = grid.get_index_offset_for_y_plus_1();
		final int off_z = grid.get_index_offset_for_z_plus_1();
		final int[] offsets = new int[n * n * n];
		int k = 0;
		for (int z = 0; z < n; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					offsets[k++] = x + y * off_y + z * off_z;
		return offsets;
	}
}
