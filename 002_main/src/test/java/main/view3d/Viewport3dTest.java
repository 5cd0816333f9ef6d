package main.view3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

/**
 * The transforms the offline renderer reads from and writes back to the 3D view. Needs a display
 * for the canvas.
 */
public class Viewport3dTest
{
	@Test
	public void world_transform_written_back_sets_zoom_and_rotation() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageStack is = MasterControl.get_is();
		is.set_grid(ImageStack.create_voxel_cube_instance(20, 10, 40));
		Viewport3d v3d = new V3DCanvas();
		final int[] rotations = { 0 };
		v3d._transform_notifier.addObserver(new YObserver() {
			public void update(YObservable o, Message m)
			{
				if (m._type == Viewport3d.M_ROTATION_CHANGED)
					rotations[0]++;
			}
		}, "test");

		// The volume centre lies at the origin of the data and light coordinates.
		Point3d c = new Point3d(10, 5, 20);
		v3d.get_data_to_light_transform(null).transform(c);
		assertTrue(c.distance(new Point3d()) < 1e-9);

		// Zoom 2 moved by (0.1, 0, 0), turned about y: what RenderSettings.get_world_transform gives.
		Transform3D zoom = new Transform3D();
		zoom.set(2.0, new Vector3d(0.1, 0, 0));
		Transform3D rot = new Transform3D();
		rot.rotY(0.5);
		Transform3D t = new Transform3D();
		v3d.get_scale_and_move_1_transform(t);
		t.mul(rot, t);
		t.mul(zoom, t);
		v3d.set_world_transform(t);

		Transform3D got = new Transform3D();
		v3d.get_zoom_transform(got);
		assertTrue(got.epsilonEquals(zoom, 1e-9));
		v3d.get_mouse_rotate().getTransform(got);
		assertTrue(got.epsilonEquals(rot, 1e-9));
		v3d.get_world_transform(got);
		assertTrue(got.epsilonEquals(t, 1e-9));
		assertEquals(1, rotations[0]);
	}
}
