package misc.grid;

/**
 * A 2D grid of bits, e.g. the shape of a drawing brush. Rows are packed into ints as in BitCube
 * (32 pixels per int, rows padded to whole ints).
 */
public class BitMask
{
  private final int _dim_x;
  private final int _dim_y;
  private final int _ints_per_row;
  private final int[] _data;

  public BitMask (int dim_x, int dim_y)
  {
    _dim_x = dim_x;
    _dim_y = dim_y;
    _ints_per_row = (dim_x + BitCube.BITS - 1) >> BitCube.SHIFT;
    _data = new int[_ints_per_row * dim_y];
  }

  public int get_dim_x()
  {
    return _dim_x;
  }

  public int get_dim_y()
  {
    return _dim_y;
  }

  public boolean getXY (int x, int y)
  {
    return (_data[y * _ints_per_row + (x >> BitCube.SHIFT)] & (1 << (x & (BitCube.BITS - 1)))) != 0;
  }

  public void setXY (int x, int y, boolean value)
  {
    int i = y * _ints_per_row + (x >> BitCube.SHIFT);
    int bit = 1 << (x & (BitCube.BITS - 1));
    if (value)
      _data[i] |= bit;
    else
      _data[i] &= ~bit;
  }
}
