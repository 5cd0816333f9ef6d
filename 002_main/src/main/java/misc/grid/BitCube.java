/*
 * Stores a 3D binary voxel grid with one bit per voxel, packed into 32-bit int words, and provides
 * morphological operations on it: dilation (grow), erosion (shrink, built as invert, grow,
 * invert), hole filling and border detection. Each row of fixed y and z starts on a fresh word, so
 * x maps to a word and a bit within that row, and the words of one z image are contiguous. An
 * inclusive bounding box in _bb_min/_bb_max is shared by most operations to limit their loops.
 * setXYZ, set, add and del never update that box, so calc_bb must run before the box-limited
 * methods (translate, mirror, fill_holes, grow, detect_border) once bits have been changed
 * directly.
 */
package misc.grid;

import misc.Voxel;
import misc.grid.utils.N26Iterator;
import misc.grid.utils.N6Iterator;
import misc.grid.utils.NXIterator;

import threads.RSThread;

public class BitCube extends RegularGrid3i
{
  /**
   * Mode selectors for mirror and clear_plane; mirror treats any value other than MIRROR_X or
   * MIRROR_Y as the z case.
   */
  public static final int MIRROR_X = 0;
  public static final int MIRROR_Y = 1;
  public static final int MIRROR_Z = 2;

  /**
   * SHIFT is log2 of BITS, so x >>> SHIFT is the word index of x within its row, and x % BITS is
   * the bit within that word.
   */
  public static final int BITS = 32;
  public static final int SHIFT = 5;

  /**
   * Inclusive voxel bounds of the set bits. When no bit is set they hold the sentinels
   * MAX_VALUE/MIN_VALUE, so any loop from min to max runs zero times.
   */
  protected final int[] _bb_min;
  protected final int[] _bb_max;

  private final int _ints_per_row;
  private final int _ints_per_img;
  /**
   * Number of unused padding bits at the end of each row. get(int) and set(int,int) use it to skip
   * over that padding.
   */
  private final int _error_per_row;
  
  public BitCube (int dim_x, int dim_y, int dim_z) 
  {
    this (dim_x, dim_y, dim_z, 1.0, 1.0, 1.0);
  }
  
  public BitCube (int dim_x, int dim_y, int dim_z, double spacing_x, double spacing_y, double spacing_z) 
  {
    super (dim_x, dim_y, dim_z, spacing_x, spacing_y, spacing_z);
    _bb_min = new int[3];
    _bb_max = new int[3];
    clear_bounding_box();
    // Rows are padded to whole words. For example, dim_x=40 gives 2 words per row and 24 padding
    // bits; dim_x=64 gives 2 words and no padding.
    if (_dim_x % BITS == 0)
    {
      _ints_per_row = dim_x / BITS;
      _error_per_row = 0;
    }
    else
    {
      _ints_per_row = dim_x/BITS + 1;
      _error_per_row = BITS - dim_x % BITS;
    }
    _ints_per_img = dim_y * _ints_per_row;
    _data = new int[_ints_per_img * _dim_z];
  }

  /**
   * With copy the voxel bits and the box are copied; otherwise the new cube is empty.
   */
  public BitCube (BitCube other, boolean copy) 
  {
    this (other._dim_x, other._dim_y, other._dim_z, other._spacing_x, other._spacing_y, other._spacing_z);
    if (copy) 
    {
      System.arraycopy(other._data, 0, _data, 0, _data.length);
      System.arraycopy(other._bb_min, 0, _bb_min, 0, 3);
      System.arraycopy(other._bb_max, 0, _bb_max, 0, 3);
    }
  }

  /**
   * Sets the empty-box sentinels, so that later min/max comparisons in calc_bb can replace them
   * with the first value found.
   */
  private void clear_bounding_box()
  {
    _bb_min[2] = _bb_min[1] = _bb_min[0] = Integer.MAX_VALUE; 
    _bb_max[2] = _bb_max[1] = _bb_max[0] = Integer.MIN_VALUE;
  }

  public int get_ints_per_row()
  {
    return _ints_per_row;
  }

  public int get_ints_per_img()
  {
    return _ints_per_img;
  }

  public boolean getXYZ (int x, int y, int z) 
  {
    // No bounds check is done here. An x beyond dim_x-1 but inside the last word reads a padding
    // bit, and anything further out reads a neighbouring row or leaves the array.
    int intnum = coordinates_to_data_index (x, y, z); 
    int bitnum = coordinates_to_bit_number (x);
    if ((_data[intnum] & (1 << bitnum)) != 0)
      return true;
    else
      return false;
  }

  public int coordinates_to_data_index (int x, int y, int z)
  {
    // Example with dim_x=40 and dim_y=10 (2 words per row, 20 per image): voxel (37,2,1) lies in
    // word 20+4+1=25, at bit 37%32=5.
    return z * _ints_per_img + y * _ints_per_row + (x >>> SHIFT);
  }

  public int coordinates_to_bit_number (int x)
  {
    // Valid only for x >= 0, since Java's % keeps the sign of x.
    return x % BITS;
  }

