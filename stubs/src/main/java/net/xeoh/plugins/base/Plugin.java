// Stand-in written for this project, replacing the outside library JSPF (net.xeoh.plugins; only
// the members the project calls): the marker interface of plug-ins.
package net.xeoh.plugins.base;

/** Marker interface that plug-in classes implement. */
public interface Plugin
{
}
