/*
 * Shared state for the neighbour iterators: inclusive bounds, the centre voxel and a step counter.
 * init resets the counter, so one instance can serve many centres, and next or next_unsafe must
 * follow an init.
 */
package misc.grid.utils;

import misc.Voxel;
import misc.grid.RegularGrid3;

public abstract class NXIterator {
	protected int _step;
	protected int _x, _y, _z;
	protected int _min_x, _min_y, _min_z;
	protected int _max_x, _max_y, _max_z;
	
	public NXIterator(RegularGrid3 g3) {
		_min_x = _min_y = _min_z = 0;
		_max_x = g3.get_dim_x() - 1;
		_max_y = g3.get_dim_y() - 1;
		_max_z = g3.get_dim_z() - 1;
	}

	/**
	 * The max arguments are exclusive: (0,0,0,10,10,10) gives inclusive bounds 0..9 on each axis,
	 * matching the grid constructor's 0..dim-1.
	 */
	public NXIterator(int min_x, int min_y, int min_z, int max_x, int max_y, int max_z) {
		_min_x = min_x;
		_min_y = min_y;
		_min_z = min_z;
		_max_x = max_x - 1;
		_max_y = max_y - 1;
		_max_z = max_z - 1;
	}

	/**
	 * The centre is not checked against the bounds.
	 */
	public void init(int x, int y, int z) {
		_x = x;
		_y = y;
		_z = z;
		_step = 0;
	}

	public void init(Voxel v) {
		_x = v._x;
		_y = v._y;
		_z = v._z;
		_step = 0;
	}

	public abstract boolean next(Voxel v);
	public abstract boolean next_unsafe(Voxel v);
}
