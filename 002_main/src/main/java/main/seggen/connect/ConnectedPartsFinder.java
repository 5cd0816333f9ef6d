package main.seggen.connect;

import java.util.ArrayList;
import java.util.LinkedList;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.utils.Line;
import misc.grid.utils.ScanLine;

import threads.RSThread;

/**
 * <p>
 * Detects all 6-connected parts in a bit cube. Before scanning, the given bit
 * cube is copied.
 * </p>
 * <p>
 * Implementation hints: Several hints are given with the intention to speed
 * things up: All scan lines except the first are known to be inside the
 * original data, therefore are at least one pixel large, and that no
 * neighbouring pixel above or below it will be unset (with the exception of the
 * borders of the volume). It is therefore tested, if one of the neighbouring
 * lines is not fully covered by the active line. In this case it is unneeded to
 * put the scan line representing the active scan line on the to-do list.
 * </p>
 */
public class ConnectedPartsFinder
  {
  /** The bit cube used. */
  private final BitCube _bc;
  /** The bounding box for this part. */
  private final AxisAlignedBoundingBox _aabb;
  /** used for calculation. */
  private int _ints_per_row;
  /** used for calculation. */
  private int _ints_per_img;
  /** used for calculation. */
  private int[] _data;
  /** used for calculation. */
  private int[] _bb_min;
  /** used for calculation. */
  private int[] _bb_max;

  /**
   * Create a new detector for connected parts.
   * 
   * @param bc
   *          the bit cube.
   */
  public ConnectedPartsFinder(BitCube bc)
    {this(bc, null);}

  /**
   * Create a new detector for connected parts inside the given bounding box.
   * 
   * @param bc
   *          the bit cube.
   * @param aabb
   *          the bounding box.
   */
  public ConnectedPartsFinder(BitCube bc, AxisAlignedBoundingBox aabb)
    {
    _bc = bc;
    // Without a box, the search covers the cube's own bounding box.
    if (aabb == null) _aabb = new AxisAlignedBoundingBox(_bc.get_bb_min(), _bc.get_bb_max());
    else _aabb = aabb;
    _bb_min = _aabb.get_min();
    _bb_max = _aabb.get_max();
    }

  /**
   * Create a list of connected parts.
   * 
   * @param monitor display process.
   * 
   * @return the list.
   */
  public ArrayList<ConnectedPart> detect_connected_parts(RSThread monitor)
    {
    // Parts appear in the order their first voxel is met: z, then y, then x, each ascending.
    ArrayList<ConnectedPart> parts = new ArrayList<ConnectedPart>();
    
    //for all slices...
    int slize_number = _bb_max[2] - _bb_min[2] + 1;
    // Progress is counted in z slices of the box, one step per slice.
    if (monitor != null) monitor.set_progress_attributes("scanning segment ...", 0, slize_number, 0);
    
    //prepare task
    //create copy for internal use, so the bit cube is not changed
    BitCube gotcha = new BitCube(_bc, true);
    // _data is the copy's array. Bits cleared by trace show up here, so skipped zero ints and
    // later seeds never revisit a traced voxel, and _bc stays unchanged.
    _data = gotcha.get_data();
    _ints_per_row = gotcha.get_ints_per_row();
    _ints_per_img = gotcha.get_ints_per_img();
    
    //scan volume
    for(int z = _bb_min[2]; z <= _bb_max[2]; ++z)
      {
      for(int y = _bb_min[1]; y <= _bb_max[1]; ++y)
        {
        // This is the index of the first int of row (y, z). Each int holds 32 voxels along x.
        int slice_idx = z * _ints_per_img + y * _ints_per_row;
        
        //find start of line
        for(int i = 0; i < _ints_per_row; ++i)
          {
          //anything in this block?
          if(_data[slice_idx + i] == 0x00000000) continue;
          
          //yes, find out where
          //(in voxels) - are we outside the min/max values?
          int start_x = Math.max(i * 32, _bb_min[0]); 
          // Clamp the block to the box in x. With the box at x 70..80 and i = 2, x runs 70..80
          // (end 81 exclusive). Blocks outside the box give an empty range.
          int end_x = Math.min((i+1) * 32, _bb_max[0] + 1);
          for(int x = start_x; x < end_x; ++x)
            {
            //found a starting voxel?
            if (!gotcha.getXYZ(x, y, z)) continue;
            
            //yes - trace sline
            ConnectedPart p = trace(new Voxel(x, y, z), gotcha);

            //memorize
            parts.add(p);
            }
          }
        }
      if (monitor != null) monitor.inc_progress_value(1);
      }
    if (monitor != null) monitor.set_progress_val(slize_number);
    
    return parts;
    }

  /**
   * Create the coords for a connected part which contains the start voxel at
   * seed.
   * 
   * @param seed
   *          the start voxel.
   * @param gotcha
   *          the bit cube.
   * 
   * @return the part.
   */
  private ConnectedPart trace(Voxel seed, BitCube gotcha)
    {
    //create result to fill
    ConnectedPart p = new ConnectedPart(_bc);

    //create todo list
    LinkedList<ScanLine> todo = new LinkedList<ScanLine>();

    //list of resulting lines
    LinkedList<Line> lines = new LinkedList<Line>();

    //init
    int start = trace_left(gotcha, seed._x, seed._y, seed._z);
    int end = trace_right(gotcha, seed._x, seed._y, seed._z);
    // Hint 4 with fully_covered true skips the z - 1 line. Every voxel of the box below this z was
    // already scanned and cleared, so that line holds nothing of this part.
    add_line(lines, todo, seed._y, seed._z, start, end, 4, true);

    //process ...
    while (todo.size() != 0)
      {
      //get the next scan line
      ScanLine sline = todo.poll();
      
      //do range-check ....
      if (gotcha.getXYZ(sline._start, sline._y, sline._z))
        {
        //test from left
        start = trace_left(gotcha, sline._start, sline._y, sline._z);
        // The start voxel is still set, so trace the whole run through it, which may reach past
        // the scan line on either side. Both traces clear what they pass.
        end = trace_right(gotcha, sline._start, sline._y, sline._z);
        // A run lying within the scan line skips the line back toward where it came from, because
        // that line spanned it.
        add_line(lines, todo, sline._y, sline._z, start, end, sline._hint, (start >= sline._start) && (end <= sline._end));
        
        //jump out, if the traced line reaches the end of the scan line
        if(end >= sline._end) continue;
        // end + 1 is unset or outside the box, so end + 2 is the next candidate. The check above
        // ensures this does not pass sline._end.
        start = end + 2;
        }
      else
        {
        //start is outside
        start = sline._start;
        }
      
      //do range-check ....
      if (gotcha.getXYZ(sline._end, sline._y, sline._z))
        {
        //test from right
        int last_start = trace_left(gotcha, sline._end, sline._y, sline._z);
        int last_end = trace_right(gotcha, sline._end, sline._y, sline._z);
        // This mirrors the left end: the run through sline._end is traced, and the search inside
        // stops at last_start - 2.
        add_line(lines, todo, sline._y, sline._z, last_start, last_end, sline._hint, (last_start >= sline._start) && (last_end <= sline._end));

        //finish scan line
        end = last_start - 2;
        }
      else
        {
        //end is outside
        end = sline._end;
        }
      
      /*
       * The length of the scan line now decides which search method is used: If
       * the line is more than 96 pixels wide, then we check for nonzero int
       * types in the data. These int types can then be used to decide where to
       * start the search.
       */
      if ((end - start) > (3 * 32))
        {
        //search per nonzero int
        int slice_idx = sline._z * _ints_per_img + sline._y * _ints_per_row;
        // Convert the voxel range to int indices. For example, start 40 and end 200 scan ints 1..6
        // and skip the empty ones.
        int start_i = start / 32;
        int end_i = end / 32;
        for(int i = start_i; i <= end_i; ++i)
          {
          //anything in this block?
          if(_data[slice_idx + i] == 0x00000000) continue;
          
          //yes, find out where
          //(in voxels) - are we outside the min/max values?
          int start_x = Math.max(i * 32, start); 
          // Clamp the block to the remaining range [start, end].
          int end_x = Math.min((i+1) * 32, end + 1);
          for(int x = start_x; x < end_x; ++x)
            {
            //found a starting voxel?
            if (!gotcha.getXYZ(x, sline._y, sline._z)) continue;
            
            //yes - trace sline
            start = x;
            // x jumps to the run's end, and ++x then lands on the unset voxel after it. Runs found
            // here never extend left, because the voxel before them is unset or already cleared.
            x = trace_right(gotcha, start, sline._y, sline._z);
            add_line(lines, todo, sline._y, sline._z, start, x, sline._hint, true);
            }
          }
        }
      else
        {
        //search individual
        for(int x = start; x <= end; ++x)
          {
          //found a starting voxel?
          if (!gotcha.getXYZ(x, sline._y, sline._z)) continue;
          
          //yes - trace sline
          start = x;
          // This does the same run skipping as in the int-wise search, voxel by voxel.
          x = trace_right(gotcha, start, sline._y, sline._z);
          add_line(lines, todo, sline._y, sline._z, start, x, sline._hint, true);
          }
        }
      }

    //memorize ...
    p.set_data(lines);

    //ok
    return p;
    }

  /**
   * Store the line given by the parameters as a Line object into the lines
   * list. Additionally remember the line for every neighbouring line not fully
   * covered by this line. Do not consider if its already in, this happens
   * (actually is VERY likely to happen).
   * 
   * @param lines
   *          the list to add the line to.
   * @param todo
   *          the list to add the neighbouring lines to.
   * @param y
   *          see Line.
   * @param z
   *          see Line.
   * @param start
   *          see Line.
   * @param end
   *          see Line.
   * @param hint
   *          the hint for a preferred direction to test for lines which are
   *          more interesting than others.
   * @param fully_covered
   *          true, if the scan line fully covers the given scan line
   */
  private void add_line(LinkedList<Line> lines, LinkedList<ScanLine> todo, int y, int z, int start, int end, int hint, boolean fully_covered)
    {
    //add lines for the 4 neighbours in y/z plane ...
    //... but not above/below the volume, not at the volume border,
    //and not already fully covered lines
    if ((y < _bb_max[1]) && ((hint != 1) || !fully_covered)) todo.addFirst(new ScanLine(y + 1, z, start, end, 2, fully_covered));
    if ((y > _bb_min[1]) && ((hint != 2) || !fully_covered)) todo.addFirst(new ScanLine(y - 1, z, start, end, 1, fully_covered));
    if ((z < _bb_max[2]) && ((hint != 3) || !fully_covered)) todo.addFirst(new ScanLine(y, z + 1, start, end, 4, fully_covered));
    if ((z > _bb_min[2]) && ((hint != 4) || !fully_covered)) todo.addFirst(new ScanLine(y, z - 1, start, end, 3, fully_covered));
    
    //... and the line itself
    lines.add(new Line(y, z, start, end));
    }

  /**
   * trace the start which is to one direction.
   * 
   * @param gotcha
   *          the bit cube.
   * @param x
   *          the x coordinate.
   * @param y
   *          the y coordinate.
   * @param z
   *          the z coordinate.
   * 
   * @return the new x coordinate for the start or end.
   */
  private int trace_left(BitCube gotcha, int x, int y, int z)
    {
    // The walk stops at the box's x minimum, so parts are cut at the box faces.
    while(x > _bb_min[0])
      {
      if(!gotcha.getXYZ(x - 1, y, z)) break;
      gotcha.setXYZ(x--, y, z, false);
      }
    
    // Also clear the final voxel, so that a run of one voxel is marked visited too. Returns the
    // leftmost set voxel of the run.
    gotcha.setXYZ(x, y, z, false);
    return x;
    }

  /**
   * trace the start which is to one direction.
   * 
   * @param gotcha
   *          the bit cube.
   * @param x
   *          the x coordinate.
   * @param y
   *          the y coordinate.
   * @param z
   *          the z coordinate.
   * 
   * @return the new x coordinate for the start or end.
   */
  private int trace_right(BitCube gotcha, int x, int y, int z)
    {
    // This mirrors trace_left, stopping at the box's x maximum.
    while(x < _bb_max[0])
      {
      if(!gotcha.getXYZ(x + 1, y, z)) break;
      gotcha.setXYZ(x++, y, z, false);
      }
    
    // The rightmost voxel is cleared as well, and its x is returned as the inclusive end.
    gotcha.setXYZ(x, y, z, false);
    return x;
    }
  }
