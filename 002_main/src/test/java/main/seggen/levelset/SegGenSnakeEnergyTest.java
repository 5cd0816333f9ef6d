package main.seggen.levelset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import main.ComponentFinder;
import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

/**
 * The energy snake on a bright ball in a dark volume: Init from a seed and Expand leave the ball
 * (the voxels with phi <= 0) in the segment. Expand is off until Init has run on the loaded
 * volume, though the panel is enabled for it.
 */
public class SegGenSnakeEnergyTest
{
	private static final int D = 24, R = 6;

	/** Clicks b and waits until the segmentation it starts has ended and been handled. */
	private static void run(final AbstractButton b) throws Exception
	{
		final CountDownLatch done = new CountDownLatch(1);
		YObserver o = new YObserver()
		{
			public void update(YObservable sender, Message m)
			{
				if (m._type == ImageStack.M_SEG_END)
					done.countDown();
			}
		};
		MasterControl.get_is().addObserver(o, "test");
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				b.doClick();
			}
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		MasterControl.get_is().deleteObserver(o);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	private static void assert_ball(BitCube bc)
	{
		for (int z = 0; z < D; z++)
			for (int y = 0; y < D; y++)
				for (int x = 0; x < D; x++)
					assertEquals(x + "," + y + "," + z, ball(x, y, z), bc.getXYZ(x, y, z));
	}

	private static boolean ball(int x, int y, int z)
	{
		int c = D / 2;
		return (x - c) * (x - c) + (y - c) * (y - c) + (z - c) * (z - c) <= R * R;
	}

	@Test
	public void init_and_expand_segment_the_ball() throws Exception
	{
		ImageStack is = MasterControl.get_is();
		is.get_dicom_info()._max_voxel_value = 256;
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(D, D, D);
		for (int z = 0; z < D; z++)
			for (int y = 0; y < D; y++)
				for (int x = 0; x < D; x++)
					vc.set(x, y, z, ball(x, y, z) ? 200 : 20);
		is.set_grid(vc);
		is.set_state(2);
		is.set_seed(new Voxel(D / 2, D / 2, D / 2));
		Segment seg = is.get_segment(ToolSegGen.TMP_SEG_NAME);

		final SegGenSnakeEnergy gen = new SegGenSnakeEnergy(seg);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				gen.create_gui();
			}
		});
		AbstractButton expand = ComponentFinder.button(gen, "Expand 3D Energy");
		assertFalse(expand.isEnabled());

		run(ComponentFinder.button(gen, "Init 3D Energy"));
		assert_ball(seg.get_bc());
		assertTrue(expand.isEnabled());

		run(expand);
		assert_ball(seg.get_bc());

		// a newly loaded volume needs a new Init
		is.send_message(ImageStack.M_LOADING_END, null);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
		assertFalse(expand.isEnabled());
	}
}
