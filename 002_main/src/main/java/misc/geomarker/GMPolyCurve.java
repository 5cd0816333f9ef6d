/*
 * Polyline marker that keeps its own copies of an ordered array of 3D points and caches the summed
 * segment length. Every setter copies the incoming points, marks the cached length stale and
 * notifies observers with a geometry-changed message. get_length recomputes only while that flag
 * is set.
 */
package misc.geomarker;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import misc.messages.Message;

public class GMPolyCurve extends GeoMarker {
	protected Point3d[] _points;
	protected double _length;
	/**
	 * Starts true so the first get_length call computes the value.
	 */
	protected boolean _length_update_needed = true;
	
	public GMPolyCurve(String label, Point3d[] points) {
		super(label);
		set_points(points);
	}
	
	public GMPolyCurve(String label, Color color, Point3d[] points) {
		super(label, color);
		set_points(points);
	}
	
	/**
	 * Leaves every slot null, so each one must be filled through set_point before get_length reads
	 * the points.
	 */
	public GMPolyCurve(String label, int point_number) {
		super(label);
		_points = new Point3d[point_number];
	}
	
	public GMPolyCurve(String label, Color color, int point_number) {
		super(label, color);
		_points = new Point3d[point_number];
	}
	
	public Point3d[] get_points() {
		return _points;
	}
	
	public Point3d get_point(int i) {
		return _points[i];
	}
	
	public void set_point(int i, Point3d p) {
		_points[i] = new Point3d(p);
		_length_update_needed = true;
		// inform observers
		setChanged();
		notifyObservers(new Message(GeoMarker.M_MARKER_GEO_CHANGED, null));
	}
	
	public void set_points(Point3d[] points) {
		_points = new Point3d[points.length];
		for (int i = 0; i < points.length; i++)
			_points[i] = new Point3d(points[i]);
		_length_update_needed = true;
		// inform observers
		setChanged();
		notifyObservers(new Message(GeoMarker.M_MARKER_GEO_CHANGED, null));
	}
	
	@SuppressWarnings("unchecked")
	public void set_points(Collection<Point3d> c) {
		_points = new Point3d[c.size()];
		Iterator<Point3d> p3i = c.iterator();
		int i=0;
		while (p3i.hasNext()) {
			_points[i++] = new Point3d(p3i.next());
		}
		_length_update_needed = true;
		// inform observers
		setChanged();
		notifyObservers(new Message(GeoMarker.M_MARKER_GEO_CHANGED, null));
	}
	
	/**
	 * Sums the distances between consecutive points. For example, (40,40,40) to (80,80,70) gives
	 * sqrt(1600+1600+900), about 64.03. With zero or one point the loop never runs and the length
	 * is 0.
	 */
	public double get_length() {
		if (_length_update_needed) {
			_length = 0;
			for (int i=0;i<_points.length-1;i++) {				
				Vector3d tmp = new Vector3d(_points[i]);
				tmp.sub(_points[i+1]);
				_length += tmp.length();
			}
			_length_update_needed = false;
		}
		return _length;
	}
}
