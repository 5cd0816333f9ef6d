package main.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Undo and redo of segment changes through the segmentation tool, which stores an undo point
 * before a change and when a segment is deleted.
 */
public class UndoManagerTest
{
	private ImageStack _is;

	@BeforeClass
	public static void make_tool()
	{
		new ToolSegGen(); // observes the stack: deletions store undo points
	}

	@Before
	public void set_up()
	{
		_is = MasterControl.get_is();
		// a new volume drops the undo points of the last one
		_is.set_grid(ImageStack.create_voxel_cube_instance(6, 5, 4));
	}

	@Test
	public void a_change_is_undone_and_redone()
	{
		Segment seg = _is.create_segment("undo_change", 0x00ff00);
		seg.get_bc().setXYZ(1, 1, 1, true);
		assertFalse(ToolSegGen.redo());

		ToolSegGen.add_undo_point(seg);
		seg.get_bc().setXYZ(2, 3, 1, true);
		seg.get_bc().setXYZ(1, 1, 1, false);
		seg.new_data(true);

		assertTrue(ToolSegGen.undo());
		assertTrue(seg.get_bc().getXYZ(1, 1, 1));
		assertFalse(seg.get_bc().getXYZ(2, 3, 1));
		assertFalse(ToolSegGen.undo());

		assertTrue(ToolSegGen.redo());
		assertFalse(seg.get_bc().getXYZ(1, 1, 1));
		assertTrue(seg.get_bc().getXYZ(2, 3, 1));
		assertFalse(ToolSegGen.redo());
		_is.delete_segment(seg);
	}

	@Test
	public void a_deleted_segment_comes_back_with_name_colour_and_voxels()
	{
		Segment seg = _is.create_segment("undo_delete", 0x123456);
		seg.get_bc().setXYZ(5, 4, 3, true);
		_is.delete_segment(seg);
		assertNull(_is.get_segment("undo_delete"));

		assertTrue(ToolSegGen.undo());
		Segment back = _is.get_segment("undo_delete");
		assertNotNull(back);
		assertEquals(0x123456, back.get_color());
		assertTrue(back.get_bc().getXYZ(5, 4, 3));
		assertEquals(1, back.get_bc().count_voxels());
		_is.delete_segment(back);
	}
}
