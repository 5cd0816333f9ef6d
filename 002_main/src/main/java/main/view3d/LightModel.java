package main.view3d;

import java.awt.Color;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/** The editable description of one light of the 3D view: type, colour, on/off, position,
 *  focus (the point it shines at) and the spot cone. Its options are settings of the model, so
 *  the option widgets of the LightEditor edit it directly. While tracing, the focus is given in
 *  data coordinates and follows the rotation of the view (see Viewport3d.get_focus_transform).
 *  Every change is sent to the observers: M_TYPE_CHANGED when the type changed (the Light node
 *  has to be made anew), M_LIGHT_CHANGED otherwise.
 */
public class LightModel
extends
  YObservable
implements
  SettingsOwner
{

  /** The kinds of Java3D lights.
   */
  public enum LightType { ambient, directional, point, spot }

  public static final int M_TYPE_CHANGED = Message.register_message("Light type changed");
  public static final int M_LIGHT_CHANGED = Message.register_message("Light changed");

  public static final String OPT_TYPE = Settings.register_enum_opt(LightModel.class, "type", "Kind of light.", LightType.directional);
  public static final String OPT_IS_ACTIVE = Settings.register_bool_opt(LightModel.class, "light on", "Whether the light shines.", true);
  public static final String OPT_SHOW_MARKER = Settings.register_bool_opt(LightModel.class, "show marker", "Show the position of the light in the 3D view.", false);
  public static final String OPT_COLOR = Settings.register_color_opt(LightModel.class, "color", "Colour of the light.", Color.white);
  public static final String OPT_IS_TRACING = Settings.register_bool_opt(LightModel.class, "tracing", "The focus follows the rotation of the 3D view.", false);
  public static final String OPT_CONE_SPREAD = Settings.register_double_opt(LightModel.class, "spread angle", "Half angle of the spot light cone (radians).", 0.5);
  public static final String OPT_CONE_CONCENTRATION = Settings.register_double_opt(LightModel.class, "concentration", "Spot light concentration (0 = even, up to 128).", 0.0);
  public static final String OPT_POS_X = Settings.register_double_opt(LightModel.class, "position x", "Position of the light.", 0.0);
  public static final String OPT_POS_Y = Settings.register_double_opt(LightModel.class, "position y", "Position of the light.", 0.0);
  public static final String OPT_POS_Z = Settings.register_double_opt(LightModel.class, "position z", "Position of the light.", 1.0);

  private final String _name;
  private final Point3f _focus = new Point3f();
  /** While true, option changes are collected into one message. */
  private boolean _quiet;

  /** create a white directional light at (0, 0, 1) shining at the origin.
   *  @param name name of the light.
   */
  public LightModel(String name)
  {
    _name = name;
    Settings.register_owner(this);
  }

  /** create a copy of a light under another name.
   *  @param template light to copy.
   *  @param name name of the new light.
   */
  public LightModel(LightModel template, String name)
  {
    this(name);
    _quiet = true;
    Settings.set_enum_option(this, OPT_TYPE, template.get_type());
    for (String opt : new String[] { OPT_IS_ACTIVE, OPT_SHOW_MARKER, OPT_IS_TRACING })
      Settings.set_bool_option(this, opt, Settings.get_bool_option(template, opt));
    Settings.set_color_option(this, OPT_COLOR, Settings.get_color_option(template, OPT_COLOR));
    for (String opt : new String[] { OPT_CONE_SPREAD, OPT_CONE_CONCENTRATION, OPT_POS_X, OPT_POS_Y, OPT_POS_Z })
      Settings.set_double_option(this, opt, Settings.get_double_option(template, opt));
    _focus.set(template._focus);
    _quiet = false;
  }

  public String get_name()
  {
    return _name;
  }

  public LightType get_type()
  {
    return (LightType) Settings.get_enum_option(this, OPT_TYPE);
  }

  public void set_type(LightType type)
  {
    Settings.set_enum_option(this, OPT_TYPE, type);
  }

  public boolean is_enabled()
  {
    return Settings.get_bool_option(this, OPT_IS_ACTIVE);
  }

  public void set_enabled(boolean on)
  {
    Settings.set_bool_option(this, OPT_IS_ACTIVE, on);
  }

  public boolean is_marker_shown()
  {
    return Settings.get_bool_option(this, OPT_SHOW_MARKER);
  }

  public Color3f get_color()
  {
    return new Color3f(Settings.get_color_option(this, OPT_COLOR));
  }

  public void set_color(Color3f c)
  {
    Settings.set_color_option(this, OPT_COLOR, c.get());
  }

  public boolean is_tracing()
  {
    return Settings.get_bool_option(this, OPT_IS_TRACING);
  }

  public void set_tracing(boolean on)
  {
    Settings.set_bool_option(this, OPT_IS_TRACING, on);
  }

  public Point3f get_position(Point3f out)
  {
    out.set(Settings.get_double_option(this, OPT_POS_X).floatValue(),
            Settings.get_double_option(this, OPT_POS_Y).floatValue(),
            Settings.get_double_option(this, OPT_POS_Z).floatValue());
    return out;
  }

  public void set_position(Point3f p)
  {
    _quiet = true;
    Settings.set_double_option(this, OPT_POS_X, (double) p.x);
    Settings.set_double_option(this, OPT_POS_Y, (double) p.y);
    Settings.set_double_option(this, OPT_POS_Z, (double) p.z);
    _quiet = false;
    changed(M_LIGHT_CHANGED);
  }

  /** place the light at focus + d, so that it shines along -d.
   *  @param d direction from the focus to the light.
   */
  public void set_direction(Vector3f d)
  {
    Point3f p = new Point3f(_focus);
    p.add(d);
    set_position(p);
  }

  /** @return the focus as set (data coordinates while tracing).
   */
  public Point3f get_focus(Point3f out)
  {
    out.set(_focus);
    return out;
  }

  /** @param t focus transform, or null.
   *  @return the focus moved by t (if t is given).
   */
  public Point3f get_focus_transformed(Point3f out, Transform3D t)
  {
    out.set(_focus);
    if (t != null)
      t.transform(out);
    return out;
  }

  public void set_focus(Point3f f)
  {
    _focus.set(f);
    changed(M_LIGHT_CHANGED);
  }

  /** @return direction the light travels in: from the position to the (transformed) focus.
   */
  private Vector3f get_direction(Transform3D focus_t)
  {
    Vector3f d = new Vector3f(get_focus_transformed(new Point3f(), focus_t));
    d.sub(get_position(new Point3f()));
    if (d.lengthSquared() > 0)
      d.normalize();
    else
      d.set(0, 0, -1);
    return d;
  }

  /** create a Java3D light of the current type and state.
   *  @param focus_t focus transform for a tracing light, or null.
   *  @return the new light.
   */
  public Light fiat_lux(Transform3D focus_t)
  {
    Light l;
    switch (get_type())
    {
      case ambient:
        l = new AmbientLight();
        break;
      case directional:
        l = new DirectionalLight();
        break;
      case point:
        l = new PointLight();
        break;
      default:
        l = new SpotLight();
        break;
    }
    set_light_state(l, focus_t);
    return l;
  }

  /** allow every change set_light_state makes on a live light.
   *  @param l the light.
   */
  public static void make_mutable(Light l)
  {
    l.setCapability(Light.ALLOW_STATE_WRITE);
    l.setCapability(Light.ALLOW_COLOR_WRITE);
    if (l instanceof DirectionalLight)
      l.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
    if (l instanceof PointLight)
      l.setCapability(PointLight.ALLOW_POSITION_WRITE);
    if (l instanceof SpotLight)
    {
      l.setCapability(SpotLight.ALLOW_DIRECTION_WRITE);
      l.setCapability(SpotLight.ALLOW_SPREAD_ANGLE_WRITE);
      l.setCapability(SpotLight.ALLOW_CONCENTRATION_WRITE);
    }
  }

  /** copy the state of this model into a light made by fiat_lux (of the current type).
   *  @param l the light.
   *  @param focus_t focus transform for a tracing light, or null.
   */
  public void set_light_state(Light l, Transform3D focus_t)
  {
    l.setEnable(is_enabled());
    l.setColor(get_color());
    Vector3f d = get_direction(focus_t);
    if (l instanceof DirectionalLight)
      ((DirectionalLight) l).setDirection(d);
    if (l instanceof PointLight)
      ((PointLight) l).setPosition(get_position(new Point3f()));
    if (l instanceof SpotLight)
    {
      SpotLight s = (SpotLight) l;
      s.setDirection(d);
      s.setSpreadAngle(Settings.get_double_option(this, OPT_CONE_SPREAD).floatValue());
      s.setConcentration(Settings.get_double_option(this, OPT_CONE_CONCENTRATION).floatValue());
    }
  }

  /** @return a snapshot of the light for the offline renderer.
   */
  public Shader get_shader(Transform3D focus_t, Shader next)
  {
    return new Shader(get_type(), get_color(), get_position(new Point3f()), get_direction(focus_t),
                      Settings.get_double_option(this, OPT_CONE_SPREAD).floatValue(),
                      Settings.get_double_option(this, OPT_CONE_CONCENTRATION).floatValue(), next);
  }

  private void changed(int type)
  {
    if (_quiet)
      return;
    setChanged();
    notifyObservers(new Message(type, this));
  }

  public void settings_changed(Object obj, String opt_name, Object opt)
  {
    changed(opt_name == OPT_TYPE ? M_TYPE_CHANGED : M_LIGHT_CHANGED);
  }

}
