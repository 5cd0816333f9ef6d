package settings;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings options Registry.
 * <p>
 * Stores typed options (boolean, int, double, string, color, enum) at the class
 * level and at the object level, persists class-level options through
 * {@link #save(String)} and {@link #load(String)}, and notifies registered
 * listeners when options change.
 * <p>
 * Class-level options are registered with <pre class="prettyprint">register_<i>type</i>_opt()</pre>
 * and changed with <pre class="prettyprint">set_class_<i>type</i>_option()</pre>.
 * <p>
 * Objects implementing SettingsOwner are registered with register_owner() and start out
 * sharing the options of their class. set_<i>type</i>_option(obj, ...) gives the object its
 * own value; unset_option(obj, ...) makes it follow the class-level option again.
 * <p>
 * Registering the same listener twice results in the listener being called twice.
 */
final public class Settings
{
  /**
   * Passed as opt_name to Settings.class listeners, with the owner as the value.
   */
  public static String NEW_OBJ = "New Object";
  public static String DEL_OBJ = "Del Object";

  /**
   * Simple class name to class, used by load to find already registered classes.
   */
  protected static HashMap<String,Class<?>> _class_name_map = new HashMap<String,Class<?>>();
  
  // maps class => HashMap: option_name => OptionWrapper
  protected static HashMap<Class<?>,HashMap<String,OptionWrapper>> _class_map = new HashMap<Class<?>,HashMap<String,OptionWrapper>>();

  protected static HashMap<Class<?>,HashMap<String,String>> _opt_descr_map = new HashMap<Class<?>,HashMap<String,String>>();

  // maps simple class name to loaded but not yet registered options
  // (option name => stored preference string)
  protected static HashMap<String,HashMap<String,String>> _loaded_class_map = new HashMap<String,HashMap<String,String>>();


  /* Mapping from objects to options and their values.
     Use a WeakHashMap so that registered owners can still be gc'd.
  */
  protected static Map<SettingsOwner,HashMap<String,OptionWrapper>> _obj_map = new WeakHashMap<SettingsOwner,HashMap<String,OptionWrapper>>();

  // Listeners for specific classes and their options
  private static HashMap<Class<?>,LinkedList<SettingsListener>> _class_listener_map 
    = new HashMap<Class<?>,LinkedList<SettingsListener>>();

  // Listeners for instances of specific classes and their options
  private static HashMap<Class<?>,LinkedList<SettingsListener>> _obj_of_class_listener_map 
    = new HashMap<Class<?>,LinkedList<SettingsListener>>();

  
  // _obj_listener_map: maps classes to listener hashmaps (which map instances to listener lists)
  private static Map<Class<?>,WeakHashMap<SettingsOwner,LinkedList<WeakReference<SettingsListener>>>> 
  _obj_listener_map  = new HashMap<Class<?>,WeakHashMap<SettingsOwner,LinkedList<WeakReference<SettingsListener>>>>();

  
  /**
   * Only static members; no instances.
   */
  private Settings() {}
  
  // Store opt_name/opt as a class-level option of opt_class
  private static String register_opt(Class<?> opt_class, String opt_name, String opt_descr, Object opt)
  {
    HashMap<String,OptionWrapper> class_map = _class_map.get(opt_class);
    HashMap<String,String> opt_descr_map = _opt_descr_map.get(opt_class);
    // Loaded values are keyed by simple name, since save names preference nodes by getSimpleName.
    // Two classes with the same simple name share one node.
    HashMap<String,String> loaded_class_map = _loaded_class_map.get(opt_class.getSimpleName());
    OptionWrapper ow = new OptionWrapper(opt);

    if(class_map == null) {
      // no option registered for this class yet
      class_map = new HashMap<String,OptionWrapper>();
      _class_map.put(opt_class, class_map);
      _class_name_map.put(opt_class.getSimpleName(), opt_class);
      opt_descr_map = new HashMap<String,String>();
      _opt_descr_map.put(opt_class, opt_descr_map);
    }
        
    boolean loaded_init = false;

    /*
      If a value for this option was loaded before registration, use it
    */
    if(loaded_class_map != null &&
       loaded_class_map.containsKey(opt_name)) {
      String opt_node_value = loaded_class_map.get(opt_name);
      ow.from_prefs_str(opt_node_value);
      // Only a non-null parsed value is kept; otherwise the default is used below.
      if(ow._option != null) {
        class_map.put(opt_name, ow);
        loaded_init = true;
      }
      // don't need option any longer
      loaded_class_map.remove(opt_name);
    }

    // A usable loaded value was stored above and makes this non-null, so it wins over the default;
    // loaded_init then suppresses the duplicate warning. On a real duplicate the first value
    // stays.
    if(get_class_option(opt_class, opt_name) == null) {
      // not registered yet (or no usable loaded value): use the default
      ow = new OptionWrapper(opt);
      class_map.put(opt_name, ow);
    } else {
      if(!loaded_init) {
        System.err.println("Warning: " + opt_class.getName() + 
                           " option " + opt_name + " was registerted more then once!");
      }
    }

    // Overwritten on every registration, including duplicates.
    opt_descr_map.put(opt_name, opt_descr);
    // Returning the name lets a caller keep it in a constant at the point of registration.
    return opt_name;
  }

  public static String register_bool_opt(Class<?> opt_class, String opt_name, String opt_descr, Boolean bool_opt)
  {
    return register_opt(opt_class, opt_name, opt_descr, bool_opt);
  }
  public static String register_int_opt(Class<?> opt_class, String opt_name, String opt_descr, Integer int_opt)
  {
    return register_opt(opt_class, opt_name, opt_descr, int_opt);
  }
  public static String register_double_opt(Class<?> opt_class, String opt_name, String opt_descr, Double double_opt)
  {
    return register_opt(opt_class, opt_name, opt_descr, double_opt);
  }
  public static String register_str_opt(Class<?> opt_class, String opt_name, String opt_descr, String str_opt) 
  {
    return register_opt(opt_class, opt_name, opt_descr, str_opt);
  }
  public static String register_color_opt(Class<?> opt_class, String opt_name, String opt_descr, Color color_opt)
  {
    return register_opt(opt_class, opt_name, opt_descr, color_opt);
  }
  public static String register_enum_opt(Class<?> opt_class, String opt_name, String opt_descr, Enum<?> enum_opt)
  {
    return register_opt(opt_class, opt_name, opt_descr, enum_opt);
  }

  
  /**
   * Changes a class-level option and notifies its class listeners, then the listeners of every
   * owner of exactly opt_class that still shares this option. opt_name must already be registered
   * for opt_class.
   */
  private static void set_class_option(Class<?> opt_class, String opt_name, Object opt)
  {
    HashMap<String,OptionWrapper> class_map = _class_map.get(opt_class);
    OptionWrapper old_opt = class_map.get(opt_name);

    // A null value is ignored and an equal value causes no change and no event.
    if(opt != null && !opt.equals(old_opt._option)) {
      // The shared wrapper is changed in place rather than replaced, because register_owner and
      // unset_option put this same instance into owner maps. Every owner that has not set its own
      // value sees the new value, and uses_class_option keeps returning true for it. Putting a new
      // wrapper here would detach all those owners.
      old_opt._option = opt;
      notify_class_listeners(opt_class, opt_name, opt);
      notify_class_obj_listeners(opt_class, opt_name, opt);
    }
  }
  public static void set_class_bool_option(Class<?> opt_class, String opt_name, Boolean opt)
  {
    set_class_option(opt_class, opt_name, opt);
  }
  public static void set_class_int_option(Class<?> opt_class, String opt_name, Integer opt)
  {
    set_class_option(opt_class, opt_name, opt);
  }
  public static void set_class_double_option(Class<?> opt_class, String opt_name, Double opt)
  {
    set_class_option(opt_class, opt_name, opt);
  }
  public static void set_class_str_option(Class<?> opt_class, String opt_name, String opt)
  {
    set_class_option(opt_class, opt_name, opt);
  }
  public static void set_class_color_option(Class<?> opt_class, String opt_name, Color opt)
  {
    set_class_option(opt_class, opt_name, opt);
  }

  public static void set_class_enum_option(Class<?> opt_class, String opt_name, Enum<?> opt) {
    set_class_option(opt_class, opt_name, opt);
  }

  /**
   * Gives obj its own value for opt_name. obj must be registered and the option must exist in its
   * map.
   */
  private static void set_option(SettingsOwner obj, String opt_name, Object opt)
  {
    HashMap<String,OptionWrapper> obj_map = _obj_map.get(obj);
    Object old_opt = obj_map.get(opt_name)._option;
        
    // Null is accepted at object level; null to null and equal values fire no event.
    if((opt == null && old_opt != null) ||
       (opt != null && !opt.equals(old_opt))){
      // A new wrapper is stored instead of changing the old one, which may be the class-level
      // wrapper shared with the class and other owners. From here on, uses_class_option returns
      // false for this owner and option.
      obj_map.put(opt_name, new OptionWrapper(opt));
      notify_obj_listeners(obj, opt_name, opt);
      notify_obj_of_class_listeners(obj, opt_name, opt);
    }
  }
  public static void set_bool_option(SettingsOwner obj, String opt_name, Boolean opt)
  {
    set_option(obj, opt_name, opt);
  }
  public static void set_int_option(SettingsOwner obj, String opt_name, Integer opt)
  {
    set_option(obj, opt_name, opt);
  }
  public static void set_double_option(SettingsOwner obj, String opt_name, Double opt)
  {
    set_option(obj, opt_name, opt);
  }
  public static void set_str_option(SettingsOwner obj, String opt_name, String opt)
  {
    set_option(obj, opt_name, opt);
  }
  public static void set_color_option(SettingsOwner obj, String opt_name, Color opt)
  {
    set_option(obj, opt_name, opt);
  }

  public static void set_enum_option(SettingsOwner obj, String opt_name, Enum<?> opt) {
    set_option(obj, opt_name, opt);
  }

  
  public static void unset_option(SettingsOwner obj, String opt_name) 
  {
    // Options are looked up by the exact runtime class of obj, so options registered for a
    // superclass are not found here.
    HashMap<String,OptionWrapper> class_map = _class_map.get(obj.getClass());
    HashMap<String,OptionWrapper> object_map = _obj_map.get(obj);
    if(object_map != null) {
      // Puts back the class's wrapper instance itself, so later class-level changes reach this
      // owner again.
      object_map.put(opt_name, class_map.get(opt_name));
      notify_obj_listeners(obj, opt_name, get_class_option(obj.getClass(), opt_name));
    }
  }
    
  /**
   * Null when the class or option is not registered.
   */
  protected static Object get_class_option(Class<?> opt_class, String opt_name) 
  {
    HashMap<String,OptionWrapper> class_map = _class_map.get(opt_class);
    Object result = null;
    if(class_map != null) {
      OptionWrapper ow = class_map.get(opt_name);
      if(ow != null) 
        result = ow._option;
    }
    return result;
  }

  public static boolean uses_class_option(SettingsOwner obj, String opt_name) 
  {
    HashMap<String,OptionWrapper> class_map = _class_map.get(obj.getClass());
    HashMap<String,OptionWrapper> object_map = _obj_map.get(obj);
    // Identity, not equals: an owner uses the class option only while its map holds the very
    // wrapper instance of the class map. An own value equal to the class value still counts as its
    // own.
    if(class_map.get(opt_name) == object_map.get(opt_name)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * If obj is a Class, returns the class-level option; otherwise returns the
   * option of the registered SettingsOwner obj.
   */
  protected static Object get_option(Object obj, String opt_name)
  {
    Object result = null;
    // True only when obj is itself a Class object.
    if(obj.getClass() == Class.class) {
      result = get_class_option((Class<?>) obj, opt_name);
        } else {
      HashMap<String,OptionWrapper> obj_map = _obj_map.get(obj);
      if(obj_map == null) {
        throw new IllegalArgumentException("SettingsOwner " + obj + " has not been registered");
      }
      OptionWrapper optionWrapper = obj_map.get(opt_name);
      if(optionWrapper == null) {
        throw new IllegalArgumentException("SettingsOwner " + obj + " has not option " + opt_name);
      }
      result = obj_map.get(opt_name)._option;
    }
        
    return result;
  }

  /**
   * get_bool_option(<Class>, <opt_name>) refers to the current class-level option.
   * get_bool_option(<SettingsOwner>, <opt_name>) refers to the current object-level option.
   */
  public static Boolean get_bool_option(Object obj, String opt_name)
  {
    return (Boolean) get_option(obj, opt_name);
  }

  /**
   * get_int_option(<Class>, <opt_name>) refers to the current class-level option.
   * get_int_option(<SettingsOwner>, <opt_name>) refers to the current object-level option.
   */
  public static Integer get_int_option(Object obj, String opt_name)
  {
    return (Integer) get_option(obj, opt_name);    
  }
  
  /**
   * get_double_option(<Class>, <opt_name>) refers to the current class-level option.
   * get_double_option(<SettingsOwner>, <opt_name>) refers to the current object-level option.
   */
  public static Double get_double_option(Object obj, String opt_name)
  {
    return (Double) get_option(obj, opt_name);    
  }
  
  /**
   * get_str_option(<Class>, <opt_name>) refers to the current class-level option.
   * get_str_option(<SettingsOwner>, <opt_name>) refers to the current object-level option.
   */
  public static String get_str_option(Object obj, String opt_name)
  {
    return (String) get_option(obj, opt_name);    
  }

  /**
   * get_color_option(<Class>, <opt_name>) refers to the current class-level option.
   * get_color_option(<SettingsOwner>, <opt_name>) refers to the current object-level option.
   */
  public static Color get_color_option(Object obj, String opt_name)
  {
    return (Color) get_option(obj, opt_name);
  }

  /**
   * get_enum_option(<Class>, <opt_name>) refers to the current class-level option.
   * get_enum_option(<SettingsOwner>, <opt_name>) refers to the current object-level option.
   */
  public static Enum<?> get_enum_option(Object obj, String opt_name)
  {
    return (Enum<?>) get_option(obj, opt_name);
  }

  /**
   * Registers a listener for class-level option changes of opt_class.
   * Listeners registered for Settings.class are notified of class-level
   * changes of every class, and of NEW_OBJ / DEL_OBJ events.
   * @param opt_class Class whose option changes are reported
   * @param l Listener that is notified
   */
  public static void register_class_listener(Class<?> opt_class, SettingsListener l) 
  {
    LinkedList<SettingsListener> class_listeners = _class_listener_map.get(opt_class);
    if(class_listeners == null) {
      // create new list of listeners for class
      class_listeners = new LinkedList<SettingsListener>();
      _class_listener_map.put(opt_class, class_listeners);
    }
    class_listeners.add(l);
  }

  /**
   * Registers a listener that is notified of object-level option changes
   * of all instances of opt_class.
   */
  public static void register_all_objs_of_class_listener(Class<?> opt_class, SettingsListener l)
  {
    LinkedList<SettingsListener> obj_of_class_listeners = _obj_of_class_listener_map.get(opt_class);
    if(obj_of_class_listeners == null) {
      obj_of_class_listeners = new LinkedList<SettingsListener>();
      _obj_of_class_listener_map.put(opt_class, obj_of_class_listeners);
    }
    obj_of_class_listeners.add(l);
  }
  
  /**
   * Registers a listener for option changes of a single SettingsOwner.
   * The listener is held through a weak reference.
   * 
   * @param owner the observed instance
   * @param l the registry listener
   */
  public static void register_obj_listener(SettingsOwner owner, SettingsListener l)
  {
    // Listener maps are keyed by exact runtime class; class-level changes reach only owners whose
    // class equals the option's class.
    Class<?> owner_class = owner.getClass();

    // 1. get listener map for obj's class
    WeakHashMap<SettingsOwner,LinkedList<WeakReference<SettingsListener>>> owner_map = _obj_listener_map.get(owner_class);
    if(owner_map == null) {
      owner_map = new WeakHashMap<SettingsOwner,LinkedList<WeakReference<SettingsListener>>>();
      _obj_listener_map.put(owner_class, owner_map);
    }
        
    // 2. use SettingsOwner map from _obj_listener_map to find event handlers for obj
    LinkedList<WeakReference<SettingsListener>> obj_listeners = owner_map.get(owner);
    // One list per owner; registering the same listener again adds a second entry.
    if(obj_listeners == null) {
      obj_listeners = new LinkedList<WeakReference<SettingsListener>>();
      owner_map.put(owner, obj_listeners);
    }

    // 3. Register listener l for obj. Use WeakReferences so that
    // the listener can still be gc'd
    obj_listeners.add(new WeakReference<SettingsListener>(l));
  }

  /**
   * Registers owner with a copy of its class's option map, so that it
   * initially uses the class-level options, and registers owner as its own listener.
   **/
  public static void register_owner(SettingsOwner owner)
  {
    HashMap<String,OptionWrapper> owner_map = _obj_map.get(owner);
    if(owner_map == null) {
      // The owner's class must have registered at least one option before, or this map is null.
      HashMap<String,OptionWrapper> class_options = _class_map.get(owner.getClass());
        
      Set<String> opt_names = class_options.keySet();

      owner_map = new HashMap<String,OptionWrapper>();
      for(String opt_name : opt_names) {
        // Copies references, not wrappers, so the owner shares every class-level option until it
        // sets its own.
        owner_map.put(opt_name, class_options.get(opt_name));
      }
      // Weak keys: the entry disappears once the owner is no longer strongly reachable.
      _obj_map.put(owner, owner_map);

      // notify interested listeners that there is a new Object
      notify_class_listeners(Settings.class, NEW_OBJ, owner);
    } else {
      // The existing map is kept, but the owner is still added as its own listener again below, so
      // it then receives each event twice.
      System.err.println("Settings: unhandeld case of registering an owner twice");
    }
    
    // the owner always listens to its own options
    register_obj_listener(owner, owner);
  }

  public static void unregister_owner(SettingsOwner owner)
  {        
    // _obj_listener_map: maps classes to listener hashmaps (which map instances to listener lists)
    Map<SettingsOwner,LinkedList<WeakReference<SettingsListener>>> owner_map 
      = _obj_listener_map.get(owner.getClass());
    if(owner_map != null) {
      // Sent before removal, so listeners can still read the owner's options. Listeners registered
      // with register_all_objs_of_class_listener stay registered.
      notify_class_listeners(Settings.class, DEL_OBJ, owner);
      owner_map.remove(owner);
      _obj_map.remove(owner);
    }
  }

  /*************************
   *** un-registration functions remove NO settings!! 
   *** They just stop the registry from notifying 
   *** a listener when the corresponding settings change.
   *************************/
  /**
   * Stops notifying l of class-level option changes of opt_class.
   * Use unset_option to drop object-level options.
   */
  public static void remove_class_listener(Class<?> opt_class, SettingsListener l)
  {
    LinkedList<SettingsListener> class_listeners = _class_listener_map.get(opt_class);
    if(class_listeners != null) {
      // removes the first occurrence of l
      class_listeners.remove(l);
    }
  }

  /**
   * Removes all registrations of l for owner; also drops references to
   * listeners that have already been gc'd.
   */
  public static void remove_obj_listener(SettingsOwner owner, SettingsListener l)
  {
    Map<SettingsOwner,LinkedList<WeakReference<SettingsListener>>> owner_map 
      = _obj_listener_map.get(owner.getClass());
    
    if(owner_map != null) {
      LinkedList<WeakReference<SettingsListener>> obj_listeners = owner_map.get(owner);
      // Throws if owner has no listener list while its class has a listener map.
      Iterator<WeakReference<SettingsListener>> i = obj_listeners.iterator();
      while(i.hasNext()) {
        SettingsListener referent = i.next().get();
        // Removes every registration of l, not only the first.
        if(referent == null || referent == l) {
          i.remove();
        }
      }
    }
  }


  /**
   * Stops notifying l of object-level option changes of instances of opt_class.
   */
  public static void remove_all_objs_of_class_listener(Class<?> opt_class, SettingsListener l)
  {
    LinkedList<SettingsListener> obj_of_class_listeners = _obj_of_class_listener_map.get(opt_class);
    // Removes one registration only; a listener added twice needs two calls.
    if(obj_of_class_listeners != null)
      obj_of_class_listeners.remove(l);
  }
    
  private static void notify_class_listeners(Class<?> opt_class, String opt_name, Object opt) {
    // The first loop skips Settings.class so its listeners are not called twice when opt_class is
    // Settings.class.
    LinkedList<SettingsListener> class_listeners = _class_listener_map.get(opt_class);

    // listeners of opt_class itself (Settings.class listeners are handled below)
    if(opt_class != Settings.class && class_listeners != null) {
      Iterator<SettingsListener> sli = class_listeners.iterator();
      while(sli.hasNext()) {
        sli.next().settings_changed(opt_class, opt_name, opt);
      }
    }

    // listeners of Settings.class are notified of every change
    class_listeners = _class_listener_map.get(Settings.class);
    // Settings.class listeners get every class-level change of any class and every NEW_OBJ and
    // DEL_OBJ event.
    if(class_listeners != null) {
      Iterator<SettingsListener> sli = class_listeners.iterator();
      while(sli.hasNext()) {
        sli.next().settings_changed(opt_class, opt_name, opt);
      }
    } 
  }
    
  private static void notify_class_obj_listeners(Class<?> opt_class, String opt_name, Object opt)
  {
    Map<SettingsOwner, LinkedList<WeakReference<SettingsListener>>> 
      owner_map = _obj_listener_map.get(opt_class);
        
    if(owner_map != null) {
      Set<SettingsOwner> owner_set = owner_map.keySet();
      Iterator<SettingsOwner> soi = owner_set.iterator();
      while(soi.hasNext()) {
        SettingsOwner so = (SettingsOwner) soi.next();
        // Owners with their own value for opt_name are not told about class-level changes.
        if(uses_class_option(so, opt_name)) {
          // fire event for all listeners registered for that object
          LinkedList<WeakReference<SettingsListener>> obj_listeners = owner_map.get(so);
          Iterator<WeakReference<SettingsListener>> sli = obj_listeners.iterator();
          while(sli.hasNext()) {
            SettingsListener referent = sli.next().get();
            // Listeners already collected by the garbage collector are dropped while notifying.
            if(referent == null) {
              sli.remove();
            } else {
              referent.settings_changed(so, opt_name, opt);
            }
          }
        }
      }
    }
    
  }

  // notifies listeners registered for all objects of owner's class
  private static void notify_obj_of_class_listeners(SettingsOwner owner, String opt_name, Object opt)
  {
    Class<?> opt_class = owner.getClass();
    LinkedList<SettingsListener> obj_of_class_listeners = _obj_of_class_listener_map.get(opt_class);

    if(obj_of_class_listeners != null) {
      Iterator<SettingsListener> sli = obj_of_class_listeners.iterator();
      while(sli.hasNext()) {
        sli.next().settings_changed(owner, opt_name, opt);
      }
    }
  }

  private static void notify_obj_listeners(SettingsOwner obj, String opt_name, Object opt)
  {
    Class<?> opt_class = obj.getClass();
    Map<SettingsOwner, LinkedList<WeakReference<SettingsListener>>> 
      owner_map = _obj_listener_map.get(opt_class);
    // The owner's class must have a listener map, which register_owner always creates.
    LinkedList<WeakReference<SettingsListener>> obj_listeners = owner_map.get(obj);
        
    if(obj_listeners != null) {
      // fire event for all listeners registered for that object      
      Iterator<WeakReference<SettingsListener>> sli = obj_listeners.iterator();
      while(sli.hasNext()) {
        SettingsListener referent = sli.next().get();
        if(referent == null) {
          sli.remove();
        } else {
          referent.settings_changed(obj, opt_name, opt);
        }
      }
    }
  }
    
  
  public static boolean load(String unique_id)
  {
    Preferences y_prefs;
    // Layout: userRoot/unique_id/Settings/<simple class name>, one key per option.
    y_prefs = Preferences.userRoot().node(unique_id).node("Settings");
    try {
      String[] class_node_names = y_prefs.childrenNames();

      for(int i = 0; i < class_node_names.length; i++) {
        String class_node_name = class_node_names[i];
        HashMap<String,String> loaded_class_map = new HashMap<String,String>();

        Preferences class_prefs = y_prefs.node(class_node_name);
        String[] opt_node_names = class_prefs.keys();

        // Null if no option of that class has been registered yet; then all its values wait in
        // _loaded_class_map.
        Class<?> opt_class = _class_name_map.get(class_node_name);

        for(int j = 0; j < opt_node_names.length; j++) {
          String opt_node_name = opt_node_names[j];
          // The key comes from keys(), so the default only applies if the key vanished in between.
          String opt_node_value = class_prefs.get(opt_node_name, "---");

          if(opt_class != null &&
             _class_map.containsKey(opt_class) &&
             _class_map.get(opt_class).containsKey(opt_node_name)) {
            OptionWrapper ow = _class_map.get(opt_class).get(opt_node_name);
            // Applied to the existing wrapper in place, so owners sharing it see the value too; no
            // listeners are notified.
            ow.from_prefs_str(opt_node_value);
          } else {
            // keep for options registered later
            loaded_class_map.put(opt_node_name, opt_node_value);
          }
        }
        // Replaces values of an earlier load for this class that were never registered.
        _loaded_class_map.put(class_node_name, loaded_class_map);
      }

      // Also true when nothing was stored yet.
      return true;
    } catch (BackingStoreException ex) {
      System.err.println("Settings: could not load preferences");
    } catch (java.lang.IllegalStateException e) {
      // ignored
    }

    return false;
  }

  /**
   * Writes class-level values only; object-level values and loaded values of unregistered options
   * are not written.
   */
  public static void save(String unique_id)
  {
    // uses _class_map
    Set<Class<?>> class_set = _class_map.keySet(); 

    Preferences y_prefs;
    y_prefs = Preferences.userRoot().node(unique_id).node("Settings");

    Iterator<Class<?>> class_it = class_set.iterator();
    while(class_it.hasNext()) {
      Class<?> current_class = class_it.next();
      Preferences prefs = y_prefs.node(current_class.getSimpleName());
      HashMap<String,OptionWrapper> current_class_options = _class_map.get(current_class);
      Set<String> option_names_set = current_class_options.keySet();
      Iterator<String> option_name_it = option_names_set.iterator();
      while(option_name_it.hasNext()) {
        String option_key_str = option_name_it.next();
        OptionWrapper option_value = current_class_options.get(option_key_str);
        prefs.put(option_key_str, option_value.to_prefs_str());
      }
    }
  }

  public static void reset()
  {
  }

  public static String get_descr(Class<?> opt_class, String opt_name) {
    // Throws if opt_class has no registered option; returns null for an unknown option name.
    return _opt_descr_map.get(opt_class).get(opt_name);
  }
}
