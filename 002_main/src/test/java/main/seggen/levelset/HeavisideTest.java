/*
 * Checks the three smoothed step functions and the region means built from them. Each step must be
 * one half at the front and near 0 or 1 far from it, and its dirac must match its numerical
 * derivative. Only voxels whose raw value lies in the given range count towards the means.
 */
package main.seggen.levelset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeavisideTest
{
	private static final double EPS = 1.5;

	@Test
	public void heavisides_are_half_at_the_front_and_step_far_from_it()
	{
		Heaviside[] hs = { new Heaviside0(0, 100), new Heaviside1(0, 100), new Heaviside2(0, 100) };
		// Expected dirac values at phi = 0, in the same order as hs; each is a multiple of 1/EPS.
		double[] dirac0 = { 1 / (Math.PI * EPS), 1 / EPS, 1 / (2 * EPS) };
		for (int i = 0; i < hs.length; i++)
		{
			assertEquals(0.5, hs[i].heaviside(0, EPS), 1e-9);
			assertEquals(0.0, hs[i].heaviside(-1000, EPS), 1e-3);
			assertEquals(1.0, hs[i].heaviside(1000, EPS), 1e-3);
			assertEquals(dirac0[i], hs[i].dirac(0, EPS), 1e-9);
			assertEquals(0.0, hs[i].dirac(1000, EPS), 1e-6);
			// the dirac is the derivative of the heaviside
			double z = 0.4, h = 1e-5;
			// Central difference with h = 1e-5 at z = 0.4; the tolerance 1e-4 leaves room for
			// truncation and rounding error.
			assertEquals((hs[i].heaviside(z + h, EPS) - hs[i].heaviside(z - h, EPS)) / (2 * h), hs[i].dirac(z, EPS), 1e-4);
		}
	}

	@Test
	public void region_means_count_only_voxels_in_the_value_range()
	{
		Heaviside h = new Heaviside1(10, 50);
		EnergyIntegralTerms eit = new EnergyIntegralTerms();
		h.energy_integral_step(-5, EPS, 20, 20, eit); // inside
		h.energy_integral_step(-5, EPS, 30, 30, eit); // inside
		h.energy_integral_step(5, EPS, 40, 40, eit); // outside
		h.energy_integral_step(-5, EPS, 90, 90, eit); // raw value out of range
		eit.normalize();
		// c1 = (20 + 30) / 2 = 25 from the two inside steps and c2 = 40 from the one outside step;
		// the raw value 90 lies above 10..50 and adds to neither mean.
		assertEquals(25, eit._c1, 1e-9);
		assertEquals(40, eit._c2, 1e-9);
	}
}
