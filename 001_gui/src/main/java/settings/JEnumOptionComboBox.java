package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Combo box of the constants of an Enum option's type, bound to the option.
 */
public class JEnumOptionComboBox extends JComboBox<Enum<?>>
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class. */
  public JEnumOptionComboBox(Class<?> opt_class, String opt_name)
  {
    this((Object) opt_class, opt_name);
  }

  /** Edits the option opt_name of the registered owner. */
  public JEnumOptionComboBox(SettingsOwner owner, String opt_name)
  {
    this((Object) owner, opt_name);
  }

  JEnumOptionComboBox(Object target, String opt_name)
  {
    super(Settings.get_enum_option(target, opt_name).getDeclaringClass().getEnumConstants());
    setSelectedItem(Settings.get_enum_option(target, opt_name));
    _binding = new OptionBinding(target, opt_name, this) {
      void show(Object opt)
      {
        setSelectedItem(opt);
      }
    };
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        _binding.write(getSelectedItem());
      }
    });
  }
}
