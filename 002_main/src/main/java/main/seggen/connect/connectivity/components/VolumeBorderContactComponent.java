/*
 * Copies the part's volume-border contact flag into a module result as the string true or false;
 * it does no voxel scanning and keeps no settings.
 */
package main.seggen.connect.connectivity.components;

import main.seggen.connect.connectivity.Column;
import main.seggen.connect.connectivity.PartStatistics;
import main.seggen.connect.connectivity.StatisticComponent;
import main.seggen.connect.connectivity.StatisticComponentResult;
import main.seggen.connect.connectivity.StatisticComponentResultStructure;

public class VolumeBorderContactComponent extends StatisticComponent
{
  public static final String MOD_NAME = "VolumeBorderContactComponent";

  public static final String VOLUME_BORDER_CONTACT_ID = "VolCon";
  public static final String VOLUME_BORDER_CONTACT_DESCR =
    "True if the connected part touches the volume border";
  
  public final static StatisticComponentResultStructure RESULT_STRUCT =
      new StatisticComponentResultStructure();
  
  // ordering in output also depends on ordering defined here
  static
  {
    // A single String column, because the flag is stored as text.
    RESULT_STRUCT.add_column(new Column(VOLUME_BORDER_CONTACT_ID,
        VOLUME_BORDER_CONTACT_DESCR, String.class));
  }
 
  
  public VolumeBorderContactComponent(PartStatistics part_stats)
  {
    super(part_stats);
  } 
  
  /**
   * Only the part statistics change between copies, so a plain new object is enough.
   */
  @Override public StatisticComponent instantiate(PartStatistics ps)
  {
    return new VolumeBorderContactComponent(ps);
  }
  
  @Override public StatisticComponentResultStructure get_result_structure()
  {
    return RESULT_STRUCT;
  }

  @Override public String get_module_name()
  {
    return MOD_NAME;
  }
  
  @Override public void compute()
  {
    // A fresh result is made on each run; the flag comes from the ConnectedPart held by
    // PartStatistics.
    _res = new StatisticComponentResult(get_result_structure());
    _res.add_value(VOLUME_BORDER_CONTACT_ID,
        Boolean.toString(_part_stats.get_part().get_volume_border_contact()));
  }
}
