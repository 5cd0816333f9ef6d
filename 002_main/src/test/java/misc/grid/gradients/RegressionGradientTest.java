package misc.grid.gradients;

import org.junit.Test;

/**
 * On a linear ramp, the 26-neighbour regression gives the ramp's slope inside the volume.
 */
public class RegressionGradientTest extends GradientFunctionAbstractTest {

	public RegressionGradientTest() {
		super(6, 1e-4f, GradientFunctionType.NEUMANN_4D_LINEAR_REGRESSION);
	}

	@Test
	public void test_slope() {
		CentralDifferenceGradientTest.check_ramp(this);
	}
}