  /**
   * Writes a single bit without a range check and without touching the bounding box.
   */
  public void setXYZ (int x, int y, int z, boolean value) 
  {
    int intnum = coordinates_to_data_index (x, y, z); 
    int bitnum = coordinates_to_bit_number (x);

    if (value)
      _data[intnum] |= 1 << bitnum;
    else
      _data[intnum] &= ~(1 << bitnum);
  }

  public void setXYZ_checked (int x, int y, int z, boolean value) 
  {
    // Coordinates outside the grid are ignored silently rather than written.
    if (x < 0 || y < 0 || z < 0 || x >= _dim_x || y >= _dim_y || z >= _dim_z)
      return;
    int intnum = coordinates_to_data_index (x, y, z); 
    int bitnum = coordinates_to_bit_number (x);

    if (value)
      _data[intnum] |= 1 << bitnum;
    else
      _data[intnum] &= ~(1 << bitnum);
  }

  /**
   * Copies this cube's full word count from bc, so bc must have at least as many words, which
   * means the same layout. The box is copied as-is, not recomputed.
   */
  public final void copy_data_from (BitCube bc)
  {
    for (int i=0; i<_data.length; i++)
      _data[i] = bc._data[i];
    for (int i=0; i<3; i++)
    {
      _bb_min[i] = bc._bb_min[i];
      _bb_max[i] = bc._bb_max[i];
    }
  }

  /**
   * Copies bc row by row into the same y/z positions, reading with bc's row and image strides and
   * writing with this cube's strides, so bc must fit inside this grid. The box is then recomputed
   * from the whole of this grid, and everything inside it is shifted by (tx,ty,tz).
   */
  public final void copy_data_from (BitCube bc, int tx, int ty, int tz)
  {
    for (int src_z=0; src_z<bc.get_dim_z(); src_z++)
      for (int src_y=0; src_y<bc.get_dim_y(); src_y++)
      {
        int src_pos = src_z * bc._ints_per_img + src_y * bc._ints_per_row;
        int tgt_pos = src_z * _ints_per_img + src_y * _ints_per_row;
        for (int i=0; i<bc.get_ints_per_row(); i++)
          _data[tgt_pos + i] = bc._data[src_pos + i];
      }
    calc_bb();
    translate (tx, ty, tz);
  }

  /**
   * Flips every voxel in the inclusive box bb_min..bb_max and then recomputes the bounding box.
   * Narrow grids are flipped bit by bit. Wider grids flip only the partial words at the box's x
   * edges bit by bit and complement the whole words between them, so padding bits in a row's last
   * word are never flipped.
   */
  public void invert (int[] bb_min, int[] bb_max)
  {
    if (_dim_x <= BITS)
    {
      for (int z=bb_min[2]; z<=bb_max[2]; z++)
        for (int y=bb_min[1]; y<=bb_max[1]; y++)
          for (int x=bb_min[0]; x<=bb_max[0]; x++)
            if (getXYZ(x, y, z))
              setXYZ(x, y, z, false);
            else
              setXYZ(x, y, z, true);
    }
    else
    {
      // row_start is the first word that lies wholly after the word holding bb_min[0], and row_end
      // is the word holding bb_max[0]. Example: x 5..70 flips bits 5..31 singly, complements word
      // 1 (x 32..63), then flips 64..70 singly. For x 5..20 the middle and tail loops are empty,
      // because row_end (0) is less than row_start (1).
      int row_start = bb_min[0] / BITS + 1, row_end = bb_max[0] / BITS;

      for (int z=bb_min[2]; z<=bb_max[2]; z++)
      {
        for (int y=bb_min[1]; y<=bb_max[1]; y++)
        {
          int row = z * _ints_per_img + y * _ints_per_row;
          for (int x=bb_min[0]; x<Math.min(row_start*BITS, bb_max[0]+1); x++)
            if (getXYZ(x, y, z))
              setXYZ(x, y, z, false);
            else
              setXYZ(x, y, z, true);

          for (int i=row + row_start; i<row + row_end; i++)
            _data[i] = ~_data[i];

          for (int x=Math.max(row_end, row_start)*BITS; x<=bb_max[0]; x++)
            if (getXYZ(x, y, z))
              setXYZ(x, y, z, false);
            else
              setXYZ(x, y, z, true);
        }
      }
    }
    calc_bb();
  }

  public final void invert()
  {
    // Full-grid box: min stays at the zeros from the new array, and max is each dimension minus
    // one.
    int[] bb_min = new int[3];
    int[] bb_max = new int[3];
    bb_max[0] = _dim_x - 1;
    bb_max[1] = _dim_y - 1;
    bb_max[2] = _dim_z - 1;
    invert(bb_min, bb_max);
  }

  public final void clear()
  {
    // Besides the inherited clear, the box has to be reset to the empty sentinels, or later
    // box-limited loops would still visit the old region.
    super.clear();
    clear_bounding_box();
  }

  /**
   * Word-wise union with a cube of the same layout; the bounding box is not widened, so call
   * calc_bb afterwards if it matters.
   */
  public void add (BitCube bc)
  {
    for (int i=0; i<_data.length; i++)
      _data[i] |= bc._data[i];
  }

  /**
   * Word-wise difference (this AND NOT bc); the box is left as it was and may now be loose.
   */
  public void del (BitCube bc)
  {
    for (int i=0; i<_data.length; i++)
      _data[i] &= ~bc._data[i];
  }

