/*
 * Checks PaddedRegularGrid3i over a 2x3x4 VoxelCube with padding 2, whose padded box is 6x7x8. The
 * wrapped grid holds i+1 at linear index i, so any 0 read back must come from the border, and
 * interior reads must return 1 to 24 in x-fastest order. The inherited checks run on a second
 * padded view over an empty cube, which gives them the view's unpadded sizes and its padded
 * strides of 6 and 42.
 */
package misc.grid;

import org.junit.Assert;
import org.junit.Test;

public class PaddedRegularGrid3iTest extends RegularGrid3iAbstractTest {

  private final int _dim_x = 2;
  private final int _dim_y = 3;
  private final int _dim_z = 4;
  private final int _padding = 2;
  
  private final RegularGrid3i _padded_grid;

  /**
   * Field initializers run after the super call but before the rest of the constructor body, so
   * _grid already exists when it is filled below.
   */
  private final RegularGrid3i _grid = new VoxelCube(2,3,4);

  public PaddedRegularGrid3iTest() {
    super(new PaddedRegularGrid3i(new VoxelCube(2,3,4),2));

    // Fills linear indices 0 to 23 of the unpadded cube.
    for( int i=0; i < _grid.get_number_of_voxels();++i){
      _grid.set(i,i+1);
    }

    _padded_grid = new PaddedRegularGrid3i(_grid,2);
  }

  @Test
  public void test_coordinates_to_index(){
    int i = 0;
    // Walks the whole padded box in x-fastest order; the indices must run without gaps from 0 to
    // 6*7*8 - 1 = 335.
    for(int z = -2; z < _dim_z+_padding; ++z){
      for(int y = -2; y < _dim_y+_padding; ++y){
        for(int x = -2; x < _dim_x+_padding; ++x){
          Assert.assertEquals(i, _padded_grid.coordinates_to_index(x,y,z));
          i=i+1;
        }
      }
    }
  }

  @Test
  public void test_get_index_for_non_padding_indexes() {
    int i = 1;
    for(int z = 0; z < _dim_z; ++z){
      for(int y = 0; y < _dim_y; ++y){
        for(int x = 0; x < _dim_x; ++x){
          int index = _padded_grid.coordinates_to_index(x,y,z);
          Assert.assertEquals(i, _padded_grid.get(index));
          i=i+1;
        }
      }
    }
  }

  @Test
  public void test_get_index_for_padding_indexes() {
    // Every probe in these blocks has all three coordinates in the border, in the corner regions
    // next to the low ends of two axes.
    for(int x = -2; x < 0; ++x){
      for(int y = -2; y < 0; ++y){
        Assert.assertEquals(0, calculate_index_and_get(x,y,-2));
        Assert.assertEquals(0, calculate_index_and_get(x,y,-1));
        Assert.assertEquals(0, calculate_index_and_get(x,y,4));
        Assert.assertEquals(0, calculate_index_and_get(x,y,5));
      }
    }
    for(int y = -2; y < 0; ++y){
      for(int z = -2; z < 0; ++z){
        Assert.assertEquals(0, calculate_index_and_get(-2,y,z));
        Assert.assertEquals(0, calculate_index_and_get(-1,y,z));
        Assert.assertEquals(0, calculate_index_and_get(2,y,z));
        Assert.assertEquals(0, calculate_index_and_get(3,y,z));
      }
    }
    for(int x = -2; x < 0; ++x){
      for(int z = -2; z < 0; ++z){
        Assert.assertEquals(0, calculate_index_and_get(x,-2,z));
        Assert.assertEquals(0, calculate_index_and_get(x,-1,z));
        Assert.assertEquals(0, calculate_index_and_get(x,3,z));
        Assert.assertEquals(0, calculate_index_and_get(x,4,z));
      }
    }
  }

  private int calculate_index_and_get(int x, int y, int z) {
    // Goes through the index path, so get(int) has to decode the border position back into
    // coordinates before it can return 0.
    int index = _padded_grid.coordinates_to_index(x,y,z);
    return _padded_grid.get(index);
  }

  @Test
  public void test_get_xyz_for_non_padding_indexes() {
    int i = 1;
    for(int z = 0; z < _dim_z; ++z){
      for(int y = 0; y < _dim_y; ++y){
        for(int x = 0; x < _dim_x; ++x){
          // Checks the coordinate overload against the same 1 to 24 sequence.
          Assert.assertEquals(i, _padded_grid.get(x,y,z));
          i=i+1;
        }
      }
    }
  }

  @Test
  public void test_get_xyz_for_padding_indexes(){
    // Uses the same border positions as the index test, here rejected by the bounds check in
    // get(x,y,z).
    for(int x = -2; x < 0; ++x){
      for(int y = -2; y < 0; ++y){
        Assert.assertEquals(0, _padded_grid.get(x,y,-2));
        Assert.assertEquals(0, _padded_grid.get(x,y,-1));
        Assert.assertEquals(0, _padded_grid.get(x,y,4));
        Assert.assertEquals(0, _padded_grid.get(x,y,5));
      }
    }
    for(int y = -2; y < 0; ++y){
      for(int z = -2; z < 0; ++z){
        Assert.assertEquals(0, _padded_grid.get(-2,y,z));
        Assert.assertEquals(0, _padded_grid.get(-1,y,z));
        Assert.assertEquals(0, _padded_grid.get(2,y,z));
        Assert.assertEquals(0, _padded_grid.get(3,y,z));
      }
    }
    for(int x = -2; x < 0; ++x){
      for(int z = -2; z < 0; ++z){
        Assert.assertEquals(0, _padded_grid.get(x,-2,z));
        Assert.assertEquals(0, _padded_grid.get(x,-1,z));
        Assert.assertEquals(0, _padded_grid.get(x,3,z));
        Assert.assertEquals(0, _padded_grid.get(x,4,z));
      }
    }
  }

  
  @Override
  @Test
  public void testCoordinateToIndex() {
    // Replaces the base check, which expects (0,0,0) at index 0. Here that cell sits at 2 + 2*6 +
    // 2*42 = 98, so only steps relative to it are compared.
    Assert.assertEquals(0, _padded_grid.coordinates_to_index(-2,-2,-2));
    int index_of_zero = _padded_grid.coordinates_to_index(0,0,0);
    Assert.assertEquals( index_of_zero+1, _padded_grid.coordinates_to_index(1,0,0));
    Assert.assertEquals( index_of_zero + _index_offset_for_y_plus_1, _padded_grid.coordinates_to_index(0,1,0));
    Assert.assertEquals( index_of_zero + _index_offset_for_z_plus_1, _padded_grid.coordinates_to_index(0,0,1));
  }

}
