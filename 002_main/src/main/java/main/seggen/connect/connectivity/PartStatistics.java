/*
 * Computes per-part statistics for one connected part of a voxel grid. compute first scans the
 * part's voxel runs for minimum, maximum and mean. It then gives each statistic module a fresh
 * copy bound to this object, runs it and collects its result in module order. Modules read the
 * basic values through the getters, so those values must be set before the modules run.
 */
package main.seggen.connect.connectivity;

import java.util.List;

import main.seggen.connect.ConnectedPart;

import misc.grid.RegularGrid3i;
import misc.grid.utils.Line;

public class PartStatistics
{
  private RegularGrid3i _vc;
  private ConnectedPart _part;
  private StatisticComponent[] _sc_array;
  
  private int _min, _max;
  private double _mean;
  
  private StatisticComponentResult[] _sc_result_array = null;
  
  /**
   * The listed modules serve as prototypes; each is copied via instantiate, so this object owns
   * its own module instances.
   */
  public PartStatistics(RegularGrid3i vc, ConnectedPart part, 
      List<StatisticComponent> sc_list)
  {
    _vc = vc;
    _part = part;
    _sc_array = new StatisticComponent[sc_list.size()];
    int idx = 0;
    for (StatisticComponent sc : sc_list)
    {
      _sc_array[idx++] = sc.instantiate(this);
    }
  }
  
  public RegularGrid3i get_vc()
  {
    return _vc;
  }
  public ConnectedPart get_part()
  {
    return _part;
  }
  public int get_min()
  {
    return _min;
  }
  public int get_max()
  {
    return _max;
  }
  public double get_mean()
  {
    return _mean;
  }
  public StatisticComponentResult[] get_results()
  {
    return _sc_result_array;
  }
  
  public void compute()
  {
    // basic stats
    _min  = Integer.MAX_VALUE;
    _max  = Integer.MIN_VALUE;
    // Summed in a long so that large parts with high values do not overflow an int.
    long my_mean = 0;
    int value;
    for (Line l: _part.get_lines())
    {
      for (int x = l._start; x <= l._end; x++)
      {
        value = _vc.get(x, l._y, l._z);
        if (value < _min)
          _min = value;
        if (value > _max)
          _max = value;
        my_mean += value;
      }
    }
    _mean = (double) my_mean / _part.get_voxel_number();
    
    _sc_result_array = new StatisticComponentResult[ _sc_array.length ];
    for (int i = 0; i < _sc_array.length; i++)
    {
      // instantiate (reset)
      _sc_array[i] = _sc_array[i].instantiate( this );
      
      // compute
      _sc_array[i].compute();
      
      // record
      _sc_result_array[i] = _sc_array[i].get_result();
    }
  }
}
