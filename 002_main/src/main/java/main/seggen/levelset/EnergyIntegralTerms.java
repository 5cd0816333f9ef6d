package main.seggen.levelset;

/**
 * Sums of the region integrals of the energy: voxel values and weights inside (1 - H(phi)) and
 * outside (H(phi)) the contour. normalize() turns them into the region means _c1 (inside) and _c2
 * (outside).
 */
public final class EnergyIntegralTerms
{
	public double _sum_inside, _weight_inside;
	public double _sum_outside, _weight_outside;
	public double _c1, _c2;

	/**
	 * Adds one voxel value with the Heaviside value h of its distance.
	 */
	public void add(double value, double h)
	{
		_sum_inside += value * (1 - h);
		_weight_inside += 1 - h;
		_sum_outside += value * h;
		_weight_outside += h;
	}

	/**
	 * Sets _c1 and _c2 to the region means; a region without weight keeps 0.
	 */
	public void normalize()
	{
		if (_weight_inside > 0)
			_c1 = _sum_inside / _weight_inside;
		if (_weight_outside > 0)
			_c2 = _sum_outside / _weight_outside;
	}
}
