package settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSlider;

import gui.JTFSliderDouble;

/**
 * Slider and text field bound to a Double option in the range min..max.
 */
public class JDoubleOptionTFSlider extends JTFSliderDouble
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class. */
  public JDoubleOptionTFSlider(Class<?> opt_class, String opt_name, double min, double max)
  {
    this((Object) opt_class, opt_name, min, max);
  }

  /** Edits the option opt_name of the registered owner. */
  public JDoubleOptionTFSlider(SettingsOwner owner, String opt_name, double min, double max)
  {
    this((Object) owner, opt_name, min, max);
  }

  private JDoubleOptionTFSlider(Object target, String opt_name, double min, double max)
  {
    super(JSlider.HORIZONTAL, min, max, Settings.get_double_option(target, opt_name));
    _binding = new OptionBinding(target, opt_name, this) {
      void show(Object opt)
      {
        setValue((Double) opt);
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
