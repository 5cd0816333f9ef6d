package main.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.AbstractButton;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import main.ComponentFinder;
import main.ImageStack;
import main.MasterControl;

import org.junit.Test;

import yplugins.YModule;
import yplugins.YModuleType;

/**
 * The volume tool: plug-in modules of type VOLUME_OP become tabs after the four own ones, and the
 * own tabs, with the buttons in them, are disabled while a volume operation runs.
 */
public class ToolVolumeOpsTest
{
	@Test
	public void plugin_tabs_follow_and_own_tabs_are_disabled_while_busy() throws Exception
	{
		final JLabel ui = new JLabel("plug-in");
		MasterControl.register_module(new YModule() {
			public String get_module_name() { return "Test Op"; }
			public String get_module_short_descr() { return "a test module"; }
			public Component get_module_interface() { return ui; }
		}, YModuleType.VOLUME_OP);

		final ToolVolumeOps tool = new ToolVolumeOps();
		SwingUtilities.invokeAndWait(() -> tool.create_gui());
		assertEquals(5, tool._jtp.getTabCount());
		assertEquals("Test Op", tool._jtp.getTitleAt(4));
		assertSame(ui, tool._jtp.getComponentAt(4));

		AbstractButton mirror = ComponentFinder.button(tool, "mirror x"); // in a panel inside the General tab

		ImageStack is = MasterControl.get_is();
		is.send_message(ImageStack.M_FILTER3D_START, null);
		SwingUtilities.invokeAndWait(() -> { });
		for (int i = 0; i < 4; i++)
			assertFalse(tool._jtp.getComponentAt(i).isEnabled());
		assertFalse(mirror.isEnabled());
		is.send_message(ImageStack.M_FILTER3D_END, null);
		SwingUtilities.invokeAndWait(() -> { });
		for (int i = 0; i < 4; i++)
			assertTrue(tool._jtp.getComponentAt(i).isEnabled());
		assertTrue(mirror.isEnabled());
	}
}
