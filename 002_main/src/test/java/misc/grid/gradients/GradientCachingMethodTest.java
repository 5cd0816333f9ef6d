/*
 * Compares cached gradient functions with an uncached central-difference function over one random
 * 70³ volume. The volume is padded by 1. Each caching method's instance is checked against the
 * reference on the same points over two passes. The thread test reads each method's ThreadLocal
 * from a second thread.
 */
package misc.grid.gradients;

import java.util.Random;

import javax.vecmath.Vector3f;

import misc.grid.PaddedRegularGrid3i;
import misc.grid.VoxelCube;

import org.junit.Assert;
import org.junit.Test;

/**
 * The caches must return what the wrapped gradient function returns, also after slots of the
 * hash cache were reused; the precalculated cache is shared by threads, the hash cache is not.
 */
public class GradientCachingMethodTest {

	private final PaddedRegularGrid3i _volume;
	private final GradientFunction _gf;

	public GradientCachingMethodTest() {
		// more voxels than the hash cache has slots
		VoxelCube vc = new VoxelCube(70, 70, 70);
		// The fixed seed 1 gives the same volume on every run.
		Random r = new Random(1);
		for (int i = 0; i < vc.get_number_of_voxels(); i++)
			vc.set(i, r.nextInt(1000));
		_volume = new PaddedRegularGrid3i(vc, 1);
		_gf = GradientFunctionFactory.create_gradient_function(_volume, GradientFunctionType.CENTRAL_DIFFERENCES, GradientCachingMethod.ON_THE_FLY);
	}

	private void check_same_gradients(GradientCachingMethod method) {
		// get() on the test thread returns that thread's instance.
		GradientFunction cached = method.get_cached_implementation(_volume, _gf).get();
		Vector3f expected = new Vector3f(), actual = new Vector3f();
		// The second pass repeats the same points after the first has filled the cache. z steps
		// -1, 2, … 68, which is 24 slices.
		for (int pass = 0; pass < 2; pass++)
			for (int z = -1; z <= 70; z += 3)
				for (int y = -1; y <= 70; y++)
					for (int x = -1; x <= 70; x++) {
						_gf.gradient_at(x, y, z, expected);
						cached.gradient_at(x, y, z, actual);
						// Vector3f equality has no tolerance, so cached values must match exactly.
						Assert.assertEquals(expected, actual);
					}
	}

	@Test
	public void test_hash() {
		check_same_gradients(GradientCachingMethod.HASH);
	}

	@Test
	public void test_pre_calc() {
		check_same_gradients(GradientCachingMethod.PRE_CALC);
	}

	private static GradientFunction get_in_other_thread(final ThreadLocal<GradientFunction> tl) throws InterruptedException {
		// The one-element array carries the thread's result back, and join makes that write
		// visible here.
		final GradientFunction[] result = new GradientFunction[1];
		Thread t = new Thread() {
			public void run() {
				result[0] = tl.get();
			}
		};
		t.start();
		t.join();
		return result[0];
	}

	@Test
	public void test_sharing_between_threads() throws InterruptedException {
		ThreadLocal<GradientFunction> hash = GradientCachingMethod.HASH.get_cached_implementation(_volume, _gf);
		// HASH must hand each thread its own instance, while PRE_CALC hands every thread the same
		// one.
		Assert.assertNotSame(hash.get(), get_in_other_thread(hash));
		ThreadLocal<GradientFunction> pre = GradientCachingMethod.PRE_CALC.get_cached_implementation(_volume, _gf);
		Assert.assertSame(pre.get(), get_in_other_thread(pre));
	}
}
