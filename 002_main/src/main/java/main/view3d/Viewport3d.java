package main.view3d;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Light;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.ViewFactory;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import renderer.Renderer3d;
import renderer.SegRenderer3d;
import renderer.Tex2Renderer3d;
import renderer.Tex3Renderer3d;

import settings.Settings;
import settings.SettingsListener;

/** The 3D view. Subclasses supply the canvas (init_canvas_and_panel).
 *  <p>
 *  Scene graph: zoom (uniform scale) holds the lights ("light coordinates") and two scenes.
 *  Scene 1 sits below the mouse rotation and "scale and move 1", which takes voxel coordinates
 *  to a centred box of size 1 in mm proportions. Scene 2 is not rotated: "scale and move 2"
 *  takes a cube of the volume diagonal (in mm) to the same size, for view aligned slices whose
 *  texture coordinates follow the rotation (Tex3Cube). Renderers add their branch group to one
 *  of the scenes.
 *  <p>
 *  Left drag rotates, the wheel zooms, the popup menu switches the volume renderers.
 */
public abstract class Viewport3d
extends
  JPanel
implements
  YObserver,
  SettingsListener
{

  /** Background colour of the view. (Not "bg color": Tex2Renderer3d listens to this class and
   *  compares option names by identity.)
   */
  public static final String OPT_BG_COLOR = Settings.register_color_opt(Viewport3d.class, "background color", "Background colour of the 3D view.", Color.black);

  /** Stereo rendering, read when the canvas is created.
   */
  public static final String OPT_STEREO = Settings.register_bool_opt(Viewport3d.class, "stereo", "Use stereo rendering if the hardware offers it (read at start).", false);

  /** msg: the mouse rotation changed (sent by _transform_notifier).
   */
  public static final int M_ROTATION_CHANGED = Message.register_message("V3D rotation changed");

  /** Sends the view's transform changes.
   */
  public static class TransformNotifier
  extends
    YObservable
  {
    void send(int type)
    {
      setChanged();
      notifyObservers(new Message(type, null));
    }
  }

  public final TransformNotifier _transform_notifier = new TransformNotifier();

  /** The canvas; set by init_canvas_and_panel.
   */
  protected Canvas3D _canvas3d;

  private final SimpleUniverse _su;
  private final Background _background;
  private final TransformGroup _tg_zoom, _tg_mouse_rotate, _tg_scale_and_move_1, _tg_scale_and_move_2;
  private final BranchGroup _scene_1, _scene_2, _light_group;
  private final BoundingSphere _bounds = new BoundingSphere(new Point3d(), Double.MAX_VALUE);

  private final LinkedList<Renderer3d> _renderers = new LinkedList<Renderer3d>();
  private final Tex2Renderer3d _tex2_renderer;
  private final Tex3Renderer3d _tex3_renderer;
  private final SegRenderer3d _seg_renderer;

  /** Scene nodes of the lights, by model.
   */
  private final HashMap<LightModel, LightNode> _light_nodes = new HashMap<LightModel, LightNode>();

  private boolean _full_screen = false;
  private int _mouse_x, _mouse_y;

  /** create the canvas, the scene, the volume and segment renderers and the lights.
   */
  public Viewport3d()
  {
    setLayout(new BorderLayout());
    init_canvas_and_panel();

    _su = new SimpleUniverse(_canvas3d);
    _su.getViewingPlatform().setNominalViewingTransform();
    View view = _su.getViewer().getView();
    view.setFrontClipDistance(0.01);
    view.setBackClipDistance(100.0);
    // Transparent slices are drawn back to front.
    view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);

    BranchGroup root = new BranchGroup();
    _background = new Background(new Color3f(Settings.get_color_option(Viewport3d.class, OPT_BG_COLOR)));
    _background.setApplicationBounds(_bounds);
    _background.setCapability(Background.ALLOW_COLOR_WRITE);
    root.addChild(_background);

    _tg_zoom = new_tg();
    _tg_mouse_rotate = new_tg();
    _tg_scale_and_move_1 = new_tg();
    _tg_scale_and_move_2 = new_tg();
    _scene_1 = new_group();
    _scene_2 = new_group();
    _light_group = new_group();
    root.addChild(_tg_zoom);
    _tg_zoom.addChild(_light_group);
    _tg_zoom.addChild(_tg_mouse_rotate);
    _tg_mouse_rotate.addChild(_tg_scale_and_move_1);
    _tg_scale_and_move_1.addChild(_scene_1);
    _tg_zoom.addChild(_tg_scale_and_move_2);
    _tg_scale_and_move_2.addChild(_scene_2);
    reset_rotation();
    update_scale_and_move();
    _su.addBranchGraph(root);

    ImageStack is = MasterControl.get_is();
    _tex2_renderer = new Tex2Renderer3d(is, this);
    add_renderer(_tex2_renderer);
    _tex3_renderer = new Tex3Renderer3d(is, this);
    _seg_renderer = new SegRenderer3d(is, this);
    add_renderer(_seg_renderer);

    LightSettings lights = ViewFactory.get_instance().get_lights();
    for (LightModel m : lights.values())
      add_light(m);
    lights.addObserver(this, "Viewport3d()");

    is.addObserver(this, "Viewport3d()");
    Settings.register_class_listener(Viewport3d.class, this);
    init_mouse();
  }

  /** create the canvas, assign _canvas3d and add it at BorderLayout.CENTER.
   */
  protected abstract void init_canvas_and_panel();

  private static TransformGroup new_tg()
  {
    TransformGroup tg = new TransformGroup();
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    return tg;
  }

  private static BranchGroup new_group()
  {
    BranchGroup bg = new BranchGroup();
    bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    return bg;
  }

  ////////////////////////////////////////////////////////////////
  // scenes and renderers
  ////////////////////////////////////////////////////////////////

  /** @param scene_id 1 (voxel coordinates, rotated) or 2 (view aligned, mm).
   *  @return the group renderers of that scene add their branch groups to.
   */
  public BranchGroup get_scene(int scene_id)
  {
    return scene_id == 2 ? _scene_2 : _scene_1;
  }

  /** keep the renderer and show it.
   */
  public void add_renderer(Renderer3d r)
  {
    synchronized (_renderers)
    {
      if (!_renderers.contains(r))
        _renderers.add(r);
    }
    r.set_visible(true);
  }

  /** hide the renderer and drop it.
   */
  public void rem_renderer(Renderer3d r)
  {
    synchronized (_renderers)
    {
      _renderers.remove(r);
    }
    r.set_visible(false);
  }

  public Tex2Renderer3d get_tex2_renderer()
  {
    return _tex2_renderer;
  }

  public Tex3Renderer3d get_tex3_renderer()
  {
    return _tex3_renderer;
  }

  public Canvas3D get_canvas3d()
  {
    return _canvas3d;
  }

  public boolean get_stereo_available()
  {
    return _canvas3d.getStereoAvailable();
  }

  ////////////////////////////////////////////////////////////////
  // transforms
  ////////////////////////////////////////////////////////////////

  /** The volume seen from the first slice: voxel y downwards, z into the screen.
   */
  private void reset_rotation()
  {
    Transform3D t = new Transform3D();
    t.rotX(Math.PI);
    _tg_mouse_rotate.setTransform(t);
  }

  /** set the scale and move transforms for the current volume size and spacing.
   */
  private void update_scale_and_move()
  {
    ImageStack is = MasterControl.get_is();
    double sx = spacing(is.get_spacing_x());
    double sy = spacing(is.get_spacing_y());
    double sz = spacing(is.get_spacing_z());
    double ex = is.get_dim_x() * sx;
    double ey = is.get_dim_y() * sy;
    double ez = is.get_dim_z() * sz;
    double s = 1.0 / Math.max(Math.max(ex, ey), ez);

    Transform3D t1 = new Transform3D();
    t1.setScale(new Vector3d(s * sx, s * sy, s * sz));
    t1.setTranslation(new Vector3d(-s * ex / 2, -s * ey / 2, -s * ez / 2));
    _tg_scale_and_move_1.setTransform(t1);

    double dl = Math.sqrt(ex * ex + ey * ey + ez * ez);
    Transform3D t2 = new Transform3D();
    t2.setScale(s);
    t2.setTranslation(new Vector3d(-s * dl / 2, -s * dl / 2, -s * dl / 2));
    _tg_scale_and_move_2.setTransform(t2);
  }

  /** A spacing that is not set yet counts as 1.
   */
  private static double spacing(double s)
  {
    return s > 0 ? s : 1.0;
  }

  public TransformGroup get_mouse_rotate()
  {
    return _tg_mouse_rotate;
  }

  /** @param t transform to fill, or null for a new one.
   *  @return voxel coordinates to light coordinates (mouse rotation * scale and move 1).
   */
  public Transform3D get_data_to_light_transform(Transform3D t)
  {
    if (t == null)
      t = new Transform3D();
    Transform3D sam = new Transform3D();
    _tg_mouse_rotate.getTransform(t);
    _tg_scale_and_move_1.getTransform(sam);
    t.mul(sam);
    return t;
  }

  /** @param t transform to fill, or null for a new one.
   *  @return data coordinates to light coordinates (the mouse rotation); a tracing light's
   *  focus is moved by it.
   */
  public Transform3D get_focus_transform(Transform3D t)
  {
    if (t == null)
      t = new Transform3D();
    _tg_mouse_rotate.getTransform(t);
    return t;
  }

  /** @param t transform to fill, or null for a new one.
   *  @return voxel coordinates to data coordinates (scale and move 1).
   */
  public Transform3D get_data_transform(Transform3D t)
  {
    if (t == null)
      t = new Transform3D();
    _tg_scale_and_move_1.getTransform(t);
    return t;
  }

  /** @param t gets the transform of the view platform (the camera).
   */
  public void get_view_transform(Transform3D t)
  {
    _su.getViewingPlatform().getViewPlatformTransform().getTransform(t);
  }

  public void set_view_transform(Transform3D t)
  {
    _su.getViewingPlatform().getViewPlatformTransform().setTransform(t);
  }

  /** @param t gets the whole transform of scene 1: zoom * mouse rotation * scale and move 1.
   */
  public void get_world_transform(Transform3D t)
  {
    Transform3D r = get_data_to_light_transform(null);
    _tg_zoom.getTransform(t);
    t.mul(r);
  }

  /** set zoom and mouse rotation so that scene 1 gets the whole transform t (as given by
   *  get_world_transform for the same volume).
   */
  public void set_world_transform(Transform3D t)
  {
    Transform3D sam = new Transform3D();
    _tg_scale_and_move_1.getTransform(sam);
    sam.invert();
    Transform3D zr = new Transform3D(t);
    zr.mul(sam);
    Matrix3d rot = new Matrix3d();
    Vector3d trans = new Vector3d();
    double scale = zr.get(rot, trans);
    _tg_zoom.setTransform(new Transform3D(new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1), trans, scale));
    _tg_mouse_rotate.setTransform(new Transform3D(rot, new Vector3d(), 1.0));
    rotation_changed();
  }

  public void get_zoom_transform(Transform3D t)
  {
    _tg_zoom.getTransform(t);
  }

  public void get_scale_and_move_1_transform(Transform3D t)
  {
    _tg_scale_and_move_1.getTransform(t);
  }

  private void rotation_changed()
  {
    update_tracing_lights();
    _transform_notifier.send(M_ROTATION_CHANGED);
  }

  ////////////////////////////////////////////////////////////////
  // mouse, popup, full screen
  ////////////////////////////////////////////////////////////////

  private void init_mouse()
  {
    final JPopupMenu popup = build_popup();
    MouseAdapter ma = new MouseAdapter() {
      public void mousePressed(MouseEvent e)
      {
        _mouse_x = e.getX();
        _mouse_y = e.getY();
        if (e.isPopupTrigger())
          popup.show(e.getComponent(), e.getX(), e.getY());
      }

      public void mouseReleased(MouseEvent e)
      {
        if (e.isPopupTrigger())
          popup.show(e.getComponent(), e.getX(), e.getY());
      }

      public void mouseDragged(MouseEvent e)
      {
        if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)
          rotate(e.getX() - _mouse_x, e.getY() - _mouse_y);
        _mouse_x = e.getX();
        _mouse_y = e.getY();
      }

      public void mouseWheelMoved(MouseWheelEvent e)
      {
        zoom(Math.pow(1.1, -e.getWheelRotation()));
      }
    };
    _canvas3d.addMouseListener(ma);
    _canvas3d.addMouseMotionListener(ma);
    _canvas3d.addMouseWheelListener(ma);
  }

  /** turn the volume about the screen axes, 0.01 rad per pixel.
   */
  private void rotate(int dx, int dy)
  {
    Transform3D r = new Transform3D();
    Transform3D step = new Transform3D();
    _tg_mouse_rotate.getTransform(r);
    step.rotX(dy * 0.01);
    r.mul(step, r);
    step.rotY(dx * 0.01);
    r.mul(step, r);
    _tg_mouse_rotate.setTransform(r);
    rotation_changed();
  }

  /** scale the view by factor.
   */
  private void zoom(double factor)
  {
    Transform3D t = new Transform3D();
    _tg_zoom.getTransform(t);
    Transform3D s = new Transform3D();
    s.setScale(factor);
    t.mul(s, t);
    _tg_zoom.setTransform(t);
  }

  private JPopupMenu build_popup()
  {
    final JPopupMenu popup = new JPopupMenu();
    final JCheckBoxMenuItem[] items = {
      new JCheckBoxMenuItem("Active slice"),
      new JCheckBoxMenuItem("Orthogonal slices"),
      new JCheckBoxMenuItem("Slice stacks (2D textures)"),
      new JCheckBoxMenuItem("Volume (3D texture)"),
      new JCheckBoxMenuItem("Shaded volume"),
    };
    final Class<?>[] classes = { Tex2Renderer3d.class, Tex2Renderer3d.class, Tex2Renderer3d.class,
                                 Tex3Renderer3d.class, Tex3Renderer3d.class };
    final String[] opts = { Tex2Renderer3d.OPT_RENDER_PLANE, Tex2Renderer3d.OPT_RENDER_ORTHO,
                            Tex2Renderer3d.OPT_RENDER_BG, Tex3Renderer3d.OPT_RENDER_BG,
                            Tex3Renderer3d.OPT_RENDER_SHADED };
    final Object[] owners = { _tex2_renderer, _tex2_renderer, _tex2_renderer, _tex3_renderer, _tex3_renderer };
    for (int i = 0; i < items.length; i++)
    {
      final int k = i;
      items[i].addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          Settings.set_class_bool_option(classes[k], opts[k], items[k].isSelected());
        }
      });
      popup.add(items[i]);
      if (i == 2)
        popup.addSeparator();
    }
    popup.addSeparator();
    JMenuItem jmi_reset = new JMenuItem("Reset view");
    jmi_reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        _tg_zoom.setTransform(new Transform3D());
        reset_rotation();
        rotation_changed();
      }
    });
    popup.add(jmi_reset);
    JMenuItem jmi_export = new JMenuItem("Export segment surfaces ...");
    jmi_export.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        _seg_renderer.export_dialog(Viewport3d.this);
      }
    });
    popup.add(jmi_export);
    JMenuItem jmi_full = new JMenuItem("Full screen (Escape returns)");
    jmi_full.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        set_full_screen(true);
      }
    });
    popup.add(jmi_full);

    // The items show the current options whenever the menu opens.
    popup.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
      public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e)
      {
        for (int i = 0; i < items.length; i++)
          items[i].setSelected(Settings.get_bool_option(owners[i], opts[i]));
      }
      public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {}
      public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {}
    });
    return popup;
  }

  /** show the view alone on the screen (MainWindow.set_fullscreen; Escape returns), or note
   *  that it left the full screen. MainWindow calls this with false while it moves the view
   *  back, so false does not call the window again.
   */
  public void set_full_screen(boolean on)
  {
    if (on == _full_screen)
      return;
    _full_screen = on;
    if (on)
    {
      MasterControl.get_window().set_fullscreen(true);
      _canvas3d.requestFocus();
    }
  }

  ////////////////////////////////////////////////////////////////
  // lights
  ////////////////////////////////////////////////////////////////

  /** The scene part of one light: the Java3D light and a marker at its position.
   */
  private final class LightNode
  {
    final LightModel _model;
    final BranchGroup _group = new BranchGroup();
    final TransformGroup _marker_tg = new_tg();
    final RenderingAttributes _marker_ra = new RenderingAttributes();
    final ColoringAttributes _marker_ca = new ColoringAttributes();
    BranchGroup _light_bg;
    Light _light;

    LightNode(LightModel m)
    {
      _model = m;
      _group.setCapability(BranchGroup.ALLOW_DETACH);
      _group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      _group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      _marker_ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
      _marker_ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
      Appearance ap = new Appearance();
      ap.setRenderingAttributes(_marker_ra);
      ap.setColoringAttributes(_marker_ca);
      _marker_tg.addChild(new Sphere(0.02f, 0, 8, ap));
      _group.addChild(_marker_tg);
      make_light();
      update_marker();
    }

    Transform3D focus_t()
    {
      return _model.is_tracing() ? get_focus_transform(null) : null;
    }

    void make_light()
    {
      if (_light_bg != null)
        _light_bg.detach();
      _light = _model.fiat_lux(focus_t());
      LightModel.make_mutable(_light);
      _light.setInfluencingBounds(_bounds);
      _light_bg = new BranchGroup();
      _light_bg.setCapability(BranchGroup.ALLOW_DETACH);
      _light_bg.addChild(_light);
      _group.addChild(_light_bg);
    }

    void update_state()
    {
      _model.set_light_state(_light, focus_t());
      update_marker();
    }

    void update_marker()
    {
      Transform3D t = new Transform3D();
      t.setTranslation(new Vector3f(_model.get_position(new Point3f())));
      _marker_tg.setTransform(t);
      _marker_ca.setColor(_model.get_color());
      _marker_ra.setVisible(_model.is_marker_shown());
    }
  }

  private void add_light(LightModel m)
  {
    LightNode n = new LightNode(m);
    synchronized (_light_nodes)
    {
      _light_nodes.put(m, n);
    }
    _light_group.addChild(n._group);
    m.addObserver(this, "Viewport3d()");
    _tex3_renderer.update_lights();
  }

  private void rem_light(LightModel m)
  {
    LightNode n;
    synchronized (_light_nodes)
    {
      n = _light_nodes.remove(m);
    }
    if (n != null)
    {
      m.deleteObserver(this);
      n._group.detach();
      _tex3_renderer.update_lights();
    }
  }

  private LightNode[] get_light_nodes()
  {
    synchronized (_light_nodes)
    {
      return _light_nodes.values().toArray(new LightNode[_light_nodes.size()]);
    }
  }

  private void update_tracing_lights()
  {
    for (LightNode n : get_light_nodes())
      if (n._model.is_tracing())
        n.update_state();
  }

  /** @return the switched on lights as a chain, for the offline renderer (null if none).
   */
  public Shader get_shader_chain()
  {
    Shader chain = null;
    for (LightNode n : get_light_nodes())
      if (n._model.is_enabled())
        chain = n._model.get_shader(n.focus_t(), chain);
    return chain;
  }

  ////////////////////////////////////////////////////////////////
  // messages and settings
  ////////////////////////////////////////////////////////////////

  public void update(YObservable o, Message m)
  {
    if (m._type == LightSettings.M_LIGHT_ADDED)
    {
      add_light((LightModel) m._obj);
    }
    else if (m._type == LightSettings.M_LIGHT_REMOVED)
    {
      rem_light((LightModel) m._obj);
    }
    else if (m._type == LightSettings.M_LIGHTS_CLEARED)
    {
      for (LightNode n : get_light_nodes())
        rem_light(n._model);
    }
    else if (o instanceof LightModel)
    {
      LightNode n;
      synchronized (_light_nodes)
      {
        n = _light_nodes.get(o);
      }
      if (n == null)
        return;
      if (m._type == LightModel.M_TYPE_CHANGED)
      {
        n.make_light();
        n.update_marker();
      }
      else
        n.update_state();
      _tex3_renderer.update_lights();
    }
    else if (m._type == ImageStack.M_VC_SET || m._type == ImageStack.M_VC_SPACING_CHANGED
             || m._type == ImageStack.M_LOADING_END || m._type == ImageStack.M_RESIZE_END)
    {
      update_scale_and_move();
    }
  }

  public void settings_changed(Object obj, String opt_name, Object opt)
  {
    if (opt_name == OPT_BG_COLOR)
      _background.setColor(new Color3f(Settings.get_color_option(Viewport3d.class, OPT_BG_COLOR)));
  }

}
