package settings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Creates the bound editor that fits the type of an option: Boolean - JBoolOptionCheckbox,
 * Integer - JIntegerOptionTextfield, Double - JDoubleOptionTextfield, Enum - JEnumOptionComboBox,
 * Color - JColorOption, String - a text field.
 */
public class SettingsComponentFactory
{
  private SettingsComponentFactory() {}

  /** Editor for the class-level option opt_name of opt_class. */
  public static JComponent create_component(Class<?> opt_class, String opt_name)
  {
    return create((Object) opt_class, opt_name);
  }

  /** Editor for the option opt_name of the registered owner. */
  static JComponent create_component(SettingsOwner owner, String opt_name)
  {
    return create((Object) owner, opt_name);
  }

  private static JComponent create(Object target, String opt_name)
  {
    Object opt = Settings.get_option(target, opt_name);
    if(opt instanceof Boolean)
      return new JBoolOptionCheckbox(target, opt_name);
    if(opt instanceof Integer)
      return new JIntegerOptionTextfield(target, opt_name, 6);
    if(opt instanceof Double)
      return new JDoubleOptionTextfield(target, opt_name, 8, JDoubleOptionTextfield.default_format());
    if(opt instanceof Enum)
      return new JEnumOptionComboBox(target, opt_name);
    if(opt instanceof Color)
      return new JColorOption(target, opt_name);
    if(opt instanceof String)
      return new StringOptionTextfield(target, opt_name);
    // no editor for other values (e.g. an owner value set to null)
    return new JLabel(String.valueOf(opt));
  }

  /** Text field bound to a String option; written on Enter and on focus loss. */
  private static class StringOptionTextfield extends JTextField
  {
    private final OptionBinding _binding;

    StringOptionTextfield(Object target, String opt_name)
    {
      super(Settings.get_str_option(target, opt_name), 20);
      _binding = new OptionBinding(target, opt_name, this) {
        void show(Object opt)
        {
          setText((String) opt);
        }
      };
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          _binding.write(getText());
        }
      });
      addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e)
        {
          _binding.write(getText());
        }
      });
    }
  }
}
