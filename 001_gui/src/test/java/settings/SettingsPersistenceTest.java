/*
 * Checks that Settings.save writes option values into java.util.prefs under a node named by the
 * test's id and that Settings.load reads them back. The first test covers each option type round
 * trip; the second writes the preference nodes directly to show that values read by load are
 * applied to options registered later, and that stored text that does not fit the option's type
 * leaves the registered default. After each test its node is removed.
 */
package settings;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

/**
 * Option values kept in java.util.prefs by Settings.save and read back by Settings.load.
 */
public class SettingsPersistenceTest
{
  /**
   * e2 is later stored as FOURTH, which is none of these constants.
   */
  enum Mode { FIRST, SECOND, THIRD }

  /** Registered before load, as the start class's options are. */
  static class Early {}
  /** Registered only after load, as lazily loaded classes are. */
  static class Late {}

  /**
   * JUnit makes a new instance per test method, so System.nanoTime gives each test its own
   * preference node.
   */
  private final String _id = "settings_test_" + System.nanoTime();

  @After
  public void remove_node() throws Exception
  {
    // removeNode deletes the node with its subtree, so no stored values survive a test.
    Preferences.userRoot().node(_id).removeNode();
  }

  @Test
  public void every_type_survives_save_and_load()
  {
    Settings.register_bool_opt(Early.class, "b", "", false);
    Settings.register_int_opt(Early.class, "i", "", 1);
    Settings.register_double_opt(Early.class, "d", "", 0.5);
    Settings.register_str_opt(Early.class, "s", "", "plain");
    Settings.register_color_opt(Early.class, "c", "", Color.RED);
    Settings.register_enum_opt(Early.class, "e", "", Mode.FIRST);

    Color half_blue = new Color(10, 20, 200, 128);
    Settings.set_class_bool_option(Early.class, "b", true);
    Settings.set_class_int_option(Early.class, "i", -42);
    Settings.set_class_double_option(Early.class, "d", 1.0e-7);
    // Space, slash and equals sign must all come back unchanged.
    Settings.set_class_str_option(Early.class, "s", "a b/c=d");
    Settings.set_class_color_option(Early.class, "c", half_blue);
    Settings.set_class_enum_option(Early.class, "e", Mode.THIRD);
    Settings.save(_id);

    // change everything again, then load the saved values over it
    Settings.set_class_bool_option(Early.class, "b", false);
    Settings.set_class_int_option(Early.class, "i", 1);
    Settings.set_class_double_option(Early.class, "d", 0.5);
    Settings.set_class_str_option(Early.class, "s", "plain");
    Settings.set_class_color_option(Early.class, "c", Color.RED);
    Settings.set_class_enum_option(Early.class, "e", Mode.FIRST);
    // load must overwrite the values set just above with the saved ones.
    Settings.load(_id);

    assertEquals(true, Settings.get_bool_option(Early.class, "b"));
    assertEquals(Integer.valueOf(-42), Settings.get_int_option(Early.class, "i"));
    assertEquals(Double.valueOf(1.0e-7), Settings.get_double_option(Early.class, "d"));
    assertEquals("a b/c=d", Settings.get_str_option(Early.class, "s"));
    assertEquals(half_blue, Settings.get_color_option(Early.class, "c"));
    assertEquals(half_blue.getAlpha(), Settings.get_color_option(Early.class, "c").getAlpha());
    assertEquals(Mode.THIRD, Settings.get_enum_option(Early.class, "e"));
  }

  @Test
  public void loaded_values_apply_at_registration_and_bad_ones_leave_the_default()
  {
    // Stored values sit under <id>/Settings/<simple class name>, keyed by option name.
    Preferences prefs = Preferences.userRoot().node(_id).node("Settings").node("Late");
    prefs.put("i", "17");
    prefs.put("e", "SECOND");
    // "yes", "1,5" and "not a colour" fail to parse as a boolean, a double and a colour.
    prefs.put("b", "yes");
    prefs.put("d", "1,5");
    prefs.put("c", "not a colour");
    prefs.put("e2", "FOURTH");
    // an option registered before load, whose stored value no longer fits its type
    Settings.register_int_opt(Early.class, "old", "", 8);
    // Stored text that does not parse as an int, for an option that already exists when load runs.
    Preferences.userRoot().node(_id).node("Settings").node("Early").put("old", "0.5");
    Settings.load(_id);

    // Registered after load, so the stored 17 and SECOND are applied here.
    Settings.register_int_opt(Late.class, "i", "", 1);
    Settings.register_enum_opt(Late.class, "e", "", Mode.FIRST);
    Settings.register_bool_opt(Late.class, "b", "", true);
    Settings.register_double_opt(Late.class, "d", "", 0.25);
    Settings.register_color_opt(Late.class, "c", "", Color.GREEN);
    Settings.register_enum_opt(Late.class, "e2", "", Mode.THIRD);

    assertEquals(Integer.valueOf(17), Settings.get_int_option(Late.class, "i"));
    assertEquals(Mode.SECOND, Settings.get_enum_option(Late.class, "e"));
    // The default is true, so a true read shows that "yes" was rejected and not read as false.
    assertEquals(true, Settings.get_bool_option(Late.class, "b"));
    assertEquals(Double.valueOf(0.25), Settings.get_double_option(Late.class, "d"));
    assertEquals(Color.GREEN, Settings.get_color_option(Late.class, "c"));
    assertEquals(Mode.THIRD, Settings.get_enum_option(Late.class, "e2"));
    // The bad stored "0.5" leaves the default 8.
    assertEquals(Integer.valueOf(8), Settings.get_int_option(Early.class, "old"));
  }
}
