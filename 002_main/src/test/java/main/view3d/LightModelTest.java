/*
 * Tests the light model: which messages its setters send, how its position follows from focus and
 * direction, and what the copy constructor carries over. It also checks the Java3D lights that
 * fiat_lux builds and that set_light_state updates. A Recorder observer collects message types in
 * arrival order. Tests that build Java3D lights are skipped on a headless system.
 */
package main.view3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

import settings.Settings;

/**
 * The rules of a light: where it shines from and at, what a change tells the 3D view, what a
 * clone keeps, and the Java3D light made from it.
 */
public class LightModelTest
{
	/**
	 * Observer that keeps the type of every message in arrival order, so a test can check both
	 * count and order.
	 */
	private static class Recorder implements YObserver
	{
		final ArrayList<Integer> _types = new ArrayList<Integer>();

		public void update(YObservable o, Message m)
		{
			_types.add(m._type);
		}
	}

	@Test
	public void changes_are_announced_once_and_type_changes_apart()
	{
		LightModel m = new LightModel("l");
		Recorder r = new Recorder();
		m.addObserver(r, "test");

		m.set_position(new Point3f(1, 2, 3));
		m.set_color(new Color3f(1, 0, 0));
		m.set_type(LightModel.LightType.spot);
		// The widgets write the options directly.
		Settings.set_bool_option(m, LightModel.OPT_IS_ACTIVE, false);

		// Four changes give four messages: position and colour each send M_LIGHT_CHANGED and the
		// type change sends M_TYPE_CHANGED. The option written through Settings sends the fourth,
		// whose type is not checked.
		assertEquals(4, r._types.size());
		assertEquals(LightModel.M_LIGHT_CHANGED, (int) r._types.get(0));
		assertEquals(LightModel.M_LIGHT_CHANGED, (int) r._types.get(1));
		assertEquals(LightModel.M_TYPE_CHANGED, (int) r._types.get(2));
		assertEquals(false, m.is_enabled());
	}

	@Test
	public void direction_places_the_light_from_the_focus_and_tracing_moves_the_focus()
	{
		LightModel m = new LightModel("l");
		m.set_focus(new Point3f(1, 1, 1));
		m.set_direction(new Vector3f(0, 0, 2));
		// Position = focus + direction: (1,1,1) + (0,0,2) = (1,1,3).
		assertEquals(new Point3f(1, 1, 3), m.get_position(new Point3f()));

		Transform3D rot = new Transform3D();
		rot.rotY(Math.PI / 2);
		// A quarter turn about y takes (x, z) to (z, -x), so the focus (1,1,1) becomes (1,1,-1).
		Point3f f = m.get_focus_transformed(new Point3f(), rot);
		assertEquals(1f, f.x, 1e-6);
		assertEquals(-1f, f.z, 1e-6);
		// With a null transform the focus comes back unchanged.
		assertEquals(new Point3f(1, 1, 1), m.get_focus_transformed(new Point3f(), null));
	}

	@Test
	public void clone_keeps_the_state_but_not_the_name()
	{
		LightModel m = new LightModel("a");
		m.set_type(LightModel.LightType.point);
		m.set_color(new Color3f(0, 1, 0));
		m.set_position(new Point3f(4, 5, 6));
		m.set_focus(new Point3f(1, 0, 0));
		m.set_tracing(true);

		LightModel c = new LightModel(m, "b");
		assertEquals("b", c.get_name());
		assertEquals(LightModel.LightType.point, c.get_type());
		assertEquals(new Color3f(0, 1, 0), c.get_color());
		assertEquals(new Point3f(4, 5, 6), c.get_position(new Point3f()));
		assertEquals(new Point3f(1, 0, 0), c.get_focus(new Point3f()));
		assertTrue(c.is_tracing());
		// The copy is independent of its template.
		m.set_color(new Color3f(0, 0, 1));
		assertEquals(new Color3f(0, 1, 0), c.get_color());
	}

	@Test
	public void lights_shine_from_the_position_at_the_focus()
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		LightModel m = new LightModel("l");
		m.set_position(new Point3f(0, 0, 2));

		// The default type gives a directional light; its direction is the unit vector (0,0,-1)
		// from the position (0,0,2).
		Light l = m.fiat_lux(null);
		assertTrue(l instanceof DirectionalLight);
		Vector3f d = new Vector3f();
		((DirectionalLight) l).getDirection(d);
		assertEquals(new Vector3f(0, 0, -1), d);

		m.set_type(LightModel.LightType.spot);
		// The spread is written as an option through Settings and appears as the Java3D spread
		// angle of the spot light.
		Settings.set_double_option(m, LightModel.OPT_CONE_SPREAD, 0.3);
		SpotLight s = (SpotLight) m.fiat_lux(null);
		assertEquals(0.3f, s.getSpreadAngle(), 1e-6);
		Point3f p = new Point3f();
		s.getPosition(p);
		assertEquals(new Point3f(0, 0, 2), p);

		// A tracing light follows the focus transform: focus (1,0,0) turned to (0,0,-1).
		m.set_focus(new Point3f(1, 0, 0));
		Transform3D rot = new Transform3D();
		rot.rotY(Math.PI / 2);
		m.set_enabled(false);
		// set_light_state updates the existing SpotLight s in place; the asserted direction is
		// (0,0,-1) and the enable flag follows set_enabled(false).
		m.set_light_state(s, rot);
		s.getDirection(d);
		assertEquals(0f, d.x, 1e-6);
		assertEquals(-1f, d.z, 1e-6);
		assertEquals(false, s.getEnable());
	}
}
