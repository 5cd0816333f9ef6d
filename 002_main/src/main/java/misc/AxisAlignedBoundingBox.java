/*
 * Holds an integer axis-aligned box as inclusive min and max corners indexed x, y, z, and
 * classifies voxels against it as inside, corner, edge, face or near a face. Every setter funnels
 * through the six-argument set_box, which writes the corners and sends an M_BB_CHANGED message
 * only when some coordinate differs. Arrays returned by get_min and get_max are the live corners,
 * so edits through them go unannounced until set_changed is called.
 */
package misc;

import java.util.Arrays;

import misc.messages.Message;
import misc.messages.YObservable;

public final class AxisAlignedBoundingBox extends YObservable
{
	/**
	 * Message id from registering the "BB CHANGED" label once at class load; every change
	 * notification this class sends carries it.
	 */
	public static int			M_BB_CHANGED			= Message
																.register_message("BB CHANGED");

	/**
	 * Index 0 is x, 1 is y, 2 is z, and both bounds are inclusive. Nothing enforces min <= max; a
	 * box with any min above its max contains no voxel.
	 */
	private final int[]			_bb_min					= new int[3];
	private final int[]			_bb_max					= new int[3];

	/**
	 * Both arrays start zero-filled, so this is the single-cell box at the origin.
	 */
	public AxisAlignedBoundingBox()
	{

	}

	/**
	 * Copies the coordinate values, so the new box shares no array with aabb.
	 */
	public AxisAlignedBoundingBox(AxisAlignedBoundingBox aabb)
	{
		for (int i = 0; i < 3; i++)
		{
			_bb_min[i] = aabb._bb_min[i];
			_bb_max[i] = aabb._bb_max[i];
		}
	}

	public AxisAlignedBoundingBox(int min_x, int min_y, int min_z, int max_x,
			int max_y, int max_z)
	{
		_bb_min[0] = min_x;
		_bb_min[1] = min_y;
		_bb_min[2] = min_z;
		_bb_max[0] = max_x;
		_bb_max[1] = max_y;
		_bb_max[2] = max_z;
	}

	/**
	 * Reads only the first three elements of each array; shorter arrays throw
	 * ArrayIndexOutOfBoundsException and extra elements are ignored.
	 */
	public AxisAlignedBoundingBox(int[] bb_min, int[] bb_max)
	{
		for (int i = 0; i < 3; i++)
		{
			_bb_min[i] = bb_min[i];
			_bb_max[i] = bb_max[i];
		}
	}

	public void set_box(int min_x, int min_y, int min_z, int max_x, int max_y,
			int max_z)
	{
		// Skipping identical values means repeating a call sends no message; setting
		// 0,0,0,10,10,10 twice notifies only once.
		if (min_x != _bb_min[0] || min_y != _bb_min[1] || min_z != _bb_min[2]
				|| max_x != _bb_max[0] || max_y != _bb_max[1]
				|| max_z != _bb_max[2])
		{
			_bb_min[0] = min_x;
			_bb_min[1] = min_y;
			_bb_min[2] = min_z;
			_bb_max[0] = max_x;
			_bb_max[1] = max_y;
			_bb_max[2] = max_z;
			this.setChanged();
			this.notifyObservers(new Message(M_BB_CHANGED, null));
		}
	}

	public void set_box(AxisAlignedBoundingBox aabb)
	{
		set_box(aabb._bb_min[0], aabb._bb_min[1], aabb._bb_min[2],
				aabb._bb_max[0], aabb._bb_max[1], aabb._bb_max[2]);
	}

	public void set_box(int[] bb_min, int[] bb_max)
	{
		set_box(bb_min[0], bb_min[1], bb_min[2], bb_max[0], bb_max[1],
				bb_max[2]);
	}

	/**
	 * Each single-coordinate setter rebuilds the full box from current values, so it notifies only
	 * when the new value differs.
	 */
	public void set_min_x(int min_x)
	{
		set_box(min_x, _bb_min[1], _bb_min[2], _bb_max[0], _bb_max[1],
				_bb_max[2]);
	}

