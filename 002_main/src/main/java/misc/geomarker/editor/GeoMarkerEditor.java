/*
 * Lazily built editing tab for markers of one class. create_gui connects a selector filtered by
 * that class to an info panel and an editor panel, so choosing a marker shows its details and
 * loads it for editing. A toolbar button adds sample markers to the current image stack, and a 3D
 * marker renderer is registered with the 3D view. gui_created reports whether create_gui has run.
 */
package misc.geomarker.editor;

import gui.GeoMarkerSelector;
import gui.LazyInitComponent;
import gui.MyToolbar;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;

import misc.geomarker.GMPlane;
import misc.geomarker.GMPoint;
import misc.geomarker.GMPolyCurve;
import misc.geomarker.GMSphere;
import misc.geomarker.GeoMarker;

import renderer.GeoMarkerRenderer3d;

public class GeoMarkerEditor extends GMPanel implements LazyInitComponent {
	
	private GeoMarkerInfoPanel _info_panel = null;

	/**
	 * Marker class passed to the selector and used to choose the editor panel type.
	 */
	private Class<?> _gm_type;

	private GeoMarkerEditorPanel _gm_editor = null;
	
	public GeoMarkerEditor( Class<?> gm_type ) {
		_gm_type = gm_type;
	}

	@Override
	public void create_gui() {
		
		_info_panel = new GeoMarkerInfoPanel();		
		
		final GeoMarkerSelector gm_sel = new GeoMarkerSelector( _gm_type );
		gm_sel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();
				if (GeoMarkerSelector.GM_SELECTION_CHANGED.equals(property)) {
					
					GeoMarker gm = gm_sel.get_selected_marker();
					_info_panel.show_info( gm );
					// _gm_editor is assigned further down in create_gui. This works because the
					// field is read only when a selection event arrives.
					_gm_editor.set_marker( gm );
					
				}
			}
		});
		
		// some buttons
		MyToolbar tool_bar = new MyToolbar();
		tool_bar.setOrientation( JToolBar.HORIZONTAL );
		
		
		AbstractAction new_marker = new AbstractAction( "New", new ImageIcon("resources/gfx/seg_new.png") ) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				
					// create some geomarkers
					ImageStack is = MasterControl.get_is();
					
					GMPoint point_m = new GMPoint( "point 0", new Point3d(10.0,10.0,10.0) );
					point_m.set_color( new Color(255,0,255) );
					is.add_marker( point_m );
					
					point_m = new GMPoint( "point 1", new Point3d(30.0,20.0,20.0) );
					point_m.set_color( new Color(0,255,255) );
					is.add_marker( point_m );

					point_m = new GMPoint( "point 2", new Point3d(50.0,20.0,20.0) );
					point_m.set_color( new Color(255,255,0) );
					is.add_marker( point_m );

					// The sized constructor leaves its slots null, so both points are set before
					// the marker is added.
					GMPolyCurve line_m = new GMPolyCurve( "line 0", 2 );
					line_m.set_point( 0, new Point3d(40.0,40.0,40.0) );
					line_m.set_point( 1, new Point3d(80.0,80.0,70.0) );
					line_m.set_color( new Color(255,255,255) );
					is.add_marker( line_m );
					
					
					line_m = new GMPolyCurve( "line 1", 3 );
					line_m.set_point( 0, new Point3d(140.0,140.0,60.0) );
					line_m.set_point( 1, new Point3d(180.0,180.0,30.0) );
					line_m.set_point( 2, new Point3d(120.0,130.0,30.0) );
					line_m.set_color( new Color(0,255,0) );
					is.add_marker( line_m );
					
					 // The edge vectors (10,0,0) and (5,10,0) meet at about 1.107 rad, more than
					 // 0.01 from a right angle, so the constructor rotates the second vector until
					 // it is perpendicular.
					 GMPlane plane_m = new GMPlane( "plane",
							 new Point3d(100.0, 100.0, 100.0),
							 new Point3d(110.0, 100.0, 100.0),
							 new Point3d(105.0, 110.0, 100.0));
					 plane_m.set_color( new Color(0,255,0) );
					 is.add_marker( plane_m );
					 
					 // The border lies 15 grid units from the centre along x.
					 GMSphere sphere_m = new GMSphere( "sphere",
							 Color.CYAN,
							 new Point3d(100.0, 20.0, 20.0),
							 new Point3d(115.0, 20.0, 20.0) );
					 is.add_marker( sphere_m );
					 
			}
		};
		
		tool_bar.add_button( new_marker, "New Marker" );
		
		// Exact class match: only GMPoint.class gets the point editor, and every other type gets
		// the generic name-and-colour panel.
		if ( _gm_type == GMPoint.class ) {
			_gm_editor = new GMPointEditor();
		} else {
			_gm_editor = new GeoMarkerEditorPanel(); 
		}
		
		add("gm_sel", gm_sel );
		add("info_panel", _info_panel );
		add("buttons", tool_bar );
		add("gm_editor", _gm_editor );
		
		// Each ::key:: placeholder names a component added above; the info panel spans the two
		// lower rows.
		set_layout("<table width='100%' height='100%'>" +
				"  <colgroup>" +
				"    <col width='1%' />" +
				"    <col width='1%' />" +
				"    <col width='98%' />" +
				"  </colgroup>" +
				"  <tr height='1%'>" +
				"    <td>Select Marker</td>" +
				"    <td>Info</td>" +
				"    <td>Edit</td>" +
				"  </tr>" +
				"<tr height='98%'>" +
				"    <td fill='both'>::gm_sel::</td>" +
				"    <td rowspan='2' fill='both'>::info_panel::</td>" +
				"    <td>::gm_editor::</td>" +
				"  </tr>" +
				"<tr height='1%'>" +
				"    <td>::buttons::</td>" +
				"  </tr>" +
				"</table>");
		
		// Stays disabled until a selection arrives; set_marker enables it for a non-null marker.
		_gm_editor.setEnabled(false);
		
		// show the markers in the 3D view
		MasterControl.get_v3d().add_renderer( new GeoMarkerRenderer3d( MasterControl.get_v3d() ) );
		
	}

	@Override
	public boolean gui_created() {
		// The info panel is the first thing create_gui creates, so a non-null value marks the GUI
		// as built.
		if (_info_panel != null)
			return true;
		else
			return false;
	}
	
	
}
