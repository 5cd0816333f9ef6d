/*
 * Steps through the up to 26 neighbours of the voxel given to init, in a fixed order: the x-1
 * plane (nine), the x+1 plane (nine), then the other eight at the same x. next clips against
 * NXIterator's inclusive bounds and resumes from _step on each call, while next_unsafe returns all
 * 26 without checks. Both return false when done, and init must be called again to restart.
 */
package misc.grid.utils;

import misc.Voxel;
import misc.grid.RegularGrid3;

public final class N26Iterator extends NXIterator {

	public N26Iterator(RegularGrid3 g3) {
		super(g3);
	}

	public N26Iterator(int min_x, int min_y, int min_z, int max_x, int max_y, int max_z) {
		super(min_x, min_y, min_z, max_x, max_y, max_z);
	}

	/**
	 * Cases fall through: each one advances _step, and an out-of-range neighbour drops into the
	 * next case, so one call can skip several. At corner (0,0,0) of a grid at least two voxels
	 * wide, it yields 7 neighbours: (1,0,0), (1,1,0), (1,0,1), (1,1,1), (0,1,0), (0,0,1), (0,1,1).
	 */
	@Override
	public boolean next(Voxel v) {
		// The loop repeats only after a break from case 0 or 9, which moves _step past a plane
		// whose x is out of bounds; the switch then restarts at that step.
		do {
			switch(_step) {
				case 0:
					++_step;
					if (_x > _min_x) {
						v.set(_x - 1, _y, _z);
						return true;
					}
					// no x - 1 neighbours: skip to the x + 1 side
					_step = 9;
					break;
				case 1:
					++_step;
					if (_y > _min_y) {
						v.set(_x - 1, _y - 1, _z);
						return true;
					}
				case 2:
					++_step;
					if (_y < _max_y) {
						v.set(_x - 1, _y + 1, _z);
						return true;
					}
				case 3:
					++_step;
					if (_z > _min_z) {
						v.set(_x - 1, _y, _z - 1);
						return true;
					}
				case 4:
					++_step;
					if (_z < _max_z) {
						v.set(_x - 1, _y, _z + 1);
						return true;
					}
				case 5:
					++_step;
					if ((_y > _min_y) && (_z > _min_z)) {
						v.set(_x - 1, _y - 1, _z - 1);
						return true;
					}
				case 6:
					++_step;
					if ((_y > _min_y) && (_z < _max_z)) {
						v.set(_x - 1, _y - 1, _z + 1);
						return true;
					}
				case 7:
					++_step;
					if ((_y < _max_y) && (_z > _min_z)) {
						v.set(_x - 1, _y + 1, _z - 1);
						return true;
					}
				case 8:
					++_step;
					if ((_y < _max_y) && (_z < _max_z)) {
						v.set(_x - 1, _y + 1, _z + 1);
						return true;
					}
				case 9:
					++_step;
					if (_x < _max_x) {
						v.set(_x + 1, _y, _z);
						return true;
					}
					// no x + 1 neighbours: skip to the same x plane
					_step = 18;
					break;
				case 10:
					++_step;
					if (_y > _min_y) {
						v.set(_x + 1, _y - 1, _z);
						return true;
					}
				case 11:
					++_step;
					if (_y < _max_y) {
						v.set(_x + 1, _y + 1, _z);
						return true;
					}
				case 12:
					++_step;
					if (_z > _min_z) {
						v.set(_x + 1, _y, _z - 1);
						return true;
					}
				case 13:
					++_step;
					if (_z < _max_z) {
						v.set(_x + 1, _y, _z + 1);
						return true;
					}
				case 14:
					++_step;
					if ((_y > _min_y) && (_z > _min_z)) {
						v.set(_x + 1, _y - 1, _z - 1);
						return true;
					}
				case 15:
					++_step;
					if ((_y > _min_y) && (_z < _max_z)) {
						v.set(_x + 1, _y - 1, _z + 1);
						return true;
					}
				case 16:
					++_step;
					if ((_y < _max_y) && (_z > _min_z)) {
						v.set(_x + 1, _y + 1, _z - 1);
						return true;
					}
				case 17:
					++_step;
					if ((_y < _max_y) && (_z < _max_z)) {
						v.set(_x + 1, _y + 1, _z + 1);
						return true;
					}
				// Same-x plane, which needs no bound check on x.
				case 18:
					++_step;
					if (_y < _max_y) {
						v.set(_x, _y + 1, _z);
						return true;
					}
					
				case 19:
					++_step;
					if (_y > _min_y) {
						v.set(_x, _y - 1, _z);
						return true;
					}
					
				case 20:
					++_step;
					if (_z < _max_z) {
						v.set(_x, _y, _z + 1);
						return true;
					}
					
				case 21:
					++_step;
					if (_z > _min_z) {
						v.set(_x, _y, _z - 1);
						return true;
					}
					
				case 22:
					++_step;
					if ((_y < _max_y) && (_z < _max_z)) {
						v.set(_x, _y + 1, _z + 1);
						return true;
					}
				case 23:
					++_step;
					if ((_y < _max_y) && (_z > _min_z)) {
						v.set(_x, _y + 1, _z - 1);
						return true;
					}
				case 24:
					++_step;
					if ((_y > _min_y) && (_z < _max_z)) {
						v.set(_x, _y - 1, _z + 1);
						return true;
					}
				case 25:
					++_step;
					if ((_y > _min_y) && (_z > _min_z)) {
						v.set(_x, _y - 1, _z - 1);
						return true;
					}
				// Reached after the last neighbour and on any later call, since _step then stays
				// at 26.
				default:
					return false;
			}
		} while (_step != 25);
		return false;
	}
	
