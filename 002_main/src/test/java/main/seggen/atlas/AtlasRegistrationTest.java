/*
 * Checks normalized mutual information and the affine and non-rigid optimizations of the atlas
 * transform. The atlas is the image shifted along x by SHIFT. setUp puts the image in the global
 * stack and installs a second stack as the Atlas singleton's volume. It does this by writing the
 * private field through reflection and then sending the loading end message. The tests measure NMI
 * for chosen transforms, or run an optimizer on the Atlas's own transform and read that transform
 * back.
 */
package main.seggen.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.optimization.BestNeighbourOptimization;
import main.seggen.atlas.optimization.NonRigidOptimization;
import main.seggen.atlas.similarity.EntropieComputer;
import main.seggen.atlas.similarity.HistogramPartComputer;
import main.seggen.atlas.similarity.NMIComputer;

import misc.grid.RegularGrid3i;
import misc.messages.Message;

import org.junit.Before;
import org.junit.Test;

import settings.Settings;

/**
 * Similarity, affine and elastic registration of an atlas against the image, on a small volume
 * of random 4x4x4 blocks: the atlas is the image shifted by SHIFT voxels along x.
 */
public class AtlasRegistrationTest
{
	private static final int DIM = 24, SHIFT = 3;

	private Atlas _atlas;

	/**
	 * With the seed fixed at 1, both volumes share the same 8x8x8 table of block values. Voxel x
	 * reads the block of x + shift, clamped to DIM - 1. For shift 3, x = 5 gives sx = 8, which is
	 * block 2, and x = 21..23 all read column 23.
	 */
	private static RegularGrid3i blocks(int shift)
	{
		Random rnd = new Random(1);
		int[] values = new int[8 * 8 * 8];
		for (int i = 0; i < values.length; i++)
			values[i] = rnd.nextInt(256);
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(DIM, DIM, DIM);
		for (int z = 0; z < DIM; z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 0; x < DIM; x++)
				{
					int sx = Math.min(DIM - 1, x + shift);
					vc.set(x, y, z, values[sx / 4 + 8 * (y / 4 + 8 * (z / 4))]);
				}
		return vc;
	}

	/** Loads the image into the global stack and the shifted copy as atlas, as M_LOADING_END does. */
	@Before
	public void setUp() throws Exception
	{
		ImageStack is = MasterControl.get_is();
		// 256 bounds the values nextInt(256) produces, which run from 0 to 255.
		is.get_dicom_info()._max_voxel_value = 256;
		is.set_grid(blocks(0));
		is.set_state(2);

		ImageStack atlas_is = new ImageStack();
		atlas_is.get_dicom_info()._max_voxel_value = 256;
		atlas_is.set_grid(blocks(SHIFT));
		atlas_is.set_state(2);
		_atlas = Atlas.get_instance();
		Field f = Atlas.class.getDeclaredField("_atlas_is");
		f.setAccessible(true);
		f.set(_atlas, atlas_is);
		_atlas.update(atlas_is, new Message(ImageStack.M_LOADING_END, "loaded"));
		// The color tables are set up before any NMI is computed.
		HistogramPartComputer.init_voxel_color_tables();

		Settings.set_class_int_option(SegGenAtlas.class, SegGenAtlas.OPT_SIM_VOXELS, 100);
	}

	private float nmi(Transform3D t) throws Exception
	{
		return new NMIComputer(_atlas, t).call().compute();
	}

	private static Transform3D translation(float x)
	{
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3f(x, 0, 0));
		return t;
	}

	@Test
	public void matching_transformation_has_highest_similarity() throws Exception
	{
		float matching = nmi(translation(SHIFT));
		// 2 is the top of the (H(A) + H(B)) / H(A, B) form of normalized mutual information,
		// reached when the images match exactly; the tolerance covers sampling.
		assertEquals(2.0f, matching, 0.05f);
		assertTrue(matching > nmi(new Transform3D()));
		assertTrue(matching > nmi(translation(SHIFT + 2)));
		// the atlas moved out of the image overlaps nothing
		assertEquals(0f, nmi(translation(10 * DIM)), 0f);
	}

	@Test
	public void affine_registration_recovers_the_shift() throws Exception
	{
		// translations only: no rotation and scaling steps
		Settings.set_class_double_option(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MAX, 0.05);
		// Rotation and scale limits this small leave the optimizer in effect only translation
		// steps.
		Settings.set_class_double_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MAX, 0.005);
		float before = nmi(new Transform3D());

		new BestNeighbourOptimization(_atlas, null, false).my_run();

		// A shift of SHIFT along x maps (5, 5, 5) to about (8, 5, 5), within half a voxel.
		Point3f p = _atlas.get_trans().transform(5, 5, 5);
		assertEquals(5 + SHIFT, p.x, 0.5f);
		assertEquals(5, p.y, 0.5f);
		assertEquals(5, p.z, 0.5f);
		// The matrix of the affine result is copied into a Transform3D for NMIComputer.
		assertTrue(nmi(new Transform3D(((misc.transform.AffineTransformation) _atlas.get_trans()).getTrans())) > before);
	}

	@Test
	public void elastic_registration_raises_the_similarity() throws Exception
	{
		float before = nmi(new Transform3D());

		// Starts from the atlas's current transform, not from a new identity.
		new NonRigidOptimization(_atlas, _atlas.get_trans(), false).my_run();

		assertTrue(NMIComputer.nmi(_atlas, _atlas.get_trans(), new Point3i(0, 0, 0), null, 100, false, new EntropieComputer()) > before);
	}
}