	public void set_min_y(int min_y)
	{
		set_box(_bb_min[0], min_y, _bb_min[2], _bb_max[0], _bb_max[1],
				_bb_max[2]);
	}

	public void set_min_z(int min_z)
	{
		set_box(_bb_min[0], _bb_min[1], min_z, _bb_max[0], _bb_max[1],
				_bb_max[2]);
	}

	public void set_max_x(int max_x)
	{
		set_box(_bb_min[0], _bb_min[1], _bb_min[2], max_x, _bb_max[1],
				_bb_max[2]);
	}

	public void set_max_y(int max_y)
	{
		set_box(_bb_min[0], _bb_min[1], _bb_min[2], _bb_max[0], max_y,
				_bb_max[2]);
	}

	public void set_max_z(int max_z)
	{
		set_box(_bb_min[0], _bb_min[1], _bb_min[2], _bb_max[0], _bb_max[1],
				max_z);
	}

	/**
	 * Returns the live array, not a copy: writes through it move the box without any notification.
	 */
	public int[] get_min()
	{
		return _bb_min;
	}

	public int[] get_max()
	{
		return _bb_max;
	}

	public int get_min_x()
	{
		return _bb_min[0];
	}

	public int get_min_y()
	{
		return _bb_min[1];
	}

	public int get_min_z()
	{
		return _bb_min[2];
	}

	public int get_max_x()
	{
		return _bb_max[0];
	}

	public int get_max_y()
	{
		return _bb_max[1];
	}

	public int get_max_z()
	{
		return _bb_max[2];
	}

	/**
	 * Inclusive on both ends of every axis: with box 0..10, voxels at 0 and 10 are inside, 11 is
	 * not.
	 */
	public boolean is_inside(Voxel v)
	{
		if ((v._x >= _bb_min[0] && v._x <= _bb_max[0])
				&& (v._y >= _bb_min[1] && v._y <= _bb_max[1])
				&& (v._z >= _bb_min[2] && v._z <= _bb_max[2]))
		{
			return true;
		}
		return false;
	}

	public boolean is_bb_corner(Voxel v)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;

