/*
 * Carries the inclusive voxel value interval for a range segmentation.
 */
package main.seggen;

public class SegGenRangeParam extends SegGenParam
{
  public int _min, _max;  
}
