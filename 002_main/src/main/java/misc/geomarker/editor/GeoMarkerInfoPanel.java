/*
 * Read-only text area that describes one marker: its label plus details for its type. The type is
 * matched by exact runtime class, so subclasses of the four marker types show only the label.
 * Sphere details use the current image stack's converter to report grid and world coordinates, and
 * a volume computed from the radius in world space.
 */
package misc.geomarker.editor;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.CoordinateConverter;
import main.MasterControl;

import misc.geomarker.GMPlane;
import misc.geomarker.GMPoint;
import misc.geomarker.GMPolyCurve;
import misc.geomarker.GMSphere;
import misc.geomarker.GeoMarker;

public class GeoMarkerInfoPanel extends JTextArea {

	public GeoMarkerInfoPanel() {
		setEditable(false);
		setOpaque(false);
		setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
		setColumns(20);
		DefaultCaret c = (DefaultCaret)getCaret();
		// Keeps the caret following document updates even when the text is set off the event
		// thread.
		c.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	}
	
	public void show_info( GeoMarker gm ) {			
		String text = gm.get_label() + "\n\n";

		if (gm.getClass() == GMPoint.class) {
			GMPoint gmp = (GMPoint)gm;
			text += "Type = Point Marker\n";
			text += "Coordinates = " + gmp.get_point() + "\n";
		} else if (gm.getClass() == GMPolyCurve.class) {
			GMPolyCurve gmpc = (GMPolyCurve)gm;
			text += "Type = PolyCurve Marker\n";
			text += "Length = " + gmpc.get_length() + "\n";
			text += "Points = " + gmpc.get_points().length + "\n";
		} else if (gm.getClass() == GMPlane.class) {
			GMPlane gmp = (GMPlane)gm;
			text += "Type = Plane Marker\n";
			text += "Footpoint = " + gmp.get_a() + "\n";
		} else if (gm.getClass() == GMSphere.class) {					
			GMSphere gms = (GMSphere)gm;

			CoordinateConverter cc = CoordinateConverter.get_converter( MasterControl.get_is() );

			Point3d gc = gms.get_center();				
			Point3d gb = gms.get_border();				
			// The radius is measured between world-space points, so the volume is in world units;
			// for example, a world radius of 15 gives 4π·3375/3, about 14137.
			Point3d vc = cc.grid_to_world_p3d( gc );
			Point3d vb = cc.grid_to_world_p3d( gb );					
			Vector3d dist = new Vector3d( vc.x, vc.y, vc.z );
			dist.sub(vb);
			double radius = dist.length();

			text += "Type = Sphere Marker\n";
			text += "Center = " + gc + " / " + vc + "\n";
			text += "Border = " + gb + " / " + vb + "\n";
			text += "Volume = " + (4 * Math.PI * Math.pow( radius,3 ) / 3.0 ) + "\n";
		} 

		setText( text );
		validate();
		// Repaints at once instead of waiting for the repaint queue. getGraphics returns null when
		// the component is not displayable, hence the check before dispose.
		Graphics g = getGraphics();
		update( g );
		if (g != null)
			g.dispose();
	}
	
}
