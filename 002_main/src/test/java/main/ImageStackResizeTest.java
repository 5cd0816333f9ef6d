package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import main.view2d.Viewport2d;

import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

/**
 * Resizing the volume and its segments, as the Resize button of the volume tool does.
 */
public class ImageStackResizeTest
{
	@Test
	public void half_size_samples_volume_and_segments() throws Exception
	{
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(6, 4, 3);
		for (int z = 0; z < 3; z++)
			for (int y = 0; y < 4; y++)
				for (int x = 0; x < 6; x++)
					vc.set(x, y, z, x + 10 * y + 100 * z);
		is.set_grid(vc);
		is.set_state(2);
		Segment seg = is.create_segment("resize_test", 0x00ff00);
		seg.get_bc().setXYZ(4, 2, 1, true); // sampled by (2,1,1)
		seg.get_bc().setXYZ(1, 1, 0, true); // between samples: dropped
		double sx = is.get_spacing_x(), sz = is.get_spacing_z();
		// a view on the last slice, which the resized segments no longer have
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				ViewFactory.get_instance().create_view2d(Viewport2d.VIEWMODE_T).get_model().set_active_image(2);
			}
		});

		final CountDownLatch end = new CountDownLatch(1);
		YObserver o = new YObserver() {
			public void update(YObservable sender, Message m)
			{
				if (m._type == ImageStack.M_RESIZE_END)
					end.countDown();
			}
		};
		is.addObserver(o, "ImageStackResizeTest");
		try {
			is.resize(.5, .5, .5);
			assertTrue("resize did not end", end.await(10, TimeUnit.SECONDS));
		} finally {
			is.deleteObserver(o);
		}

		// 6x4x3 -> 3x2x2 (1.5 rounds up); z of the new slice 1 comes from slice (int) 1.5 = 1
		assertEquals(3, is.get_dim_x());
		assertEquals(2, is.get_dim_y());
		assertEquals(2, is.get_dim_z());
		assertEquals(4 + 20 + 100, is.get_voxel_cube().get(2, 1, 1));
		assertEquals(2 + 0 + 0, is.get_voxel_cube().get(1, 0, 0));
		assertEquals(2 * sx, is.get_spacing_x(), 1e-9);
		assertEquals(1.5 * sz, is.get_spacing_z(), 1e-9);
		assertEquals(3, seg.get_bc().get_dim_x());
		assertTrue(seg.get_bc().getXYZ(2, 1, 1));
		assertEquals(1, seg.get_bc().count_voxels());
		assertEquals(2, is.get_state());
		is.delete_segment(seg);
	}
}
