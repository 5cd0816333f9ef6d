package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Check box bound to a Boolean option. Its text is the option name until the caller sets another.
 */
public class JBoolOptionCheckbox extends JCheckBox
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class. */
  public JBoolOptionCheckbox(Class<?> opt_class, String opt_name)
  {
    this((Object) opt_class, opt_name);
  }

  /** Edits the option opt_name of the registered owner. */
  public JBoolOptionCheckbox(SettingsOwner owner, String opt_name)
  {
    this((Object) owner, opt_name);
  }

  JBoolOptionCheckbox(Object target, String opt_name)
  {
    super(opt_name, Settings.get_bool_option(target, opt_name));
    _binding = new OptionBinding(target, opt_name, this) {
      void show(Object opt)
      {
        setSelected((Boolean) opt);
      }
    };
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        _binding.write(isSelected());
      }
    });
  }
}
