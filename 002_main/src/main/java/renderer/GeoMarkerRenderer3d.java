/*
 * Builds one Java 3D sub graph per geometric marker of the current image stack and hangs it under
 * the renderer's root group. The constructor observes the image stack and every marker that
 * already exists. update keeps that observer list in step as markers are added or removed, and
 * rebuilds the whole scene on add, remove, geometry, colour or volume messages, but only while the
 * renderer is shown. create_scene clears the root and adds create_marker's group for each marker,
 * skipping those it returns null for.
 */
package renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.geometry.Sphere;

import main.ImageStack;
import main.MasterControl;
import main.view3d.Viewport3d;

import misc.geomarker.GMPlane;
import misc.geomarker.GMPoint;
import misc.geomarker.GMPolyCurve;
import misc.geomarker.GMSphere;
import misc.geomarker.GeoMarker;
import misc.messages.Message;
import misc.messages.YObservable;

/**
 * Draws the geometric markers of the image stack in the 3D view (scene 1, grid coordinates), each
 * in its colour: points as dots, poly curves as lines, planes as a half transparent square around
 * the foot point and spheres as a wire frame. The scene is rebuilt whenever a marker is added,
 * removed or changed.
 */
public final class GeoMarkerRenderer3d extends Renderer3d
{
	public GeoMarkerRenderer3d(Viewport3d v3d)
	{
		// Scene 1 is the voxel grid scene, so marker coordinates are used as grid coordinates
		// without any transform.
		super(v3d, 1);
		ImageStack is = MasterControl.get_is();
		is.addObserver(this, "GeoMarkerRenderer3d()");
		// Markers added later are observed through M_MARKER_ADDED in update.
		for (GeoMarker gm : is.get_markers())
			gm.addObserver(this, "GeoMarkerRenderer3d()");
	}

	@Override
	public synchronized void create_scene()
	{
		// Clearing first makes each call replace the marker groups rather than add to them;
		// removing them from the live root works because each group sets ALLOW_DETACH.
		_bg.removeAllChildren();
		for (GeoMarker gm : MasterControl.get_is().get_markers()) {
			BranchGroup bg = create_marker(gm);
			if (bg != null)
				_bg.addChild(bg);
		}
	}

	/**
	 * The sub graph of one marker, or null if it has nothing to draw yet (a poly curve with unset
	 * points).
	 */
	private BranchGroup create_marker(GeoMarker gm)
	{
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(gm.get_color3f(), ColoringAttributes.SHADE_FLAT));

		if (gm instanceof GMPoint) {
			PointArray pa = new PointArray(1, PointArray.COORDINATES);
			pa.setCoordinate(0, ((GMPoint) gm).get_point());
			// The dot is 7 pixels wide and antialiased.
			app.setPointAttributes(new PointAttributes(7f, true));
			bg.addChild(new Shape3D(pa, app));
		} else if (gm instanceof GMPolyCurve) {
			Point3d[] points = ((GMPolyCurve) gm).get_points();
			// A strip needs at least two vertices, and a curve whose points are not all set yet is
			// left out until a later change rebuilds it.
			if (points.length < 2)
				return null;
			for (Point3d p : points)
				if (p == null)
					return null;
			LineStripArray lsa = new LineStripArray(points.length, LineStripArray.COORDINATES, new int[] { points.length });
			lsa.setCoordinates(0, points);
			app.setLineAttributes(new LineAttributes(2f, LineAttributes.PATTERN_SOLID, true));
			bg.addChild(new Shape3D(lsa, app));
		} else if (gm instanceof GMPlane) {
			GMPlane gmp = (GMPlane) gm;
			ImageStack is = MasterControl.get_is();
			// a square of the volume's largest size, centred at the foot point
			double half = 0.5 * Math.max(is.get_dim_x(), Math.max(is.get_dim_y(), is.get_dim_z()));
			Vector3d u = new Vector3d(gmp.get_u());
			Vector3d v = new Vector3d(gmp.get_v());
			// Normalizing before scaling makes the square's size independent of the lengths of the
			// plane's direction vectors.
			u.normalize();
			v.normalize();
			u.scale(half);
			v.scale(half);
			QuadArray qa = new QuadArray(4, QuadArray.COORDINATES);
			// The corners go (-1,-1), (1,-1), (1,1), (-1,1), walking around the square so the quad
			// does not cross itself.
			qa.setCoordinate(0, corner(gmp.get_a(), u, v, -1, -1));
			qa.setCoordinate(1, corner(gmp.get_a(), u, v, 1, -1));
			qa.setCoordinate(2, corner(gmp.get_a(), u, v, 1, 1));
			qa.setCoordinate(3, corner(gmp.get_a(), u, v, -1, 1));
			// Culling is off so the plane stays visible from both sides.
			app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f));
			app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f));
			bg.addChild(new Shape3D(qa, app));
		} else if (gm instanceof GMSphere) {
			GMSphere gms = (GMSphere) gm;
			Transform3D t = new Transform3D();
			// The sphere is built around the origin and moved to the marker's centre by this
			// transform.
			t.setTranslation(new Vector3d(gms.get_center()));
			TransformGroup tg = new TransformGroup(t);
			app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0f));
			// The radius is the centre-to-border distance; POLYGON_LINE turns the 24-division
			// sphere into a wire frame.
			tg.addChild(new Sphere((float) gms.get_center().distance(gms.get_border()), Sphere.GENERATE_NORMALS, 24, app));
			bg.addChild(tg);
		} else {
			return null;
		}
		return bg;
	}

	/**
	 * Returns a + su*u + sv*v; with a = (10,10,10), u = (256,0,0), v = (0,256,0), su = -1 and sv =
	 * 1 it gives (-246,266,10).
	 */
	private static Point3d corner(Point3d a, Vector3d u, Vector3d v, int su, int sv)
	{
		Point3d p = new Point3d(a);
		p.scaleAdd(su, u, p);
		p.scaleAdd(sv, v, p);
		return p;
	}

	@Override
	public void update(YObservable o, Message m)
	{
		// Add and remove messages change the observer list and then still fall through to the
		// rebuild; any other message type returns without rebuilding.
		if (m._type == ImageStack.M_MARKER_ADDED)
			((GeoMarker) m._obj).addObserver(this, "GeoMarkerRenderer3d()");
		else if (m._type == ImageStack.M_MARKER_REMOVED)
			((GeoMarker) m._obj).deleteObserver(this);
		else if (m._type != GeoMarker.M_MARKER_GEO_CHANGED && m._type != GeoMarker.M_MARKER_COL_CHANGED
				&& m._type != ImageStack.M_VC_SET)
			return;
		// A hidden renderer skips the rebuild, since showing it calls create_scene anyway.
		if (_visible)
			create_scene();
	}
}
