package main.view3d;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import misc.messages.Message;
import misc.messages.YObservable;

/** class that keeps track of current light settings and lights.
 *  This is basically a table name -> LightModel.
 */
public class LightSettings
extends
  YObservable
implements
  Map<String, LightModel>
{

  /** msg: light added.
   */
  public static final int M_LIGHT_ADDED = Message.register_message("Light added");

  /** msg: light removed.
   */
  public static final int M_LIGHT_REMOVED = Message.register_message("Light removed");

  /** msg: all_lights removed
   */
  public static final int M_LIGHTS_CLEARED = Message.register_message("All lights removed");

  /** the actual storage for light models.
   */
  private final Hashtable<String, LightModel> _lights;

  /** create a new LightSettings collection.
   */
  public LightSettings()
  {
    super();
    _lights = new Hashtable<String, LightModel>();

    {
      // These add_light calls send messages, but no observer can be registered yet.
      LightModel m = new LightModel("ambient");
      m.set_color(new Color3f(.1f, .1f, .1f));
      m.set_enabled(true);
      m.set_type(LightModel.LightType.ambient);
      add_light(m);
    }
    {
      LightModel m = new LightModel("light 1");
      m.set_color(new Color3f(1.0f, 1.0f, 1.0f));
      m.set_enabled(true);
      m.set_type(LightModel.LightType.directional);
      m.set_direction(new Vector3f(0.0f, .2f, 1.0f));
      add_light(m);
    }

  }

  /** remove the specified light model. The key check for removal
   *  is the LightModel's name attribute.
   *  @param name light model to remove, or its name.
   *  @return the removed light, or null.
   */
  public LightModel remove_light(Object name)
  {
    if (name instanceof LightModel)
      name = ((LightModel) name).get_name();
    // A null or unknown name returns null and sends no message.
    if (name!=null && _lights.containsKey(name))
    {
      LightModel light = _lights.get(name);
      _lights.remove(name);
      setChanged();
      notifyObservers(new Message(M_LIGHT_REMOVED, light));
      return light;
    }
    return null;
  }

  /** add a new light to the collection. Key check for
   *  addition is LightModel's name attribute.
   *  @param m light model to add,
   *  @return the light if it has been added, or null.
   */
  public LightModel add_light(LightModel m)
  {
    String name = m!=null ? m.get_name() : null;
    // A null model, a null name or a name already present is rejected with null; the existing
    // entry is kept and no message is sent.
    if (m!=null && name!=null && !_lights.containsKey(name))
    {
      _lights.put(name, m);
      setChanged();
      notifyObservers(new Message(M_LIGHT_ADDED, m));
      return m;
    }
    else
      return null;
  }



  ////////////////////////////////////////////////////////////////
  // implement Map<String,LightModel>
  // ---
  // the methods are simply forwarded to the underlying
  // standard utiltiy collections. The add/remove methods
  // will add messaging.
  ////////////////////////////////////////////////////////////////

  public void clear()
  {
    // Sends one M_LIGHTS_CLEARED message, not an M_LIGHT_REMOVED per light.
    _lights.clear();
    setChanged();
    notifyObservers(new Message(M_LIGHTS_CLEARED, null));
  }

  public boolean containsKey(Object key)
  {
    return _lights.containsKey(key);
  }

  public boolean containsValue(Object value)
  {
    return _lights.containsValue(value);
  }

  public Set<Map.Entry<String, LightModel>> entrySet()
  {
    // Views are unmodifiable so all changes go through add_light and remove_light and are
    // announced.
    return Collections.unmodifiableMap(_lights).entrySet();
  }

  public LightModel get(Object key)
  {
    return _lights.get(key);
  }

  public boolean isEmpty()
  {
    return _lights.isEmpty();
  }

  public Set<String> keySet()
  {
    return Collections.unmodifiableMap(_lights).keySet();
  }

  public LightModel put(String key, LightModel value)
  {
    // Returns the added model, or null when the name is taken; an existing entry is never
    // replaced.
    if (!value.get_name().equals(key))
      throw new IllegalArgumentException("name does not match");
    return add_light(value);
  }

  public void putAll(Map<? extends String, ? extends LightModel> m)
  {
    // On a name mismatch the exception stops the loop; entries already added remain.
    for (Map.Entry<? extends String, ? extends LightModel> e : m.entrySet())
      put(e.getKey(), e.getValue());
  }

  public LightModel remove(Object key)
  {
    return remove_light(key);
  }

  public int size()
  {
    return _lights.size();
  }

  public Collection<LightModel> values()
  {
    return Collections.unmodifiableMap(_lights).values();
  }

}
