package settings;

/**
 * Is told of option changes. obj is the Class for class-level changes and the SettingsOwner for
 * object-level ones; listeners of Settings.class also get NEW_OBJ and DEL_OBJ with the owner.
 */
public interface SettingsListener
{
  public void settings_changed(Object obj, String opt_name, Object opt);
}
