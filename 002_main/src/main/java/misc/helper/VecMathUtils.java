package misc.helper;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.linkedsurface.LinkedTriaSurface;

public class VecMathUtils {

	/**
	 * Returns true if the Point3i p lies on the position (x,y,z).
	 */
	public static boolean point_equals_position(Point3i p, int x, int y, int z) {
		// All three coordinates must match.
		if ((x != p.x || y != p.y || z != p.z)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Add vectors scaled by scale_factor. Optimized to avoid copy/create process.
	 * 
	 * @param v
	 *            Vector 3f
	 * @param scale_factor float
	 * @param store result: store = store + v * scale_factor
	 */
	public static void add_scaled_vectors(Vector3f v, float scale_factor,
			Vector3f store) {
		// Only store is changed; v is read but never written.
		store.x += scale_factor * v.x;
		store.y += scale_factor * v.y;
		store.z += scale_factor * v.z;
	}
	
	/**
	 * Add vector scaled by scale factor to point. Optimized to avoid copy/create process.
	 * 
	 * @param v
	 *            Vector 3d
	 * @param scale_factor double
	 * @param store Point3d
	 */
	public static void add_scaled_vector_to_point(Vector3d v, double scale_factor,
			Point3d store) {
		store.x += scale_factor * v.x;
		store.y += scale_factor * v.y;
		store.z += scale_factor * v.z;
	}

	/**
	 * If a point lies on a plane, with an accuracy of 0.5.
	 * 
	 * @param test
	 *            Test point
	 * @param point_on_plane
	 *            point on plane
	 * @param plane_normal
	 *            plane normal
	 * @return TRUE if point lies on the plane, else FALSE
	 */
	public static boolean point_in_plane(Point3d test, Point3d point_on_plane,
			Vector3d plane_normal) {
		// The default tolerance is 0.5, in the units of distance_point_plane.
		return point_in_plane(test, point_on_plane, plane_normal, 0.5);
	}

	/**
	 * If a point lies on a plane.
	 * 
	 * @param test
	 *            Test point
	 * @param point_on_plane
	 *            point on plane
	 * @param plane_normal
	 *            plane normal
	 * @param accuracy
	 *            accuracy
	 * @return TRUE if point lies on the plane within accuracy, else FALSE
	 */
	public static boolean point_in_plane(Point3d test, Point3d point_on_plane,
			Vector3d plane_normal, double accuracy) {
		Vector3d p = new Vector3d(point_on_plane);
		p.sub(test);
		// Dividing by n·n rather than |n| gives distance divided by |n|. It is the true distance
		// only for a unit normal; a normal of length 2 halves it.
		double d = p.dot(plane_normal) / plane_normal.dot(plane_normal);
		if (Math.abs(d) <= accuracy) {
			return true;
		}
		return false;
	}

	/**
	 * Distance of a point from a plane.
	 * 
	 * @param test
	 *            Test point.
	 * @param point_on_plane
	 *            Point on plane
	 * @param plane_normal
	 *            plane normal
	 * @return distance from plane
	 */
	public static double distance_point_plane(Point3d test,
			Point3d point_on_plane, Vector3d plane_normal) {
		Vector3d p = new Vector3d(point_on_plane);
		p.sub(test);
		double d = p.dot(plane_normal)
				/ plane_normal.dot(plane_normal);
		// The sign is flipped so the result is positive when test lies on the side the normal
		// points to.
		return d * -1.;
	}

	/**
	 * Returns maximum distance of a triangle from a plane.
	 * 
	 * @param tria
	 *            LinkedTria class
	 * @param point_on_plane
	 *            Point on plane
	 * @param plane_normal
	 *            Plane normal
	 * @return distance from plane
	 */
	public static double max_distance_tria_from_plane(
			LinkedTriaSurface.LinkedTria tria, Point3d point_on_plane,
			Vector3d plane_normal) {
		// Starting at 0 keeps the result from going negative: a triangle wholly on the negative
		// side returns 0.
		double ret = 0.;
		if (distance_point_plane(tria._a._p, point_on_plane, plane_normal) > ret)
			ret = distance_point_plane(tria._a._p, point_on_plane, plane_normal);
		if (distance_point_plane(tria._b._p, point_on_plane, plane_normal) > ret)
			ret = distance_point_plane(tria._b._p, point_on_plane, plane_normal);
		if (distance_point_plane(tria._c._p, point_on_plane, plane_normal) > ret)
			ret = distance_point_plane(tria._c._p, point_on_plane, plane_normal);
		return ret;
	}

	/**
	 * Returns minimum distance of a triangle from a plane.
	 * 
	 * @param tria
	 *            LinkedTria class
	 * @param point_on_plane 
	 *            Point on plane
	 * @param plane_normal
	 *            Plane normal
	 * @return distance from plane
	 */
	public static double min_distance_tria_from_plane(
			LinkedTriaSurface.LinkedTria tria, Point3d point_on_plane,
			Vector3d plane_normal) {
		// Starting at 0 keeps the result from going positive: a triangle wholly on the positive
		// side returns 0.
		double ret = 0.;
		if (distance_point_plane(tria._a._p, point_on_plane, plane_normal) < ret)
			ret = distance_point_plane(tria._a._p, point_on_plane, plane_normal);
		if (distance_point_plane(tria._b._p, point_on_plane, plane_normal) < ret)
			ret = distance_point_plane(tria._b._p, point_on_plane, plane_normal);
		if (distance_point_plane(tria._c._p, point_on_plane, plane_normal) < ret)
			ret = distance_point_plane(tria._c._p, point_on_plane, plane_normal);
		return ret;
	}

	/**
	 * Find hitpoint of line with triangle.
	 * 
	 * @param tria
	 *            LinkedTria
	 * @param normal
	 *            Triangle normal.
	 * @param p
	 *            Origin of line (point)
	 * @param v
	 *            Direction vector of line.
	 * @return hit point between line and triangle, if there is no hitpoint null is
	 *         returned
	 */
	public static Point3d hit_point_line_triangle(
			LinkedTriaSurface.LinkedTria tria, Vector3d normal, Point3d p, Vector3d v) {
		// Copies before normalizing so the caller's vectors stay unchanged. With a unit v, t below
		// is the actual distance from p along the line.
		v = new Vector3d(v);
		v.normalize();
		Vector3d tnormal = new Vector3d(normal);
		tnormal.normalize();

		Vector3d tmp = new Vector3d(p);
		tmp.sub(tria._a._p);

		// line is parallel to triangle, no hit point.
		if (v.dot(tnormal) == 0) {
			return null;
		}
		double t = -1.
				* tmp.dot(tnormal) / v.dot(tnormal);
		if (t < 0) {
			// hit point behind origin.
			return null;
		}

		Point3d x = new Point3d(v);
		x.scale(t);
		x.add(p);

		Vector3d ba = new Vector3d(tria._b._p);
		ba.sub(tria._a._p);
		Vector3d cb = new Vector3d(tria._c._p);
		cb.sub(tria._b._p);
		Vector3d ac = new Vector3d(tria._a._p);
		ac.sub(tria._c._p);

		Vector3d xa = new Vector3d(x);
		xa.sub(tria._a._p);
		Vector3d xb = new Vector3d(x);
		xb.sub(tria._b._p);
		Vector3d xc = new Vector3d(x);
		xc.sub(tria._c._p);

		// Each edge vector crossed with the vector to x must point along the normal. This treats
		// a, b, c as counterclockwise about the normal, and points on an edge count as hits.
		ba.cross(ba, xa);
		cb.cross(cb, xb);
		ac.cross(ac, xc);

		// is hit point within triangle?
		if (ba.dot(tnormal) >= 0. && cb.dot(tnormal) >= 0.
				&& ac.dot(tnormal) >= 0.)
			return x;
		return null;
	}

	/**
	 * Hit point of line with a plane.
	 * 
	 * @param line_p Point on line.
	 * @param line_norm Line normal.
	 * @param plane_p Point of plane.
	 * @param plane_norm Plane normal.
	 * @return Hit point with plane, null if there is no hit point.
	 */
	public static Point3d hit_point_line_plane(Point3d line_p, Vector3d line_norm,
			Point3d plane_p, Vector3d plane_norm) {
		line_norm = new Vector3d(line_norm);
		line_norm.normalize();
		plane_norm = new Vector3d(plane_norm);
		plane_norm.normalize();
		Vector3d tmp = new Vector3d(line_p);
		tmp.sub(plane_p);

		// An exactly zero dot product means parallel; a nearly parallel line still returns a
		// far-off point.
		if (line_norm.dot(plane_norm) == 0)
			return null;

		// Unlike hit_point_line_triangle, negative t is kept, so the hit may lie behind line_p.
		double t = -1.0 * tmp.dot(plane_norm) / line_norm.dot(plane_norm);

		Point3d x = new Point3d(line_norm);
		x.scale(t);
		x.add(line_p);
		return x;
	}
	
	/**
	 * Returns (orthogonal) projection of vector to plane.
	 * 
	 * @param v The Vector which we want to project onto the plane.
	 * @param plane_normal The normal of the plane.
	 * @return The projected vector.
	 */
	public static Vector3d ortho_projection_vector_on_plane(Vector3d v, Vector3d plane_normal){
		// create point to use method hit_point_line_plane()
		return new Vector3d(hit_point_line_plane(new Point3d(v), plane_normal, new Point3d(0, 0, 0), plane_normal));
	}
	
	/**
	 * Rotates a normalized copy of a Vector3d around axis by angle.
	 * 
	 * @param v
	 *            Vector3d
	 * @param axis
	 *            Vector3d
	 * @param angle
	 *            double
	 * @return Vector3d
	 */
	public static Vector3d rotate_vector_around_axis(Vector3d v, Vector3d axis,
			double angle) {
		v = new Vector3d(v);
		// The result always has unit length, whatever the length of v.
		v.normalize();
		axis = new Vector3d(axis);
		axis.normalize();
		// Axis-angle rotation matrix with the angle in radians, as Math.cos and Math.sin take it.
		double r11 = Math.cos(angle) + axis.x * axis.x
				* (1. - Math.cos(angle));
		double r12 = axis.x * axis.y * (1. - Math.cos(angle)) - axis.z
				* Math.sin(angle);
		double r13 = axis.x * axis.z * (1. - Math.cos(angle)) + axis.y
				* Math.sin(angle);
		double r21 = axis.y * axis.x * (1. - Math.cos(angle)) + axis.z
				* Math.sin(angle);
		double r22 = Math.cos(angle) + axis.y * axis.y
				* (1. - Math.cos(angle));
		double r23 = axis.y * axis.z * (1. - Math.cos(angle)) - axis.x
				* Math.sin(angle);
		double r31 = axis.z * axis.x * (1. - Math.cos(angle)) - axis.y
				* Math.sin(angle);
		double r32 = axis.z * axis.y * (1. - Math.cos(angle)) + axis.x
				* Math.sin(angle);
		double r33 = Math.cos(angle) + axis.z * axis.z
				* (1. - Math.cos(angle));
		Matrix3d rot = new Matrix3d(r11, r12, r13, r21, r22, r23, r31, r32, r33);
		rot.transform(v);
		return v;
	}

	/**
	 * Returns the matrix for a rotation around origin and axis by angle.
	 * 
	 * @param axis
	 *            Vector3d
	 * @param angle
	 *            double
	 * @return Matrix4d
	 */
	public static Matrix4d rotation_matrix_around_axis(Vector3d axis,
			double angle) {
		axis = new Vector3d(axis);
		axis.normalize();
		double r11 = Math.cos(angle) + axis.x * axis.x
				* (1. - Math.cos(angle));
		double r12 = axis.x * axis.y * (1. - Math.cos(angle)) - axis.z
				* Math.sin(angle);
		double r13 = axis.x * axis.z * (1. - Math.cos(angle)) + axis.y
				* Math.sin(angle);
		double r21 = axis.y * axis.x * (1. - Math.cos(angle)) + axis.z
				* Math.sin(angle);
		double r22 = Math.cos(angle) + axis.y * axis.y
				* (1. - Math.cos(angle));
		double r23 = axis.y * axis.z * (1. - Math.cos(angle)) - axis.x
				* Math.sin(angle);
		double r31 = axis.z * axis.x * (1. - Math.cos(angle)) - axis.y
				* Math.sin(angle);
		double r32 = axis.z * axis.y * (1. - Math.cos(angle)) + axis.x
				* Math.sin(angle);
		double r33 = Math.cos(angle) + axis.z * axis.z
				* (1. - Math.cos(angle));
		// The same 3x3 rotation with zero translation, so it rotates about the origin.
		return new Matrix4d(r11, r12, r13, 0., r21, r22, r23, 0., r31, r32,
				r33, 0., 0., 0., 0., 1.);
	}

	/**
	 * Distance between point and edge.
	 * 
	 * @param le
	 *            LinkedEdge
	 * @param p
	 *            Point3d
	 * @return distance
	 */
	public static double distance_point_edge(LinkedTriaSurface.LinkedEdge le, Point3d p) {
		return Math.sqrt(squared_distance_point_edge(le, p));
	}

	/**
	 * Squared distance between point and edge.
	 * 
	 * @param le
	 *            LinkedEdge
	 * @param p
	 *            Point3d
	 * @return squared distance
	 */
	public static double squared_distance_point_edge(LinkedTriaSurface.LinkedEdge le, Point3d p) {
		Vector3d v = new Vector3d(le._b._p);
		v.sub(le._a._p);
		Vector3d w = new Vector3d(p);
		w.sub(le._a._p);

		// If c1 <= 0 the projection falls before a, so a is nearest. A zero-length edge also lands
		// here, so c2 is never 0 at the division.
		double c1 = w.dot(v);
		if (c1 <= 0) {
			Vector3d ret = new Vector3d(p);
			ret.sub(le._a._p);
			return ret.lengthSquared();
		}
		double c2 = v.dot(v);
		// If the projection falls past b, then b is nearest.
		if (c2 <= c1) {
			Vector3d ret = new Vector3d(p);
			ret.sub(le._b._p);
			return ret.lengthSquared();
		}
		// Interior case: for a=(0,0,0), b=(2,0,0), p=(1,1,0) we get c1=2 and c2=4, so b=0.5,
		// pb=(1,0,0), and the result is 1.
		double b = c1 / c2;
		Point3d pb = new Point3d(v);
		pb.scale(b);
		pb.add(le._a._p);
		Vector3d ret = new Vector3d(p);
		ret.sub(pb);
		return ret.lengthSquared();
	}
}
