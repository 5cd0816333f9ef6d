// Stand-in written for this project, replacing the outside library JSPF (net.xeoh.plugins; only
// the members the project calls): the option type of PluginManager.addPluginsFrom (no options
// exist in this stand-in).
package net.xeoh.plugins.base.options;

/** An option for PluginManager.addPluginsFrom. */
public interface AddPluginsFromOption
{
}
