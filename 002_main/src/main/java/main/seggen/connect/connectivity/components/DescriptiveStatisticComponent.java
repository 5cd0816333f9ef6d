/*
 * Computes the variance and standard deviation of the voxel values in one part, using the mean
 * that PartStatistics has already computed. It reads values from the voxel cube held by
 * MasterControl and stores both numbers under the column names in RESULT_STRUCT.
 */
package main.seggen.connect.connectivity.components;

import main.MasterControl;
import main.seggen.connect.ConnectedPart;
import main.seggen.connect.connectivity.Column;
import main.seggen.connect.connectivity.PartStatistics;
import main.seggen.connect.connectivity.StatisticComponent;
import main.seggen.connect.connectivity.StatisticComponentResult;
import main.seggen.connect.connectivity.StatisticComponentResultStructure;

import misc.grid.RegularGrid3i;
import misc.grid.utils.Line;

public class DescriptiveStatisticComponent extends StatisticComponent
{
  public static final String MOD_NAME = "DecriptiveStatistics";
  public static final String STANDARD_DEVIATION_ID = "Standard Deviation";
  public static final String STANDARD_DEVIATION_DESCR = "Standard Deviation";
  public static final String VARIANCE_ID = "Variance";
  public static final String VARIANCE_DESCR = "Variance";
  
  public final static StatisticComponentResultStructure RESULT_STRUCT =
      new StatisticComponentResultStructure();
  
  // ordering in output also depends on ordering defined here
  static
  {
    RESULT_STRUCT.add_column(new Column(STANDARD_DEVIATION_ID,
        STANDARD_DEVIATION_DESCR, Double.class));
    RESULT_STRUCT.add_column(new Column(VARIANCE_ID,
        VARIANCE_DESCR, Double.class));
  }
  
  
  public DescriptiveStatisticComponent(PartStatistics part_stats)
  {
    super(part_stats);
  }

  /**
   * Returns a new copy bound to the given part statistics, which PartStatistics.compute needs
   * before each run.
   */
  @Override public StatisticComponent instantiate(PartStatistics ps)
  {
    return new DescriptiveStatisticComponent(ps);
  }

  @Override public StatisticComponentResultStructure get_result_structure()
  {
    return RESULT_STRUCT;
  }

  @Override public void compute()
  {
    RegularGrid3i _vc = MasterControl.get_is().get_voxel_cube();
    // Valid only after PartStatistics.compute has filled in the mean, which it does before running
    // any module.
    double mean = _part_stats.get_mean();
    double variance = 0, standard_deviation = 0;
    int v;
    ConnectedPart part = _part_stats.get_part();
    /** 
     * Calculation of variance and standard deviation
     * 
     * Iterate through all voxels contained within the
     * given connected part and calculate its variance.
     */
    for (Line l : part.get_lines())
    {
      for (int x = l._start; x <= l._end; x++)
      {
        v = _vc.get(x, l._y, l._z);
        variance += (v-mean)*(v-mean);
      }
    }
    // Divides by the voxel count, giving the population variance: values 2 and 4 with mean 3 give
    // (1+1)/2 = 1, and a standard deviation of 1.
    variance = variance / part.get_voxel_number();
    
    // standard deviation is the squareroot of the variance
    standard_deviation = Math.sqrt(variance);
    
    // A new result object is made on each run, so results from earlier parts are not overwritten.
    _res = new StatisticComponentResult(get_result_structure());
    _res.add_value(STANDARD_DEVIATION_ID, standard_deviation);
    _res.add_value(VARIANCE_ID, variance);
  }

  @Override public String get_module_name()
  {
    return MOD_NAME;
  }
  
}
