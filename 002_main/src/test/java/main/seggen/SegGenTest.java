/*
 * Runs the range and region-grow segmentation threads and two generator GUIs on small volumes in
 * the global image stack. Each test then checks either the temporary segment's bit cube or the
 * options stored in Settings. Every test loads its volume through load(), which clears the shared
 * stack, sets the new grid and then looks up the temporary segment by its tool name. The threads
 * are driven with set_param followed by my_run, so each run finishes before its assertions.
 * Settings and MasterControl are process-wide, so options a test changes are reset in finally, and
 * the added segment is deleted at the end.
 */
package main.seggen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.LinkedList;

import javax.swing.JFormattedTextField;

import gui.JRangeSlider;

import main.ComponentFinder;
import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.tools.ToolSegGen;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;

import settings.Settings;

import org.junit.Test;

/**
 * The range and region grow generators on small known volumes, writing into the temporary
 * segment as the segmentation tool has them do.
 */
public class SegGenTest
{
	/** A generator as the tool builds it, to reach the shared box and the value mapping. */
	private static SegGen make_seg_gen(Segment seg)
	{
		// The GUI methods are left empty, so this SegGen needs no display; it is used only to
		// reach get_seg_gen_bb, init_value_mapping and _value_mapping.
		return new SegGen(seg) {
			public void create_gui()
			{
			}

			public boolean gui_created()
			{
				return false;
			}
		};
	}

	/**
	 * The stack is cleared before set_grid so that segments and state from earlier tests are
	 * dropped. The temporary segment is fetched only after the grid is set, so it belongs to the
	 * new volume.
	 */
	private static Segment load(RegularGrid3i vc)
	{
		ImageStack is = MasterControl.get_is();
		is.clear();
		is.set_grid(vc);
		return is.get_segment(ToolSegGen.TMP_SEG_NAME);
	}

	@Test
	public void range_selects_the_voxels_in_range_inside_the_box()
	{
		// Each voxel holds x + 10 * y + 100 * z, so its value spells out its coordinates: (2, 1,
		// 1) holds 112 and (3, 3, 2) holds 233, the two range ends.
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(6, 5, 4);
		for (int z = 0; z < 4; z++)
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 6; x++)
					vc.set(x, y, z, x + 10 * y + 100 * z);
		Segment tmp = load(vc);
		// (0, 0, 0) lies outside the box and its value 0 is out of range, so the check below
		// expects it to be false again after the run.
		tmp.get_bc().setXYZ(0, 0, 0, true); // an old result is dropped

		SegGenRangeParam param = new SegGenRangeParam();
		param._min = 112;
		param._max = 233;
		// The box bounds are inclusive on both ends, matching in_box below. (4, 3, 2) lies in the
		// box but holds 234, so it stays unset.
		param._aabb = new AxisAlignedBoundingBox(1, 1, 1, 4, 3, 2);
		SegGenRangeThread t = new SegGenRangeThread(tmp, false);
		t.set_param(param);
		t.my_run();