  /**
   * Moves every set voxel by (tx,ty,tz), building the result in a fresh zeroed array. Only rows
   * whose y and z lie inside the current box are carried over, so the box must be current. The
   * loops do no clipping: the shifted box must stay inside the grid.
   */
  public void translate (int tx, int ty, int tz)
  {
    int[] new_data = new int[_data.length];

    if (tx >= 0)
    {
      // Example: tx=37 gives txi=1 and txb=5, so the voxel at x=10 (word 0, bit 10) lands in word
      // 1 at bit 15, which is x=47.
      int txi = tx >> SHIFT;
      int txb = coordinates_to_bit_number (tx);
      // mask selects the top txb bits, which spill into the next word. When txb is 0 the mask is
      // 0. This matters because Java's >>> 32 shifts by 0 and would otherwise copy the whole word
      // again into word i+txi+1.
      int mask = Integer.reverse((1<<txb)-1);
      for (int z=_bb_min[2]; z<=_bb_max[2]; z++)
        for (int y=_bb_min[1]; y<=_bb_max[1]; y++)
        {
          int pos_o = z * _ints_per_img + y * _ints_per_row;
          int pos_t = (z+tz) * _ints_per_img + (y+ty) * _ints_per_row;
          for (int i=0; i<_ints_per_row-1; i++)
          {
            new_data[pos_t+i+txi  ] |= _data[pos_o+i] << txb;
            new_data[pos_t+i+txi+1] |= (_data[pos_o+i]&mask)>>>(BITS - txb);
          }
          // The last word of a row only gets its left-shifted part; the bits it would carry past
          // the row's end are dropped.
          new_data[pos_t+_ints_per_row+txi-1] |= _data[pos_o+_ints_per_row-1] << txb;
        }
    }
    else
    {
      tx = -tx;
      int txi = tx >> SHIFT;
      int txb = coordinates_to_bit_number(tx);
      // For left shifts, mask selects the low txb bits, which move down into the previous word.
      // Bits of word 0 that would fall below x=0 are discarded by the >>>.
      int mask = (1<<txb)-1;
      for (int z=_bb_min[2]; z<=_bb_max[2]; z++)
        for (int y=_bb_min[1]; y<=_bb_max[1]; y++)
        {
          int pos_o = z * _ints_per_img + y * _ints_per_row;
          int pos_t = (z+tz) * _ints_per_img + (y+ty) * _ints_per_row;
          // Plain assignment starts the target word for this row; the later words are OR'ed in
          // because each target word receives parts from two source words.
          new_data[pos_t-txi] = _data[pos_o]>>>txb;
          for (int i=1; i<_ints_per_row; i++)
          {
            new_data[pos_t+i-txi  ] |= _data[pos_o+i]>>>txb;
            new_data[pos_t+i-txi-1] |= (_data[pos_o+i]&mask)<<(BITS - txb);
          }
        }
      tx = -tx;
    }
    // The bounding box is shifted by the same amounts rather than recomputed, so it stays tight if
    // it was tight before.
    System.arraycopy(new_data, 0, _data, 0, _data.length);

    _bb_min[0] += tx;
    _bb_min[1] += ty;
    _bb_min[2] += tz;
    _bb_max[0] += tx;
    _bb_max[1] += ty;
    _bb_max[2] += tz;
  }

  public void mirror (int mode)
  {
    // about the x axis
    if (mode == MIRROR_X)
    {
      // Swaps each x with dim_x-1-x bit by bit, for rows inside the box only. The box's x range is
      // then mirrored. Example: with dim_x=10, a box of x 2..5 becomes 4..7.
      for (int z=_bb_min[2]; z<=_bb_max[2]; z++)
        for (int y=_bb_min[1]; y<=_bb_max[1]; y++)
          for (int x=0; x<_dim_x/2; x++)
          {
            boolean tmp = getXYZ(x, y, z);
            setXYZ(x, y, z, getXYZ(_dim_x-x-1, y, z));
            setXYZ(_dim_x-x-1, y, z, tmp);
          }
      int new_x_min = _dim_x - _bb_max[0] - 1;
      _bb_max[0] = _dim_x - _bb_min[0] - 1;
      _bb_min[0] = new_x_min;
    }
    
    // about the y axis
    else if (mode == MIRROR_Y)
    {
      // Mirroring in y keeps the x order, so whole words are swapped between row y and row
      // dim_y-1-y. pos2 starts at the end of image z and is decremented before each use, so its
      // first value is the last row.
      for (int z=_bb_min[2]; z<=_bb_max[2]; z++)
        for (int i=0; i<_ints_per_row; i++)
        {
          int pos1 = (z + 0) * _ints_per_img + i;
          int pos2 = (z + 1) * _ints_per_img + i;
          for (int y=0; y<_dim_y/2; y++)
          {
            pos2 -= _ints_per_row;
            int tmp = _data[pos1];
            _data[pos1] = _data[pos2];
            _data[pos2] = tmp;
            pos1 += _ints_per_row;
          }
        }
      int new_y_min = _dim_y - _bb_max[1] - 1;
      _bb_max[1] = _dim_y - _bb_min[1] - 1;
      _bb_min[1] = new_y_min;
    }

    // about the z axis
    else
    {
      // Swaps image z with image dim_z-1-z for every z in the lower half, but only for the rows in
      // the box's y range. pos2 is computed backwards from the end of the array.
      for (int z=0; z<_dim_z/2; z++)
      {
        int pos1 = z  * _ints_per_img + _bb_min[1] * _ints_per_row;
        int pos2 = _data.length - (z + 1) * _ints_per_img + _bb_min[1] * _ints_per_row;
        for (int y=_bb_min[1]; y<=_bb_max[1]; y++)
        {
          for (int i=0; i<_ints_per_row; i++)
          {
            int tmp = _data[pos1 + i];
            _data[pos1 + i] = _data[pos2 + i];
            _data[pos2 + i] = tmp;
          }
          pos1 += _ints_per_row;
          pos2 += _ints_per_row;
        }
      }
      int new_z_min = _dim_z - _bb_max[2] - 1;
      _bb_max[2] = _dim_z - _bb_min[2] - 1;
      _bb_min[2] = new_z_min;
    }
  }

