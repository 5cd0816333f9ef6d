package main.seggen.connect;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import main.view3d.Viewport3d;

import misc.grid.utils.Line;
import misc.messages.Message;
import misc.messages.YObservable;

import renderer.Renderer3d;

/**
 * Renders the lines of connected parts.
 */
public class PartRenderer3d extends Renderer3d
  {
  /** The parts to render. */
  private ConnectedPart[] _parts;
  /** The points. */
  private final Shape3D _points_shp;
  /** Appearance for points. */
  private final Appearance _point_app;
  /** For coloring of points. */
  private final ColoringAttributes _ca_points = new ColoringAttributes();
  /** For size of points. */
  private final PointAttributes _pa_points = new PointAttributes();
  
  /**
   * Create a new renderer for lines of parts.
   * 
   * @param v3d the viewport to which we register as an 3d renderer.
   */
  public PartRenderer3d(Viewport3d v3d)
    {
    super(v3d, 1);
    
    //create shapes
    _points_shp = new Shape3D();
    // Java 3D requires capabilities to be set before the shape goes live. Geometry write is what
    // allows show_parts to replace the points later.
    _points_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    _points_shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

    //create appearances and set
    _point_app = create_point_appearance();
    _points_shp.setAppearance(_point_app);
    
    //add to scene graph
    _bg.addChild(_points_shp);
    }

  /**
   * The scene is built in the constructor and changed only through show_parts.
   */
  @Override
  public void create_scene(){}
  
  @Override
  public void update(YObservable sender, Message arg) {}
  
  /**
   * Set the parts to render.
   * 
   * @param parts
   *          the parts.
   */
  public void show_parts(ConnectedPart[] parts)
    {
    //set parts
    _parts = parts;
    
    //put geometry into scene graph
    PointArray pa = null;
    if(_parts != null && _parts.length > 0)
      {
      //calculate size
      int size = 0;
      for(int i = 0; i < _parts.length; ++i) size += _parts[i].get_lines().size();
      // Two points per line, one per end. For example, 3 parts of 10 lines give 60 points. Format
      // 1 means coordinates only.
      pa = new PointArray(size * 2, 1);
      
      //set values
      int idx = 0;
      for(int i = 0; i < _parts.length; ++i)
        for(Line l : _parts[i].get_lines())
          {
          pa.setCoordinate(idx + 0, new Point3f(l._start, l._y, l._z));
          pa.setCoordinate(idx + 1, new Point3f(l._end, l._y, l._z));
          idx += 2;
          }
      }
    
    // Null or no parts give null geometry, so nothing is drawn.
    _points_shp.setGeometry(pa);
    }

  /**
   * Creates an appearance for points.
   * 
   * @return an appearance.
   */
  private final Appearance create_point_appearance()
    {
    // The color is fixed here and not read from the settings.
    Color col = Color.PINK;
    Color3f col3f = new Color3f(col);

    Appearance ap = new Appearance();

    // color
    _ca_points.setColor(col3f);
    _ca_points.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
    ap.setCapability(11);
    
    //set attributes
    _pa_points.setPointSize(5.0f);
    _pa_points.setPointAntialiasingEnable(true);
    // These capabilities keep point size and antialiasing changeable after the appearance goes
    // live.
    _pa_points.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
    _pa_points.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
    ap.setCapability(19);
    
    //set to appearance
    ap.setColoringAttributes(_ca_points);
    ap.setPointAttributes(_pa_points);

    return ap;
    }
  }
