package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.VoxelCube;
import misc.grid.gradients.GradientFunctionMock;

import org.junit.Assert;
import org.junit.Test;

/**
 * The windowed sinc filter interpolates: at voxel centres it returns the voxel, and its weights
 * keep a constant volume constant between them; gradients use the same weights.
 */
public class WindowedSincFilterTest {

	private final VoxelCube _volume = new VoxelCube(8, 8, 8);
	private final GridAndGradientFilter _filter = FilterFactory.create_grid_and_gradient_filter(
			_volume, new GradientFunctionMock(_volume), FilterType.WINDOWED_SINC, null);

	@Test
	public void test_radius() {
		Assert.assertEquals(3, _filter.get_filter_radius());
		Assert.assertEquals(3, FilterType.WINDOWED_SINC.get_filter_radius());
	}

	@Test
	public void test_voxel_centres_are_interpolated() {
		_volume.set(3, 4, 3, 100);
		for (int z = 2; z <= 4; z++)
			for (int y = 2; y <= 4; y++)
				for (int x = 2; x <= 4; x++)
					Assert.assertEquals(_volume.get(x, y, z), _filter.sample_grid_value_at(x, y, z), 1e-3f);
	}

	@Test
	public void test_constant_stays_constant() {
		for (int i = 0; i < _volume.get_number_of_voxels(); i++)
			_volume.set(i, 7);
		Vector3f g = new Vector3f();
		float[][] points = {{2.5f, 3.25f, 4.75f}, {3.1f, 2.9f, 2.2f}, {4.9f, 4.5f, 3.5f}};
		for (float[] p : points) {
			Assert.assertEquals(7f, _filter.sample_grid_value_and_gradient_at(p[0], p[1], p[2], g), 1e-4f);
			// the mock's gradient is the voxel value in each component
			Assert.assertEquals(7f, g.x, 1e-4f);
		}
	}
}
