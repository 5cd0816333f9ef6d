package main.view3d;

import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.MasterControl;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/** This class implements a 3D preview of the position and focus of a light source.
 */
public class LightEditor3D
extends
  JPanel
implements
  YObserver
{

  /** The LightModel to display. May be null any time.
   */
  private LightModel _model;
  /** Viewer.
   */
  private Canvas3D _canvas3d;
  /** In the end, it's just a viewer.
   */
  private SimpleUniverse _simple_u;
  /** The scene's root
   */
  private TransformGroup _shifted_scene_root;
  /** Lightsource root
   */
  private BranchGroup _light;
  /** Influencing bounds of the light.
   */
  private BoundingSphere _bounds;
  /** TransformGroup containing the marker graphics showing the
   *  position of the light source.
   */
  private TransformGroup _position_marker;
  /** TransformGroup containing the marker graphics showing the
   *  focus point where the light is shed to (or from, if it's parallel).
   */
  private TransformGroup _focus_marker;


  /** Create a new LightEditor3D for the given LightModel.
   *  @param model LightModel to display in 3D.
   */
  public LightEditor3D(LightModel model)
  {
    // create_scene must run first: set_model uses _light, _shifted_scene_root and the markers it
    // builds. Its own update_light and update_markers return at once while _model is still null.
    create_scene();
    set_model(model);
    setLayout(new BorderLayout());
    add(_canvas3d);
    // Brings viewport rotation messages into update, so a tracing light follows the view.
    MasterControl.get_v3d()._transform_notifier.addObserver(this, "LightEditor3D()");
  }

  /** change the display LightModel to the given one, or
   *  null to display nothing.
   *  @param m LightModel to display.
   */
  public void set_model(LightModel m)
  {
    // Setting the same model again would otherwise add the observer twice.
    if (m==_model)
      return;
    if (_model!=null)
    {
      _model.deleteObserver(this);
      _light.detach();
      // _light stays null while no model is shown; update and the updaters return early on a null
      // model, so it is never used then.
      _light = null;
    }
    _model = m;
    if (_model!=null)
    {
      _model.addObserver(this, "added in LightEditor3D::set_model");
      update_light();
      update_markers();
    }
  }

  /** LightModel or v3d update method. Will update the 3D view.
   */
  public void update(YObservable o, Message m)
  {
    if (_model==null)
      return;
    // A type change needs a new Light node, since the node class depends on the type. It is
    // checked before the source, so it wins for any observable.
    if (m._type==LightModel.M_TYPE_CHANGED)
    {
      update_light();
    }
    else if (o==_model)
    {
      // Other model changes adjust the existing Light in place; this relies on make_mutable having
      // been applied to it.
      _model.set_light_state((Light) _light.getChild(0), get_focus_transform());
    }
    else if (m._type==Viewport3d.M_ROTATION_CHANGED)
    {
      _model.set_light_state((Light) _light.getChild(0), get_focus_transform());
    }
    // Markers are refreshed after every message that reaches here.
    update_markers();
  }


  /** return the matrix needed to interpret the data coordinates to simulate quasi
   *  physical light visualization.
   *  @return matrix for the light source.
   */
  private Transform3D get_focus_transform()
  {
    boolean is_tracing = _model.is_tracing();
    Viewport3d v3d = MasterControl.get_v3d();
    // Null when not tracing; callers must handle null or guard on is_tracing.
    return is_tracing?v3d.get_focus_transform(null):null;
  }

  /** map the internal light model to an app specific light representation.
   */
  private void update_light()
  {
    if (_model==null)
      return;
    Light l = _model.fiat_lux(get_focus_transform());
    // Capabilities must be set before the node becomes live, or set_light_state cannot change it
    // later.
    LightModel.make_mutable(l);
    // The radius of Double.MAX_VALUE from create_scene lets the light reach all geometry.
    l.setInfluencingBounds(_bounds);
    if (_light!=null)
      _light.detach();
    _light = new BranchGroup();
    // Without ALLOW_DETACH the next rebuild or set_model could not remove this group from the live
    // graph.
    _light.setCapability(BranchGroup.ALLOW_DETACH);
    _light.addChild(l);
    // Works on the live graph only because _shifted_scene_root has ALLOW_CHILDREN_EXTEND.
    _shifted_scene_root.addChild(_light);
  }

  /** update position of positon and focus markers.
   */
  private void update_markers()
  {
    if (_model==null)
      return;
    Transform3D t = new Transform3D();
    Vector3f position = new Vector3f(_model.get_position(new Point3f()));
    t.setTranslation(position);
    // Markers hang under root, not the shifted root, so they ignore the -0.5 z shift applied to
    // the central object.
    _position_marker.setTransform(t);

    Vector3f focus = new Vector3f(_model.get_focus(new Point3f()));
    // Only the focus follows the view while tracing; the position marker stays in untransformed
    // coordinates.
    if (_model.is_tracing())
      get_focus_transform().transform(focus);
    // setTranslation replaces only the translation part; t's rotation stays identity, so reusing t
    // is fine.
    t.setTranslation(focus);
    _focus_marker.setTransform(t);
  }

  /** create the scene and basically everything.
   */
  private void create_scene()
  {
    GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
    _canvas3d = new Canvas3D(config);
    _canvas3d.setMinimumSize(new Dimension(200, 200));
    _canvas3d.setPreferredSize(new Dimension(200, 200));
    _simple_u = new SimpleUniverse(_canvas3d);
    _simple_u.getViewingPlatform().setNominalViewingTransform();
    // A small front clip distance keeps the markers and sphere from being cut off when close to
    // the eye.
    _simple_u.getViewer().getView().setFrontClipDistance(0.001);
    BranchGroup root = new BranchGroup();
    _light = new BranchGroup();
    _light.setCapability(BranchGroup.ALLOW_DETACH);

    Transform3D shift_trans = new Transform3D();
    // Pushes the light and central object 0.5 units away from the nominal viewpoint.
    shift_trans.setTranslation(new Vector3d(0, 0, -0.5));
    _shifted_scene_root = new TransformGroup(shift_trans);
    // Children capabilities must be set before addBranchGraph makes the group live.
    _shifted_scene_root.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
    _shifted_scene_root.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    _bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), Double.MAX_VALUE);
    Node obj = create_central_object();
    _shifted_scene_root.addChild(obj);
    root.addChild(_shifted_scene_root);

    Appearance app = new Appearance();
    ColoringAttributes cat = new ColoringAttributes();
    cat.setColor(1f, 0f, 0f);
    app.setColoringAttributes(cat);
    _position_marker = new TransformGroup();
    _position_marker.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // The red sphere marks the position; 5 divisions keeps it cheap to render.
    _position_marker.addChild(new Sphere(0.02f, 0, 5, app));
    root.addChild(_position_marker);

    app = new Appearance();
    cat = new ColoringAttributes();
    cat.setColor(0f, 1f, 0f);
    app.setColoringAttributes(cat);
    _focus_marker = new TransformGroup();
    _focus_marker.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // The green sphere marks the focus.
    _focus_marker.addChild(new Sphere(0.02f, 0, 5, app));
    root.addChild(_focus_marker);


    update_light();
    update_markers();
    // After this the graph is live and no further capabilities can be set.
    _simple_u.addBranchGraph(root);

    Listener3D l3d = new Listener3D();
    _canvas3d.addMouseListener(l3d);
    _canvas3d.addMouseMotionListener(l3d);
    _canvas3d.addMouseWheelListener(l3d);
  }


  /** create the central object that represents the focus object.
   */
  private Node create_central_object()
  {
      BranchGroup bg = new BranchGroup();

      Appearance app = new Appearance();
      Material mat = new Material();
      mat.setAmbientColor(1.0f, 1.0f, 1.0f);
      mat.setSpecularColor(1.0f, 1.0f, 1.0f);
      mat.setDiffuseColor(0.8f, 0.8f, 0.8f);
      ColoringAttributes rend = new ColoringAttributes();
      PolygonAttributes papp = new PolygonAttributes();
      // Back faces get flipped normals, so the inner side seen through the 20% transparency is lit
      // as well.
      papp.setBackFaceNormalFlip(true);
      rend.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
      app.setColoringAttributes(rend);
      app.setMaterial(mat);
      TransparencyAttributes trap = new TransparencyAttributes();
      trap.setTransparency(0.2f);
      trap.setTransparencyMode(TransparencyAttributes.NICEST);
      app.setTransparencyAttributes(trap);
      app.setPolygonAttributes(papp);

      // to get smooth shading / shadows, the sphere needs to be
      // subdivided into more triangles than the standard setting
      // allows.
      Primitive sph = new Sphere(.75f, Sphere.GENERATE_NORMALS, 100);
      sph.setAppearance(app);
      bg.addChild(sph);

      return bg;
  }

  /** mouse handling: dragging moves the light's focus and position,
   *  the wheel changes the light's distance to the focus.
   */
  class Listener3D
  implements
    MouseListener,
    MouseMotionListener,
    MouseWheelListener
  {

    /**
     * Last mouse coordinates; set on press and after each drag, so every drag step uses a
     * per-event delta.
     */
    int x;
    int y;

    public void mouseDragged(MouseEvent e)
    {
      if (_model==null)
        return;
      Transform3D ftrans = get_focus_transform();
      Point3f foc = _model.get_focus_transformed(new Point3f(), ftrans);
      if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0)
      {
        Transform3D t3d = new Transform3D();
        t3d.rotX((y - e.getY()) * -0.03f);
        t3d.transform(foc);
        // rotY resets the whole matrix, so the X and Y rotations are applied as two separate
        // steps.
        t3d.rotY((x - e.getX()) * -0.03f);
        t3d.transform(foc);
        if (ftrans!=null)
        {
          // While tracing, the rotated focus is mapped back through the inverse focus transform
          // before being stored.
          ftrans.invert();
          ftrans.transform(foc);
        }
        _model.set_focus(foc);
      }
      if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0)
      {
        Point3f pos = _model.get_position(new Point3f());
        Transform3D t3d = new Transform3D();
        pos.sub(foc);
        t3d.rotX((y - e.getY()) * -0.03f);
        t3d.transform(pos);
        t3d.rotY((x - e.getX()) * -0.03f);
        t3d.transform(pos);
        pos.add(foc);
        _model.set_position(pos);
      }
      x = e.getX();
      y = e.getY();
    }

    public void mouseClicked(MouseEvent e){}

    public void mouseEntered(MouseEvent e){}

    public void mouseExited(MouseEvent e){}

    public void mousePressed(MouseEvent e)
    {
      x = e.getX();
      y = e.getY();
    }

    public void mouseReleased(MouseEvent e){}

    public void mouseWheelMoved(MouseWheelEvent e)
    {
      if (_model==null)
        return;
      Transform3D ftrans = get_focus_transform();
      Point3f foc = _model.get_focus_transformed(new Point3f(), ftrans);
      Point3f pos = _model.get_position(new Point3f());
      Transform3D t3d = new Transform3D();
      pos.sub(foc);
      // Scales the position-to-focus offset by 2^(-0.1 * notches): one notch gives about 0.933,
      // ten notches halve the distance. The direction is kept, and a zero offset stays zero.
      t3d.setScale(Math.pow(2.0, -0.1 * e.getWheelRotation()));
      t3d.transform(pos);
      pos.add(foc);
      _model.set_position(pos);
    }

    public void mouseMoved(MouseEvent e)
    {

    }

  }
}
