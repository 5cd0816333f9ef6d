package misc.grid.gradients;

import org.junit.Test;

/**
 * On a linear ramp, central differences give the ramp's slope inside the volume.
 */
public class CentralDifferenceGradientTest extends GradientFunctionAbstractTest {

	public CentralDifferenceGradientTest() {
		super(6, 1e-4f, GradientFunctionType.CENTRAL_DIFFERENCES);
	}

	/** Fills the volume with 2x + 3y + 5z and checks the unnormalized gradient inside. */
	static void check_ramp(GradientFunctionAbstractTest t) {
		for (int z = 0; z < 6; z++)
			for (int y = 0; y < 6; y++)
				for (int x = 0; x < 6; x++)
					t._volume.set(x, y, z, 2 * x + 3 * y + 5 * z);
		t._gradient_function.set_normalized(false);
		for (int z = 1; z < 5; z++)
			for (int y = 1; y < 5; y++)
				for (int x = 1; x < 5; x++) {
					t.gradient_at(x, y, z);
					t.assert_result_values(2, 3, 5);
				}
	}

	@Test
	public void test_slope() {
		check_ramp(this);
	}
}
