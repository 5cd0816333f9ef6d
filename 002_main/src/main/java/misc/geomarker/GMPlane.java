package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import misc.GeometryTools;

/**
 * Plane marker given by the footpoint _a and two unit direction vectors _u and _v, both measured
 * from _a.
 */
public class GMPlane extends GeoMarker {
	protected Point3d _a;
	protected Vector3d _u;
	protected Vector3d _v;
		
	public GMPlane(String label, Point3d a, Point3d b, Point3d c) {
		super(label);
		
		// make a copy of the given point
		_a = new Point3d(a);
		
		// copy b to u
		_u = new Vector3d(b);
		
		// make a vector out of the 2 points
		_u.sub(_a);
		// If b equals a the vector has zero length and normalizing gives NaN components.
		_u.normalize();
		
		// copy c to v
		_v = new Vector3d(c);
				
		// make a vector out of the 2 points
		_v.sub(_a);
		_v.normalize();
		
		// need to make sure u and v are perpendicular
		// rotate v till it is
		double alpha = Math.acos(_u.dot(_v));
		// Sample plane from the editor: u=(1,0,0), v=(5,10,0)/|v|, so alpha≈1.107 and diff≈0.464.
		double diff = ((Math.PI / 2) - alpha);
		
		System.out.println("before: " + alpha);
		
		// Within 0.01 rad of a right angle, v is left as it is.
		if (Math.abs(diff) > 0.01) {			
			// make the rotation matrix
			Vector3d n = new Vector3d();
			// The normal of u and v is the rotation axis, so v stays in the plane.
			n.cross( _u, _v );
			n.normalize();
									
			Matrix4d m_rot = GeometryTools.get_rotation_matrix(n, diff);
			
			// do the rotation
			m_rot.transform(_v);
			
			// check result
			alpha = Math.acos(_u.dot(_v));
			System.out.println("after: " + alpha);
		}
	}
	
	/**
	 * Unlike the other constructor, u and v are not normalized or made perpendicular here.
	 */
	public GMPlane(String label, Color col, Point3d a, Point3d b, Point3d c) {
		
		super(label, col);
		
		// make a copy of the given point
		_a = new Point3d(a);
		
		// copy b to u
		_u = new Vector3d(b);
		
		// make a vector
		_u.sub(_a);
		
		// copy c to v
		_v = new Vector3d(c);
		
		// make a vector
		_v.sub(_a);
	}
	
	public Point3d get_a() {
		return _a;
	}
	
	public Vector3d get_u() {
		return _u;
	}
	
	public Vector3d get_v() {
		return _v;
	}
}