  /**
   * Clears one axis-aligned plane without a range check on num and without updating the box.
   * MIRROR_X clears the plane z=num, MIRROR_Y clears x=num, and any other mode clears y=num.
   */
  public void clear_plane (int mode, int num)
  {
    if (mode == MIRROR_X)
    {
      for (int y=0; y<_dim_y; y++)
        for (int x=0; x<_dim_x; x++)
          setXYZ (x, y, num, false);
    }
    else if (mode == MIRROR_Y)
    {
      for (int y=0; y<_dim_y; y++)
        for (int z=0; z<_dim_z; z++)
          setXYZ (num, y, z, false);
    }
    else
    {
      for (int z=0; z<_dim_z; z++)
        for (int x=0; x<_dim_x; x++)
          setXYZ (x, num, z, false);
    }
  }

  public void calc_bb (int bbmin_x, int bbmin_y, int bbmin_z, int bbmax_x, int bbmax_y, int bbmax_z)
  {
    // Recomputes the box unless the current box strictly encloses the given one on all six sides.
    // Example: a current box of 0..10 with a given box of 2..8 on every axis is kept, while a
    // given box of 0..8 triggers a recompute. An empty box always recomputes, because MAX_VALUE >=
    // anything.
    if (_bb_min[0] >= bbmin_x ||
        _bb_min[1] >= bbmin_y ||
        _bb_min[2] >= bbmin_z ||
        _bb_max[0] <= bbmax_x ||
        _bb_max[1] <= bbmax_y ||
        _bb_max[2] <= bbmax_z)
      calc_bb();
  }

  /**
   * Rebuilds the tight box in stages, each narrowing the search for the next. First z from the
   * first and last nonzero words, then y within those images, then x within those rows. The x
   * stages scan word columns from each side and stop after the first column that holds any bit.
   */
  public void calc_bb()
  {
    clear_bounding_box();

    int intnum;
    // top
    for (intnum=0; intnum<_data.length; intnum++)
      if (_data[intnum]!=0) // find gotcha
      {
        // Word index divided by words per image gives the z of the first nonzero word.
        _bb_min[2] = intnum / _ints_per_img;
        break;
      }
    if (_bb_min[2] == Integer.MAX_VALUE)
      return; // no gotchas at all

    // bottom
    for (intnum=_data.length-1; intnum >= _bb_min[2]; intnum--)
      if (_data[intnum]!=0) // find gotcha 
      {
        _bb_max[2] = intnum / _ints_per_img;
        break;
      }
    boolean gotcha = false;

    // front
    for (int y=0; y<_dim_y; y++)
      for (int z=_bb_min[2]; z<=_bb_max[2] && !gotcha; z++)
      {
        intnum = z * _ints_per_img + y * _ints_per_row;
        for (int ix=0; ix<_ints_per_row && !gotcha; ix++)
          if (_data[intnum+ix] != 0) // find gotcha
          {
            _bb_min[1] = y;
            gotcha = true;
          }
      }

    // back
    gotcha = false;
    for (int y=_dim_y-1; y>=_bb_min[1]; y--)
      for (int z=_bb_min[2]; z<=_bb_max[2] && !gotcha; z++)
      {
        intnum = z * _ints_per_img + y * _ints_per_row;
        for (int ix=0; ix<_ints_per_row && !gotcha; ix++)
          if (_data[intnum+ix] != 0) // find gotcha
          {
            _bb_max[1] = y;
            gotcha = true;
          }
      }

    gotcha = false;
    for (int ix=0; ix<_ints_per_row && !gotcha; ix++)
    {
      for (int z=_bb_min[2]; z<=_bb_max[2]; z++)
      {
        intnum = z * _ints_per_img + _bb_min[1] * _ints_per_row + ix;
        for (int y=_bb_min[1]; y<=_bb_max[1]; y++)
        {
          if (_data[intnum] != 0) // find gotcha
          {
            // Trailing zeros give the lowest set bit of this word. The minimum is taken over all
            // rows, and the column's x offset ix*BITS is added only once, after the column has
            // been scanned.
            int min_x = Integer.numberOfTrailingZeros(_data[intnum]);
            if (min_x < _bb_min[0])
              _bb_min[0] = min_x;
            gotcha = true;
          }
          intnum += _ints_per_row;
        }
      }
      if (gotcha)
        _bb_min[0] += ix * BITS;
    }

    gotcha = false;
    for (int ix=_ints_per_row-1; ix>=0 && !gotcha; ix--)
    {
      for (int z=_bb_min[2]; z<=_bb_max[2]; z++)
      {
        intnum = z * _ints_per_img + _bb_min[1] * _ints_per_row + ix;
        for (int y=_bb_min[1]; y<=_bb_max[1]; y++)
        {
          if (_data[intnum] != 0) // find gotcha
          {
            // One past the highest set bit. Example: highest bit 5 in column 1 gives 32-26=6, and
            // 6 + 32 - 1 = 37 = 32+5.
            int max_x = BITS - Integer.numberOfLeadingZeros(_data[intnum]);
            if (max_x > _bb_max[0])
              _bb_max[0] = max_x;
            gotcha = true;
          }
          intnum += _ints_per_row;
        }
      }
      if (gotcha)
        _bb_max[0] += ix * BITS - 1;
    }
    // Clamps the result in case padding bits beyond dim_x-1 are set in the last word of a row.
    if (_bb_max[0] > _dim_x-1)
      _bb_max[0] = _dim_x-1;
  }

