/*
 * Draws a LinkedTriaSurface in Java 3D as a lit mesh with a color per triangle, plus overlays:
 * triangles in LTSInfo._bad_triangles are tinted and their corners drawn as large points, and
 * edges whose _fp size is below or above two are drawn as bluish or reddish lines. The constructor
 * builds the scene graph once, with empty Shape3D nodes, and makes it live. set_model then swaps
 * in new geometry and rewrites both transforms, which is why those nodes carry write capabilities.
 * The surface hangs under one TransformGroup and every overlay under a second one with a slightly
 * larger scale. show_wireframe switches the shared PolygonAttributes mode at any time.
 */
package misc.linkedsurface.validator;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.linkedsurface.IndexData;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * 3D view of a linked triangle surface that highlights bad triangles and
 * edges with fewer or more than two adjacent faces.
 **/
public class LTSValidatorCanvas extends Canvas3D {
	
	/**
	 * Assigned per corner into _tria_colors, so every triangle shares these two instances instead
	 * of copies.
	 */
	private static Color3f DEFAULT_TRIA_COLOR = new Color3f(0.8f,0.8f,0.8f);
	private static Color3f BAD_TRIA_COLOR = new Color3f(1.0f,0.4f,0.6f);
	
	/**
	 * Shared by the surface Appearance, and kept so show_wireframe can change its mode on the live
	 * scene.
	 */
	private PolygonAttributes _trias_poly_att;
	private Appearance _trias_ap;
	/**
	 * _tf_scale/_tg_scale place the surface, _tf_scale2/_tg_scale2 place all overlays; set_model
	 * replaces both transforms.
	 */
	private Transform3D _tf_scale,_tf_scale2;
	private TransformGroup _tg_scale,_tg_scale2;
	private Shape3D _shp_trias,_shp_ltwo_edges,_shp_gtwo_edges,_shp_bad_tria_vertices;
	private IndexedGeometryArray _ita_trias;
	private PointArray _pa_bad_tria_vertices;
	private Color3f[] _tria_colors;
	
	/**
	 * The Appearance has no Material, so lines are unlit and drawn in the flat ColoringAttributes
	 * color at the given pixel width.
	 */
	public Appearance create_line_ap(int width,Color3f col) {
		Appearance ap = new Appearance();
		LineAttributes line_att = new LineAttributes();
		line_att.setLineWidth(width);
		ap.setLineAttributes(line_att);
		ColoringAttributes col_att = new ColoringAttributes();
		col_att.setColor(col);
		ap.setColoringAttributes(col_att);
		return ap;
	}
	
	/**
	 * Unlit flat-colored points with a fixed size of 10 pixels, used to mark the corners of bad
	 * triangles.
	 */
	public Appearance create_point_ap(Color3f col) {
		Appearance ap = new Appearance();
		PointAttributes point_att = new PointAttributes();
		point_att.setPointSize(10);
		ap.setPointAttributes(point_att);
		ColoringAttributes col_att = new ColoringAttributes();
		col_att.setColor(col);
		ap.setColoringAttributes(col_att);
		return ap;
	}
	
