package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Icon toggle button bound to a Boolean option; its tool tip is the option's description.
 */
public class JBoolOptionToggleButton extends JToggleButton
{
  private final OptionBinding _binding;

  /** Edits the class-level option opt_name of opt_class. */
  public JBoolOptionToggleButton(Class<?> opt_class, String opt_name, Icon icon)
  {
    this((Object) opt_class, opt_name, icon);
    setToolTipText(Settings.get_descr(opt_class, opt_name));
  }

  /** Edits the option opt_name of the registered owner. */
  public JBoolOptionToggleButton(SettingsOwner owner, String opt_name, Icon icon)
  {
    this((Object) owner, opt_name, icon);
    setToolTipText(Settings.get_descr(owner.getClass(), opt_name));
  }

  private JBoolOptionToggleButton(Object target, String opt_name, Icon icon)
  {
    super(icon, Settings.get_bool_option(target, opt_name));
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