  /**
   * Expects nx_it to have been initialised with init(x,y,z). Returns true as soon as any position
   * it yields is clear; positions are read without bounds checks.
   */
  public boolean has_unset_neighbour (NXIterator nx_it)
  {
    Voxel v = new Voxel();
    while (nx_it.next(v))
      if (!getXYZ(v._x, v._y, v._z))
        return true;
    return false;
  }

  public boolean has_set_neighbour (NXIterator nx_it)
  {
    Voxel v = new Voxel();
    while (nx_it.next(v))
      if (getXYZ(v._x, v._y, v._z))
        return true;
    return false;
  }

  /**
   * Sets each clear voxel that has at least max_neighbours set neighbours, counted in the grid as
   * it was before this call. New fills go into new_bc and are merged only at the end, so the
   * result does not depend on scan order. A voxel still needs one set neighbour even when
   * max_neighbours <= 0. Returns the number filled, or 0 with no change if the monitor asks to
   * stop.
   */
  public int fill_holes (NXIterator nx_it, int max_neighbours, int[] bb_min, int[] bb_max, RSThread monitor)
  {
    int[] my_bb_min = new int[3];
    int[] my_bb_max = new int[3];
    // Scanning only the intersection of the given box and the current box keeps all fills inside
    // the current box, so the box stays valid without a recompute.
    my_bb_min[0] = bb_min[0] > _bb_min[0] ? bb_min[0]:_bb_min[0]; 
    my_bb_min[1] = bb_min[1] > _bb_min[1] ? bb_min[1]:_bb_min[1]; 
    my_bb_min[2] = bb_min[2] > _bb_min[2] ? bb_min[2]:_bb_min[2]; 
    my_bb_max[0] = bb_max[0] < _bb_max[0] ? bb_max[0]:_bb_max[0]; 
    my_bb_max[1] = bb_max[1] < _bb_max[1] ? bb_max[1]:_bb_max[1]; 
    my_bb_max[2] = bb_max[2] < _bb_max[2] ? bb_max[2]:_bb_max[2]; 

    BitCube new_bc = new BitCube (_dim_x, _dim_y, _dim_z);
    Voxel v = new Voxel();
    int fill_counter = 0;
    if (monitor != null)
      monitor.set_progress_attributes("filling holes", my_bb_min[2], my_bb_max[2], my_bb_min[2]);
    for (int z=my_bb_min[2]; z<=my_bb_max[2]; z++)
    {
      for (int y=my_bb_min[1]; y<=my_bb_max[1]; y++)
      {
        for (int x=my_bb_min[0]; x<=my_bb_max[0]; x++)
          if (!getXYZ(x,y,z))
          {
            nx_it.init(x,y,z);
            int neighbours = 0;
            while (nx_it.next(v))
              if (getXYZ(v._x,v._y,v._z) && ++neighbours >= max_neighbours)
              {
                new_bc.setXYZ(x,y,z,true);
                fill_counter++;
                break;
              }
          }
        if (monitor != null)
        {
          monitor.set_progress_val(z);
          if (monitor.will_stop())
            return 0;
        }
      }
    }
    add (new_bc);
    return fill_counter;
  }

  /**
   * Erosion through the complement: growing the inverted grid clears every set voxel that has a
   * clear neighbour under nx_it. Each invert recomputes the box, so grow sees a current box.
   */
  public void shrink (NXIterator nx_it, int[] bb_min, int[] bb_max)
  {
    invert();
    grow (nx_it, bb_min, bb_max);
    invert();
  }

  public void shrink (NXIterator nx_it)
  {
    int[] bb_min = new int[3];
    int[] bb_max = new int[3];
    bb_max[0] = _dim_x - 1;
    bb_max[1] = _dim_y - 1;
    bb_max[2] = _dim_z - 1;
    shrink (nx_it, bb_min, bb_max);
  }

