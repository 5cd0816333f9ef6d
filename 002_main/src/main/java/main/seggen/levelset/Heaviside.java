package main.seggen.levelset;

/**
 * A regularised Heaviside function H_eps (about 0 inside, phi < 0, and about 1 outside) and its
 * derivative, the regularised dirac function. Only voxels whose raw value lies in [min, max]
 * enter the energy integrals.
 */
public abstract class Heaviside
{
	protected int _voxel_value_min, _voxel_value_max;

	protected Heaviside(int voxel_value_min, int voxel_value_max)
	{
		_voxel_value_min = voxel_value_min;
		_voxel_value_max = voxel_value_max;
	}

	public abstract double heaviside(double dist, double eps);

	public abstract double dirac(double dist, double eps);

	/**
	 * Adds the mapped value of a voxel at distance dist to the integrals, if its raw value is in
	 * [min, max].
	 */
	public void energy_integral_step(double dist, double eps, int mapped_value, int raw_value, EnergyIntegralTerms eit)
	{
		if (raw_value >= _voxel_value_min && raw_value <= _voxel_value_max)
			eit.add(mapped_value, heaviside(dist, eps));
	}

	public void set_voxel_value_min(int min)
	{
		_voxel_value_min = min;
	}

	public void set_voxel_value_max(int max)
	{
		_voxel_value_max = max;
	}
}
