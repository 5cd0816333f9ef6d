/*
 * Tests that bound option widgets write user edits into Settings and follow values set through
 * Settings, that the slider widget writes only on a user move, that JTFSliderDouble fires only
 * when asked, and that the settings browser shows a newly registered owner and can reset its
 * option to the class value. Opts carries class-level options only, while Owner registers itself
 * so that it has its own copies. Each test registers its options under names no other test uses.
 * find_button walks the component tree to reach the reset button of one option row.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import gui.JTFSlider;
import gui.JTFSliderDouble;

import org.junit.Test;

/**
 * Bound option widgets and the settings browser, without a window.
 */
public class OptionWidgetTest
{
  static class Opts {}

  static class Owner implements SettingsOwner
  {
    /**
     * Static initialisers run when Owner is first used, so both options exist before any Owner
     * constructor registers the instance.
     */
    static final String OPT_FLAG = Settings.register_bool_opt(Owner.class, "flag", "a flag", false);
    static final String OPT_SIZE = Settings.register_int_opt(Owner.class, "size", "a size", 3);

    Owner()
    {
      // Registering here gives each instance its own option copies, which the checkbox and browser
      // tests rely on.
      Settings.register_owner(this);
    }

    public String get_name()
    {
      return "test owner";
    }

    /**
     * Nothing to do here: the tests read every value back through Settings.
     */
    public void settings_changed(Object obj, String opt_name, Object opt) {}
  }

  @Test
  public void widgets_write_user_changes_and_follow_settings() throws Exception
  {
    Settings.register_int_opt(Opts.class, "count", "", 5);
    JIntegerOptionTextfield jtf = new JIntegerOptionTextfield(Opts.class, "count", 4);
    assertEquals(5, ((Number) jtf.getValue()).intValue());

    // commitEdit turns the typed text into the field's value; after it the option holds 7.
    jtf.setText("7");
    jtf.commitEdit();
    assertEquals(Integer.valueOf(7), Settings.get_int_option(Opts.class, "count"));

    // A class value set from code must reach both the field's value and its shown text, here 11.
    Settings.set_class_int_option(Opts.class, "count", 11);
    assertEquals(11, ((Number) jtf.getValue()).intValue());
    assertEquals("11", jtf.getText());

    // owner form: a click gives the owner its own value, the class value stays
    Owner owner = new Owner();
    JBoolOptionCheckbox jcb = new JBoolOptionCheckbox(owner, Owner.OPT_FLAG);
    assertFalse(jcb.isSelected());
    // doClick acts like a user click; the owner then holds true while the class keeps false, so
    // the write went only to the owner's copy.
    jcb.doClick();
    assertEquals(true, Settings.get_bool_option(owner, Owner.OPT_FLAG));
    assertEquals(false, Settings.get_bool_option(Owner.class, Owner.OPT_FLAG));

    // A value set from code on the owner unchecks the box again.
    Settings.set_bool_option(owner, Owner.OPT_FLAG, false);
    assertFalse(jcb.isSelected());
  }

  @Test
  public void slider_moved_without_a_drag_writes_the_option()
  {
    Settings.register_int_opt(Opts.class, "level", "", 5);
    JIntegerOptionTFSlider jts = new JIntegerOptionTFSlider(Opts.class, "level", 0, 10);
    // as an arrow key or a click on the track moves it
    jts.get_slider().setValue(8);
    // The option now holds 8 as well as the slider, since a value change without a drag counts as
    // a user move.
    assertEquals(8, jts.getValue());
    assertEquals(Integer.valueOf(8), Settings.get_int_option(Opts.class, "level"));

    // a new range that cuts the value off is no user change
    jts.setMaximum(6);
    // The stored 8 stays even though it lies outside the new range 0..6.
    assertEquals(Integer.valueOf(8), Settings.get_int_option(Opts.class, "level"));
  }

  @Test
  public void double_slider_set_by_code_keeps_the_value_and_fires_only_when_asked()
  {
    JTFSliderDouble jsd = new JTFSliderDouble(JSlider.HORIZONTAL, 0.0, 1.0, 0.0);
    final int[] events = new int[1];
    jsd.addPropertyChangeListener(JTFSlider.JTF_CHANGE, e -> events[0]++);
    // setValue from code must keep exactly 1/3 (delta 0) and fire no JTF_CHANGE; only
    // setValueAndFireEvent fires, once.
    jsd.setValue(1.0 / 3);
    assertEquals(1.0 / 3, jsd.getValue(), 0);
    assertEquals(0, events[0]);
    jsd.setValueAndFireEvent(0.5);
    assertEquals(1, events[0]);
  }

  @Test
  public void browser_lists_new_owner_and_resets_it_to_the_class_value() throws Exception
  {
    // The browser exists before the owner, so the owner can only reach it through the NEW_OBJ
    // notice.
    SettingsBrowser sb = new SettingsBrowser("settings_test_unused");
    final Owner owner = new Owner();
    // NEW_OBJ is handled on the event thread
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    sb.select(owner);

    JButton reset = find_button(sb, Owner.OPT_SIZE);
    // Disabled while the owner uses the class value; the owner's own value 9 enables it.
    assertFalse(reset.isEnabled());
    Settings.set_int_option(owner, Owner.OPT_SIZE, 9);
    assertTrue(reset.isEnabled());

    // The click returns the owner to the class value, so both reads agree and the button is
    // disabled again.
    reset.doClick();
    assertTrue(Settings.uses_class_option(owner, Owner.OPT_SIZE));
    assertEquals(Settings.get_int_option(Owner.class, Owner.OPT_SIZE), Settings.get_int_option(owner, Owner.OPT_SIZE));
    assertFalse(reset.isEnabled());
  }

  /** The reset button in the row of opt_name: the first button after the row's name label. */
  private static JButton find_button(Container c, String opt_name)
  {
    // in_row holds only within one container's children: a label showing opt_name marks the row,
    // and the next "Class Value" button among those siblings is the answer.
    boolean in_row = false;
    for(Component child : c.getComponents()) {
      if(child instanceof javax.swing.JLabel && opt_name.equals(((javax.swing.JLabel) child).getText()))
        in_row = true;
      else if(in_row && child instanceof JButton && "Class Value".equals(((JButton) child).getText()))
        return (JButton) child;
      // Each child is also searched depth-first, so rows nested in panels are found.
      if(child instanceof Container) {
        JButton jb = find_button((Container) child, opt_name);
        if(jb != null)
          return jb;
      }
    }
    // Null when no row of opt_name lies in this subtree.
    return null;
  }
}
