/*
 * Each test gets its own temporary folder from set_up. make_segment fills a bit cube with a
 * pattern that also depends on the name length, so two equal-sized segments differ.
 * assert_same_voxels compares the dimensions and every voxel. Counter observes a segment and
 * counts its saving, header and slice messages. The round trip expects one slice message per z
 * slice and one header message. The last test saves two segments, lets SegLoader.my_run add them
 * to the shared MasterControl stack, then deletes them again.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import misc.grid.BitCube;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Before;
import org.junit.Test;

/**
 * Segment files: a .seg written and read back, with the progress messages of both ways, a file
 * that is no segment file, and two files loaded into the image stack at once by SegLoader.
 */
public class SegmentFileTest
{
	private File _dir;

	@Before
	public void set_up() throws IOException
	{
		_dir = Files.createTempDirectory("segfile").toFile();
		_dir.deleteOnExit();
	}

	/** Counts the messages of each type a segment sends. */
	private static final class Counter implements YObserver
	{
		int _saved, _header, _slices;

		public void update(YObservable o, Message m)
		{
			if (m._type == Segment.M_SEG_SAVING_SLICE)
				_saved++;
			else if (m._type == Segment.M_SEG_HEADER_LOADED)
				_header++;
			else if (m._type == Segment.M_SEG_SLICE_LOADED)
				_slices++;
		}
	}

	private static Segment make_segment(String name, int color, int dx, int dy, int dz)
	{
		Segment seg = new Segment(name, dx, dy, dz);
		seg.set_color(color);
		BitCube bc = seg.get_bc();
		for (int z = 0; z < dz; z++)
			for (int y = 0; y < dy; y++)
				for (int x = 0; x < dx; x++)
					bc.setXYZ(x, y, z, (x * 7 + y * 3 + z + name.length()) % 5 == 0);
		return seg;
	}

	private static void assert_same_voxels(BitCube expected, BitCube actual)
	{
		assertEquals(expected.get_dim_x(), actual.get_dim_x());
		assertEquals(expected.get_dim_y(), actual.get_dim_y());
		assertEquals(expected.get_dim_z(), actual.get_dim_z());
		for (int z = 0; z < expected.get_dim_z(); z++)
			for (int y = 0; y < expected.get_dim_y(); y++)
				for (int x = 0; x < expected.get_dim_x(); x++)
					assertEquals("voxel " + x + "," + y + "," + z, expected.getXYZ(x, y, z), actual.getXYZ(x, y, z));
	}

	@Test
	public void round_trip_keeps_name_colour_and_voxels_and_reports_each_slice()
	{
		// 37 voxels wide: rows take two ints each
		Segment seg = make_segment("liver", 0x12ab34, 37, 5, 4);
		File f = new File(_dir, "liver.seg");
		Counter saving = new Counter();
		seg.addObserver(saving, "test");
		assertTrue(seg.save_seg(f));
		// One M_SEG_SAVING_SLICE per z slice, and dz is 4.
		assertEquals(4, saving._saved);

		// The 1 x 1 x 1 size and the name "loading" must give way to what the file holds, as the
		// asserts show.
		Segment loaded = new Segment("loading", 1, 1, 1);
		Counter loading = new Counter();
		loaded.addObserver(loading, "test");
		assertTrue(loaded.load_seg(f));
		assertEquals(1, loading._header);
		assertEquals(4, loading._slices);
		assertEquals("liver", loaded.get_name());
		assertEquals(0x12ab34, loaded.get_color());
		assert_same_voxels(seg.get_bc(), loaded.get_bc());
	}

	@Test
	public void a_file_of_another_format_is_refused() throws IOException
	{
		File f = new File(_dir, "other.seg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("this is no segment".getBytes("UTF-8"));
		}
		Segment seg = make_segment("kept", 0x00ff00, 4, 4, 2);
		// Taken before the load as the reference for the voxel comparison below.
		BitCube before = new BitCube(seg.get_bc(), true);
		// Plain text fails to load, and the segment must keep its name and voxels.
		assertFalse(seg.load_seg(f));
		assertEquals("kept", seg.get_name());
		assert_same_voxels(before, seg.get_bc());
	}

	@Test
	public void seg_loader_adds_two_files_as_segments_of_the_stack()
	{
		ImageStack is = MasterControl.get_is();
		// The stack grid is 9 x 6 x 3, the same size as both saved segments.
		is.set_grid(ImageStack.create_voxel_cube_instance(9, 6, 3));
		Segment a = make_segment("bone", 0xffffff, 9, 6, 3);
		Segment b = make_segment("heart", 0xff0000, 9, 6, 3);
		File fa = new File(_dir, "bone.seg");
		File fb = new File(_dir, "heart.seg");
		assertTrue(a.save_seg(fa));
		assertTrue(b.save_seg(fb));
		// The count is taken relative to before, because the shared stack may already hold
		// segments.
		int before = is.get_segment_number();

		// my_run is called directly, so both segments are added on the test thread before the next
		// line.
		new SegLoader(new File[] { fa, fb }).my_run();

		assertEquals(before + 2, is.get_segment_number());
		for (Segment expected : new Segment[] { a, b }) {
			Segment seg = is.get_segment(expected.get_name());
			assertNotNull(seg);
			assertEquals(expected.get_color(), seg.get_color());
			assert_same_voxels(expected.get_bc(), seg.get_bc());
			// Deleting each loaded segment brings the shared stack back to its segment count from
			// before the test.
			is.delete_segment(seg);
		}
	}
}
