package main.seggen.atlas.similarity;

import java.util.concurrent.Callable;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

import main.MasterControl;
import main.seggen.atlas.Atlas;

import misc.grid.RegularGrid3i;
import misc.transform.Transformation;

/**
 * Fills the joint, image and atlas counters for the atlas voxels of the box [start, finish]
 * (inclusive): each atlas voxel is mapped by the transformation to its nearest image voxel, and
 * atlas voxels that land outside the image are skipped. Values are counted in BINS bins per
 * volume, each bin represented by its lowest value.
 */
public final class HistogramPartComputer implements Callable<HistogramPartComputer>
{
	/** Number of value bins per volume. */
	public static final int BINS = 128;

	/** Voxel value to bin value, for the atlas and the image. */
	private static int[] _atlas_table, _image_table;

	private final Atlas _atlas;
	private final EntropieComputer _joint, _image, _atlas_entropy;
	private final Transformation _trans;
	private final Point3i _start, _finish;

	public HistogramPartComputer(Atlas atlas, EntropieComputer joint, EntropieComputer image, EntropieComputer atlas_entropy,
			Transformation trans, Point3i start, Point3i finish)
	{
		_atlas = atlas;
		_joint = joint;
		_image = image;
		_atlas_entropy = atlas_entropy;
		_trans = trans;
		_start = start;
		_finish = finish;
	}

	/**
	 * Builds the value-to-bin tables from the value ranges of the atlas and the image; must run
	 * whenever either changes (an atlas was loaded).
	 */
	public static void init_voxel_color_tables()
	{
		_atlas_table = create_table(Atlas.get_instance().get_voxel_value_range());
		_image_table = create_table(MasterControl.get_is().get_voxel_value_range());
	}

	private static int[] create_table(int range)
	{
		int[] table = new int[range + 1];
		for (int v = 0; v <= range; v++)
			table[v] = (int) ((long) v * BINS / (range + 1)) * (range + 1) / BINS;
		return table;
	}

	@Override
	public HistogramPartComputer call() throws Exception
	{
		RegularGrid3i atlas_vc = _atlas.get_voxel_cube();
		RegularGrid3i image_vc = MasterControl.get_is().get_voxel_cube();
		int dim_x = image_vc.get_dim_x(), dim_y = image_vc.get_dim_y(), dim_z = image_vc.get_dim_z();
		int[] atlas_table = _atlas_table, image_table = _image_table;
		Point3f p = new Point3f();

		for (int z = _start.z; z <= _finish.z; z++)
			for (int y = _start.y; y <= _finish.y; y++)
				for (int x = _start.x; x <= _finish.x; x++)
				{
					p.set(x, y, z);
					_trans.transform(p);
					int ix = (int) Math.floor(p.x + 0.5f), iy = (int) Math.floor(p.y + 0.5f), iz = (int) Math.floor(p.z + 0.5f);
					if (ix < 0 || iy < 0 || iz < 0 || ix >= dim_x || iy >= dim_y || iz >= dim_z)
						continue;
					int a = atlas_table[atlas_vc.get(x, y, z)];
					int i = image_table[image_vc.get(ix, iy, iz)];
					_joint.add(EntropieComputer.hash(a, i));
					_atlas_entropy.add(a);
					_image.add(i);
				}
		return this;
	}
}
