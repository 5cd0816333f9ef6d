/*
 * Observable base for labelled, coloured markers. The label and colour setters update the state
 * and then notify observers with a message whose id is registered once, when the class loads.
 * Subclasses reuse the geometry id for their own changes.
 */
package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Color3f;

import misc.MutableColor;
import misc.messages.Message;
import misc.messages.YObservable;

public abstract class GeoMarker extends YObservable {

	public enum KoordType {
		GRID, REAL_WORLD
	}
	
	public static int M_MARKER_LABEL_CHANGED = Message.register_message("Marker NameChanged");
	public static int M_MARKER_COL_CHANGED 	 = Message.register_message("Marker ColorChanged");
	public static int M_MARKER_GEO_CHANGED 	 = Message.register_message("Marker GeometryChanged");
		
	protected String _label;
	protected MutableColor _color;
		
	protected GeoMarker( String label ) {
		_label = label;
		// Without an explicit colour, a marker is opaque white.
		_color = new MutableColor( 255, 255, 255, 255 );
	}
	
	protected GeoMarker( String label, Color color ) {
		_label = label;
		_color = new MutableColor( color );
	}
	
	public String get_label() {
		return _label;
	}
	
	public void set_label( String label ) {
		String old_label = _label;
		_label = label;
		// inform observers
		setChanged();
		// The message carries the previous label so observers can tell which name was replaced.
		notifyObservers( new Message( GeoMarker.M_MARKER_LABEL_CHANGED, old_label) );
	}
	
	public Color get_color() {
		return new Color( _color.getRed(), _color.getGreen(), _color.getBlue(), _color.getAlpha() );
	}
	
	public Color3f get_color3f() {
		// Scales each 0–255 channel to the range 0–1 and drops alpha; for example, red 255 becomes
		// 1.0f.
		return new Color3f( _color.getRed() / 255f, _color.getGreen() / 255f, _color.getBlue() / 255f );
	}
	
	public void set_color( Color color ) {
		_color.set( color );
		// inform observers
		setChanged();
		notifyObservers( new Message( GeoMarker.M_MARKER_COL_CHANGED, null ) );
	}

}
