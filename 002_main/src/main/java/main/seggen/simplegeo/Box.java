package main.seggen.simplegeo;

import javax.vecmath.Point3d;

/**
 * Box of dim_x * dim_y * dim_z voxels, centred on the reference point and aligned with the
 * local axes. Along an axis of size d the voxels from -d/2 (inclusive) to d/2 (exclusive) around
 * the reference point belong to it, so an unrotated box at a voxel position holds exactly
 * dim_x * dim_y * dim_z voxels.
 */
public class Box extends BasicShape
{
	private int _dim_x;
	private int _dim_y;
	private int _dim_z;

	public Box()
	{
		super();
	}

	public int get_dim_x()
	{
		return _dim_x;
	}

	public int get_dim_y()
	{
		return _dim_y;
	}

	public int get_dim_z()
	{
		return _dim_z;
	}

	public void set_dim_x(int dim_x)
	{
		_dim_x = dim_x;
	}

	public void set_dim_y(int dim_y)
	{
		_dim_y = dim_y;
	}

	public void set_dim_z(int dim_z)
	{
		_dim_z = dim_z;
	}

	@Override
	protected boolean my_contains(Point3d p)
	{
		p.sub(_reference_point);
		return p.x >= -_dim_x / 2.0 && p.x < _dim_x / 2.0
			&& p.y >= -_dim_y / 2.0 && p.y < _dim_y / 2.0
			&& p.z >= -_dim_z / 2.0 && p.z < _dim_z / 2.0;
	}

	@Override
	protected void calculate_shape_param()
	{
		_normal_bb_min = new Point3d(_reference_point.x - _dim_x / 2.0, _reference_point.y - _dim_y / 2.0, _reference_point.z - _dim_z / 2.0);
		_normal_bb_max = new Point3d(_reference_point.x + _dim_x / 2.0, _reference_point.y + _dim_y / 2.0, _reference_point.z + _dim_z / 2.0);
	}

	@Override
	public double calc_volume()
	{
		return (double) _dim_x * _dim_y * _dim_z;
	}

	@Override
	public String get_name()
	{
		return "Box";
	}

	@Override
	public void my_copy_params(BasicShape sh)
	{
		Box box = (Box) sh;
		set_dim_x(box.get_dim_x());
		set_dim_y(box.get_dim_y());
		set_dim_z(box.get_dim_z());
	}
}
