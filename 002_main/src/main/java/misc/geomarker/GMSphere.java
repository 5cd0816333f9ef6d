package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Point3d;

public class GMSphere extends GeoMarker {
	private Point3d _c = new Point3d();
	private Point3d _b = new Point3d();
	
	public GMSphere(String label, Point3d center, Point3d border) {
		super(label);		
		// make a copy of the given points
		set_c(center);
		// Border needs no copy here because set_b copies the values into _b.
		set_b(border);
	}

	public GMSphere(String label, Color col, Point3d center, Point3d border) {
		super(label, col);
		// make a copy of the given points
		set_c(center);
		set_b(border);
	}
		
	/**
	 * Both setters copy values into the existing points and send no notification.
	 */
	public void set_b(Point3d border) {
		_b.set(border);
	}
	
	public Point3d get_border() {
		return _b;
	}
	
	public void set_c(Point3d center) {
		_c.set(center);
	}
	
	public Point3d get_center() {
		return _c;
	}
	
}
