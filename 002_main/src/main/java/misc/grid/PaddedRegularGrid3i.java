/*
 * Presents another int grid as if it were surrounded by _padding zero cells, without copying or
 * allocating data. Linear indices follow the padded layout with x varying fastest, so a caller can
 * step by the y and z offsets across the border. get maps an index back to coordinates and reads
 * the wrapped grid only inside its real bounds, returning 0 everywhere else. The view is
 * read-only: set and add throw.
 */
package misc.grid;

public class PaddedRegularGrid3i extends RegularGrid3i{

  private static final int ZERO = 0;
  private final RegularGrid3i _grid;
  private final int _padding;
  private final int _padding_y_offset;
  private final int _padding_z_offset;
  
  public PaddedRegularGrid3i(RegularGrid3i grid, int padding) {
    super(grid.get_dim_x(), grid.get_dim_y(), grid.get_dim_z());
    this._grid = grid;
    this._padding = padding;
    // Padded row length and slice size; with dims 2,3,4 and padding 2 they are 6 and 7*6 = 42.
    this._padding_y_offset = _dim_x + 2*padding;
    this._padding_z_offset = (_dim_y + 2*padding) * _padding_y_offset;
  }

  @Override
  public int coordinates_to_index(int x, int y, int z) {
    return (x+_padding) + (y+_padding)*_padding_y_offset + (z+_padding)*_padding_z_offset;
  }

  @Override
  public int get(int index) {
    // Recovers x from the remainder within a padded row, e.g. index 98 gives 98 % 6 = 2, so x = 0.
    int x = index % _padding_y_offset - _padding; 
    if(!coordinate_is_in_valid_region(x, _dim_x)){
      return ZERO;
    }
    index -= x;
    // The subtractions leave the remainder within a slice below one row, so the quotient is
    // unchanged: 98 % 42 / 6 = 2 gives y = 0, and 98 / 42 = 2 gives z = 0.
    int y = index % _padding_z_offset / _padding_y_offset - _padding;
    if(!coordinate_is_in_valid_region(y, _dim_y)){
      return ZERO;
    }
    index -= y;
    int z = index / _padding_z_offset - _padding;
    if(!coordinate_is_in_valid_region(z, _dim_z)){
      return ZERO;
    }

    return _grid.get(x,y,z);
  }

  private boolean coordinate_is_in_valid_region(final int coordinate, final int dim) {
    if( coordinate >=0 && coordinate < dim)
      return true;

    return false;
  }

  private boolean coordinates_are_in_valid_region(final int x, final int y, final int z) {
    if(    coordinate_is_in_valid_region(x, _dim_x) 
        && coordinate_is_in_valid_region(y, _dim_y) 
        && coordinate_is_in_valid_region(z, _dim_z)){
      return true;
    }
    return false;
  }
  
  @Override
  public int get(int x, int y, int z) {
    if(coordinates_are_in_valid_region(x,y,z)){
      return _grid.get(x,y,z);
    }
    return ZERO;
  }

  @Override
  public int get_index_offset_for_y_plus_1() {
    return _padding_y_offset;
  }

  @Override
  public int get_index_offset_for_z_plus_1() {
    return _padding_z_offset;
  }

  @Override
  public void set(int x, int y, int z, int value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void set(final int index, final int value) {
    throw new UnsupportedOperationException();
    
  }

  @Override
  public int get_max_voxel_value() {
    return _grid.get_max_voxel_value();
  }

  @Override
  public void add(int index,int value) {
    throw new UnsupportedOperationException();
  }

}
