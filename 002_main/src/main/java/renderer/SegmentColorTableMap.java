package renderer;

import main.Segment;

import misc.grid.RegularGrid3i;

/**
 * Colour of every voxel from the transfer functions of the segments: a voxel takes the ARGB
 * colour table of the first segment that contains it, indexed by its voxel value; voxels outside
 * all segments take the default table (transparent without one). Used to preview the raycaster's
 * transfer functions in the texture renderers (BGImageRenderer2d.set_color_table_map).
 */
public final class SegmentColorTableMap
{
	private final RegularGrid3i _vc;
	private final Segment[] _segs;
	private final int[][] _tables;
	private final int[] _default_table;

	/**
	 * @param vc the volume whose values index the tables
	 * @param segs the segments, in order of precedence
	 * @param tables one ARGB table per segment, covering the voxel value range
	 * @param default_table table for voxels in no segment, or null
	 */
	public SegmentColorTableMap(RegularGrid3i vc, Segment[] segs, int[][] tables, int[] default_table)
	{
		_vc = vc;
		_segs = segs;
		_tables = tables;
		_default_table = default_table;
	}

	public int color_at(int x, int y, int z)
	{
		int value = _vc.get(x, y, z);
		for (int i = 0; i < _segs.length; i++)
			if (_segs[i].get_bc().getXYZ(x, y, z))
				return _tables[i][value];
		return _default_table != null ? _default_table[value] : 0;
	}
}
