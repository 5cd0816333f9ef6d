/*
 * Holds a 3D voxel grid with two 16-bit values packed into each int of the inherited _data array;
 * the coordinate accessors map (x, y, z) to a linear index and reuse the index-based get and set.
 */
package misc.grid;

/** 3D-Matrix with Size n x n x n voxels. Maximum of supported Voxel Values is 2^16 = 65536
 * (16 bit integer) Memory Consumption is 4 * n^3 / 8 bytes = floor(n^3 / 2)*4 
 */
public final class VoxelCube32Pack16 extends RegularGrid3i {

	public VoxelCube32Pack16(final int dim_x, final int dim_y, final int dim_z) {
		super(dim_x, dim_y, dim_z);
		// The count rounds up so an odd number of voxels still gets a slot; for example, 5 voxels
		// need 3 ints.
		_data = new int[(_number_of_voxels + 1) / 2];
	}


	@Override
	public int get(final int i) {
		// An even i reads the low 16 bits and an odd i the high 16 bits; for example, i = 5 reads
		// the top half of _data[2].
		return ((i & 1) == 0) ? _data[i >>> 1] & 65535 : _data[i >>> 1] >>> 16;
	}

	
	
	@Override
	public void set(final int i, final int value) {
		
		final int i_halfed = i >>> 1;
		if ((i & 1) == 0) {
			_data[i_halfed] &= 0xFFFF0000;
			_data[i_halfed] |= value;
		} else {
			_data[i_halfed] &= 0xFFFF;
			_data[i_halfed] |= value << 16;
		}
		
	}

	
	@Override
	public int get(final int x, final int y, final int z) {
		return get(coordinates_to_index(x, y, z));
	}
	
	
	@Override
	public void set(final int x, final int y, final int z, final int value) {
		set(coordinates_to_index(x, y, z), value);
	}

		
	@Override
	public int get_max_voxel_value(){ return (1 << 16) - 1; }


	@Override
	public void add(final int i, final int value) {
		final int i_halfed = i >>> 1;
		if ((i & 1) == 0) {
			_data[i_halfed] += value;
		} else {
			_data[i_halfed] += value << 16;
		}
	}
	
}
