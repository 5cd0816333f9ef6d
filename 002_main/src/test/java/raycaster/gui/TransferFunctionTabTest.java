package raycaster.gui;

import javax.swing.JList;
import javax.vecmath.Color4f;

import main.MasterControl;
import main.Segment;
import main.tools.ToolRayCasting;

import org.junit.Assert;
import org.junit.Test;

import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.SegmentRetriever;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettingFactory;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

import settings.Settings;

/**
 * Restoring segment settings (as "load settings" does) sets the rendered segments, their transfer
 * functions and options in the tabs, so the next render takes them. Deleting a segment keeps the
 * selection of the segment lists on the selected segment.
 */
public class TransferFunctionTabTest {

	@Test
	public void test_restore_segment_settings() {
		SegmentRetriever retriever = SegmentSettingFactory.get_segment_retriever();
		ToolRayCasting tool = new ToolRayCasting();
		Settings.register_owner(tool);
		TransferFunctionTab tab = new RayCasterGuiInitializer(tool).get_transfer_function_tab();
		Segment liver = MasterControl.get_is().create_segment("liver", 0x00ff00);
		try {
			check_restore(tab, liver);
		} finally {
			MasterControl.get_is().delete_segment(liver);
			Settings.unregister_owner(tool);
			SegmentSettingFactory.set_segment_retriever(retriever);
		}
	}

	private static void check_restore(TransferFunctionTab tab, Segment liver) {

		TransferFunctionSetting tf = new TransferFunctionSetting();
		tf.set_render_method(RenderMethod.LSM_DEFAULT);
		ControlPoint cp = new ControlPoint(7, 0.25f);
		cp.set_color(new Color4f(1, 0, 0, 1));
		tf.add_control_point(cp);
		SegmentSettings saved = new SegmentSettings();
		saved.add_segment(liver, tf);
		saved.get_segments().get(0).set_surface_rendering(true);
		saved.set_use_accurate_surface_detection(true);

		tab.set_segment_settings(saved);
		SegmentSettings now = tab.get_segment_settings();

		// "All Voxels" is not in the saved settings, so it is no longer rendered
		Assert.assertEquals(0, now.get_last_segment_index());
		SegmentSetting s = now.get_segments().get(0);
		Assert.assertSame(liver, s.segment());
		Assert.assertTrue(s.is_surface_rendering());
		Assert.assertTrue(now.get_use_accurate_surface_detection());
		Assert.assertEquals(tf, s.get_transfer_function());
		// the render gets a copy, so later edits in the tab do not reach a running render
		Assert.assertNotSame(tf.get_control_points().get(0), s.get_transfer_function().get_control_points().get(0));
	}

	@Test
	public void test_selection_stays_on_segment_when_another_is_deleted() {
		JList<Segment> list = new JList<Segment>(new SegmentService().get_segment_list_model());
		Segment spleen = MasterControl.get_is().create_segment("spleen", 0xff0000);
		Segment liver = MasterControl.get_is().create_segment("liver", 0x00ff00);
		try {
			list.setSelectedValue(liver, false);
			MasterControl.get_is().delete_segment(spleen);
			Assert.assertSame(liver, list.getSelectedValue());
		} finally {
			MasterControl.get_is().delete_segment(liver);
		}
	}
}
