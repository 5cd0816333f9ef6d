package main.seggen.atlas.similarity;

import java.util.Random;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3i;

import main.YaDiV;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;

import misc.grid.RegularGrid3i;
import misc.transform.AffineTransformation;
import misc.transform.Transformation;

import settings.Settings;

/**
 * Normalised mutual information (H_atlas + H_image) / H_joint of atlas and image: 2 for
 * identical volumes, lower the less the values predict each other. Only a share of the atlas
 * rows (OPT_SIM_VOXELS percent) is counted: chosen at random with a fixed seed
 * (OPT_SIM_RANDOM_VOXELS), so every transformation is scored on the same rows, or evenly spaced.
 */
public class NMIComputer extends SimilarityMeasure
{
	private static final long SEED = 4711;

	public NMIComputer(Atlas atlas, Transform3D trans)
	{
		super(atlas, trans);
	}

	@Override
	protected float compute_similarity()
	{
		int percent = Settings.get_int_option(SegGenAtlas.class, SegGenAtlas.OPT_SIM_VOXELS);
		boolean random = Settings.get_bool_option(SegGenAtlas.class, SegGenAtlas.OPT_SIM_RANDOM_VOXELS);
		return nmi(_atlas, new AffineTransformation(_trans), new Point3i(0, 0, 0), null, percent, random, _joint_entropy);
	}

	/**
	 * NMI over the atlas voxels of the box [start, finish] (finish null: the whole atlas), using
	 * percent of its rows; joint receives the joint histogram.
	 */
	public static float nmi(Atlas atlas, Transformation trans, Point3i start, Point3i finish, int percent, boolean random,
			EntropieComputer joint)
	{
		RegularGrid3i vc = atlas.get_voxel_cube();
		if (finish == null)
			finish = new Point3i(vc.get_dim_x() - 1, vc.get_dim_y() - 1, vc.get_dim_z() - 1);
		EntropieComputer image = new EntropieComputer();
		EntropieComputer atlas_entropy = new EntropieComputer();
		Random rnd = new Random(SEED);
		int step = Math.max(1, Math.round(100f / Math.max(1, percent)));
		int row = 0;
		try
		{
			for (int z = start.z; z <= finish.z; z++)
				for (int y = start.y; y <= finish.y; y++, row++)
				{
					boolean use = percent >= 100 || (random ? rnd.nextInt(100) < percent : row % step == 0);
					if (use)
						new HistogramPartComputer(atlas, joint, image, atlas_entropy, trans, new Point3i(start.x, y, z), new Point3i(finish.x, y, z)).call();
				}
		}
		catch (Exception ex)
		{
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "NMIComputer: " + ex);
		}
		float h_joint = joint.compute();
		if (h_joint == 0)
			return 0;
		return (atlas_entropy.compute() + image.compute()) / h_joint;
	}
}
