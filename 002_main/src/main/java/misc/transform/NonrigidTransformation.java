package misc.transform;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

/**
 * A free-form transformation: a regular grid of control points spans the atlas volume, and each
 * control point holds its image in image space. A point is mapped by trilinear interpolation of
 * the control points of its grid cell (linear extrapolation outside the grid), so a grid built
 * from an affine transformation reproduces it exactly.
 */
public class NonrigidTransformation extends Transformation
{
	private static final long serialVersionUID = 1L;

	/** Dimensions of the atlas volume the grid spans. */
	private final int _dim_x, _dim_y, _dim_z;
	private Point3i _grid_dim;
	/** Control point images, index x + grid_x * (y + grid_y * z). */
	private Point3f[] _points;

	/**
	 * Deep copy.
	 */
	public NonrigidTransformation(NonrigidTransformation other)
	{
		_dim_x = other._dim_x;
		_dim_y = other._dim_y;
		_dim_z = other._dim_z;
		_grid_dim = new Point3i(other._grid_dim);
		_points = new Point3f[other._points.length];
		for (int i = 0; i < _points.length; i++)
			_points[i] = new Point3f(other._points[i]);
	}

	/**
	 * A grid of grid_x * grid_y * grid_z control points over a volume of dim_x * dim_y * dim_z
	 * voxels, each set to its image under before.
	 */
	public NonrigidTransformation(int dim_x, int dim_y, int dim_z, int grid_x, int grid_y, int grid_z, Transformation before)
	{
		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;
		_grid_dim = new Point3i(grid_x, grid_y, grid_z);
		_points = new Point3f[grid_x * grid_y * grid_z];
		for (int z = 0; z < grid_z; z++)
			for (int y = 0; y < grid_y; y++)
				for (int x = 0; x < grid_x; x++)
				{
					Point3f p = new Point3f(x * get_cell_x(), y * get_cell_y(), z * get_cell_z());
					before.transform(p);
					_points[index(x, y, z)] = p;
				}
	}

	public Point3i get_grid_dim()
	{
		return new Point3i(_grid_dim);
	}

	/**
	 * The live control point: moving it changes the transformation.
	 */
	public Point3f get_grid_point(int x, int y, int z)
	{
		return _points[index(x, y, z)];
	}

	/**
	 * Distance of two control points along each axis, in atlas voxels.
	 */
	public Point3f get_cell_size()
	{
		return new Point3f(get_cell_x(), get_cell_y(), get_cell_z());
	}

	/**
	 * Doubles the grid resolution (n control points become 2n-1); the mapping stays the same.
	 */
	public void inc_resolution()
	{
		Point3i dim = new Point3i(2 * _grid_dim.x - 1, 2 * _grid_dim.y - 1, 2 * _grid_dim.z - 1);
		Point3f[] points = new Point3f[dim.x * dim.y * dim.z];
		float cx = get_cell_x() / 2, cy = get_cell_y() / 2, cz = get_cell_z() / 2;
		for (int z = 0; z < dim.z; z++)
			for (int y = 0; y < dim.y; y++)
				for (int x = 0; x < dim.x; x++)
					points[x + dim.x * (y + dim.y * z)] = transform(x * cx, y * cy, z * cz);
		_points = points;
		_grid_dim = dim;
	}

	@Override
	public void transform(Point3f p)
	{
		final Point3i g = _grid_dim;
		final Point3f[] points = _points;
		float u = p.x / get_cell_x(), v = p.y / get_cell_y(), w = p.z / get_cell_z();
		int i = Math.max(0, Math.min(g.x - 2, (int) Math.floor(u)));
		int j = Math.max(0, Math.min(g.y - 2, (int) Math.floor(v)));
		int k = Math.max(0, Math.min(g.z - 2, (int) Math.floor(w)));
		u -= i;
		v -= j;
		w -= k;
		float x = 0, y = 0, z = 0;
		for (int c = 0; c < 8; c++)
		{
			int di = c & 1, dj = (c >> 1) & 1, dk = (c >> 2) & 1;
			float f = (di == 1 ? u : 1 - u) * (dj == 1 ? v : 1 - v) * (dk == 1 ? w : 1 - w);
			Point3f q = points[(i + di) + g.x * ((j + dj) + g.y * (k + dk))];
			x += f * q.x;
			y += f * q.y;
			z += f * q.z;
		}
		p.set(x, y, z);
	}

	private int index(int x, int y, int z)
	{
		return x + _grid_dim.x * (y + _grid_dim.y * z);
	}

	private float get_cell_x()
	{
		return (_dim_x - 1) / (float) (_grid_dim.x - 1);
	}

	private float get_cell_y()
	{
		return (_dim_y - 1) / (float) (_grid_dim.y - 1);
	}

	private float get_cell_z()
	{
		return (_dim_z - 1) / (float) (_grid_dim.z - 1);
	}
}
