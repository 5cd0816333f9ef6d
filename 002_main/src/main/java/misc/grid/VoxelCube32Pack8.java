/*
 * Holds a 3D voxel grid with four 8-bit values packed into each int of the inherited _data array,
 * where byte k of word w holds voxel 4w + k. The coordinate accessors map (x, y, z) to a linear
 * index and reuse the index-based get and set.
 */
package misc.grid;

/** 3D-Matrix with Size n x n x n voxels. Maximum of supported Voxel Values is 2^8 = 256
 * Memory Consumption is 8 * n^3 / 8 bytes = floor(n^3 / 4)
 */
public final class VoxelCube32Pack8 extends RegularGrid3i {

	public VoxelCube32Pack8(final int dim_x, final int dim_y, final int dim_z) {
		super(dim_x, dim_y, dim_z);
		// Four voxels fit in each int and the count rounds up; for example, 5 voxels need (5 + 3)
		// / 4 = 2 ints.
		_data = new int[(_number_of_voxels + 3) / 4];
	}


	@Override
	public int get(final int i) {
		final int i_divied_by_4 = i >>> 2;

		// The low two bits of i pick the byte; for example, i = 6 reads bits 16 to 23 of _data[1].
		switch (i & 3) {
		case 0:
			return _data[i_divied_by_4] & 255;
		case 1:
			return (_data[i_divied_by_4] & 65280) >>> 8;
		case 2:
			return (_data[i_divied_by_4] & 16711680) >>> 16;
		default:
			return (_data[i_divied_by_4] & 0xFF000000) >>> 24;
		}

	}


	@Override
	public void set(final int i, final int value) {

		final int i_divied_by_4 = i >>> 2;
		switch (i & 3) {
		case 0:
			_data[i_divied_by_4] &= 0xFFFFFF00;
			_data[i_divied_by_4] |= value;
			break;
		case 1:
			_data[i_divied_by_4] &= 0xFFFF00FF;
			_data[i_divied_by_4] |= value << 8;
			break;
		case 2:
			_data[i_divied_by_4] &= 0xFF00FFFF;
			_data[i_divied_by_4] |= value << 16;
			break;
		default:
			_data[i_divied_by_4] &= 0x00FFFFFF;
			_data[i_divied_by_4] |= value << 24;
			break;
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
	public int get_max_voxel_value(){ return (1 << 8) - 1; }


	@Override
	public void add(final int i, final int value) {
		// Unlike the 16-bit variant, this adds by reading the voxel and writing it back through
		// get and set.
		final int old_value = get(i);
		set(i, old_value + value);
	}

	
}
