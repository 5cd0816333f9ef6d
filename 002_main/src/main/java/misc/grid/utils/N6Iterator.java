/*
 * Steps through the six face neighbours of the voxel given to init, in the order x-1, y-1, z-1,
 * x+1, y+1, z+1. next skips those outside NXIterator's inclusive bounds and resumes from _step,
 * while next_unsafe returns all six unchecked.
 */
package misc.grid.utils;

import misc.Voxel;
import misc.grid.RegularGrid3;

public final class N6Iterator extends NXIterator {
	
	public N6Iterator(RegularGrid3 g3) {
		super(g3);
	}

	public N6Iterator(int min_x, int min_y, int min_z, int max_x, int max_y, int max_z) {
		super(min_x, min_y, min_z, max_x, max_y, max_z);
	}

	/**
	 * Out-of-range cases fall through to the next. At corner (0,0,0) of a grid at least two voxels
	 * wide, the calls yield (1,0,0), (0,1,0), (0,0,1) and then false.
	 */
	@Override
	public boolean next(Voxel v) {
		switch (_step) {
			case 0:
				++_step;
				if (_x > _min_x) {
					v.set(_x - 1, _y, _z);
					return true;
				}
			case 1:
				++_step;
				if (_y > _min_y) {
					v.set(_x, _y - 1, _z);
					return true;
				}
			case 2:
				++_step;
				if (_z > _min_z) {
					v.set(_x, _y, _z - 1);
					return true;
				}
			case 3:
				++_step;
				if (_x < _max_x) {
					v.set(_x + 1, _y, _z);
					return true;
				}
			case 4:
				++_step;
				if (_y < _max_y) {
					v.set(_x, _y + 1, _z);
					return true;
				}
			case 5:
				++_step;
				if (_z < _max_z) {
					v.set(_x, _y, _z + 1);
					return true;
				}
			default:
				return false;
		}
	}
	
	@Override
	public boolean next_unsafe(Voxel v) {
		++_step;
		switch (_step) {
			case 1:
				v.set(_x - 1, _y, _z);
				return true;
			case 2:
				v.set(_x, _y - 1, _z);
				return true;
			case 3:
				v.set(_x, _y, _z - 1);
				return true;
			case 4:
				v.set(_x + 1, _y, _z);
				return true;
			case 5:
				v.set(_x, _y + 1, _z);
				return true;
			case 6:	
				v.set(_x, _y, _z + 1);
				return true;
			default:
				return false;
		}
	}
}
