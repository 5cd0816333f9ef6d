package misc.grid.filter;

import org.junit.Test;

/**
 * The trilinear filter must read the 2x2x2 voxels around a point with linear weights, alike on
 * its value, gradient and combined paths.
 */
public class TrilinearFilterTest extends FilterAbstractTest {

	public TrilinearFilterTest() {
		super(4, 0f, FilterType.TRILINEAR, null);
	}

	@Test
	public void test_radius() {
		test_get_filter_radius(1);
	}

	/** An impulse at (1,1,1) spreads as a tent of width 1 along each axis. */
	@Test
	public void test_impulse_response() {
		reset_cube_and_set_voxel_value(_volume.coordinates_to_index(1, 1, 1));
		test_sample_methods(new FilterValueExpecter() {
			public float expect_at(double x, double y, double z) {
				return (float) (tent(x - 1) * tent(y - 1) * tent(z - 1));
			}
		});
	}

	private static double tent(double d) {
		return Math.max(0, 1 - Math.abs(d));
	}
}
