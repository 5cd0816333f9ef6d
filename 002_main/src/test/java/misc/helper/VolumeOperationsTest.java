package misc.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import main.ImageStack;
import main.MasterControl;

import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Before;
import org.junit.Test;

/**
 * The volume operations of the volume tool, run as its buttons run them: on the stack's voxel
 * cube in a VCOperationThread, which ends with M_FILTER3D_END and state 2.
 */
public class VolumeOperationsTest
{
	private ImageStack _is;

	@Before
	public void set_up()
	{
		_is = MasterControl.get_is();
	}

	/** A new volume of the given size with value(x,y,z) = x + 10y + 100z. */
	private RegularGrid3i make_volume(int dx, int dy, int dz)
	{
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(dx, dy, dz);
		for (int z = 0; z < dz; z++)
			for (int y = 0; y < dy; y++)
				for (int x = 0; x < dx; x++)
					vc.set(x, y, z, x + 10 * y + 100 * z);
		_is.set_grid(vc);
		_is.set_state(2);
		return vc;
	}

	/** A volume of 0 with one voxel of value 1000 in the middle. */
	private RegularGrid3i make_spike(int d)
	{
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(d, d, d);
		vc.set(d / 2, d / 2, d / 2, 1000);
		_is.set_grid(vc);
		_is.set_state(2);
		return vc;
	}

	/** Runs op and waits for the end message of its thread. */
	private void run_and_wait(Runnable op) throws InterruptedException
	{
		final CountDownLatch end = new CountDownLatch(1);
		YObserver o = new YObserver() {
			public void update(YObservable sender, Message m)
			{
				if (m._type == ImageStack.M_FILTER3D_END)
					end.countDown();
			}
		};
		_is.addObserver(o, "VolumeOperationsTest");
		try {
			op.run();
			assertTrue("operation did not end", end.await(10, TimeUnit.SECONDS));
		} finally {
			_is.deleteObserver(o);
		}
		assertEquals(2, _is.get_state());
	}

	@Test
	public void mirror_swaps_along_each_axis() throws InterruptedException
	{
		// odd sizes keep a middle layer in place, even ones do not
		RegularGrid3i vc = make_volume(5, 4, 3);
		run_and_wait(() -> VolumeOperations.mirror(VolumeOperations.MIRROR_X));
		assertEquals(4 + 10 + 200, vc.get(0, 1, 2));
		assertEquals(2 + 30, vc.get(2, 3, 0));
		assertEquals(3 + 20 + 100, vc.get(1, 2, 1));

		vc = make_volume(5, 4, 3);
		run_and_wait(() -> VolumeOperations.mirror(VolumeOperations.MIRROR_Y));
		assertEquals(1 + 30 + 200, vc.get(1, 0, 2));
		assertEquals(4 + 20, vc.get(4, 1, 0));

		vc = make_volume(5, 4, 3);
		run_and_wait(() -> VolumeOperations.mirror(VolumeOperations.MIRROR_Z));
		assertEquals(3 + 20 + 200, vc.get(3, 2, 0));
		assertEquals(3 + 20 + 100, vc.get(3, 2, 1));
	}

	@Test
	public void gauss_spreads_a_spike_and_keeps_the_border() throws InterruptedException
	{
		RegularGrid3i vc = make_spike(5);
		vc.set(4, 0, 0, 77);
		run_and_wait(() -> VolumeOperations.compute_gaussian3D(3, 1.0));
		// kernel weights exp(-r^2/(4 sigma)), normalised over the 3x3x3 cube
		double e = Math.exp(-0.25), sum = Math.pow(1 + 2 * e, 3);
		assertEquals(Math.round(1000 / sum), vc.get(2, 2, 2));
		assertEquals(Math.round(1000 * e / sum), vc.get(3, 2, 2));
		assertEquals(Math.round(1000 * e * e * e / sum), vc.get(1, 1, 1));
		assertEquals(77, vc.get(4, 0, 0));
		assertEquals(0, vc.get(4, 2, 2));
	}

	@Test
	public void gauss_with_an_even_size_stays_inside_the_volume() throws InterruptedException
	{
		RegularGrid3i vc = make_spike(6);
		run_and_wait(() -> VolumeOperations.compute_gaussian3D(4, 1.0));
		// the kernel of size 4 has its centre at index 1 and reaches from -1 to +2; only voxels
		// 2..3 are filtered
		double e = Math.exp(-0.25), f = Math.exp(-1.0), sum = Math.pow(1 + 2 * e + f, 3);
		assertEquals(Math.round(1000 / sum), vc.get(3, 3, 3));
		assertEquals(Math.round(1000 * e / sum), vc.get(2, 3, 3));
		assertEquals(0, vc.get(4, 3, 3));
	}

	@Test
	public void diffusion_smooths_a_spike_across_but_not_along_the_gradient() throws InterruptedException
	{
		// the tool's defaults: 1 iteration, step .25, sensitivity .0001, preservation .99, blurring 0
		RegularGrid3i vc = make_spike(5);
		run_and_wait(() -> VolumeOperations.compute_nonlinear_diffusion(1, .25, .0001, .99, 0));
		// flat centre: half of the Laplacian -6000, times .25
		assertEquals(250, vc.get(2, 2, 2));
		// a face neighbour lies on the gradient; with no blurring nothing flows along it
		assertEquals(0, vc.get(3, 2, 2));

		// blurring 1: the neighbour gets .25 * 1000 * (.99 / (1 + 250000 * .0001) + .01), cut to int
		vc = make_spike(5);
		run_and_wait(() -> VolumeOperations.compute_nonlinear_diffusion(1, .25, .0001, .99, 1));
		assertEquals((int) (250 * (.99 / 26 + .01)), vc.get(3, 2, 2));
	}
}
