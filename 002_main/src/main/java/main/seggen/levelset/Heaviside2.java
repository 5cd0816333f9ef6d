/*
 * Tanh-regularised Heaviside whose value approaches 0 and 1 exponentially fast away from the
 * front.
 */
package main.seggen.levelset;

/**
 * H(z) = 1/2 (1 + tanh(z/eps)), dirac(z) = (1 - tanh^2(z/eps)) / (2 eps).
 */
public final class Heaviside2 extends Heaviside
{
	public Heaviside2(int voxel_value_min, int voxel_value_max)
	{
		super(voxel_value_min, voxel_value_max);
	}

	@Override
	public double heaviside(double dist, double eps)
	{
		return 0.5 * (1 + Math.tanh(dist / eps));
	}

	@Override
	public double dirac(double dist, double eps)
	{
		// tanh is computed once and reused; dist = 0 gives t = 0 and the peak 1 / (2 eps).
		double t = Math.tanh(dist / eps);
		return (1 - t * t) / (2 * eps);
	}
}