  private final int LAST_BIT = 0x80000000;
  /**
   * Dilation: every voxel that is a neighbour (per nx_it) of a set voxel becomes set. The work
   * region is the given box intersected with the current box widened by one, clipped to the grid.
   * Neighbours are taken from the snapshot bc_copy, so voxels set during this pass do not grow
   * again. N6Iterator and N26Iterator (exact class, not subclasses) use word-parallel paths; any
   * other iterator goes voxel by voxel.
   */
  public void grow (NXIterator nx_it, int[] bb_min, int[] bb_max)
  {
    int[] my_bb_min = new int[3];
    int[] my_bb_max = new int[3];
    my_bb_min[0] = bb_min[0] > _bb_min[0]-1 ? bb_min[0]:_bb_min[0]-1; 
    my_bb_min[1] = bb_min[1] > _bb_min[1]-1 ? bb_min[1]:_bb_min[1]-1; 
    my_bb_min[2] = bb_min[2] > _bb_min[2]-1 ? bb_min[2]:_bb_min[2]-1; 
    my_bb_max[0] = bb_max[0] < _bb_max[0]+1 ? bb_max[0]:_bb_max[0]+1; 
    my_bb_max[1] = bb_max[1] < _bb_max[1]+1 ? bb_max[1]:_bb_max[1]+1; 
    my_bb_max[2] = bb_max[2] < _bb_max[2]+1 ? bb_max[2]:_bb_max[2]+1; 

    if (my_bb_min[0]<0) my_bb_min[0]=0;
    if (my_bb_min[1]<0) my_bb_min[1]=0;
    if (my_bb_min[2]<0) my_bb_min[2]=0;

    if (my_bb_max[0]>=_dim_x) my_bb_max[0]=_dim_x-1;
    if (my_bb_max[1]>=_dim_y) my_bb_max[1]=_dim_y-1;
    if (my_bb_max[2]>=_dim_z) my_bb_max[2]=_dim_z-1;

    int first_int_per_row = my_bb_min[0] / BITS;
    int last_int_per_row = my_bb_max[0] / BITS;

    int min_bit_x = my_bb_min[0] % BITS;
    int max_bit_x = my_bb_max[0] % BITS;
    // first_int_mask keeps bits >= min_bit_x. last_int_mask keeps bits <= max_bit_x, and 31 is
    // special-cased because 1<<32 is 1 in Java. Example: my_bb_min[0]=35 gives word 1 and clears
    // bits 0..2 of it.
    int first_int_mask = ~((1<<min_bit_x)-1);
    int last_int_mask = max_bit_x == BITS-1 ? 0xffffffff : ((1<<(max_bit_x+1))-1);

    BitCube bc_copy = new BitCube(this, true);
    if (nx_it.getClass() == N6Iterator.class)
    {
      int mask, bits;
      for (int z=my_bb_min[2]; z<=my_bb_max[2]; z++)
        for (int y=my_bb_min[1]; y<=my_bb_max[1]; y++)
        {
          int idx = z * _ints_per_img + y * _ints_per_row + first_int_per_row;
          for (int i=first_int_per_row; i<=last_int_per_row; i++, idx++)
            if (bc_copy._data[idx] != 0)
            {
              bits = bc_copy._data[idx];
              // Face neighbours in z and y get the source bits unchanged; the box edge tests stop
              // writes into images or rows outside the work region.
              if (z != my_bb_min[2])
                _data[idx-_ints_per_img] |= bits;
              if (z != my_bb_max[2])
                _data[idx+_ints_per_img] |= bits;
              if (y != my_bb_min[1])
                _data[idx-_ints_per_row] |= bits;
              if (y != my_bb_max[1])
                _data[idx+_ints_per_row] |= bits;
              // x neighbours across word boundaries: bit 0 carries into bit 31 of the previous
              // word, and bit 31 into bit 0 of the next word.
              if (i != first_int_per_row && (bits&1) != 0)
                _data[idx-1] |= LAST_BIT;
              if (i != last_int_per_row && (bits&LAST_BIT) != 0)
                _data[idx+1] |= 1;
              mask = bits;
              mask |= bits<<1;
              // >>1 is arithmetic, so a set bit 31 stays set and also sets bit 30, which matches
              // the dilation. Bit 31 lost by <<1 is handled by the carry into the next word.
              mask |= bits>>1;
              if (i == first_int_per_row)
                mask &= first_int_mask;
              if (i == last_int_per_row)
                mask &= last_int_mask;
              _data[idx] |= mask; 
            }
        }
    }

    else if (nx_it.getClass() == N26Iterator.class)
    {
      int mask, bits;
      for (int z=my_bb_min[2]; z<=my_bb_max[2]; z++)
        for (int y=my_bb_min[1]; y<=my_bb_max[1]; y++)
        {
          int idx = z * _ints_per_img + y * _ints_per_row + first_int_per_row;
          for (int i=first_int_per_row; i<=last_int_per_row; i++, idx++)
            if (bc_copy._data[idx] != 0)
            {
              bits = bc_copy._data[idx];
              // For 26-neighbourhood, the x-spread mask (self and both x neighbours) is written
              // into all nine rows of the 3x3 block of y and z around this row.
              mask = bits;
              mask |= bits<<1;
              mask |= bits>>1;
              if (i == first_int_per_row)
                mask &= first_int_mask;
              if (i == last_int_per_row)
                mask &= last_int_mask;
              if (z != my_bb_min[2])
              {
                _data[idx-_ints_per_img] |= mask;
                if (y != my_bb_min[1])
                  _data[idx-_ints_per_img-_ints_per_row] |= mask;
                if (y != my_bb_max[1])
                  _data[idx-_ints_per_img+_ints_per_row] |= mask;
              }
              if (z != my_bb_max[2])
              {
                _data[idx+_ints_per_img] |= mask;
                if (y != my_bb_min[1])
                  _data[idx+_ints_per_img-_ints_per_row] |= mask;
                if (y != my_bb_max[1])
                  _data[idx+_ints_per_img+_ints_per_row] |= mask;
              }
              if (y != my_bb_min[1])
                _data[idx-_ints_per_row] |= mask;  
              if (y != my_bb_max[1])
                _data[idx+_ints_per_row] |= mask;  
              // Carries across word boundaries are repeated for every row of the 3x3 y/z block, so
              // the diagonal neighbours at word edges are also set.
              if (i != first_int_per_row && (bits&1) != 0)
              {
                _data[idx-1] |= LAST_BIT;
                if (z != my_bb_min[2])
                {
                  _data[idx-_ints_per_img-1] |= LAST_BIT;
                  if (y != my_bb_min[1])
                    _data[idx-_ints_per_img-_ints_per_row-1] |= LAST_BIT;
                  if (y != my_bb_max[1])
                    _data[idx-_ints_per_img+_ints_per_row-1] |= LAST_BIT;
                }
                if (z != my_bb_max[2])
                {
                  _data[idx+_ints_per_img-1] |= LAST_BIT;
                  if (y != my_bb_min[1])
                    _data[idx+_ints_per_img-_ints_per_row-1] |= LAST_BIT;
                  if (y != my_bb_max[1])
                    _data[idx+_ints_per_img+_ints_per_row-1] |= LAST_BIT;
                }
                if (y != my_bb_min[1])
                  _data[idx-_ints_per_row-1] |= LAST_BIT;  
                if (y != my_bb_max[1])
                  _data[idx+_ints_per_row-1] |= LAST_BIT;  
              }
              if (i != last_int_per_row && (bits&LAST_BIT) != 0)
              {
                _data[idx+1] |= 1;
                if (z != my_bb_min[2])
                {
                  _data[idx-_ints_per_img+1] |= 1;
                  if (y != my_bb_min[1])
                    _data[idx-_ints_per_img-_ints_per_row+1] |= 1;
                  if (y != my_bb_max[1])
                    _data[idx-_ints_per_img+_ints_per_row+1] |= 1;
                }
                if (z != my_bb_max[2])
                {
                  _data[idx+_ints_per_img+1] |= 1;
                  if (y != my_bb_min[1])
                    _data[idx+_ints_per_img-_ints_per_row+1] |= 1;
                  if (y != my_bb_max[1])
                    _data[idx+_ints_per_img+_ints_per_row+1] |= 1;
                }
                if (y != my_bb_min[1])
                  _data[idx-_ints_per_row+1] |= 1;  
                if (y != my_bb_max[1])
                  _data[idx+_ints_per_row+1] |= 1;        
              }
              _data[idx] |= mask; 
            }
        }
    }

    else
    {
      // Generic path: for each set voxel in the snapshot, every position yielded by the iterator
      // is set unchecked. The iterator's positions must therefore lie inside the grid.
      Voxel v = new Voxel();
      for (int z=my_bb_min[2]; z<=my_bb_max[2]; z++)
        for (int y=my_bb_min[1]; y<=my_bb_max[1]; y++)
          for (int x=my_bb_min[0]; x<=my_bb_max[0]; x++)
            if (bc_copy.getXYZ(x, y, z))
            {
              nx_it.init(x,y,z);
              while (nx_it.next(v))
                setXYZ (v._x, v._y, v._z, true);
            }
    }

    // The box is widened by one on each side within the grid, instead of being recomputed, so it
    // can be looser than the true bounds.
    if (_bb_min[0] > 0) _bb_min[0]--;
    if (_bb_min[1] > 0) _bb_min[1]--;
    if (_bb_min[2] > 0) _bb_min[2]--;
    if (_bb_max[0] < _dim_x-1) _bb_max[0]++;
    if (_bb_max[1] < _dim_y-1) _bb_max[1]++;
    if (_bb_max[2] < _dim_z-1) _bb_max[2]++;

  }

