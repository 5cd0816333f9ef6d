// Stand-in written for this project, replacing the outside library JSPF (net.xeoh.plugins; only
// the members the project calls): the annotation that marks the classes a plug-in jar provides.
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug-in class. The plug-in manager creates one instance of every class in a loaded jar
 * that carries this annotation, by its public no-arg constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginImplementation
{
}
