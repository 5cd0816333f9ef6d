// Stand-in written for this project, replacing the outside library JSPF (net.xeoh.plugins; only
// the members the project calls): creates a plug-in manager that loads annotated classes from jar
// files.
package net.xeoh.plugins.base.impl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.options.AddPluginsFromOption;

/** Creates plug-in managers. */
public class PluginManagerFactory
{
	private PluginManagerFactory()
	{
	}

	/** A new manager with no plug-ins loaded. */
	public static PluginManager createPluginManager()
	{
		return new JarPluginManager();
	}

	/**
	 * Loads jar files through a URLClassLoader whose parent is the context class loader, and
	 * creates one instance of each class annotated with {@link PluginImplementation}.
	 */
	private static final class JarPluginManager implements PluginManager
	{
		/** Jar files already loaded by this manager; loading one again does nothing. */
		private final Set<File> _jars = new HashSet<File>();

		/** The created plug-ins, kept so they stay reachable. */
		private final List<Object> _plugins = new ArrayList<Object>();

		@Override
		public PluginManager addPluginsFrom(URI uri, AddPluginsFromOption... options)
		{
			File from;
			try
			{
				from = new File(uri);
			}
			catch (IllegalArgumentException e)
			{
				System.err.println("PluginManager: cannot load plug-ins from " + uri + ": " + e.getMessage());
				return this;
			}

			List<File> jars = new ArrayList<File>();
			if (from.isDirectory())
			{
				File[] files = from.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
				if (files != null)
				{
					Arrays.sort(files);
					for (File f : files)
						if (f.isFile())
							jars.add(f);
				}
			}
			else if (from.isFile() && from.getName().toLowerCase().endsWith(".jar"))
				jars.add(from);
			jars.removeIf(f -> !_jars.add(f.getAbsoluteFile()));
			if (jars.isEmpty())
				return this;

			URL[] urls = new URL[jars.size()];
			for (int i = 0; i < urls.length; i++)
			{
				try
				{
					urls[i] = jars.get(i).toURI().toURL();
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e); // a file URI is always a valid URL
				}
			}
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			if (parent == null)
				parent = ClassLoader.getSystemClassLoader();
			// One loader for the whole call, so jars of one folder can use each other's classes.
			// It stays open as long as the plug-ins live.
			URLClassLoader loader = new URLClassLoader(urls, parent);
			for (File jar : jars)
				load_jar(jar, loader);
			return this;
		}

		private void load_jar(File jar, ClassLoader loader)
		{
			List<String> names = new ArrayList<String>();
			try (JarFile jf = new JarFile(jar))
			{
				for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();)
				{
					String name = e.nextElement().getName();
					if (name.endsWith(".class") && !name.endsWith("module-info.class"))
						names.add(name.substring(0, name.length() - 6).replace('/', '.'));
				}
			}
			catch (IOException e)
			{
				System.err.println("PluginManager: cannot read " + jar + ": " + e);
				return;
			}
			for (String name : names)
				load_class(name, jar, loader);
		}

		private void load_class(String name, File jar, ClassLoader loader)
		{
			try
			{
				Class<?> c = Class.forName(name, false, loader);
				if (!c.isAnnotationPresent(PluginImplementation.class)
						|| c.isInterface() || Modifier.isAbstract(c.getModifiers()))
					return;
				_plugins.add(c.getConstructor().newInstance());
			}
			catch (InvocationTargetException e)
			{
				System.err.println("PluginManager: plug-in " + name + " from " + jar + " failed:");
				e.getCause().printStackTrace();
			}
			catch (Exception | LinkageError e)
			{
				System.err.println("PluginManager: cannot load " + name + " from " + jar + ": " + e);
			}
		}
	}
}
