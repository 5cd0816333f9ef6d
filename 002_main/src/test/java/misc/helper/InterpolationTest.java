/*
 * Checks Interpolation's linear, integer linear and trilinear functions against fixed inputs with
 * known results.
 */
package misc.helper;

import org.junit.Assert;
import org.junit.Test;

public class InterpolationTest {

	/**
	 * Tolerance for the floating-point comparisons; linear_int results are compared exactly.
	 */
	private static float epsilon = (float) 1e-5;
	
	@Test
	public void linear() {
		// 1 lies halfway between 0 and 2, so the expected result is the midpoint of 4 and 6.
		Assert.assertEquals("linear interpolation", 5., Interpolation.linear(1., 0., 2., 4., 6.), epsilon);
	}

	@Test
	public void linear_int() {
		Assert.assertEquals("linear interpolation (int)", 5, Interpolation.linear_int(1, 0, 2, 4, 6));
		Assert.assertEquals("linear interpolation (int)", 0, Interpolation.linear_int(1, 0, 100, 0, 1));
		Assert.assertEquals("linear interpolation (int)", 5, Interpolation.linear_int(5, 0, 255, 0, 255));
	}

	@Test
	public void tri_test() {
		// Each of the first three cases sets one coordinate to 1 and only one corner value to 3.3,
		// and expects that corner's value back unchanged.
		Assert.assertEquals(3.3f, Interpolation.trilinear(1f, 0f, 0f,
				0f, 3.3f, 0f, 0f,
				0f, 0f, 0f, 0f), epsilon);
		Assert.assertEquals(3.3f, Interpolation.trilinear(0f, 1f, 0f,
				0f, 0f, 3.3f, 0f,
				0f, 0f, 0f, 0f), epsilon);
		Assert.assertEquals(3.3f, Interpolation.trilinear(0f, 0f, 1f,
				0f, 0f, 0f, 0f,
				3.3f, 0f, 0f, 0f), epsilon);
		Assert.assertEquals(0.27f, Interpolation.trilinear(0.1f, 0.2f, 0.3f,
				0.1f, 0.2f, 0.3f, 0.4f,
				0.5f, 0.6f, 0.7f, 0.8f), epsilon);
	}
}
