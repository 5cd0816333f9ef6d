/*
 * Turns the seeds and variance into an inclusive value interval, and carries the other region grow
 * settings copied from the GUI options.
 */
package main.seggen;

import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.Voxel;
import misc.grid.RegularGrid3i;

public class SegGenRegionGrowParam extends SegGenParam
{  
  public double _variance;
  public boolean _use_roi;
  public boolean _use_old_code;
  public int _min, _max;  
  public int[] _value_mapping;
  public LinkedList<Segment> _block_list;
  
  public void calc_value_range() // calculates min/max by using current image stack, variance and current seed(s) 
  {
    ImageStack is = MasterControl.get_is();    
    RegularGrid3i vc = is.get_voxel_cube();
    double seed_value = 0d; 
    int seed_count = 0;
    LinkedList<Voxel> seeds = is.get_seeds(); 
    Iterator<Voxel> vi = seeds.iterator();
    Voxel seed; 
    while(vi.hasNext())
    {
      seed = vi.next();
      if(_aabb.is_inside(seed))
      {              
        seed_value += _value_mapping[vc.get(seed._x, seed._y, seed._z)];
        seed_count++;
      }      
    }        
    // For example, mapped seed values 100 and 120 give a mean of 110, and variance 0.1 in ROI mode
    // gives ±12.8, so _min is 97 and _max is 123. If no seed lies inside the box, 0.0/0 yields NaN
    // and Math.round turns both bounds into 0.
    seed_value /= seed_count; // mean over the seeds inside the bounding box
    int total_max;
    if(_use_roi == true) // pure visual mode enabled?
    {
      total_max = 128;
    }
    else
    {
      total_max = is.get_voxel_value_range()/2;    
    }    
    _min = (int)Math.round(seed_value-_variance*total_max);
    _max = (int)Math.round(seed_value+_variance*total_max);    
  }
}
