package settings;

import java.awt.Color;

/**
 * Holds the value of one option. Class-level wrappers are shared with the owners that use the
 * class option, so the value is changed in place.
 */
class OptionWrapper
{
  Object _option;

  OptionWrapper(Object option)
  {
    _option = option;
  }

  /**
   * Parses str by the type of the current value. Keeps the current value if str does not fit
   * that type.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  void from_prefs_str(String str)
  {
    Object o = _option;
    try {
      if(o instanceof Boolean) {
        if(!str.equals("true") && !str.equals("false"))
          throw new IllegalArgumentException(str);
        _option = Boolean.valueOf(str);
      } else if(o instanceof Integer) {
        _option = Integer.valueOf(str);
      } else if(o instanceof Double) {
        _option = Double.valueOf(str);
      } else if(o instanceof String) {
        _option = str;
      } else if(o instanceof Color) {
        _option = new Color((int) Long.parseLong(str, 16), true);
      } else if(o instanceof Enum) {
        _option = Enum.valueOf((Class) ((Enum<?>) o).getDeclaringClass(), str);
      }
    } catch (IllegalArgumentException e) {
      // not a value of this type: keep the current one
    }
  }

  String to_prefs_str()
  {
    if(_option instanceof Color)
      return Integer.toHexString(((Color) _option).getRGB());
    if(_option instanceof Enum)
      return ((Enum<?>) _option).name();
    return String.valueOf(_option);
  }
}
