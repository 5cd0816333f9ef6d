package main.seggen.levelset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import misc.Voxel;
import misc.grid.BitCube;

/**
 * The level-set function phi of a snake: a signed distance per voxel (<= 0 inside, > 0 outside;
 * in mm when the spacing is given) plus a speed per voxel. Only the bounding box [bb_min, bb_max]
 * (inclusive) is computed; voxels outside it count as far outside, and differences at the box
 * faces use the box face voxels.
 */
public final class DistanceFunction
{
	/** Distance of voxels outside the box. */
	private static final float FAR = Float.MAX_VALUE;

	private int _dim_x, _dim_y, _dim_z;
	private double _sx, _sy, _sz;
	private int[] _bb_min, _bb_max;
	private float[] _dist;
	private float[] _speed;

	/**
	 * phi of a segment: voxels set in bc are inside.
	 */
	public DistanceFunction(BitCube bc, int dim_x, int dim_y, int dim_z, double sx, double sy, double sz, int[] bb_min, int[] bb_max)
	{
		reinitialize_distance_function(bc, dim_x, dim_y, dim_z, sx, sy, sz, bb_min, bb_max);
	}

	/**
	 * phi of spheres of the given radius (in voxels of the finest axis) around the seeds.
	 */
	public DistanceFunction(LinkedList<Voxel> seeds, int radius, int dim_x, int dim_y, int dim_z, double sx, double sy, double sz, int[] bb_min,
			int[] bb_max)
	{
		reinitialize_distance_function(seeds, radius, dim_x, dim_y, dim_z, sx, sy, sz, bb_min, bb_max);
	}

	public void reinitialize_distance_function(BitCube bc, int dim_x, int dim_y, int dim_z, double sx, double sy, double sz, int[] bb_min,
			int[] bb_max)
	{
		init(dim_x, dim_y, dim_z, sx, sy, sz, bb_min, bb_max);
		// sign from the segment, magnitude from the boundary voxels of the segment
		for (int z = _bb_min[2]; z <= _bb_max[2]; z++)
			for (int y = _bb_min[1]; y <= _bb_max[1]; y++)
				for (int x = _bb_min[0]; x <= _bb_max[0]; x++)
					_dist[idx(x, y, z)] = bc.getXYZ(x, y, z) ? 0 : 1;
		ArrayList<Voxel> front = new ArrayList<Voxel>();
		for (int z = _bb_min[2]; z <= _bb_max[2]; z++)
			for (int y = _bb_min[1]; y <= _bb_max[1]; y++)
				for (int x = _bb_min[0]; x <= _bb_max[0]; x++)
					if (is_front3d(x, y, z))
						front.add(new Voxel(x, y, z));
		reinitialize_distances3d(front, true);
	}

	public void reinitialize_distance_function(LinkedList<Voxel> seeds, int radius, int dim_x, int dim_y, int dim_z, double sx, double sy,
			double sz, int[] bb_min, int[] bb_max)
	{
		init(dim_x, dim_y, dim_z, sx, sy, sz, bb_min, bb_max);
		double r = radius * Math.min(_sx, Math.min(_sy, _sz));
		for (int z = _bb_min[2]; z <= _bb_max[2]; z++)
			for (int y = _bb_min[1]; y <= _bb_max[1]; y++)
				for (int x = _bb_min[0]; x <= _bb_max[0]; x++)
				{
					double d = Double.MAX_VALUE;
					for (Voxel s : seeds)
						d = Math.min(d, dist(x, y, z, s._x, s._y, s._z));
					_dist[idx(x, y, z)] = (float) (d - r);
				}
	}

	private void init(int dim_x, int dim_y, int dim_z, double sx, double sy, double sz, int[] bb_min, int[] bb_max)
	{
		if (_dist == null || _dim_x != dim_x || _dim_y != dim_y || _dim_z != dim_z)
		{
			_dist = new float[dim_x * dim_y * dim_z];
			_speed = new float[dim_x * dim_y * dim_z];
		}
		else
			Arrays.fill(_speed, 0);
		Arrays.fill(_dist, FAR);
		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;
		_sx = sx;
		_sy = sy;
		_sz = sz;
		_bb_min = bb_min.clone();
		_bb_max = bb_max.clone();
	}

