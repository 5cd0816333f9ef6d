package main.seggen.simplegeo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import misc.messages.Message;
import misc.messages.YObservable;

/**
 * A simple geometric shape in voxel coordinates, placed at a reference point and rotated about
 * it. Subclasses describe the unrotated shape around the reference point (my_contains and the
 * bounding box _normal_bb_min/_normal_bb_max); rotation is handled here.
 */
public abstract class BasicShape extends YObservable
{
	/** Sent by new_data: the shape changed and the segment has to be rebuilt. */
	public static final int M_REPAINT = Message.register_message("BASIC SHAPE REPAINT");

	/** Sent by a shape that set its own rotation (Zylinder from seeds). */
	public static final int M_ROTATION_CHANGED = Message.register_message("BASIC SHAPE ROTATION CHANGED");

	protected Point3d _reference_point;
	protected Point3d _normal_bb_min;
	protected Point3d _normal_bb_max;

	private final Matrix4d _rot = new Matrix4d();
	private final Matrix4d _inv_rot = new Matrix4d();
	private final Point3d _rot_bb_min = new Point3d();
	private final Point3d _rot_bb_max = new Point3d();

	public BasicShape()
	{
		_reference_point = new Point3d();
		_rot.setIdentity();
	}

	public BasicShape(Point3d reference_point, Matrix4d rot)
	{
		_reference_point = new Point3d(reference_point);
		_rot.set(rot);
	}

	/**
	 * Tells the observers that the shape changed.
	 */
	public void new_data()
	{
		setChanged();
		notifyObservers(new Message(M_REPAINT, null));
	}

	/**
	 * The parameters of a segmentation run: a copy of this shape, so that later changes of the
	 * shape do not reach a running thread.
	 */
	public BasicShapeParam create_param()
	{
		BasicShapeParam param = new BasicShapeParam();
		try {
			BasicShape copy = getClass().getDeclaredConstructor().newInstance();
			copy.copy_params(this);
			param._shape = copy;
		} catch (ReflectiveOperationException e) {
			param._shape = this;
		}
		return param;
	}

	public void get_reference_point(Point3d out)
	{
		out.set(_reference_point);
	}

	public void set_reference_point(Point3d p)
	{
		_reference_point = new Point3d(p);
	}

	public void get_rotation(Matrix4d out)
	{
		out.set(_rot);
	}

	public void set_rotation(Matrix4d rot)
	{
		_rot.set(rot);
	}

	/**
	 * Copies reference point and rotation, then the shape's own parameters.
	 */
	public void copy_params(BasicShape sh)
	{
		set_reference_point(sh._reference_point);
		set_rotation(sh._rot);
		my_copy_params(sh);
	}

	/**
	 * Prepares contains and get_rotated_bounding_box: the shape's own parameters, the inverse
	 * rotation and the bounding box of the rotated shape.
	 */
	public void calculate_param()
	{
		calculate_shape_param();
		_inv_rot.invert(_rot);

		_rot_bb_min.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		_rot_bb_max.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int i = 0; i < 8; i++) {
			Point3d p = new Point3d(
					(i & 1) == 0 ? _normal_bb_min.x : _normal_bb_max.x,
					(i & 2) == 0 ? _normal_bb_min.y : _normal_bb_max.y,
					(i & 4) == 0 ? _normal_bb_min.z : _normal_bb_max.z);
			p.sub(_reference_point);
			_rot.transform(p);
			p.add(_reference_point);
			_rot_bb_min.set(Math.min(_rot_bb_min.x, p.x), Math.min(_rot_bb_min.y, p.y), Math.min(_rot_bb_min.z, p.z));
			_rot_bb_max.set(Math.max(_rot_bb_max.x, p.x), Math.max(_rot_bb_max.y, p.y), Math.max(_rot_bb_max.z, p.z));
		}
	}

	/**
	 * The bounding box of the rotated shape, as computed by calculate_param.
	 */
	public void get_rotated_bounding_box(Point3d min_out, Point3d max_out)
	{
		min_out.set(_rot_bb_min);
		max_out.set(_rot_bb_max);
	}

	/**
	 * True if p lies in the rotated shape; p is not changed. Needs calculate_param first.
	 */
	public boolean contains(Point3d p)
	{
		Point3d q = new Point3d(p);
		q.sub(_reference_point);
		_inv_rot.transform(q);
		q.add(_reference_point);
		return my_contains(q);
	}

	/**
	 * True if p lies in the unrotated shape. p may be changed.
	 */
	protected abstract boolean my_contains(Point3d p);

	/**
	 * Derives the helper values of the shape and sets _normal_bb_min/_normal_bb_max.
	 */
	protected abstract void calculate_shape_param();

	public abstract double calc_volume();

	/** The shape's name, also its tab title and its key in shape files. */
	public abstract String get_name();

	/** Copies the shape's own parameters from sh, a shape of the same class. */
	public abstract void my_copy_params(BasicShape sh);
}
