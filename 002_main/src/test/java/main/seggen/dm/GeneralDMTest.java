package main.seggen.dm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;

import main.ComponentFinder;
import main.ImageStack;
import main.MasterControl;
import main.ViewFactory;
import main.view2d.Viewport2d;

import org.junit.Test;

/**
 * "Show model" on the general tab, when the tab was built before the volume was loaded, and with
 * the model shown while a larger volume is loaded. Needs a display for the 3D view.
 */
public class GeneralDMTest
{
	@Test
	public void show_model_draws_in_the_grid_loaded_after_the_tab() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				if (MasterControl.get_v3d() == null)
					MasterControl.init();
				ImageStack is = MasterControl.get_is();
				is.clear();
				Viewport2d v2d = ViewFactory.get_instance().create_view2d(Viewport2d.VIEWMODE_T);
				GeneralDM gdm = new GeneralDM();

				is.set_grid(ImageStack.create_voxel_cube_instance(8, 8, 8));
				is.set_state(2);
				v2d.get_model().set_active_image(5);
				AbstractButton show = ComponentFinder.button(gdm, "Show model");
				show.doClick();
				assertTrue(show.isSelected());

				is.clear(); // as a loader does
				is.set_grid(ImageStack.create_voxel_cube_instance(12, 12, 12));
				v2d.get_model().set_active_image(11);
				show.doClick();
			}
		});
	}
}