  public void grow (NXIterator nx_it)
  {
    int[] bb_min = new int[3];
    int[] bb_max = new int[3];
    bb_max[0] = _dim_x - 1;
    bb_max[1] = _dim_y - 1;
    bb_max[2] = _dim_z - 1;
    grow (nx_it, bb_min, bb_max);
  }

  /**
   * Writes '1' or '0' per voxel, one line per row and a blank line after each z image.
   */
  public String create_str_representation()
  {
    StringBuilder result = new StringBuilder();
    for (int z=0; z<_dim_z; z++)
    {
      for (int y=0; y<_dim_y; y++)
      {
        for (int x=0; x<_dim_x; x++)
          result.append(getXYZ(x,y,z) ? "1":"0");
        result.append("\n");
      }
      result.append("\n");
    }
    return result.toString();
  }

  public long count_voxels()
  {
    long gotcha_count = 0;
    // Popcount over all words; any set padding bits would be counted too.
    for (int i=0; i<_data.length; i++)
      gotcha_count += Integer.bitCount(_data[i]);

    return gotcha_count;
  }

  public int get (int x, int y, int z) 
  {
    return (getXYZ(x,y,z) ? 1 : 0); 
  }

  /**
   * i is treated as a dense index with dim_x voxels per row. Each full row before it adds
   * _error_per_row padding bits. Example: dim_x=40 with 24 padding bits and i=45 gives rows=1 and
   * bit 69, which is word 2 bit 5, i.e. x=5, y=1.
   */
  public int get (int i) 
  {
    int rows = i / _dim_x;
    int corrected_index = i + rows * _error_per_row;
    int intnum = corrected_index / BITS; 
    int bitnum = corrected_index - intnum * BITS;
    return (_data[intnum] >> bitnum) & 1;
  }