		BitCube bc = tmp.get_bc();
		for (int z = 0; z < 4; z++)
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 6; x++) {
					int v = vc.get(x, y, z);
					boolean in_box = x >= 1 && x <= 4 && y >= 1 && y <= 3 && z >= 1 && z <= 2;
					assertEquals(x + "," + y + "," + z, in_box && v >= 112 && v <= 233, bc.getXYZ(x, y, z));
				}
	}

	@Test
	public void range_slider_moves_both_ends_and_auto_updates() throws Exception
	{
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(4, 4, 4);
		// Values run from 1000 in steps of 10, so the range 1200..1240 covers i = 20..24, which is
		// the five voxels counted below.
		for (int i = 0; i < 64; i++)
			vc.set(i, 1000 + 10 * i);
		Segment tmp = load(vc);
		MasterControl.get_is().set_state(2); // loaded, as the loader leaves it
		// The histogram is refreshed for the new grid before the GUI is built on it.
		MasterControl.get_is().get_vch().update();
		SegGenRangeGUI gui = new SegGenRangeGUI(tmp);
		gui.create_gui();
		JRangeSlider jrs = ComponentFinder.find(gui, JRangeSlider.class, s -> true);
		jrs.setRange(1000, 1040);
		// Moving both ends by the same amount must update both stored options and, through auto
		// update, the temporary segment.
		jrs.setRange(1200, 1240); // as a drag of the bar by +200 does
		assertEquals(1200, (int) Settings.get_int_option(SegGenRangeGUI.class, SegGenRangeGUI.OPT_MIN));
		assertEquals(1240, (int) Settings.get_int_option(SegGenRangeGUI.class, SegGenRangeGUI.OPT_MAX));
		assertEquals(5, tmp.get_bc().count_voxels());

		// values typed into the fields, shown with grouping as in 1,100, and entered
		enter(gui, 1200, 1100);
		enter(gui, 1240, 1300);
		assertEquals(1100, (int) Settings.get_int_option(SegGenRangeGUI.class, SegGenRangeGUI.OPT_MIN));
		assertEquals(1300, (int) Settings.get_int_option(SegGenRangeGUI.class, SegGenRangeGUI.OPT_MAX));
	}

	/**
	 * Picks the text field by the value it currently shows and writes the new value with that
	 * field's own formatter, so grouping such as 1,100 matches. commitEdit stores the value and
	 * postActionEvent fires the action that pressing Enter would.
	 */
	private static void enter(SegGenRangeGUI gui, int shown, int typed) throws Exception
	{
		JFormattedTextField f = ComponentFinder.find(gui, JFormattedTextField.class,
			t -> t.getValue() != null && ((Number) t.getValue()).intValue() == shown);
		f.setText(f.getFormatter().valueToString(typed));
		f.commitEdit();
		f.postActionEvent();
	}

	@Test
	public void region_grows_from_the_seed_and_leaves_out_blocked_segments()
	{
		// a bright 4x4x4 cube at 2..5 and a bright voxel apart from it, in a dark 10^3 volume
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(10, 10, 10);
		// The cube holds 1000 + x, which is 1002..1005, and the seed (3, 3, 3) sits at 1003. A
		// variance of 0.01 of 4096 allows about 1003 ± 20.48, which takes in the whole cube but
		// not the dark 0 voxels around it.
		for (int z = 2; z <= 5; z++)
			for (int y = 2; y <= 5; y++)
				for (int x = 2; x <= 5; x++)
					vc.set(x, y, z, 1000 + x);
		// 1000 falls within the allowed range, but this voxel has no path through bright voxels to
		// the seed, so region growing must not reach it.
		vc.set(8, 8, 8, 1000);
		Segment tmp = load(vc);
		ImageStack is = MasterControl.get_is();
		is.set_seed(new Voxel(3, 3, 3));
		Segment block = is.create_segment("block", 0x0000ff);
		// The blocking plane at x = 5 cuts off the cube's last column, leaving x = 2..4: 3 * 4 * 4
		// = 48 voxels, the count asserted below.
		for (int z = 0; z < 10; z++)
			for (int y = 0; y < 10; y++)
				block.get_bc().setXYZ(5, y, z, true);

		SegGen sg = make_seg_gen(tmp);
		SegGenRegionGrowParam param = new SegGenRegionGrowParam();
		param._variance = 0.01; // 1003 +- 20.48 of the value range 4096
		param._use_roi = false;
		param._use_old_code = false;
		param._block_list = new LinkedList<Segment>();
		param._block_list.add(block);
		param._aabb = SegGen.get_seg_gen_bb();
		sg.init_value_mapping(false);
		param._value_mapping = sg._value_mapping;
		param.calc_value_range();
		SegGenRegionGrowThread t = new SegGenRegionGrowThread(tmp, false);
		t.set_param(param);
		t.my_run();

		BitCube bc = tmp.get_bc();
		assertEquals(3 * 4 * 4, bc.count_voxels());
		assertTrue(bc.getXYZ(2, 2, 2));
		assertTrue(bc.getXYZ(4, 5, 5));
		assertFalse(bc.getXYZ(5, 3, 3));
		assertFalse(bc.getXYZ(8, 8, 8));
		// The block segment lives in the global stack, so it is removed here for the tests that
		// follow.
		is.delete_segment(block);
	}

	@Test
	public void box_from_seeds_keeps_the_seed_corners_when_resizing_from_the_center() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless()); // the box is also drawn in the 3D view
		// MasterControl.init runs on the event thread, and only once per process, when no 3D view
		// exists yet.
		if (MasterControl.get_v3d() == null)
			EventQueue.invokeAndWait(MasterControl::init);
		load(ImageStack.create_voxel_cube_instance(20, 20, 20));
		ImageStack is = MasterControl.get_is();
		is.set_seed(new Voxel(2, 3, 4));
		// A second seed is added. The box from both seeds should span from (2, 3, 4) to (6, 9,
		// 12), even with resize-from-center on.
		is.add_or_remove_seed(new Voxel(6, 9, 12));
		Settings.set_class_bool_option(SegGenBoundingBox.class, SegGenBoundingBox.OPT_USE_BB, true);
		Settings.set_class_bool_option(SegGenBoundingBox.class, SegGenBoundingBox.OPT_RESIZE_FROMCENTER, true);
		try
		{
			SegGenBoundingBox gui = new SegGenBoundingBox();
			gui.create_gui();
			// The label must match the button text exactly as written.
			ComponentFinder.button(gui, "Use Seed Dimenions").doClick();

			AxisAlignedBoundingBox bb = SegGen.get_seg_gen_bb();
			assertEquals(2, bb.get_min_x());
			assertEquals(3, bb.get_min_y());
			assertEquals(4, bb.get_min_z());
			assertEquals(6, bb.get_max_x());
			assertEquals(9, bb.get_max_y());
			assertEquals(12, bb.get_max_z());
		}
		finally
		{
			Settings.set_class_bool_option(SegGenBoundingBox.class, SegGenBoundingBox.OPT_RESIZE_FROMCENTER, false);
			Settings.set_class_bool_option(SegGenBoundingBox.class, SegGenBoundingBox.OPT_USE_BB, false);
		}
	}
}
