/*
 * Models a solid sphere with an integer radius around the reference point. calculate_shape_param()
 * caches the squared radius and the bounding box, which my_contains() needs. set_from_seeds()
 * centres the sphere between two points.
 */
package main.seggen.simplegeo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class Sphere extends BasicShape {
	
	private int _radius;
	private int _radius_sqr;
	
	public Sphere () {	
	}
	
	public Sphere (int radius, Point3d reference_point, Matrix4d rot) {	
		super(reference_point, rot);
		this._radius = radius;
	}
	
	public int get_radius () {
		return _radius;
	}
	
	public void set_radius (int radius) {
		_radius = radius;
	}
	
	@Override
	public boolean my_contains (Point3d p) {
		// Subtracts in place, so the caller's point is changed; comparing squared distance with
		// the cached square needs no square root.
		p.sub(this._reference_point);
		if (p.x*p.x + p.y*p.y + p.z*p.z <= _radius_sqr) {
			return true;
		}
		return false;
	}
	
	@Override
	public double calc_volume () {
		return (4.0 / 3.0 * Math.PI * Math.pow(_radius, 3));
	}
	
	/* (non-Javadoc)
	 * @see main.seggen.simplegeo.BasicShape#calculate_shape_param()
	 */
	@Override 
	public void calculate_shape_param () {
		_radius_sqr = _radius*_radius;
		this._normal_bb_min = new Point3d(_reference_point.x - _radius,_reference_point.y - _radius, _reference_point.z - _radius);
		this._normal_bb_max = new Point3d(_reference_point.x +_radius, _reference_point.y + _radius, _reference_point.z + _radius);
	}
	
	public void set_from_seeds(Point3d p1, Point3d p2) {
		// Set reference point and radius
		int sum_x = (int)(p1.x + p2.x);
		int sum_y = (int)(p1.y + p2.y);
		int sum_z = (int)(p1.z + p2.z);
		_reference_point = new Point3d(sum_x/2, sum_y/2, sum_z/2); // integer division
		double dist = java.lang.Math.abs((java.lang.Math.sqrt((p1.x - p2.x)*(p1.x - p2.x) + (p1.y - p2.y)*(p1.y - p2.y) + (p1.z - p2.z)*(p1.z - p2.z))));
		set_radius((int)dist/2);
		
	}
	
	
	/* (non-Javadoc)
	 * @see main.seggen.simplegeo.BasicShape#get_name()
	 */
	@Override
	public String get_name() {
		return "Sphere";
	}
	
	@Override
	public void my_copy_params (BasicShape sh) {
		Sphere sphere = (Sphere)sh;
		set_radius(sphere.get_radius());
	}
	
	

}