	/**
	 * Does no bound checks: _step is incremented first, so the calls give the neighbours in the
	 * same order as next, and calls past 26 return false.
	 */
	@Override
	public boolean next_unsafe(Voxel v) {
		++_step;
		switch (_step) {
			case 1:
				v.set(_x - 1, _y, _z);
				return true;
			case 2:
				v.set(_x - 1, _y - 1, _z);
				return true;
			case 3:
				v.set(_x - 1, _y + 1, _z);
				return true;
			case 4:
				v.set(_x - 1, _y, _z - 1);
				return true;
			case 5:
				v.set(_x - 1, _y, _z + 1);
				return true;
			case 6:
				v.set(_x - 1, _y - 1, _z - 1);
				return true;
			case 7:
				v.set(_x - 1, _y - 1, _z + 1);
				return true;
			case 8:
				v.set(_x - 1, _y + 1, _z - 1);
				return true;
			case 9:
				v.set(_x - 1, _y + 1, _z + 1);
				return true;
			case 10:
				v.set(_x + 1, _y, _z);
				return true;
			case 11:
				v.set(_x + 1, _y - 1, _z);
				return true;
			case 12:
				v.set(_x + 1, _y + 1, _z);
				return true;
			case 13:
				v.set(_x + 1, _y, _z - 1);
				return true;
			case 14:
				v.set(_x + 1, _y, _z + 1);
				return true;
			case 15:
				v.set(_x + 1, _y - 1, _z - 1);
				return true;
			case 16:
				v.set(_x + 1, _y - 1, _z + 1);
				return true;
			case 17:
				v.set(_x + 1, _y + 1, _z - 1);
				return true;
			case 18:
				v.set(_x + 1, _y + 1, _z + 1);
				return true;
			case 19:
				v.set(_x, _y + 1, _z);
				return true;
			case 20:	
				v.set(_x, _y - 1, _z);
				return true;
			case 21:	
				v.set(_x, _y, _z + 1);
				return true;
			case 22:	
				v.set(_x, _y, _z - 1);
				return true;
			case 23:	
				v.set(_x, _y + 1, _z + 1);
				return true;
			case 24:
				v.set(_x, _y + 1, _z - 1);
				return true;
			case 25:	
				v.set(_x, _y - 1, _z + 1);
				return true;
			case 26:	
				v.set(_x, _y - 1, _z - 1);
				return true;
			default:
				return false;
		}
	}
}
