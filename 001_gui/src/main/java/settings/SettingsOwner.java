package settings;

/**
 * An object that has its own copy of its class's options (see Settings.register_owner). It
 * always listens to its own options.
 */
public interface SettingsOwner extends SettingsListener
{
  /**
   * The name the owner is shown by, e.g. in the settings browser.
   */
  public String get_name();
}
