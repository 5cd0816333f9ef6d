package settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

/**
 * Integer field bound to an Integer option. A committed entry (Enter or focus loss) is written to
 * the option; getValue() returns an Integer.
 */
public class JIntegerOptionTextfield extends JFormattedTextField
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class. */
  public JIntegerOptionTextfield(Class<?> opt_class, String opt_name, int columns)
  {
    this((Object) opt_class, opt_name, columns);
  }

  /** Edits the option opt_name of the registered owner. */
  public JIntegerOptionTextfield(SettingsOwner owner, String opt_name, int columns)
  {
    this((Object) owner, opt_name, columns);
  }

  JIntegerOptionTextfield(Object target, String opt_name, int columns)
  {
    super(formatter());
    setColumns(columns);
    setValue(Settings.get_int_option(target, opt_name));
    _binding = new OptionBinding(target, opt_name, this) {
      void show(Object opt)
      {
        setValue(opt);
      }
    };
    addPropertyChangeListener("value", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e)
      {
        if(getValue() != null)
          _binding.write(((Number) getValue()).intValue());
      }
    });
  }

  private static NumberFormatter formatter()
  {
    NumberFormat format = NumberFormat.getIntegerInstance();
    format.setGroupingUsed(false);
    NumberFormatter nf = new NumberFormatter(format);
    nf.setValueClass(Integer.class);
    return nf;
  }
}
