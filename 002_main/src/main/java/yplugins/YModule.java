package yplugins;

import java.awt.Component;

/**
 * A plug-in module. A plug-in registers its modules with MasterControl.register_module; the tool
 * of the module's YModuleType shows each one as a tab.
 */
public interface YModule
{
	public String get_module_name();

	public String get_module_short_descr();

	public Component get_module_interface();
}
