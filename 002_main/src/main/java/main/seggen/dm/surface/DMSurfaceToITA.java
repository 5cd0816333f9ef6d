/*
 * Builds a Java 3D IndexedTriangleArray from a DMSurface for display. Positions and vertex normals
 * are converted from world to grid coordinates through the CoordinateConverter of the current
 * image stack, and the normals are renormalized after conversion. getITA uses the vertex numbering
 * kept in IndexData when an IndexDataHandler is registered; otherwise it numbers vertices by their
 * order in _vlist. Both paths return null for a surface without faces, and both share one index
 * array for coordinates, normals and, when requested, colors.
 */
package main.seggen.dm.surface;

import java.util.ArrayList;
import java.util.Iterator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.surface.userdata.IndexDataHandler;
import main.seggen.dm.surface.userdata.NormalData;

import misc.linkedsurface.IndexData;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class DMSurfaceToITA {
	
	/**
	 * Takes the indexed path as soon as any registered handler is an IndexDataHandler.
	 */
	public static IndexedTriangleArray getITA(DMSurface dms,boolean color){
		Iterator<IUserDataHandler> iter = dms.getUserDataHandler();
		while(iter.hasNext()){
			IUserDataHandler udh = iter.next();
			if(udh instanceof IndexDataHandler)
				return calc_indexed(dms,color);
		}
		return calc_nonindexed(dms,color);
	}
	
	/**
	 * Assumes vertices have associated vertex normals.
	 */
	
	private static IndexedTriangleArray calc_nonindexed(DMSurface dms, boolean color){
		// Output vertex i is the i-th entry of _vlist. Each face corner is found with indexOf, a
		// linear search, so the cost grows with the number of faces times the number of vertices.
		ImageStack is = MasterControl.get_is();
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(is);
		ArrayList<Point3d> _vertices = new ArrayList<Point3d>();
		ArrayList<LinkedVert> _verticeslv = new ArrayList<LinkedVert>(); // reference to lvs for finding indices
		ArrayList<Vector3f> _normals = new ArrayList<Vector3f>();
		ArrayList<Integer> _trias = new ArrayList<Integer>();

		for (LinkedVert lv : dms._vlist) {
			_verticeslv.add(lv);
			Vector3d tn = ((NormalData) lv.get_user_data(NormalData._DATA_ID)).normal;
			Vector3f vtnf = cc_conv.world_to_grid_v3f(tn);
			vtnf.normalize();
			_normals.add(vtnf);
		}

		for (LinkedTria lf : dms._flist) {
			int ind = _verticeslv.indexOf(lf._a);
			if (ind < 0)
				System.err.println("negative index");
			_trias.add(ind);
			ind = _verticeslv.indexOf(lf._b);
			if (ind < 0)
				System.err.println("negative index");
			_trias.add(ind);
			ind = _verticeslv.indexOf(lf._c);
			if (ind < 0)
				System.err.println("negative index");
			_trias.add(ind);
		}

		// Filled in two passes: placeholders first, then each slot is set to the grid-space
		// position of the matching vertex.
		for (int c = 0; c < _verticeslv.size(); c++) {
			_vertices.add(new Point3d());
		}
		for (int c = 0; c < _verticeslv.size(); c++) {
			_vertices.set(c, cc_conv.world_to_grid_p3d(_verticeslv.get(c)._p));
		}

		int indices[] = new int[_trias.size()];
		Vector3f normals[] = new Vector3f[_normals.size()];
		Point3d vertices[] = new Point3d[_vertices.size()];

		// The arrays are sized before this check; with no faces there is nothing to draw, so null
		// is returned.
		if (indices.length == 0) {
			return null;
		}
		IndexedTriangleArray itageom;
		// COLOR_3 with read and write capability lets colors be set later; no color values are
		// written here.
		if (color) {// if we have color: up to three color values per vertex
					// (vertex_count > coor_count)
			itageom = new IndexedTriangleArray(vertices.length,
					GeometryArray.COORDINATES | GeometryArray.NORMALS
							| GeometryArray.COLOR_3, indices.length);
			itageom.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
			itageom.setCapability(GeometryArray.ALLOW_COLOR_READ);
		} else {
			itageom = new IndexedTriangleArray(vertices.length,
					GeometryArray.COORDINATES | GeometryArray.NORMALS,
					indices.length);
		}
		for (int c = 0; c < _vertices.size(); c++) {
			normals[c] = _normals.get(c);
			vertices[c] = _vertices.get(c);
		}
		for (int c = 0; c < _trias.size(); c++) {
			indices[c] = (Integer) _trias.get(c);
		}
		itageom.setNormals(0, normals);
		itageom.setCoordinates(0, vertices);
		itageom.setCoordinateIndices(0, indices);
		// Normals and colors are stored per vertex, so they reuse the coordinate indices.
		itageom.setNormalIndices(0, indices);
		if (color)
			itageom.setColorIndices(0, indices);
		return itageom;
	}

	/**
	 * Places each vertex at the slot given by its IndexData._i rather than by list order. The
	 * arrays span 0 to the largest index: with indices 0, 1 and 3, max_idx is 3, so four slots are
	 * made and slot 2 stays a zero point with a zero normal.
	 */
	private static IndexedTriangleArray calc_indexed(DMSurface dms,boolean add_color){

		ImageStack is = MasterControl.get_is();
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(is);

		int max_idx = IndexDataHandler.getInstance().getMaxIndex(dms);
		// Holds three entries per face, written in _flist order through tria_idx.
		int indices[] = new int[dms._flist.size() * 3];
		Vector3f normals[] = new Vector3f[max_idx + 1];
		Point3d vertices[] = new Point3d[max_idx + 1];
		// Prefilling gives every slot that no vertex claims a zero entry instead of null.
		for (int i = 0; i < max_idx + 1; i++) {
			normals[i] = new Vector3f();
			vertices[i] = new Point3d();
		}

		if (indices.length == 0) {
			return null;
		}

		IndexedTriangleArray itageom;
		if (add_color) {//if we have color: up to three color values per vertex (vertex_count > coor_count)
			itageom = new IndexedTriangleArray(vertices.length,
					 GeometryArray.COORDINATES
							| GeometryArray.NORMALS | GeometryArray.COLOR_3,
					indices.length);
			itageom.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
			itageom.setCapability(GeometryArray.ALLOW_COLOR_READ);
		} else {
			itageom = new IndexedTriangleArray(vertices.length,
					GeometryArray.COORDINATES | GeometryArray.NORMALS,
					indices.length);
		}

		Iterator<LinkedVert> lvi = dms._vlist.iterator();
		while (lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			// The corner indices below read the same IndexData._i, so faces and vertex slots stay
			// consistent.
			int idx = ((IndexData) lv.get_user_data(IndexData._DATA_ID))._i;
			vertices[idx] = cc_conv.world_to_grid_p3d(lv._p);

			normals[idx] = cc_conv.world_to_grid_v3f(((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal);
			normals[idx].normalize();
		}

		Iterator<LinkedTria> lti = dms._flist.iterator();
		int tria_idx = 0;
		while (lti.hasNext()) {
			LinkedTria lt = lti.next();
			indices[tria_idx++] = ((IndexData) lt._a
					.get_user_data(IndexData._DATA_ID))._i;
			indices[tria_idx++] = ((IndexData) lt._b
					.get_user_data(IndexData._DATA_ID))._i;
			indices[tria_idx++] = ((IndexData) lt._c
					.get_user_data(IndexData._DATA_ID))._i;
		}

		itageom.setNormals(0, normals);
		itageom.setCoordinates(0, vertices);
		itageom.setCoordinateIndices(0, indices);
		itageom.setNormalIndices(0, indices);
		if(add_color)
			itageom.setColorIndices(0, indices);
		return itageom;

	}

}
