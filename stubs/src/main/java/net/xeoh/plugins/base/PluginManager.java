// Stand-in written for this project, replacing the outside library JSPF (net.xeoh.plugins; only
// the members the project calls): the plug-in manager interface.
package net.xeoh.plugins.base;

import java.net.URI;

import net.xeoh.plugins.base.options.AddPluginsFromOption;

/** Loads plug-ins. Get one from net.xeoh.plugins.base.impl.PluginManagerFactory. */
public interface PluginManager
{
	/**
	 * Loads the plug-ins of every .jar file in the folder uri (or of the .jar file uri itself):
	 * each class annotated with {@link net.xeoh.plugins.base.annotations.PluginImplementation} is
	 * created by its public no-arg constructor. A missing or empty folder loads nothing; errors of
	 * one plug-in are printed and do not stop the others.
	 *
	 * @return this manager
	 */
	PluginManager addPluginsFrom(URI uri, AddPluginsFromOption... options);
}