	/**
	 * True for an inside voxel (phi <= 0) with an outside 6-neighbour in the box.
	 */
	public boolean is_front3d(int x, int y, int z)
	{
		if (get_dist(x, y, z) > 0)
			return false;
		return (x > _bb_min[0] && get_dist(x - 1, y, z) > 0) || (x < _bb_max[0] && get_dist(x + 1, y, z) > 0)
				|| (y > _bb_min[1] && get_dist(x, y - 1, z) > 0) || (y < _bb_max[1] && get_dist(x, y + 1, z) > 0)
				|| (z > _bb_min[2] && get_dist(x, y, z - 1) > 0) || (z < _bb_max[2] && get_dist(x, y, z + 1) > 0);
	}

	/**
	 * Makes phi a signed distance to the given front voxels again, keeping the sign of every box
	 * voxel. The front lies half the finest spacing outside the front voxels' centres, so front
	 * voxels get -s/2 and their outside neighbours +s/2. fast: the nearest front voxel is passed
	 * on layer by layer from the front ("onion"), which may miss the exact nearest one; otherwise
	 * every front voxel is tested for every box voxel.
	 */
	public void reinitialize_distances3d(ArrayList<Voxel> front, boolean fast)
	{
		final float half = (float) (Math.min(_sx, Math.min(_sy, _sz)) / 2);
		if (front.isEmpty())
			return;
		if (!fast)
		{
			for (int z = _bb_min[2]; z <= _bb_max[2]; z++)
				for (int y = _bb_min[1]; y <= _bb_max[1]; y++)
					for (int x = _bb_min[0]; x <= _bb_max[0]; x++)
					{
						double d = Double.MAX_VALUE;
						for (Voxel f : front)
							d = Math.min(d, dist(x, y, z, f._x, f._y, f._z));
						set_signed(x, y, z, d, half);
					}
			return;
		}

		// nearest front voxel per box voxel (index into front), -1 = not reached yet
		int[] nearest = new int[_dist.length];
		Arrays.fill(nearest, -1);
		LinkedList<Voxel> layer = new LinkedList<Voxel>();
		for (int i = 0; i < front.size(); i++)
		{
			Voxel f = front.get(i);
			nearest[idx(f._x, f._y, f._z)] = i;
			layer.add(f);
		}
		while (!layer.isEmpty())
		{
			LinkedList<Voxel> next = new LinkedList<Voxel>();
			// candidates of the next layer collect the nearest front voxels of their neighbours
			for (Voxel v : layer)
				for (int dz = -1; dz <= 1; dz++)
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++)
						{
							int x = v._x + dx, y = v._y + dy, z = v._z + dz;
							if (x < _bb_min[0] || y < _bb_min[1] || z < _bb_min[2] || x > _bb_max[0] || y > _bb_max[1] || z > _bb_max[2])
								continue;
							int i = idx(x, y, z);
							int cand = nearest[idx(v._x, v._y, v._z)];
							if (nearest[i] == -1)
							{
								nearest[i] = -2 - cand;
								next.add(new Voxel(x, y, z));
							}
							else if (nearest[i] < -1)
							{
								Voxel c = front.get(cand), o = front.get(-2 - nearest[i]);
								if (dist(x, y, z, c._x, c._y, c._z) < dist(x, y, z, o._x, o._y, o._z))
									nearest[i] = -2 - cand;
							}
						}
			// fix the layer
			for (Voxel v : next)
			{
				int i = idx(v._x, v._y, v._z);
				nearest[i] = -2 - nearest[i];
			}
			layer = next;
		}
		for (int z = _bb_min[2]; z <= _bb_max[2]; z++)
			for (int y = _bb_min[1]; y <= _bb_max[1]; y++)
				for (int x = _bb_min[0]; x <= _bb_max[0]; x++)
				{
					Voxel f = front.get(nearest[idx(x, y, z)]);
					set_signed(x, y, z, dist(x, y, z, f._x, f._y, f._z), half);
				}
	}

	/**
	 * Inside voxels get -(d + s/2), outside ones d - s/2 (at least s/2, since they are not front
	 * voxels).
	 */
	private void set_signed(int x, int y, int z, double d, float half)
	{
		int i = idx(x, y, z);
		if (_dist[i] <= 0)
			_dist[i] = (float) -(d + half);
		else
			_dist[i] = (float) Math.max(half, d - half);
	}

	public double get_dist(int x, int y, int z)
	{
		return _dist[idx(x, y, z)];
	}

	public void set_dist(int x, int y, int z, double d)
	{
		_dist[idx(x, y, z)] = (float) d;
	}

	public double get_speed(int x, int y, int z)
	{
		return _speed[idx(x, y, z)];
	}

	public void set_speed(int x, int y, int z, double s)
	{
		_speed[idx(x, y, z)] = (float) s;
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

	/**
	 * Mean curvature div(grad phi / |grad phi|) by central differences (positive where the
	 * inside is convex); 0 where the gradient vanishes.
	 */
	public double compute_curvature3d(int x, int y, int z)
	{
		int xm = Math.max(x - 1, _bb_min[0]), xp = Math.min(x + 1, _bb_max[0]);
		int ym = Math.max(y - 1, _bb_min[1]), yp = Math.min(y + 1, _bb_max[1]);
		int zm = Math.max(z - 1, _bb_min[2]), zp = Math.min(z + 1, _bb_max[2]);
		double c = get_dist(x, y, z);

		double px = (get_dist(xp, y, z) - get_dist(xm, y, z)) / (2 * _sx);
		double py = (get_dist(x, yp, z) - get_dist(x, ym, z)) / (2 * _sy);
		double pz = (get_dist(x, y, zp) - get_dist(x, y, zm)) / (2 * _sz);
		double pxx = (get_dist(xp, y, z) - 2 * c + get_dist(xm, y, z)) / (_sx * _sx);
		double pyy = (get_dist(x, yp, z) - 2 * c + get_dist(x, ym, z)) / (_sy * _sy);
		double pzz = (get_dist(x, y, zp) - 2 * c + get_dist(x, y, zm)) / (_sz * _sz);
		double pxy = (get_dist(xp, yp, z) - get_dist(xp, ym, z) - get_dist(xm, yp, z) + get_dist(xm, ym, z)) / (4 * _sx * _sy);
		double pxz = (get_dist(xp, y, zp) - get_dist(xp, y, zm) - get_dist(xm, y, zp) + get_dist(xm, y, zm)) / (4 * _sx * _sz);
		double pyz = (get_dist(x, yp, zp) - get_dist(x, yp, zm) - get_dist(x, ym, zp) + get_dist(x, ym, zm)) / (4 * _sy * _sz);

		double g2 = px * px + py * py + pz * pz;
		if (g2 < 1e-12)
			return 0;
		double num = pxx * (py * py + pz * pz) + pyy * (px * px + pz * pz) + pzz * (px * px + py * py) - 2 * px * py * pxy - 2 * px * pz * pxz
				- 2 * py * pz * pyz;
		return num / Math.pow(g2, 1.5);
	}

	/**
	 * Speed of a front with edge stopping: stopping * (1 - eps * curvature); positive speeds move
	 * the front outward.
	 */
	public double compute_speed3d(int x, int y, int z, double eps, double stopping)
	{
		return stopping * (1 - eps * compute_curvature3d(x, y, z));
	}

	private int idx(int x, int y, int z)
	{
		return x + _dim_x * (y + _dim_y * z);
	}

	private double dist(int x, int y, int z, int fx, int fy, int fz)
	{
		double dx = (x - fx) * _sx, dy = (y - fy) * _sy, dz = (z - fz) * _sz;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
