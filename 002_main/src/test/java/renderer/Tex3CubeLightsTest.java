package renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import main.ImageStack;
import main.MasterControl;
import main.ViewFactory;
import main.view3d.LightModel;
import main.view3d.V3DCanvas;
import main.view3d.Viewport3d;

import org.junit.Test;

/**
 * The lights the shaded 3D texture gets: the switched on ones only (Java3D keeps the GL state of
 * switched off and deleted lights), ambient ones summed apart, a directional light as the
 * direction towards it. Needs a display for the canvas.
 */
public class Tex3CubeLightsTest
{
	@Test
	public void shading_gets_only_the_switched_on_lights()
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageStack is = MasterControl.get_is();
		is.set_grid(ImageStack.create_voxel_cube_instance(8, 8, 8));
		Viewport3d v3d = new V3DCanvas();
		Tex3Cube cube = new Tex3Cube(is, new TransparencyAttributes(), new ColoringAttributes(), v3d);
		// The default lights: ambient 0.1 grey and "light 1" shining along -(0, 0.2, 1).
		LightModel l1 = ViewFactory.get_instance().get_lights().get("light 1");

		cube.update_lights();
		assertEquals(1, cube._light_count_attrib.getValue());
		assertTrue(new Color3f(.1f, .1f, .1f).epsilonEquals((Tuple3f) cube._light_ambient_attrib.getValue(), .01f));
		Vector3f towards = new Vector3f(0, .2f, 1);
		towards.normalize();
		Tuple4f got = ((Tuple4f[]) cube._light_vec_attrib.getValue())[0];
		assertTrue(got.toString(), new Vector4f(towards.x, towards.y, towards.z, 0).epsilonEquals(got, 1e-6f));

		l1.set_enabled(false);
		try
		{
			cube.update_lights();
			assertEquals(0, cube._light_count_attrib.getValue());
		}
		finally
		{
			l1.set_enabled(true);
		}
	}
}
