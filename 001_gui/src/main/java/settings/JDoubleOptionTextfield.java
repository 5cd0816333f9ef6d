package settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

/**
 * Number field bound to a Double option. A committed entry (Enter or focus loss) is written to
 * the option; getValue() returns a Double.
 */
public class JDoubleOptionTextfield extends JFormattedTextField
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class, shown with up to 8 fraction digits. */
  public JDoubleOptionTextfield(Class<?> opt_class, String opt_name, int columns)
  {
    this((Object) opt_class, opt_name, columns, default_format());
  }

  /** Edits the class-level option opt_name of opt_class, shown in format. */
  public JDoubleOptionTextfield(Class<?> opt_class, String opt_name, int columns, NumberFormat format)
  {
    this((Object) opt_class, opt_name, columns, format);
  }

  /** Edits the option opt_name of the registered owner, shown with up to 8 fraction digits. */
  public JDoubleOptionTextfield(SettingsOwner owner, String opt_name, int columns)
  {
    this((Object) owner, opt_name, columns, default_format());
  }

  JDoubleOptionTextfield(Object target, String opt_name, int columns, NumberFormat format)
  {
    super(formatter(format));
    setColumns(columns);
    setValue(Settings.get_double_option(target, opt_name));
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
          _binding.write(((Number) getValue()).doubleValue());
      }
    });
  }

  static NumberFormat default_format()
  {
    NumberFormat format = NumberFormat.getNumberInstance();
    format.setMaximumFractionDigits(8);
    format.setGroupingUsed(false);
    return format;
  }

  private static NumberFormatter formatter(NumberFormat format)
  {
    NumberFormatter nf = new NumberFormatter(format);
    nf.setValueClass(Double.class);
    return nf;
  }
}