		// The eight corners are each combination of min or max per axis; a voxel must match all
		// three exactly.
		if ((x == _bb_min[0] && y == _bb_min[1] && z == _bb_min[2])
				|| (x == _bb_min[0] && y == _bb_min[1] && z == _bb_max[2])
				|| (x == _bb_max[0] && y == _bb_min[1] && z == _bb_max[2])
				|| (x == _bb_max[0] && y == _bb_min[1] && z == _bb_min[2])
				|| (x == _bb_min[0] && y == _bb_max[1] && z == _bb_min[2])
				|| (x == _bb_min[0] && y == _bb_max[1] && z == _bb_max[2])
				|| (x == _bb_max[0] && y == _bb_max[1] && z == _bb_max[2])
				|| (x == _bb_max[0] && y == _bb_max[1] && z == _bb_min[2]))
		{
			return true;
		}
		return false;
	}

	/**
	 * True when the voxel lies on any of the six faces, borders included; interior voxels and
	 * those outside the box give false.
	 */
	public boolean is_on_any_side(Voxel v)
	{
		if (!is_on_x_face(v) && !is_on_y_face(v) && !is_on_z_face(v))
		{
			return false;
		}
		return true;
	}

	public boolean is_on_edge(Voxel v)
	{
		if (!is_on_x_edge(v) && !is_on_y_edge(v) && !is_on_z_edge(v))
		{
			return false;
		}
		return true;
	}

	/**
	 * Covers the four edges running parallel to x: y and z both sit on a bound while x spans the
	 * box. With box 0..10, (5,0,10) qualifies but (5,5,10) does not.
	 */
	public boolean is_on_x_edge(Voxel v)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		final boolean b = x >= _bb_min[0] && x <= _bb_max[0]
				&& (y == _bb_min[1] || y == _bb_max[1])
				&& (z == _bb_min[2] || z == _bb_max[2]);
		return b;
	}

	public boolean is_on_y_edge(Voxel v)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		final boolean b = (x == _bb_min[0] || x == _bb_max[0])
				&& y >= _bb_min[1] && y <= _bb_max[1]
				&& (z == _bb_min[2] || z == _bb_max[2]);
		return b;
	}

	public boolean is_on_z_edge(Voxel v)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		final boolean b = (x == _bb_min[0] || x == _bb_max[0])
				&& (y == _bb_min[1] || y == _bb_max[1])
				&& (z >= _bb_min[2] && z <= _bb_max[2]);
		return b;
	}

	/**
	 * Checks x against both x bounds with tolerance d and requires y and z inside the box; with
	 * box 0..10 and d 2, x 12 passes and x 13 fails.
	 */
	public boolean is_on_z_face_within_distance(Voxel v, int d)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		if (!(within_delta(x, _bb_min[0], d) || within_delta(x, _bb_max[0], d))
				|| (y < _bb_min[1] || y > _bb_max[1])
				|| (z < _bb_min[2] || z > _bb_max[2]))
		{
			return false;
		}
		return true;
	}

	/**
	 * Same pattern with y tested against the y bounds, and x and z required inside the box.
	 */
	public boolean is_on_x_face_within_distance(Voxel v, int d)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		if (!(within_delta(y, _bb_min[1], d) || within_delta(y, _bb_max[1], d))
				|| (x < _bb_min[0] || x > _bb_max[0])
				|| (z < _bb_min[2] || z > _bb_max[2]))
		{
			return false;
		}
		return true;
	}

	/**
	 * Same pattern with z tested against the z bounds, and x and y required inside the box.
	 */
	public boolean is_on_y_face_within_distance(Voxel v, int d)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		if (!(within_delta(z, _bb_min[2], d) || within_delta(z, _bb_max[2], d))
				|| (x < _bb_min[0] || x > _bb_max[0])
				|| (y < _bb_min[1] || y > _bb_max[1]))
		{
			return false;
		}
		return true;
	}

	/**
	 * Inclusive window from center-delta to center+delta; center 5, delta 2 accepts 3 through 7. A
	 * negative delta gives an empty window.
	 */
	private boolean within_delta(int value, int center, int delta)
	{
		if (!(value >= (center - delta) && value <= center + delta))
		{
			return false;
		}
		return true;
	}

	/**
	 * Either x bound counts, so this covers both faces perpendicular to x, borders included.
	 */
	public boolean is_on_x_face(Voxel v)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		final boolean b = (x == _bb_min[0] || x == _bb_max[0])
				&& y >= _bb_min[1] && y <= _bb_max[1]
				&& (z >= _bb_min[2] && z <= _bb_max[2]);
		return b;
	}

	public boolean is_on_y_face(Voxel v)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		final boolean b = x >= _bb_min[0] && x <= _bb_max[0]
				&& (y == _bb_min[1] || y == _bb_max[1]) && z >= _bb_min[2]
				&& z <= _bb_max[2];
		return b;
	}

	public boolean is_on_z_face(Voxel v)
	{
		final int x = v._x;
		final int y = v._y;
		final int z = v._z;
		final boolean b = x >= _bb_min[0] && x <= _bb_max[0]
				&& y >= _bb_min[1] && y <= _bb_max[1]
				&& (z == _bb_min[2] || z == _bb_max[2]);
		return b;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("AxisAlignedBoundingBox [_bb_min=");
		builder.append(Arrays.toString(_bb_min));
		builder.append(", _bb_max=");
		builder.append(Arrays.toString(_bb_max));
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Sends M_BB_CHANGED whether or not anything changed, unlike set_box; it announces edits made
	 * directly through the arrays from get_min or get_max.
	 */
	public void set_changed()
	{
		this.setChanged();
		this.notifyObservers(new Message(M_BB_CHANGED, null));
	}

}
