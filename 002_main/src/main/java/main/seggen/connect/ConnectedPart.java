package main.seggen.connect;

import java.util.Iterator;
import java.util.LinkedList;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.utils.Line;

/**
 * <b> A 6-connected part of a segment. </b>
 */
public class ConnectedPart
  {
  /** The number of voxels in this part. */
  private int _voxel_number;
  /** the data. */
  private BitCube _bc;
  /** Smallest corner of the bounding box. */
  private Voxel _bb_min = new Voxel();
  /** Largest corner of the bounding box. */
  private Voxel _bb_max = new Voxel();
  /** True if the border of the bitcube and this part touch each other. */
  private boolean _volume_border_contact;
  /** the data of the part. */
  private LinkedList<Line> _lines;
  
  /**
   * constructor for only storing data.
   * 
   * @param bc the bit cube.
   */
  public ConnectedPart(BitCube bc)
    {_bc = bc;}
  
  /**
   * Delete the bits represented by this ConnectedPart from the given bit cube.
   * 
   * @param bc the bit cube.
   */
  public void delete_from(BitCube bc)
    {
    // _lines is set only by set_data, so that must run before this is called. Line ends are
    // inclusive, so every voxel from _start to _end is cleared.
    for(Line l : _lines)
      for(int x = l._start; x <= l._end; ++x)
        bc.setXYZ(x, l._y, l._z, false);
    }
  /**
   * Add the bits represented by this ConnectedPart to the given bit cube.
   * 
   * @param bc the bit cube.
   */
  public void add_to(BitCube bc)
    {
    // This has the same precondition and inclusive range as delete_from. It sets bits and never
    // clears any.
    for(Line l : _lines)
      for(int x = l._start; x <= l._end; ++x)
        bc.setXYZ(x, l._y, l._z, true);
    }
  
  //
  //getter
  //
  /**
   * Returns the number of voxels in this part.
   * 
   * @return the number of voxels in this part.
   */
  public int get_voxel_number()
    {return _voxel_number;}
  /**
   * return the lines for this part.
   * 
   * @return the lines for this part.
   */
  public LinkedList<Line> get_lines()
    {return _lines;}
  /**
   * Returns _bc.
   * 
   * @return _bc.
   */
  public BitCube get_bc()
    {return _bc;}
  /**
   * Returns _bb_min.
   * 
   * @return _bb_min.
   */
  public Voxel get_bb_min()
    {return _bb_min;}
  /**
   * Returns _bb_max.
   * 
   * @return _bb_max.
   */
  public Voxel get_bb_max()
    {return _bb_max;}
  /**
   * Returns _volume_border_contact.
   * 
   * @return _volume_border_contact.
   */
  public boolean get_volume_border_contact()
    {return _volume_border_contact;}

  /**
   * calculates the various stats for the part.
   * 
   * @param lines the lines.
   */
  public void set_data(LinkedList<Line> lines)
    {
    //set
    _lines = lines;
    
    //calculate bounding box
    Line first = _lines.getFirst();
    // getFirst throws on an empty list, so a part needs at least one line. The box starts from a
    // real voxel instead of from extreme values.
    _bb_min._x = _bb_max._x = first._start;
    _bb_min._y = _bb_max._y = first._y;
    _bb_min._z = _bb_max._z = first._z;
    _voxel_number = 0;
    Iterator<Line> li = _lines.iterator();
    while (li.hasNext())
      {
      Line l = li.next();
      if (l._start < _bb_min._x) _bb_min._x = l._start;
      if (l._end > _bb_max._x) _bb_max._x = l._end;
      if (l._y < _bb_min._y) _bb_min._y = l._y;
      if (l._y > _bb_max._y) _bb_max._y = l._y;
      if (l._z < _bb_min._z) _bb_min._z = l._z;
      if (l._z > _bb_max._z) _bb_max._z = l._z;
      // Both ends are inclusive, so a line with start 3 and end 7 adds 5 voxels.
      _voxel_number += l._end - l._start + 1;
      }
    
    //test for volume border contact
    _volume_border_contact = false;
    // Contact is tested against the full cube dimensions (index 0 or dim - 1), not against any
    // smaller search box.
    if ((_bb_min._x == 0)
        || (_bb_min._y == 0)
        || (_bb_min._z == 0)
        || (_bb_max._x == _bc.get_dim_x() - 1)
        || (_bb_max._y == _bc.get_dim_y() - 1)
        || (_bb_max._z == _bc.get_dim_z() - 1)) _volume_border_contact = true;
    }
  }
