/*
 * Reports the minimum, maximum and mean already computed by PartStatistics as a module result,
 * without scanning voxels itself. Its columns declare Integer, Integer and Double types, matching
 * the autoboxed values it stores.
 */
package main.seggen.connect.connectivity.components;

import main.seggen.connect.connectivity.Column;
import main.seggen.connect.connectivity.PartStatistics;
import main.seggen.connect.connectivity.StatisticComponent;
import main.seggen.connect.connectivity.StatisticComponentResult;
import main.seggen.connect.connectivity.StatisticComponentResultStructure;

public class MinMaxMeanComponent extends StatisticComponent
{
  public static final String MOD_NAME = "MinMaxMean";
  
  public static final String MIN_ID = "Min";
  public static final String MIN_DESCR = "Minimum (scaled) intensity value";
  public static final String MAX_ID = "Max";
  public static final String MAX_DESCR = "Maximum (scaled) intensity value";
  public static final String MEAN_ID = "Mean";
  public static final String MEAN_DESCR = "Mean (scaled) intensity value";
  
  public final static StatisticComponentResultStructure RESULT_STRUCT =
      new StatisticComponentResultStructure();
  
  // ordering in output also depends on ordering defined here
  static
  {
    // Min and Max are stored as Integer and Mean as Double, so code that casts these values must
    // use the matching types.
    RESULT_STRUCT.add_column(new Column(MIN_ID, MIN_DESCR, Integer.class));
    RESULT_STRUCT.add_column(new Column(MAX_ID, MAX_DESCR, Integer.class));
    RESULT_STRUCT.add_column(new Column(MEAN_ID, MEAN_DESCR, Double.class));
  }
  
  public MinMaxMeanComponent(PartStatistics part_stats)
  {
    super(part_stats);
  }

  /**
   * This module carries no settings, so a copy only needs the new part statistics.
   */
  @Override public StatisticComponent instantiate(PartStatistics ps)
  {
    return new MinMaxMeanComponent(ps);
  }
  
  @Override public StatisticComponentResultStructure get_result_structure()
  {
    return RESULT_STRUCT;
  }

  @Override public String get_module_name()
  {
    return MOD_NAME;
  }
  
  /**
   * Reads values that PartStatistics.compute sets before it runs any module; a fresh result object
   * is made on each run.
   */
  @Override public void compute()
  {
    _res = new StatisticComponentResult(get_result_structure());
    _res.add_value(MIN_ID, _part_stats.get_min());
    _res.add_value(MAX_ID, _part_stats.get_max());
    _res.add_value(MEAN_ID, _part_stats.get_mean());
  }
  
}
