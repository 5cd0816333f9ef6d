/*
 * Shared checks for RegularGrid3i layouts. A subclass passes in a grid, and the expected sizes and
 * strides are read from that grid's own getters, so the tests confirm that indexing agrees with
 * what the grid reports.
 */
package misc.grid;

import org.junit.Assert;
import org.junit.Test;

public abstract class RegularGrid3iAbstractTest {

  protected final int _x_size;
  protected final int _y_size;
  protected final int _z_size;
  protected final int _number_of_voxels;
  protected final int _index_offset_for_y_plus_1;
  protected final int _index_offset_for_z_plus_1;
  
  private RegularGrid3i _grid;
  
  public RegularGrid3iAbstractTest(RegularGrid3i grid) {
    this._grid = grid;
    this._x_size = grid.get_dim_x();
    this._y_size = grid.get_dim_y();
    this._z_size = grid.get_dim_z();
    this._number_of_voxels = _x_size * _y_size * _z_size;
    this._index_offset_for_y_plus_1 = grid.get_index_offset_for_y_plus_1();
    this._index_offset_for_z_plus_1 = grid.get_index_offset_for_z_plus_1();
  }

  @Test
  public void testGetNumberOfVoxels() {
    Assert.assertEquals(_number_of_voxels, _grid.get_number_of_voxels());
  }
  
  @Test
  public void testCoordinateToIndex() {
    Assert.assertEquals(0,_grid.coordinates_to_index(0,0,0));
    Assert.assertEquals(1,_grid.coordinates_to_index(1,0,0));
    Assert.assertEquals(_index_offset_for_y_plus_1,_grid.coordinates_to_index(0,1,0));
    Assert.assertEquals(_index_offset_for_z_plus_1,_grid.coordinates_to_index(0,0,1));
    // Holds only when the strides are dim_x and dim_x*dim_y with no padding; e.g. sizes 2,3,4 give
    // 23.
    Assert.assertEquals(_number_of_voxels-1,_grid.coordinates_to_index(_x_size-1,_y_size-1,_z_size-1));
  }

}
