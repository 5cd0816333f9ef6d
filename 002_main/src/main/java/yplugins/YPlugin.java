package yplugins;

/**
 * A plug-in of the surface-model editor; it registers with YDMEditor.register_plugin, which
 * returns the menu item it acts on.
 */
public interface YPlugin
{
	public String get_plugin_name();

	public String get_plugin_short_descr();
}
