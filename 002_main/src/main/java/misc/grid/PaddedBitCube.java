/*
 * Stores a bit volume inside a larger BitCube with a zero border of _padding cells on every side,
 * so 6- or 26-neighbour lookups near the edge stay inside storage. Callers use unpadded
 * coordinates: getXYZ and setXYZ shift each axis by _padding before reaching BitCube, so -_padding
 * through dim-1+_padding can be reached. The inherited _dim fields hold the padded sizes, and both
 * add overloads compare against them.
 */
package misc.grid;

/**
 * Extends a BitCube by a padding of zeros. 
 * 
 * Useful for algorithms that check values on all 26 or 6 neighbours without 
 * having checks on if we are inside a border of a cube.
 */
public class PaddedBitCube extends BitCube {

  /**
   * Border width per side; each stored dimension is the given one plus twice this, e.g. 10 with
   * padding 1 gives 12.
   */
  private int _padding;

  public PaddedBitCube(int dim_x, int dim_y, int dim_z, int padding) {
    super(dim_x + padding * 2,
          dim_y + padding * 2,
          dim_z + padding * 2);
    this._padding = padding;
  }

  public PaddedBitCube(BitCube bc, int padding) {
    super(bc._dim_x + padding * 2,
          bc._dim_y + padding * 2,
          bc._dim_z + padding * 2);
    _padding = padding;

    for (int z = 0; z < bc._dim_z; ++z) {
      for (int y = 0; y < bc._dim_y; ++y) {
        for (int x = 0; x < bc._dim_x; ++x) {
          if (bc.getXYZ(x, y, z)) {
            // The overridden setXYZ is used here, so source cell (0,0,0) lands at stored
            // (_padding,_padding,_padding).
            setXYZ(x, y, z, true);
          }
        }
      }
    }
  }

  @Override
  public boolean getXYZ(final int x, final int y, final int z) {
    return super.getXYZ(x + _padding, y + _padding, z + _padding);
  }

  @Override
  public void setXYZ(int x, int y, int z, boolean value) {
    super.setXYZ(x + _padding, y + _padding, z + _padding, value);
  }

  @Override
  public void add(BitCube bc) {
    if (bc._dim_x == this._dim_x - 2 * _padding && bc._dim_y == this._dim_y - 2 * _padding
        && bc._dim_z == this._dim_z - 2 * _padding) {
      // The unpadded cube is first placed into a full-size cube, offset by _padding on each axis,
      // so that the superclass add sees equal dimensions.
      BitCube tmp = new BitCube(_dim_x,_dim_y,_dim_z);
      tmp.copy_data_from(bc,_padding,_padding,_padding);
      super.add(tmp);
    } else {
      throw new IllegalArgumentException("bitcube dimensions dont match");
    }
  }

  public void add(PaddedBitCube pbc) {
    if (pbc._dim_x == this._dim_x && pbc._dim_y == this._dim_y && pbc._dim_z == this._dim_z) {
      super.add(pbc);
    } else {
      throw new IllegalArgumentException("bitcube dimensions dont match");
    }
  }
}
