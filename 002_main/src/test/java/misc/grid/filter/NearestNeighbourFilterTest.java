package misc.grid.filter;

import org.junit.Test;

/**
 * The nearest neighbour filter must return the voxel whose centre is nearest (halves round up),
 * alike on its value, gradient and combined paths.
 */
public class NearestNeighbourFilterTest extends FilterAbstractTest {

	public NearestNeighbourFilterTest() {
		super(4, 0f, FilterType.NEAREST_NEIGHBOUR, null);
	}

	@Test
	public void test_radius() {
		test_get_filter_radius(0);
	}

	@Test
	public void test_impulse_response() {
		reset_cube_and_set_voxel_value(_volume.coordinates_to_index(1, 2, 1));
		test_sample_methods(new FilterValueExpecter() {
			public float expect_at(double x, double y, double z) {
				return Math.floor(x + .5) == 1 && Math.floor(y + .5) == 2 && Math.floor(z + .5) == 1 ? 1 : 0;
			}
		});
	}
}
