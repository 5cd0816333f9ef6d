/*
 * Runs the deformable model on a shipped sphere surface. It also splits an edge that carries a
 * label, and checks a magnet's force before and after the magnet is placed. The first test applies
 * the default configuration as the general tab does. Enabled components are added to the model in
 * file order, fixed aborters also get a data handler on the surface, and the run continues until
 * the step aborter stops it. The magnet test registers the magnet with the global MagnetManager
 * and always removes it in finally.
 */
package main.seggen.dm;

import java.io.File;
import java.io.FileInputStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import main.seggen.dm.common.abortCriteria.FixedAborter;
import main.seggen.dm.common.abortCriteria.StepAborter;
import main.seggen.dm.common.surfaceAdjuster.TooLongEdgeAdjuster;
import main.seggen.dm.magnets.Magnet;
import main.seggen.dm.magnets.MagnetForce;
import main.seggen.dm.magnets.MagnetManager;
import main.seggen.dm.settings.ComponentData;
import main.seggen.dm.settings.SettingsLoader;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.loader.DMLoader;
import main.seggen.dm.surface.userdata.FixedDataHandler;

import misc.Voxel;
import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

/**
 * Initialize DM and Run DM with the shipped default configuration, as the "general" tab does it
 * (without the thread, progress bar and visualization).
 */
public class DeformableModelTest {

	/**
	 * The mean distance of the vertices from a point serves as the surface's radius.
	 */
	private static double mean_distance(DMSurface dms, Point3d center) {
		double sum = 0;
		for (LinkedVert lv : dms._vlist)
			sum += lv._p.distance(center);
		return sum / dms._vlist.size();
	}

	@Test
	public void defaultConfigurationMovesTheSurfaceAndStops() throws Exception {
		// The resource paths are relative, so they resolve against the working directory the tests
		// run in.
		ComponentData[] comps = SettingsLoader.loadSettings(new FileInputStream("resources/generic_dm_default_settings.xml"));
		DMSurface dms = new DMSurface();
		Assert.assertTrue(new DMLoader().load(dms, new FileInputStream(new File("resources/testdata/ydm_testsphere1.ydm"))));
		Point3d center = dms.calc_center_of_mass_of_vertices();
		double r0 = mean_distance(dms, center);

		DeformableModel dm = new DeformableModel();
		StepAborter step_aborter = null;
		for (ComponentData cd : comps) {
			if (!cd.getEnabled())
				continue;
			// The fixed data handler is put on the surface before didLoad and init run.
			if (cd.getComponent() instanceof FixedAborter)
				dms.addUserDataHandler(new FixedDataHandler(((FixedAborter)cd.getComponent()).getFixedParameter()));
			// If several step aborters are enabled, the last one is kept.
			if (cd.getComponent() instanceof StepAborter)
				step_aborter = (StepAborter)cd.getComponent();
			dm.addComponent(cd.getComponent());
		}
		Assert.assertNotNull("the default configuration has an enabled step limit", step_aborter);
		dms.didLoad();
		dm.init(dms, 0);
		// The aborter counts from the model's step right after init, so calc stops after its
		// maximum step.
		step_aborter.setInitialStep(dm.get_step());
		dm.calc();

		Assert.assertEquals(step_aborter.getMaxStep(), dm.get_step());
		// The default forces must grow the mean radius by more than one unit while the surface
		// stays closed.
		Assert.assertTrue(mean_distance(dms, center) > r0 + 1);
		Assert.assertTrue(dms.is_closed());
	}

	@Test
	public void splitEdgeLeavesBothHalvesInItsEdgeLabel() throws Exception {
		DMSurface dms = new DMSurface();
		Assert.assertTrue(new DMLoader().load(dms, new FileInputStream(new File("resources/testdata/ydm_testsphere1.ydm"))));
		LinkedEdge longest = dms._elist.iterator().next();
		for (LinkedEdge le : dms._elist)
			if (le.length() > longest.length())
				longest = le;
		Label<LinkedEdge> rim = new Label<LinkedEdge>("rim", "#0000ff");
		rim.add_element(longest);
		dms._edge_labels.put(rim.get_id(), rim);
		LinkedVert lva = longest._a, lvb = longest._b;
		dms.didLoad();

		// A threshold of 0.9 of the longest length makes sure at least that edge is too long and
		// gets split.
		new TooLongEdgeAdjuster(0.9 * longest.length()).adjust_mesh(dms);

		// After the split, the label must hold no null entry, and between them its alive edges
		// must still reach both old endpoints.
		Assert.assertFalse(rim.contains(null));
		boolean half_a = false, half_b = false;
		for (LinkedEdge le : rim.get_elements())
			if (le.is_alive()) {
				half_a |= le._a == lva || le._b == lva;
				half_b |= le._a == lvb || le._b == lvb;
			}
		Assert.assertTrue(half_a && half_b);
	}

	@Test
	public void magnetPlacedBetweenRunsPullsTheSurface() throws Exception {
		DMSurface dms = new DMSurface();
		Assert.assertTrue(new DMLoader().load(dms, new FileInputStream(new File("resources/testdata/ydm_testsphere1.ydm"))));
		MagnetForce force = new MagnetForce();
		LinkedVert lv = dms._vlist.iterator().next();
		Vector3d normal = new Vector3d(1, 0, 0);
		// At step 0 no magnet is registered, so the force is the zero vector.
		Assert.assertEquals(new Vector3d(), force.getForce(dms, lv, normal, 0));

		// a magnet around the whole sphere, placed after the first step
		Magnet magnet = new Magnet(new Voxel(0, 0, 0), "m", 1, 1000, 1.0, false);
		// Every vertex is moved by the magnet's world position, which puts the sphere around the
		// magnet.
		for (LinkedVert v : dms._vlist)
			v.add(magnet.get_world_pos());
		MagnetManager.get_instance().add_magnet(magnet);
		try {
			Assert.assertNotEquals(new Vector3d(), force.getForce(dms, lv, normal, 1));
		} finally {
			MagnetManager.get_instance().del_magnet(magnet);
		}
	}
}
