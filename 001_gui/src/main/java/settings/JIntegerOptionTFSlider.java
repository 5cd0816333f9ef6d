package settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import gui.JTFSliderInt;

/**
 * Slider and text field bound to an Integer option in the range min..max. Fires
 * JTFSliderInt.JTF_CHANGE like its base class.
 */
public class JIntegerOptionTFSlider extends JTFSliderInt
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class. */
  public JIntegerOptionTFSlider(Class<?> opt_class, String opt_name, int min, int max)
  {
    this((Object) opt_class, opt_name, min, max);
  }

  /** Edits the option opt_name of the registered owner. */
  public JIntegerOptionTFSlider(SettingsOwner owner, String opt_name, int min, int max)
  {
    this((Object) owner, opt_name, min, max);
  }

  private JIntegerOptionTFSlider(Object target, String opt_name, int min, int max)
  {
    super(min, max, Settings.get_int_option(target, opt_name));
    _binding = new OptionBinding(target, opt_name, this) {
      void show(Object opt)
      {
        setValue((Integer) opt);
      }
    };
    addPropertyChangeListener(JTF_CHANGE, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e)
      {
        _binding.write(getValue());
      }
    });
  }
}
