package main.seggen.atlas;

import java.io.File;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import loader.DICOMLoader;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;
import misc.transform.AffineTransformation;
import misc.transform.Transformation;

/**
 * Single holder of the atlas image stack and the transformation applied to segments. It observes
 * its own image stack to learn when loading ends.
 */
public final class Atlas extends YObservable implements YObserver
{
  public final static int M_ATLAS_LOADED = 
    Message.register_message("Atlas Loaded");
  
  public final static int M_ATLAS_TRANSFORMATION_SET = 
    Message.register_message("Atlas trans changed");

  private RegularGrid3i _vc;

  private ImageStack _atlas_is = null;

  private Transformation _transformation = new AffineTransformation();
  
  private static Atlas _instance = null;
  
  private int _voxel_value_range = 0;

  // just for displaying the "load atlas" string
  private String _candidate;

  private Atlas()
  {
    
  }
  
  public static Atlas get_instance()
  {
    if(_instance == null)
      _instance = new Atlas();
    
    return _instance;
  }
  
  /**
   * Loading runs asynchronously. get_is returns the new stack at once, while the voxel cube, value
   * range and transformation change only when update sees M_LOADING_END.
   */
  public void init_from_dir(String candidate)
  {
    _candidate = new String(candidate);
    
    // create other image stack
    _atlas_is = new ImageStack();
    _atlas_is.addObserver(this, "Atlas::init_from_dir");
    // then use the DICOMLoader
    // WARNING this call is non blocking
    DICOMLoader ddl = new DICOMLoader(_atlas_is, new File(candidate));
    _atlas_is.load(ddl);
  }

  public String get_dir()
  {
    return _candidate;
  }
  
  public ImageStack get_is()
  {
    return _atlas_is;
  }

  public RegularGrid3i get_voxel_cube()
  {
    return _vc;
  }

  /**
   * Every change notifies observers, including reset_trans and the scale set after loading.
   */
  public void set_trans(Transformation transformation)
  {
    _transformation = transformation;
    setChanged();
    notifyObservers(new Message(M_ATLAS_TRANSFORMATION_SET, null));
  }

  public Transformation get_trans()
  {
    return _transformation;
  }

  public void reset_trans()
  {
    Transformation t = new AffineTransformation();
    set_trans(t);
  }

  /**
   * Forward mapping: each source voxel is written to its rounded target. Targets no source reaches
   * stay clear. When sources collide the last one wins, and a false voxel can clear an earlier
   * true one.
   */
  public void transform_segment(Segment segment)
  {
    // we have to transform every voxel in the image of segment
    // finally we should update the BitCube of segment
    BitCube seg_cube = segment.get_bc();

    // The target cube takes the main image stack's dimensions, not the segment cube's.
    BitCube final_cube = new BitCube( MasterControl.get_is().get_dim_x(),
        MasterControl.get_is().get_dim_y(),
        MasterControl.get_is().get_dim_z() );

    for (int z = 0; z < seg_cube.get_dim_z(); z++)
      for (int y = 0; y < seg_cube.get_dim_y(); y++)
        for (int x = 0; x < seg_cube.get_dim_x(); x++)
        {
          // transform the three coordinates and round them
          Point3f result = _transformation.transform(x, y, z);
          // The cast truncates toward zero, so +0.5 rounds to nearest only for non-negative
          // values: 2.4 gives 2 and 2.6 gives 3, but -0.9 gives 0.
          int x_result = (int) (result.x + 0.5);
          int y_result = (int) (result.y + 0.5);
          int z_result = (int) (result.z + 0.5);

          // only keep voxels that land inside the target cube
          if (x_result >= 0 && x_result < final_cube.get_dim_x()
              && y_result >= 0 && y_result < final_cube.get_dim_y()
              && z_result >= 0 && z_result < final_cube.get_dim_z())
          {
            // copy the source voxel to its transformed position
            final_cube.setXYZ(x_result, y_result, z_result, 
                seg_cube.getXYZ(x, y, z));
          }
        }

    segment.set_bc(final_cube);
  }

  public int get_voxel_value_range()
  {
    return _voxel_value_range;
  }

  public void update(YObservable o, Message m)
  {
    // if an atlas has been successfully loaded
    if(m._type == ImageStack.M_LOADING_END)
    {
      // On a failed load, _vc, the value range and the transformation keep their previous values.
      // M_ATLAS_LOADED is still sent.
      if(m._obj != null)  // ugly -> null means error in ImageStack
      {
        // take the vc
        _vc = _atlas_is.get_voxel_cube();

        // take atlas voxel_value_range 
        _voxel_value_range = _atlas_is.get_voxel_value_range();
        
        // find scaling factors between images stacks of atlas and actual 
        // SegGen data 
        double y_scale = 
          _atlas_is.get_spacing_y() / MasterControl.get_is().get_spacing_y();
        // The ratio is atlas spacing over image spacing. Atlas spacing 2.0 against image spacing
        // 0.5 gives 4, so one atlas voxel step covers four image voxels.
        double x_scale = 
          _atlas_is.get_spacing_x() / MasterControl.get_is().get_spacing_x();
        double z_scale = 
          _atlas_is.get_spacing_z() / MasterControl.get_is().get_spacing_z();

        // set new transformation
        Transform3D t = new Transform3D();
        t.setScale(new Vector3d(x_scale, y_scale, z_scale));

        set_trans(new AffineTransformation(t));
      }

      setChanged();
      notifyObservers(new Message(M_ATLAS_LOADED, null));
    }
  }
}
