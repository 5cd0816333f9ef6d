/*
 * Models a solid cone whose apex sits at the reference point and whose base, of the given radius,
 * lies one height below it along z. calculate_shape_param() derives the bounding box, the squared
 * radius-to-height ratio and a shifted origin. my_contains() depends on those values, so it must
 * run after calculate_shape_param().
 */
package main.seggen.simplegeo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class Cone extends BasicShape {

	
	private double _radius;
	private double _height;
	
	// helper variable
	private double _c_2;
	private Point3d _trans;
	
	
	public Cone () {	
	}
	
	public Cone (int radius, int height, Point3d reference_point, Matrix4d rot) {	
		super(reference_point, rot);
		this._radius = radius;
		this._height = height;
	}
	
	public double get_radius () {
		return _radius;
	}
	
	public double get_height () {
		return _height;
	}
	
	public void set_radius (double radius) {
		_radius = radius;
	}
	
	public void set_height (double height) {
		_height = height;
	}
	
	/**
	 * Moves p into the cone's frame and tests it against the cone surface.
	 */
	@Override
	public boolean my_contains (Point3d p) {
		// Subtracts in place, so the caller's point is changed; afterwards z runs from 0 at the
		// base plane to _height at the apex.
		p.sub(_trans);
		double r = _height;
		double z_sub_z0_2 = (p.z - r) * (p.z - r);
		
		// Inside means x²+y² ≤ c²(h−z)²: with radius 3 and height 6, a point at z 2 passes up to
		// radius 2. The strict z limits leave out both end planes.
		if (p.z > 0 && p.z < _height && (p.x*p.x + p.y*p.y)/ _c_2 - (z_sub_z0_2) <= 0) {
			return true;
		}
		return false;
	}
	
	@Override 
	public double calc_volume () {
		double pi = Math.PI;
		// One third of base area times height, e.g. radius 3 and height 4 give 12π.
		return (pi * _radius * _radius * _height /3);
	}
	
	/* (non-Javadoc)
	 * @see main.seggen.simplegeo.BasicShape#calculate_shape_param()
	 */
	@Override 
	public void calculate_shape_param () {
		this._normal_bb_min = new Point3d(_reference_point.x - _radius,_reference_point.y - _radius, _reference_point.z - _height);
		this._normal_bb_max = new Point3d(_reference_point.x +_radius, _reference_point.y + _radius, _reference_point.z);
		
		// Squared ratio of radius to height, used by the contains test.
		_c_2 = (_radius / _height)*(_radius / _height);
		
		// Shifting the origin down by the height puts the base at z 0 and the apex at z _height in
		// my_contains().
		_trans = new Point3d(_reference_point);
		_trans.z -=_height;
		
		
	}
	
	
	/* (non-Javadoc)
	 * @see main.seggen.simplegeo.BasicShape#get_name()
	 */
	@Override
	public String get_name() {
		return "Cone";
	}
	
	@Override
	public void my_copy_params (BasicShape sh) {
		Cone cone = (Cone)sh;
		set_height(cone.get_height());
		set_radius(cone.get_radius());
	}

	

}
