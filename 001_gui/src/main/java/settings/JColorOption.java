package settings;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import gui.JColorChooseButton;

/**
 * Colour button bound to a Color option: a click opens a colour chooser and the chosen colour is
 * written to the option.
 */
public class JColorOption extends JColorChooseButton
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class. */
  public JColorOption(Class<?> opt_class, String opt_name)
  {
    this((Object) opt_class, opt_name);
  }

  /** Edits the option opt_name of the registered owner. */
  public JColorOption(SettingsOwner owner, String opt_name)
  {
    this((Object) owner, opt_name);
  }

  JColorOption(Object target, String opt_name)
  {
    super(Settings.get_color_option(target, opt_name));
    _binding = new OptionBinding(target, opt_name, this) {
      void show(Object opt)
      {
        setSelectedColor((Color) opt);
      }
    };
    addPropertyChangeListener(SELECTED_COLOR, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e)
      {
        _binding.write(getSelectedColor());
      }
    });
  }
}
