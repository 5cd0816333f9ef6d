/*
 * Arctangent-regularised Heaviside: for every finite distance H lies strictly between 0 and 1, so
 * each voxel in range adds weight to both region integrals.
 */
package main.seggen.levelset;

/**
 * H(z) = 1/2 + atan(z/eps)/pi, dirac(z) = eps / (pi (eps^2 + z^2)).
 */
public final class Heaviside0 extends Heaviside
{
	public Heaviside0(int voxel_value_min, int voxel_value_max)
	{
		super(voxel_value_min, voxel_value_max);
	}

	@Override
	public double heaviside(double dist, double eps)
	{
		// dist = 0 gives 0.5; dist = eps gives 0.5 + 0.25 = 0.75.
		return 0.5 + Math.atan(dist / eps) / Math.PI;
	}

	@Override
	public double dirac(double dist, double eps)
	{
		return eps / (Math.PI * (eps * eps + dist * dist));
	}
}
