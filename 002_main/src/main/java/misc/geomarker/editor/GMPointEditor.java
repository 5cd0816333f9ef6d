/*
 * Name-and-colour editor panel that also holds a point-marker field.
 */
package misc.geomarker.editor;

import misc.geomarker.GMPoint;

public class GMPointEditor extends GeoMarkerEditorPanel {

	GMPoint _gm_point;
	
}
