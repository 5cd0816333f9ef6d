/*
 * Fills the segment's bit cube with the voxels that connect to an in-box seed through 6-neighbour
 * steps and whose mapped image value lies in [min, max]. my_run clears the segment and builds a
 * wall cube from the bounding-box faces and any blocking segments. It then grows either voxel by
 * voxel through a queue or run by run through scanlines. In the scanline variant, trace_left and
 * trace_right fill a run, add_line queues the neighbouring rows and slices, and
 * is_inside_not_blocked_and_new finds new runs. Progress and partial redraws are pushed while the
 * region grows.
 */
package main.seggen;

import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.StopWatch;
import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.grid.PaddedBitCube;
import misc.grid.RegularGrid3i;
import misc.grid.utils.ScanLine;

import threads.SegmentingThread;

/**
 * Produces a region grow segmentation in the active image stack.
 *
 */

public class SegGenRegionGrowThread 
  extends SegmentingThread 
{
  /**
   * Output mask of the segment; it is also read as "already filled" by
   * is_inside_not_blocked_and_new.
   */
  private BitCube        _bc;
  /**
   * Wall mask of voxels the growth may not enter; the queue variant also marks each neighbour it
   * examines here, so a voxel reached as a neighbour is tested only once.
   */
  private PaddedBitCube _gotcha;
  private SegGenRegionGrowParam _param;
  private int _dim_x,_dim_y,_dim_z;
  
  
  public SegGenRegionGrowThread(Segment seg, boolean monitor)
  {
    super(seg,monitor);
    _label = "region grow segmentation";
  }
  
  public void set_param(SegGenRegionGrowParam param)
  {
    super.set_param(param);
    _param = param;
  }
  
  private void init_gotcha()
  {
   // Needs _dim_* to be set first; marking the six faces of [_bb_min, _bb_max] as walls stops
   // growth at the bounding box.
   _gotcha = new PaddedBitCube(_dim_x,_dim_y,_dim_z,2);
    
    int min_x_border = _bb_min[0]; 
    int max_x_border = _bb_max[0];
    int min_y_border = _bb_min[1]; 
    int max_y_border = _bb_max[1];
    int min_z_border = _bb_min[2]; 
    int max_z_border = _bb_max[2];
    
    int x,y,z;
    for(x=min_x_border;x<max_x_border;++x)
      for(y=min_y_border;y<max_y_border;++y)
      {
         // finish at the edge
         _gotcha.setXYZ(x,y,min_z_border, true);
         _gotcha.setXYZ(x,y,max_z_border, true);
      }
    for(x=min_x_border;x<max_x_border;++x)
      for(z=min_z_border;z<max_z_border;++z)
      {
        _gotcha.setXYZ(x,min_y_border,z, true);
        _gotcha.setXYZ(x,max_y_border,z, true);
      }
    for(y=min_y_border;y<max_y_border;++y)
      for(z=min_z_border;z<max_z_border;++z)
      {
        _gotcha.setXYZ(min_x_border,y,z, true);
        _gotcha.setXYZ(max_x_border,y,z, true);
      }
    
    // Segments in the block list are merged into the walls, so growth never enters them.
    Segment block_seg;
    Iterator<Segment> block_list_it = _param._block_list.iterator();
    while(block_list_it.hasNext())
    {
      block_seg = block_list_it.next();
      _gotcha.add(block_seg.get_bc());
    }
  }
  
  /**
   * Queues scanlines over [start, end] for rows y±1 and slices z±1, and the hint records the
   * origin: 2 from the row below, 1 from above, 4 from the slice below, 3 from above. When a line
   * lies fully inside its parent's span, the parent side is already filled, so that direction is
   * skipped. Rows go to the front of the list and slices to the back, so queued rows are handled
   * before queued slices.
   */
  private void add_line(LinkedList<ScanLine>  todo,
                        int y, int z, int start, int end, int hint, boolean fully_covered)
  {
    // search next line unless not needed
    if(y<_dim_y-1 && !(hint==1 && fully_covered==true))
    {
      todo.addFirst(new ScanLine(y+1,z,start,end,2,fully_covered));
    }
    // search prev line unless not needed
    if(y>0 && !(hint==2 && fully_covered==true))
    {
      todo.addFirst(new ScanLine(y-1,z,start,end,1,fully_covered));
    }
    // search next slice unless not needed
    if(z<_dim_z-1 && !(hint==3 && fully_covered==true))
    {
      todo.add(new ScanLine(y,z+1,start,end,4,fully_covered));
    }
    // search prev slice unless not needed
    if(z>0 && !(hint==4 && fully_covered==true))
    {
      todo.add(new ScanLine(y,z-1,start,end,3,fully_covered));
    }
  }
  
  /**
   * True only when the voxel is neither filled nor a wall and its mapped value lies in [min, max].
   */
  private boolean is_inside_not_blocked_and_new(RegularGrid3i vc,
                                                int[] value_mapping,
                                                int x, int y, int z, int min, int max)
  {
    int value;
    if(_bc.getXYZ(x,y,z) || _gotcha.getXYZ(x,y,z)) return false;
    value = value_mapping[vc.get(x,y,z)];
    if(value>=min && value<=max) return true;
    return false;
  }
  
  /**
   * Marks (x,y,z) without testing it. It then steps left, marking each voxel, while the left
   * neighbour is not a wall and its mapped value is in range, and returns the leftmost filled x.
   */
  private int trace_left(RegularGrid3i vc,
                         int[] value_mapping,
                         int x, int y, int z, int min, int max)
  {
    int value;
    
    while(true)
    {
      _bc.setXYZ(x,y,z,true);
      // The wall test comes before reading vc, so a bounding-box face is never read or filled.
      if(_gotcha.getXYZ(x-1,y,z))
        return x;
      
      value = value_mapping[vc.get(x-1,y,z)];
      if(value>=min && value<=max)
        x--;
      else
      {
        break;
      }
    }
    return x;
  }
  
  /**
   * Mirror of trace_left: fills rightwards and returns the rightmost filled x.
   */
  private int trace_right(RegularGrid3i vc,
  	                 int[] value_mapping,
  	                 int x, int y, int z, int min, int max)
  {
    int value;
    
    while(true)
    {
      _bc.setXYZ(x,y,z,true);
      if(_gotcha.getXYZ(x+1,y,z))
        return x;
      
      value = value_mapping[vc.get(x+1,y,z)];
      if(value>=min && value<=max)
        x++;
      else
      {
        break;
      }
    }
    return x;
  }
  
  public void my_run()
  {
    Voxel seed;
    if(_monitor)
    {
      set_progress_attributes("Region Grow Seg",0,0,0);
      set_progress_min(0);
      set_progress_val(0);
    }
    ImageStack is = MasterControl.get_is();
    _bc = _seg.get_bc();
    // Earlier contents of the segment are dropped before growing.
    _bc.clear();
    _dim_x = _bc.get_dim_x();
    _dim_y = _bc.get_dim_y();
    _dim_z = _bc.get_dim_z();
    
    init_gotcha();  

    RegularGrid3i vc = is.get_voxel_cube();
    int value_mapping[] = _param._value_mapping;
    
    int min = _param._min;
    int max = _param._max;
    
    // Queue variant: each fetched voxel is filled and its six neighbours are checked, and each one
    // in range is enqueued.
    if(_param._use_old_code)
    {
      Voxel next;
    
      int num;
      VoxelQueue todo = new VoxelQueue(_dim_x * _dim_y);
      Iterator<Voxel> vi = is.get_seeds().iterator();
      while(vi.hasNext())
      {
        seed = vi.next();
        if(_aabb.is_inside(seed))
          todo.store(seed);
      }
      num=0;
      
      StopWatch sw = new StopWatch();
      sw.start();
      
      next = new Voxel();
      int max_todo_size = 0;
      // A restart ends the loop and falls through to the final new_data, while _stop_soon returns
      // at once without it.
      while(todo.size()>0 && !_restart)
      {
        if(todo.size()>max_todo_size)
        {
          max_todo_size = todo.size();
        }
  	  
        if(_stop_soon) 
        	return;
        
        if(_restart) continue;
      
        if(_monitor)
        {
          set_progress_max(num + todo.size());
          set_progress_val(num + 1);
          
          // Pushes the partial mask for display about every 50 ms.
          if(sw.get_ms()>=50L)
          {
            // TODO: check, if new_data should always be true!!!!
            _seg.new_data(true);
            sw.reset();
          }
        }
        num++;
        
        todo.fetch(next);
        _bc.setXYZ(next._x,next._y,next._z, true);
      
  	    int value;
        // finish at the edge
      
  	    if(_gotcha.getXYZ(next._x-1,next._y,next._z)!=true)
  	    {
  	      // The neighbour is marked before its value is checked, so out-of-range voxels are not
  	      // tested again either.
  	      _gotcha.setXYZ(next._x-1,next._y,next._z,true);
  	      value = value_mapping[vc.get(next._x-1,next._y,next._z)];
        if(value>=min && value<=max)
  	        todo.store(next._x-1,next._y,next._z);
  	    }
      
  	    if(_gotcha.getXYZ(next._x+1,next._y,next._z)!=true)
  	    {
  	      _gotcha.setXYZ(next._x+1,next._y,next._z,true);
            value = value_mapping[vc.get(next._x+1,next._y,next._z)];
            if(value>=min && value<=max)
  	        todo.store(next._x+1,next._y,next._z);
        
  	    }
  	    if(_gotcha.getXYZ(next._x,next._y-1,next._z)!=true)
  	    {
  	      _gotcha.setXYZ(next._x,next._y-1,next._z, true);
            value = value_mapping[vc.get(next._x,next._y-1,next._z)];
            if(value>=min && value<=max)
  	        todo.store(next._x,next._y-1,next._z);
        
  	    }
  	    if(_gotcha.getXYZ(next._x,next._y+1,next._z)!=true)
  	    {
  	      _gotcha.setXYZ(next._x,next._y+1,next._z, true);
            value = value_mapping[vc.get(next._x,next._y+1,next._z)];
            if(value>=min && value<=max)
              todo.store(next._x,next._y+1,next._z);
  	    }
  	    if(_gotcha.getXYZ(next._x,next._y,next._z-1)!=true)
  	    {
  	      _gotcha.setXYZ(next._x,next._y,next._z-1,true);
            value = value_mapping[vc.get(next._x,next._y,next._z-1)];
            if(value>=min && value<=max)
              todo.store(next._x,next._y,next._z-1);
  	    }
  	    if(_gotcha.getXYZ(next._x,next._y,next._z+1)!=true)
  	    {
            _gotcha.setXYZ(next._x,next._y,next._z+1,true);
            value = value_mapping[vc.get(next._x,next._y,next._z+1)];
            if(value>=min && value<=max)
  	        todo.store(next._x,next._y,next._z+1);
  	    }
      }
    }
    else
    {
      int end, start;
  	    ScanLine sline;
  	    int num;
      // Scanline variant: each entry is a row range [start, end] at (y, z) that is searched for
      // runs that can be filled.
      LinkedList<ScanLine> todo = new LinkedList<ScanLine>();
      Iterator<Voxel> vi = is.get_seeds().iterator();
      while(vi.hasNext())
      {
        seed = vi.next();
        if(_aabb.is_inside(seed))
        {
          // Each in-box seed fills its whole run, and hint 0 lets add_line queue all four
          // directions.
          start = trace_left(vc, value_mapping, seed._x, seed._y, seed._z, min, max);
          end   = trace_right(vc, value_mapping, seed._x, seed._y, seed._z, min, max);
          add_line(todo, seed._y, seed._z, start,end,0,false);
        }
      }
    
      num=0;
      
      StopWatch sw = new StopWatch();
      sw.start();
      
      while(todo.size()!=0 && !_restart)
      {
        if(_stop_soon) 
        {
        	return;
        }
        
        if(_restart) continue;
      
          if(_monitor)
          {
            set_progress_max(num + todo.size());
            set_progress_val(num + 1);
            
            if(sw.get_ms()>=50L)
            {
              // TODO: check, if new_data should always be true!!!!
              _seg.new_data(true);
              sw.reset();
            }
          }
          num++;
  		
          sline = todo.poll();
  		
          // start line
          if(is_inside_not_blocked_and_new(vc,value_mapping,
                        sline._start,sline._y,sline._z,min,max))
          {
              int first_start = trace_left(vc,value_mapping,
                         sline._start, sline._y, sline._z, min, max);
              int first_end   = trace_right(vc,value_mapping,
                         sline._start, sline._y, sline._z, min, max);
              add_line(todo, sline._y, sline._z, first_start,first_end, sline._hint,
                       first_start>=sline._start && first_end<=sline._end);
                       
              // complete line is already procd
              if(first_end>=sline._end) continue;
              
              // Voxel first_end+1 stopped the trace, so scanning resumes one past it; run 7..14
              // gives start 16.
              start = first_end+2;
          }
          else
          {
              start = sline._start;
          }
  	    
          // end line
          if(is_inside_not_blocked_and_new(vc,value_mapping,
                        sline._end,sline._y,sline._z, min, max))
          {
              int last_start = trace_left(vc,value_mapping,
                         sline._end, sline._y, sline._z,min, max);
              int last_end   = trace_right(vc,value_mapping,
                         sline._end, sline._y, sline._z,min, max);
              add_line(todo, sline._y, sline._z, last_start,last_end, sline._hint,
                       last_start>=sline._start && last_end<=sline._end);
              
              // Voxel last_start-1 likewise stopped the trace; run 18..25 gives end 16, so the
              // middle scan is 16..16.
              end = last_start-2;
          }
          else
          {
              end = sline._end;
          }
        
          // mid line
          int x;
          // Each voxel that can be filled starts a run, and x jumps to the run's right end, so ++x
          // skips the voxel that stopped the trace.
          for(x=start; x<=end;++x)
          {
            if(is_inside_not_blocked_and_new(vc,value_mapping,
                          x,sline._y, sline._z, min, max))
            {
              start = x;
              x     = trace_right(vc,value_mapping,
                           start, sline._y, sline._z, min, max);
              add_line(todo, sline._y, sline._z, start,x,sline._hint,true);
            }
          }
      }
    }
    // The final notification shows the finished mask even when no timed update fell at the end.
    _seg.new_data(true);
  }
}
