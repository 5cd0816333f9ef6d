package main.seggen.connect.connectivity;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;

/**
 * Prototype for an analysis module. The instance held by the manager is only a template, and
 * instantiate must return a new object bound to the given PartStatistics.
 */
public abstract class StatisticComponent
{
  abstract public StatisticComponent instantiate(PartStatistics ps);
  abstract public StatisticComponentResultStructure get_result_structure();
  abstract public String get_module_name();
  abstract public void compute();
  /**
   * Constructor for a statistics computing extension module
   * 
   * @param part MUST BE A CLONE - initialized new for every analyzed part!
   */
  public StatisticComponent(PartStatistics part)
  {
    _part_stats = part;
  }
  
  // method can be overwritten to return a module-specific configuration window
  public JFrame get_config_frame(Point on_screen_position, Dimension frame_dimension)
  {
    return null;
  }
  public boolean needs_config_frame()
  {
    return false;
  }
  
  public StatisticComponentResult get_result()
  {
    // null until compute has run on this instance.
    return _res;
  }
  
  // name of the analysis module that will be registered
  protected String _module_name;
  
  // the analysis results - this needs to be filled in
  // by the analysis module run on a part
  protected StatisticComponentResult _res;
  
  // internal reference to the corresponding part statistics
  protected PartStatistics _part_stats;
}
