package main.seggen.levelset;

/**
 * H(z) = 1/2 (1 + z/eps + sin(pi z/eps)/pi) for |z| <= eps, 0 below and 1 above;
 * dirac(z) = (1 + cos(pi z/eps)) / (2 eps) for |z| <= eps, else 0.
 */
public final class Heaviside1 extends Heaviside
{
	public Heaviside1(int voxel_value_min, int voxel_value_max)
	{
		super(voxel_value_min, voxel_value_max);
	}

	@Override
	public double heaviside(double dist, double eps)
	{
		if (dist < -eps)
			return 0;
		if (dist > eps)
			return 1;
		return 0.5 * (1 + dist / eps + Math.sin(Math.PI * dist / eps) / Math.PI);
	}

	@Override
	public double dirac(double dist, double eps)
	{
		if (Math.abs(dist) > eps)
			return 0;
		return (1 + Math.cos(Math.PI * dist / eps)) / (2 * eps);
	}
}
