/*
 * Base for a per-voxel callback bound to a statistic module; process returns a boolean for each
 * voxel.
 */
package main.seggen.connect.connectivity;

import misc.Voxel;

public abstract class ReactionProcessor
{
  protected StatisticComponent _component;
  
  public ReactionProcessor(StatisticComponent component)
  {
    _component = component;
  }
  
  public abstract boolean process(Voxel n);
}
