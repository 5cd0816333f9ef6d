/*
 * Generic marker editor wrapping the name-and-colour controls. set_marker stores the marker,
 * passes it to those controls, and enables the panel only for a non-null marker.
 */
package misc.geomarker.editor;

import jgridmaker.GMPanel;

import misc.geomarker.GeoMarker;

/**
 * Editor panel for a geomarker, showing its name and color
 *
 */
public class GeoMarkerEditorPanel extends GMPanel {

	protected GMColorAndName _color_and_name = new GMColorAndName();
	
	protected GeoMarker _gm;

	public GeoMarkerEditorPanel() {

		add("color_and_name", _color_and_name);
		
		set_layout("<table width='100%' border='0'>" +
				"  <tr>" +
				"    <td>::color_and_name::</td>" +
				"  </tr>" +
				"</table>");
		

	}

	public void set_marker( GeoMarker gm ) {
		_gm = gm;
		_color_and_name.set_geo_marker( gm );
		this.setEnabled( gm != null );
	}
	
}
