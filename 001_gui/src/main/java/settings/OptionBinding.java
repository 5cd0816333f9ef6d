package settings;

import java.awt.Color;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;

/**
 * Ties one widget to one option, either a class-level option (target is a Class) or the option of
 * a registered SettingsOwner. The widget calls write() on user changes; later changes of the
 * option are passed to show() while writes are suppressed.
 * <p>
 * Class listeners are held strongly by Settings, so a class-level binding stops listening when its
 * widget is no longer displayable and starts again (showing the current value) when it is.
 * Owner listeners are held weakly by Settings and stay registered.
 */
abstract class OptionBinding implements SettingsListener, HierarchyListener
{
  final Object _target;
  final String _opt_name;
  private boolean _listening = false;
  private boolean _showing = false;

  OptionBinding(Object target, String opt_name, JComponent c)
  {
    _target = target;
    _opt_name = opt_name;
    listen();
    c.addHierarchyListener(this);
  }

  /** Shows opt in the widget. */
  abstract void show(Object opt);

  /** The current value of the option. */
  Object get()
  {
    return Settings.get_option(_target, _opt_name);
  }

  /** Writes a user change to the option, unless the widget is just showing a Settings change. */
  void write(Object opt)
  {
    if(_showing)
      return;
    if(_target instanceof Class) {
      Class<?> c = (Class<?>) _target;
      if(opt instanceof Boolean)
        Settings.set_class_bool_option(c, _opt_name, (Boolean) opt);
      else if(opt instanceof Integer)
        Settings.set_class_int_option(c, _opt_name, (Integer) opt);
      else if(opt instanceof Double)
        Settings.set_class_double_option(c, _opt_name, (Double) opt);
      else if(opt instanceof String)
        Settings.set_class_str_option(c, _opt_name, (String) opt);
      else if(opt instanceof Color)
        Settings.set_class_color_option(c, _opt_name, (Color) opt);
      else if(opt instanceof Enum)
        Settings.set_class_enum_option(c, _opt_name, (Enum<?>) opt);
    } else {
      SettingsOwner o = (SettingsOwner) _target;
      if(opt instanceof Boolean)
        Settings.set_bool_option(o, _opt_name, (Boolean) opt);
      else if(opt instanceof Integer)
        Settings.set_int_option(o, _opt_name, (Integer) opt);
      else if(opt instanceof Double)
        Settings.set_double_option(o, _opt_name, (Double) opt);
      else if(opt instanceof String)
        Settings.set_str_option(o, _opt_name, (String) opt);
      else if(opt instanceof Color)
        Settings.set_color_option(o, _opt_name, (Color) opt);
      else if(opt instanceof Enum)
        Settings.set_enum_option(o, _opt_name, (Enum<?>) opt);
    }
  }

  /** Shows opt without writing it back. */
  void show_quietly(Object opt)
  {
    _showing = true;
    try {
      show(opt);
    } finally {
      _showing = false;
    }
  }

  public void settings_changed(Object obj, String opt_name, Object opt)
  {
    // A null owner value cannot be shown; the widget keeps its last value.
    if(obj == _target && _opt_name.equals(opt_name) && opt != null)
      show_quietly(opt);
  }

  public void hierarchyChanged(HierarchyEvent e)
  {
    if((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0)
      return;
    if(e.getComponent().isDisplayable()) {
      if(!_listening) {
        listen();
        show_quietly(get());
      }
    } else if(_listening && _target instanceof Class) {
      Settings.remove_class_listener((Class<?>) _target, this);
      _listening = false;
    }
  }

  private void listen()
  {
    if(_target instanceof Class)
      Settings.register_class_listener((Class<?>) _target, this);
    else
      Settings.register_obj_listener((SettingsOwner) _target, this);
    _listening = true;
  }
}
