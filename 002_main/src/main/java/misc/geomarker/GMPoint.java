/*
 * Point marker holding one 3D position; replacing it through set_point notifies observers with a
 * geometry-changed message.
 */
package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Point3d;

import misc.messages.Message;

public class GMPoint extends GeoMarker {
	protected Point3d _a;
	
	public GMPoint(String label, Point3d a) {
		super(label);
		// The caller's object is stored itself, so changing it in place elsewhere sends no
		// message.
		_a = a;
	}
	
	public GMPoint(String label, Color col, Point3d a) {
		super(label, col);
		_a = a;
	}
	
	public Point3d get_point() {
		return _a;
	}
	
	public void set_point(Point3d a) {
		_a = a;
		// inform observers
		setChanged();
		notifyObservers(new Message(GeoMarker.M_MARKER_GEO_CHANGED, null));
	}
}