	private void create_scene() {
		// The universe attaches this canvas as its view; the nominal transform places the viewer
		// so a model near the origin with unit extent is in view.
		SimpleUniverse su = new SimpleUniverse(this);
		su.getViewingPlatform().setNominalViewingTransform();
		
		BranchGroup obj_root = new BranchGroup();
		// A sphere of radius Double.MAX_VALUE keeps the orbit behavior scheduled and the lights
		// active wherever the viewer moves.
		BoundingSphere _bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),Double.MAX_VALUE);
		OrbitBehavior ob = new OrbitBehavior(this,OrbitBehavior.REVERSE_ROTATE | OrbitBehavior.REVERSE_TRANSLATE);
		ob.setSchedulingBounds(_bounds);
		su.getViewingPlatform().setViewPlatformBehavior(ob);
		
		_tf_scale = new Transform3D();
		_tg_scale = new TransformGroup(_tf_scale);
		_tg_scale.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		_tf_scale2 = new Transform3D();
		_tg_scale2 = new TransformGroup(_tf_scale2);
		_tg_scale2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		_trias_ap = new Appearance();
		ColoringAttributes col_att = new ColoringAttributes();
		col_att.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		_trias_ap.setColoringAttributes(col_att);
		Material mat = new Material();
		mat.setAmbientColor(new Color3f(0.2f,0.2f,0.2f));
		mat.setDiffuseColor(new Color3f(0.7f,0.7f,0.7f));
		mat.setSpecularColor(new Color3f(0.7f,0.7f,0.7f));
		_trias_ap.setMaterial(mat);
		_trias_poly_att = new PolygonAttributes();
		// ALLOW_MODE_WRITE is required because show_wireframe changes the mode after the graph is
		// live; CULL_NONE shows both sides of each triangle whatever its winding.
		_trias_poly_att.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		_trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		_trias_poly_att.setCullFace(PolygonAttributes.CULL_NONE);
		_trias_ap.setPolygonAttributes(_trias_poly_att);
		// Shapes start without geometry and get it in set_model; ALLOW_GEOMETRY_WRITE lets
		// setGeometry work once the branch graph is live.
		_shp_trias = new Shape3D(null,_trias_ap);
		_shp_trias.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_shp_ltwo_edges = new Shape3D(null,create_line_ap(2,new Color3f(0.4f,0.4f,1.0f)));
		_shp_ltwo_edges.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_shp_gtwo_edges = new Shape3D(null,create_line_ap(2,new Color3f(1.0f,0.4f,0.4f)));
		_shp_gtwo_edges.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_shp_bad_tria_vertices = new Shape3D(null,create_point_ap(new Color3f(1.0f,0.1f,0.1f)));
		_shp_bad_tria_vertices.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		// lighting
		DirectionalLight light0 = new DirectionalLight(new Color3f(1.0f,1.0f,1.0f),new Vector3f(1.0f,0.0f,-1.0f));
		light0.setInfluencingBounds(_bounds);
		DirectionalLight light1 = new DirectionalLight(new Color3f(1.0f,1.0f,1.0f),new Vector3f(-0.5f,-0.2f,1.0f));
		light1.setInfluencingBounds(_bounds);
		AmbientLight light2 = new AmbientLight(new Color3f(0.5f,0.5f,0.5f));
		light2.setInfluencingBounds(_bounds);
		
		// scene graph assembly
		_tg_scale.addChild(_shp_trias);
		_tg_scale2.addChild(_shp_ltwo_edges);
		_tg_scale2.addChild(_shp_gtwo_edges);
		_tg_scale2.addChild(_shp_bad_tria_vertices);
		obj_root.addChild(light0);
		obj_root.addChild(light1);
		obj_root.addChild(light2);
		obj_root.addChild(_tg_scale);
		obj_root.addChild(_tg_scale2);
		
		// Once added the graph is live, so later changes are limited to the capabilities set
		// above.
		su.addBranchGraph(obj_root);
	}

	public LTSValidatorCanvas() {
		super(SimpleUniverse.getPreferredConfiguration());
		create_scene();
	}
	
	/**
	 * Vertices must be indexed before triangles, because each triangle reads its corners'
	 * IndexData. As a side effect the model's vertices and triangles keep that IndexData as user
	 * data, replaced on each call.
	 */
	public void set_model(LinkedTriaSurface model,LTSInfo lts_info) {
		
		AbstractCollection<LinkedTriaSurface.LinkedVert> vert_list = model._vlist;
		AbstractCollection<LinkedTriaSurface.LinkedTria> tria_list = model._flist;
		AbstractCollection<LinkedTriaSurface.LinkedEdge> edge_list = model._elist;
		
		int vert_idx = 0;
		// Bounds start inverted (min at +MAX, max at -MAX) so the first vertex sets both.
		Vector3d bb_min = new Vector3d(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE),bb_max = new Vector3d(-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);
		Point3d[] verts = new Point3d[vert_list.size()];
		Iterator<LinkedTriaSurface.LinkedVert> lvi = vert_list.iterator();
		while(lvi.hasNext()) {
			LinkedTriaSurface.LinkedVert lv = lvi.next();
			Point3d p = lv._p;
			if(bb_min.x > p.x) bb_min.x = p.x;
			if(bb_min.y > p.y) bb_min.y = p.y;
			if(bb_min.z > p.z) bb_min.z = p.z;
			if(bb_max.x < p.x) bb_max.x = p.x;
			if(bb_max.y < p.y) bb_max.y = p.y;
			if(bb_max.z < p.z) bb_max.z = p.z;
			// The vertex's position in iteration order becomes its index into verts and into the
			// coordinate indices below.
			IndexData idx = new IndexData(vert_idx);
			lv.set_user_data(IndexData._DATA_ID,idx);
			verts[vert_idx] = p;
			vert_idx++;
		}
		
		int tria_idx = 0;
		int[] trias = new int[tria_list.size() * 3];
		// Sized three per triangle: triangle t gets entries 3t, 3t+1 and 3t+2, all bad or all
		// default.
		_tria_colors = new Color3f[trias.length];
		Iterator<LinkedTriaSurface.LinkedTria> lti = tria_list.iterator();
		while(lti.hasNext()) {
			LinkedTriaSurface.LinkedTria lt = lti.next();
			IndexData idx = new IndexData(tria_idx);
			lt.set_user_data(IndexData._DATA_ID,idx);
			int a_i = ((IndexData) lt._a.get_user_data(IndexData._DATA_ID))._i;
			int b_i = ((IndexData) lt._b.get_user_data(IndexData._DATA_ID))._i;
			int c_i = ((IndexData) lt._c.get_user_data(IndexData._DATA_ID))._i;
			trias[tria_idx*3 + 0] = a_i;
			trias[tria_idx*3 + 1] = b_i;
			trias[tria_idx*3 + 2] = c_i;
			if(lts_info._bad_triangles.contains(lt)) {
				_tria_colors[tria_idx*3 + 0] = BAD_TRIA_COLOR;
				_tria_colors[tria_idx*3 + 1] = BAD_TRIA_COLOR;
				_tria_colors[tria_idx*3 + 2] = BAD_TRIA_COLOR;
			} else {
				_tria_colors[tria_idx*3 + 0] = DEFAULT_TRIA_COLOR;
				_tria_colors[tria_idx*3 + 1] = DEFAULT_TRIA_COLOR;
				_tria_colors[tria_idx*3 + 2] = DEFAULT_TRIA_COLOR;
			}
			tria_idx++;
		}
		
		// one color per triangle corner, so each triangle can be colored on its own
		int[] color_indices = new int[trias.length];
		// Identity mapping: triangle 2 uses colors 6, 7 and 8, while its coordinate indices may
		// point to vertices shared with other triangles.
		for(int i = 0;i < color_indices.length;i++) {
			color_indices[i] = i;
		}
		
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(verts);
		gi.setCoordinateIndices(trias);
		gi.setColors(_tria_colors);
		gi.setColorIndices(color_indices);
		NormalGenerator ng = new NormalGenerator();
		// A crease angle of PI/3 (60 degrees) lets NormalGenerator split normals at sharper edges
		// and smooth shallower ones.
		ng.setCreaseAngle(Math.PI / 3);
		ng.generateNormals(gi);
		
		_ita_trias = gi.getIndexedGeometryArray();
		// Allows the triangle colors to be rewritten on the live geometry.
		_ita_trias.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
		_shp_trias.setGeometry(_ita_trias);
		
		if(lts_info._bad_triangles.size() > 0) {
			// Three points per bad triangle, copied from the corners; an empty set clears the
			// shape instead.
			_pa_bad_tria_vertices = new PointArray(lts_info._bad_triangles.size() * 3,GeometryArray.COORDINATES);
			lti = lts_info._bad_triangles.iterator();
			int bad_tria_counter = 0;
			while(lti.hasNext()) {
				LinkedTriaSurface.LinkedTria lt = lti.next();
				_pa_bad_tria_vertices.setCoordinate(bad_tria_counter++,new Point3d(lt._a._p));
				_pa_bad_tria_vertices.setCoordinate(bad_tria_counter++,new Point3d(lt._b._p));
				_pa_bad_tria_vertices.setCoordinate(bad_tria_counter++,new Point3d(lt._c._p));
			}
			_shp_bad_tria_vertices.setGeometry(_pa_bad_tria_vertices);
		} else {
			_shp_bad_tria_vertices.setGeometry(null);
		}
		
		LinkedList<Point3d> ltwo = new LinkedList<Point3d>();
		LinkedList<Point3d> gtwo = new LinkedList<Point3d>();
		Iterator<LinkedTriaSurface.LinkedEdge> eli = edge_list.iterator();
		while(eli.hasNext()) {
			LinkedTriaSurface.LinkedEdge edge = eli.next();
			// An edge with _fp size 1 goes to ltwo, one with size 3 goes to gtwo, and one with
			// exactly 2 is drawn by neither.
			if(edge._fp.size() < 2) {
				ltwo.add(edge._a._p);
				ltwo.add(edge._b._p);
			} else if(edge._fp.size() > 2) {
				gtwo.add(edge._a._p);
				gtwo.add(edge._b._p);
			}
		}
		
		if(ltwo.size() > 0) {
			LineArray la_ltwo = new LineArray(ltwo.size(),GeometryArray.COORDINATES);
			Iterator<Point3d> pi = ltwo.iterator();
			int idx = 0;
			// Each edge added two points, so the list length is even and each pass reads one line
			// segment.
			while(pi.hasNext()) {
				la_ltwo.setCoordinate(idx++,pi.next());
				la_ltwo.setCoordinate(idx++,pi.next());
			}
			_shp_ltwo_edges.setGeometry(la_ltwo);
		} else {
			_shp_ltwo_edges.setGeometry(null);
		}

		if(gtwo.size() > 0) {
			LineArray la_gtwo = new LineArray(gtwo.size(),GeometryArray.COORDINATES);
			Iterator<Point3d> pi = gtwo.iterator();
			int idx = 0;
			while(pi.hasNext()) {
				la_gtwo.setCoordinate(idx++,pi.next());
				la_gtwo.setCoordinate(idx++,pi.next());
			}
			_shp_gtwo_edges.setGeometry(la_gtwo);
		} else {
			_shp_gtwo_edges.setGeometry(null);
		}
		
		// scale the model to fit into a unit cube and center it at the origin, so it is rotated around its center
		double dx = bb_max.x - bb_min.x,dy = bb_max.y - bb_min.y,dz = bb_max.z - bb_min.z;
		// Uses the largest extent, so the model keeps its proportions. Example: x from 2 to 6 as
		// the largest span gives dx 4 and s1 0.25, and the translation -0.25*(2+2) = -1 maps x to
		// [-0.5, 0.5]. If every vertex is the same point, the extent is 0 and s1 is infinite.
		double s1 = 1.0 / Math.max(dx,Math.max(dy,dz));
		double[] mat_scale = new double[] {
			s1,0,0,0,
			0,s1,0,0,
			0,0,s1,0,
			0,0,0,1
		};
		Transform3D t1 = new Transform3D(mat_scale);
		t1.setTranslation(new Vector3d(-s1 * (bb_min.x + dx / 2),-s1 * (bb_min.y + dy / 2),-s1 * (bb_min.z + dz / 2)));
		_tg_scale.setTransform(t1);
		
		// the edge and point overlays are scaled slightly larger so the surface does not hide them in the z-buffer
		double s2 = 1.005 / Math.max(dx,Math.max(dy,dz));
		double[] mat_scale2 = new double[] {
			s2,0,0,0,
			0,s2,0,0,
			0,0,s2,0,
			0,0,0,1
		};
		Transform3D t2 = new Transform3D(mat_scale2);
		// Same centering as t1 with s2, so the overlays stay centered on the same origin and lie
		// just outside a surface that curves around it.
		t2.setTranslation(new Vector3d(-s2 * (bb_min.x + dx / 2),-s2 * (bb_min.y + dy / 2),-s2 * (bb_min.z + dz / 2)));
		_tg_scale2.setTransform(t2);
	}
	
	/**
	 * Turn on or off wireframe rendering.
	 */
	public void show_wireframe(boolean wire) {
		// Only the mode of the shared PolygonAttributes changes, so the mesh geometry and colors
		// stay as set_model left them.
		if(wire) {
			_trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		} else {
			_trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		}
	}
}
