/*
 * Fills the segment's bit cube with every bounding box voxel whose value lies within the inclusive
 * parameter interval, scanning z layers outermost. In monitored mode it reports progress and
 * publishes the segment after each layer. Otherwise it publishes once at the end.
 */
package main.seggen;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;

import threads.SegmentingThread;

public class SegGenRangeThread extends SegmentingThread
{
  private SegGenRangeParam _param;
  
  public SegGenRangeThread(Segment seg, boolean monitor)
  {
    super(seg, monitor);
    _label = "range segmentation";
  }
  
  /**
   * Keeps a typed reference so that my_run can read _min and _max.
   */
  public void set_param(SegGenRangeParam param)
  {
    super.set_param(param);
    _param = param;
  } 
  
  public void my_run() // marks every voxel inside the bounding box whose value lies in [min, max]
  {    
    ImageStack is = MasterControl.get_is();
    RegularGrid3i vc = is.get_voxel_cube();
    BitCube bc = _seg.get_bc();    
    int min = _param._min;
    int max = _param._max;
    
    if(_monitor == true)
    {
      set_progress_attributes("Range Seg", _bb_min[2], _bb_max[2], _bb_min[2]); // progress runs over the z layers
    }
    
    bc.clear();
    for(int z=_bb_min[2]; z<=_bb_max[2]; z++)
    {
      for(int y=_bb_min[1]; y<=_bb_max[1]; y++)
      {
        for(int x=_bb_min[0]; x<=_bb_max[0]; x++)
        {          
          int value = vc.get(x, y, z);
          if(value >= min && value <= max)
          {
            bc.setXYZ(x,y,z, true);
          }
        }        
      }
      if(_monitor == true)
      {
        set_progress_val(z);
        _seg.new_data(true);
      }      
      // The stop request is checked only between layers, so layers already scanned stay marked.
      if(_stop_soon == true)
      {
        break; // aborted by user
      }
    }    
    
    if(_monitor == false)
    {
      _seg.new_data(true);
    }
  }
}
