package main.tools;

import javax.swing.JTabbedPane;

import jgridmaker.GMPanel;

import main.MasterControl;

import yplugins.YModule;
import yplugins.YModuleType;

/**
 * Base of the tools in the tool pane: a panel with a tabbed pane that the tool fills with its
 * tabs, followed by the tabs of the plug-in modules of its type.
 */
public class ToolBox extends GMPanel
{
	/** The tabs of the tool; the subclass places it in its layout. */
	protected JTabbedPane _jtp;

	protected ToolBox()
	{
		super();
		_jtp = new JTabbedPane();
	}

	/**
	 * Adds one tab for each plug-in module registered with the given type.
	 */
	public void add_plugin_tabs(YModuleType type)
	{
		for (YModule m : MasterControl.get_modules(type))
			_jtp.addTab(m.get_module_name(), null, m.get_module_interface(), m.get_module_short_descr());
	}
}
