/*
 * Dense int grid backed by a single array of _number_of_voxels cells in the base x-fastest layout.
 * Every constructor leaves that array allocated, zero-filled unless it was copied.
 */
package misc.grid;

public final class VoxelCube extends RegularGrid3i {

	public VoxelCube(int dim_x, int dim_y, int dim_z) {
		this(dim_x,dim_y,dim_z,1.0,1.0,1.0);
	}

	public VoxelCube(final int dim_x, final int dim_y,final int dim_z,
                   final double sx, final double sy, final double sz) {
		super(dim_x,dim_y,dim_z,sx,sy,sz);
		this._data = new int[_number_of_voxels];
	}
	
	public VoxelCube(final RegularGrid3i other, boolean copy) {
	  super(other,copy);
	  // The array is set only when the base constructor copied data; otherwise the grid starts
	  // from zeros.
	  if (this._data == null) {
	    this._data = new int[_number_of_voxels];
	  }
	}
	
  @Override
  public int get(int index) {
    return _data[index];
  }

  @Override
  public void set(int index, int value) {
    _data[index] = value;
  }
  
  @Override
  public int get(int x, int y, int z) {
    return _data[coordinates_to_index(x, y, z)];
  }

  @Override
  public void set(final int x, final int y, final int z, final int value) {
    _data[this.coordinates_to_index(x, y, z)] = value;
  }

  @Override
  public int get_max_voxel_value() {
    return Integer.MAX_VALUE;
  }

  @Override
  public void add(int index,int value) {
    // Uses plain int addition, so a sum past Integer.MAX_VALUE wraps to a negative value.
    this._data[index] += value;
  }
	
}
