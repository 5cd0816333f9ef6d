package main.seggen.atlas.optimization;

import java.util.concurrent.Callable;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.similarity.EntropieComputer;
import main.seggen.atlas.similarity.NMIComputer;

import misc.transform.NonrigidTransformation;

import settings.Settings;

/**
 * Finite-difference gradient of the similarity with respect to one control point. The control
 * point is moved by +-h along each axis (h = OPT_DELTA grid cells) and the NMI is measured over
 * the atlas region the point influences (its neighbouring grid cells). The result is the central
 * difference per grid cell times h, so the step shrinks with the slope; it is zero along an axis
 * where neither move improves the similarity.
 * Each finished point advances the parent's progress by one.
 */
public final class PartialDerativeComputer implements Callable<PDCResult>
{
	private final Atlas _atlas;
	private final NonrigidTransformation _trans;
	private final int _x, _y, _z;
	private final NonRigidOptimization _parent;

	public PartialDerativeComputer(Atlas atlas, NonrigidTransformation trans, int x, int y, int z, NonRigidOptimization parent)
	{
		_atlas = atlas;
		_trans = trans;
		_x = x;
		_y = y;
		_z = z;
		_parent = parent;
	}

	@Override
	public PDCResult call() throws Exception
	{
		Vector3f gradient = new Vector3f();
		if (_parent.will_stop())
			return new PDCResult(_x, _y, _z, gradient);

		float delta = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_DELTA).floatValue();
		int percent = Settings.get_int_option(SegGenAtlas.class, SegGenAtlas.OPT_SIM_VOXELS);
		boolean random = Settings.get_bool_option(SegGenAtlas.class, SegGenAtlas.OPT_SIM_RANDOM_VOXELS);

		// the atlas region influenced by this control point: one grid cell to each side
		Point3f cell = _trans.get_cell_size();
		Point3i dim = new Point3i(_atlas.get_voxel_cube().get_dim_x(), _atlas.get_voxel_cube().get_dim_y(), _atlas.get_voxel_cube().get_dim_z());
		Point3i start = new Point3i(Math.max(0, (int) ((_x - 1) * cell.x)), Math.max(0, (int) ((_y - 1) * cell.y)), Math.max(0, (int) ((_z - 1) * cell.z)));
		Point3i finish = new Point3i(Math.min(dim.x - 1, (int) Math.ceil((_x + 1) * cell.x)), Math.min(dim.y - 1, (int) Math.ceil((_y + 1) * cell.y)),
				Math.min(dim.z - 1, (int) Math.ceil((_z + 1) * cell.z)));
		// the step in image voxels, from the cell size mapped by the current transformation
		float h = delta * Math.max(cell.x, Math.max(cell.y, cell.z)) * scale();

		Point3f point = _trans.get_grid_point(_x, _y, _z);
		Point3f orig = new Point3f(point);
		float sim = NMIComputer.nmi(_atlas, _trans, start, finish, percent, random, new EntropieComputer());
		for (int axis = 0; axis < 3; axis++)
		{
			float[] s = new float[2];
			for (int side = 0; side < 2; side++)
			{
				point.set(orig);
				float d = side == 0 ? h : -h;
				if (axis == 0) point.x += d;
				else if (axis == 1) point.y += d;
				else point.z += d;
				s[side] = NMIComputer.nmi(_atlas, _trans, start, finish, percent, random, new EntropieComputer());
			}
			float diff = Math.max(s[0], s[1]) > sim ? (s[0] - s[1]) / 2 : 0;
			if (axis == 0) gradient.x = diff;
			else if (axis == 1) gradient.y = diff;
			else gradient.z = diff;
		}
		point.set(orig);

		gradient.scale(h / delta);
		synchronized (_parent)
		{
			_parent.inc_progress_value(1);
		}
		return new PDCResult(_x, _y, _z, gradient);
	}

	/**
	 * Ratio of image distance to atlas distance along the grid, from two neighbouring control
	 * points.
	 */
	private float scale()
	{
		Point3i g = _trans.get_grid_dim();
		Point3f cell = _trans.get_cell_size();
		int x1 = Math.min(_x + 1, g.x - 1), x0 = x1 - 1;
		float d = _trans.get_grid_point(x1, _y, _z).distance(_trans.get_grid_point(x0, _y, _z));
		return d / cell.x;
	}
}
