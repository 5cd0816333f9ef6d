/*
 * Fills the segment's voxel cube with each voxel whose integer coordinates lie inside a basic
 * shape. It scans only the shape's rotated bounding box, clipped to the image stack's dimensions.
 * set_param must run before the thread starts, because my_run reads the shape from the stored
 * parameters.
 */
package main.seggen;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import main.MasterControl;
import main.SegChangeInfo;
import main.Segment;
import main.seggen.simplegeo.BasicShape;
import main.seggen.simplegeo.BasicShapeParam;

import misc.grid.BitCube;

import threads.SegmentingThread;

/**
 * Thread to compute the new Segment for the Simple Shape approach
 */
public class SegGenSimpleGeoThread extends SegmentingThread
{
  // will be set before start
  BasicShapeParam _param;

  public Matrix3d _m;

  private BasicShape _shape;

  public SegGenSimpleGeoThread(Segment seg, boolean monitor)
  {
    super(seg, monitor);
  }

  public void set_param(BasicShapeParam param)
  {
    super.set_param(param);
    _param = param;
  }

  /**
   * If _restart turns true during a scan, the partial cube is still finalised and announced, and
   * then the whole pass runs again on a cleared cube.
   */
  public void my_run()
  {
    do
    {
      _restart = false;
      BitCube bc = _seg.get_bc();
      // old BitCube is reused 
      bc.clear();

      _shape = _param._shape;
      _shape.calculate_param();

      // bounding box of shape to optimize the segmentation
      Point3d bb_min = new Point3d();
      Point3d bb_max = new Point3d();

      _shape.get_rotated_bounding_box(bb_min, bb_max);
      Point3i bb_min_i = new Point3i();
      Point3i bb_max_i = new Point3i();

      // now check if bb_min_i,bb_max_i is in the correct range
      bb_min_i.x = (int) bb_min.x;
      // The cast truncates toward zero, so -3.2 becomes -3 and is then clamped to 0.
      if (bb_min_i.x < 0)
        bb_min_i.x = 0;
      bb_min_i.y = (int) bb_min.y;
      if (bb_min_i.y < 0)
        bb_min_i.y = 0;
      bb_min_i.z = (int) bb_min.z;
      if (bb_min_i.z < 0)
        bb_min_i.z = 0;

      // The +1 makes the exclusive bound cover the truncated maximum: 12.7 gives 13, so x = 12 is
      // still tested; the bound is capped at the stack size.
      bb_max_i.x = (int) bb_max.x + 1;
      if (bb_max_i.x > MasterControl.get_is().get_dim_x())
        bb_max_i.x = MasterControl.get_is().get_dim_x();
      bb_max_i.y = (int) bb_max.y + 1;
      if (bb_max_i.y > MasterControl.get_is().get_dim_y())
        bb_max_i.y = MasterControl.get_is().get_dim_y();
      bb_max_i.z = (int) bb_max.z + 1;
      if (bb_max_i.z > MasterControl.get_is().get_dim_z())
        bb_max_i.z = MasterControl.get_is().get_dim_z();

      // _restart is checked only here, so a restart request lets the current z slice finish first.
      for (int z = bb_min_i.z; z < bb_max_i.z && !_restart; z++)
        for (int y = bb_min_i.y; y < bb_max_i.y; y++)
          for (int x = bb_min_i.x; x < bb_max_i.x; x++)
          {
            Point3d p = new Point3d(x, y, z);
            if (_shape.contains(p))
              bc.setXYZ(x, y, z, true);
          }
      
      bc.calc_bb();
      
      // inform new segment
      _seg.new_data(new SegChangeInfo(SegChangeInfo.BASIC_SHAPE, null), false);
    } while (_restart);
  }
}
