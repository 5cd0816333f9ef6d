/*
 * Binds one marker's label and colour to a text field and a colour button in both directions.
 * set_geo_marker loads the marker's values into the widgets, or disables the widgets when given
 * null. The widgets' listeners then write edits back to the marker, whose setters notify its
 * observers.
 */
package misc.geomarker.editor;

import gui.JColorChooseButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

import jgridmaker.GMPanel;

import misc.geomarker.GeoMarker;

/**
 * Not much of an editor but shows a text field containing the name of the marker
 * and a color chooser button
 */
public class GMColorAndName extends GMPanel implements ActionListener, PropertyChangeListener {

	private GeoMarker _gm;
	private JTextField _jtf_name = new JTextField();
	private JColorChooseButton _jccb_gm_color = new JColorChooseButton(Color.BLUE);

	public GMColorAndName() {

		_jtf_name.addActionListener( this );
		_jccb_gm_color.addPropertyChangeListener( this );

		add("name", _jtf_name);
		add("color", _jccb_gm_color);
		set_layout("<table width='100%' cellpadding='2' margin='10' border='0'>" +
				"  <tr>" +
				"    <td>Marker Name:</td>" +
				"    <td>::name::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td>Marker Color</td>" +
				"    <td>::color::</td>" +
				"  </tr>" +
				"</table>");

		// Starts with no marker, so both controls stay disabled until one is assigned.
		set_geo_marker( null );

	}

	public void set_geo_marker( GeoMarker gm ) {
		// Assigned before the widgets are filled, so if filling them triggers a listener, that
		// listener acts on the new marker.
		_gm = gm;
		if ( _gm != null ) {
			_jtf_name.setText( gm.get_label() );				
			_jccb_gm_color.setSelectedColor( gm.get_color() );				

			_jtf_name.setEnabled( true );				
			_jccb_gm_color.setEnabled( true );
		} else {
			_jtf_name.setText("---");
			_jtf_name.setEnabled( false );				
			_jccb_gm_color.setEnabled( false );
		}

	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// A JTextField fires this when Enter is pressed, so the label changes on commit, not on
		// each keystroke.
		if ( _gm != null && ae.getSource() == _jtf_name ) {
			_gm.set_label( _jtf_name.getText() );
		}

	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		// Reacts to every property change the button reports and pushes the currently selected
		// colour.
		if ( _gm != null ) {
			_gm.set_color( _jccb_gm_color.getSelectedColor() );
		}		
	}
}