  /**
   * Same index mapping as get(int); any nonzero value sets the bit, and the box is not updated.
   */
  public void set (int i, int value)
  {
    int rows = i / _dim_x;
    int corrected_index = i + rows * _error_per_row;
    int intnum = corrected_index / BITS; 
    int bitnum = corrected_index - intnum * BITS;

    if (value != 0)
      _data[intnum] |= 1 << bitnum;
    else
      _data[intnum] &= ~(1 << bitnum);
  }

  public void set (int x, int y, int z, int value) { setXYZ(x, y, z, value != 0); }
  public int get_max_voxel_value() { return 1; }
  public void add (int i, int value) { throw new UnsupportedOperationException("BitCube doesnt know how to add values"); }

  /**
   * Returns the backing array itself, so writes through it change this cube and bypass the
   * bounding box.
   */
  public int[] get_data() { return _data; }

  /**
   * Returns a new cube holding the set voxels that have at least one clear neighbour under nx_it.
   * The scan covers whole rows of images from my_bb_min[2]-1 (or my_bb_min[2] when that is at most
   * 1) through my_bb_max[2]. It skips zero words, and for each nonzero word it recovers z, y and
   * the first x and then tests its 32 bits.
   */
  public BitCube detect_border (NXIterator nx_it, int[] bb_min, int[] bb_max)
  {
    BitCube new_bc = new BitCube(_dim_x, _dim_y, _dim_z);
    
    int[] my_bb_min = new int[3];
    int[] my_bb_max = new int[3];
    my_bb_min[0] = bb_min[0] > _bb_min[0] ? bb_min[0]:_bb_min[0]; 
    my_bb_min[1] = bb_min[1] > _bb_min[1] ? bb_min[1]:_bb_min[1];
    my_bb_min[2] = bb_min[2] > _bb_min[2] ? bb_min[2]:_bb_min[2];
    my_bb_max[0] = bb_max[0] < _bb_max[0] ? bb_max[0]:_bb_max[0];
    my_bb_max[1] = bb_max[1] < _bb_max[1] ? bb_max[1]:_bb_max[1];
    my_bb_max[2] = bb_max[2] < _bb_max[2] ? bb_max[2]:_bb_max[2];

    int start = my_bb_min[2]*_ints_per_img;
    // end is first set to the start of the last image, so the += below is what brings that last
    // image into the scan. The condition holds whenever my_bb_max[2] <= dim_z-1.
    int end = my_bb_max[2]*_ints_per_img;
    if (start > _ints_per_img)
      start -= _ints_per_img;
    if (end <= _data.length-_ints_per_img)
      end += _ints_per_img;

    for (int i=start; i<end; i++)
      if (_data[i]!=0)
      {
        int z = i / _ints_per_img;
        int y = (i - z*_ints_per_img) / _ints_per_row;
        int start_x = (i - z*_ints_per_img - y*_ints_per_row) * BITS;
        for (int x=start_x; x<start_x+BITS; x++)
          if (getXYZ(x,y,z))
          {
            nx_it.init(x,y,z);
            if (has_unset_neighbour(nx_it))
              new_bc.setXYZ(x,y,z,true);
          }
      }

    // The result takes this cube's box unchanged; it encloses the border voxels but may be looser
    // than their true bounds.
    new_bc._bb_min[0] = _bb_min[0];
    new_bc._bb_min[1] = _bb_min[1];
    new_bc._bb_min[2] = _bb_min[2];
    new_bc._bb_max[0] = _bb_max[0];
    new_bc._bb_max[1] = _bb_max[1];
    new_bc._bb_max[2] = _bb_max[2];

    return new_bc;
  }

  public int[] get_bb_min() { return _bb_min; }
  public int[] get_bb_max() { return _bb_max; }

  /**
   * Equal when dimensions and voxels match; spacing and box are not compared.
   */
  @Override
  public boolean equals (Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof BitCube))
      return false;
    BitCube other = (BitCube) o;
    return _dim_x == other._dim_x && _dim_y == other._dim_y && _dim_z == other._dim_z
        && java.util.Arrays.equals(_data, other._data);
  }

  @Override
  public int hashCode ()
  {
    // Mixes the data hash with the three dimensions, so cubes that equals treats as equal get the
    // same hash.
    return java.util.Arrays.hashCode(_data) + 31 * (_dim_x + 31 * (_dim_y + 31 * _dim_z));
  }
}
