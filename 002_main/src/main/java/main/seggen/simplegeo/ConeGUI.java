/*
 * Builds the panel with radius and height sliders for a Cone. Each slider change writes its value
 * into the cone and calls new_data(), and update_gui() copies the cone's values back, truncated to
 * int. get_gui() creates the sliders, so it must run before init_shape() or update_gui().
 */
package main.seggen.simplegeo;

import gui.JTFSliderInt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

public class ConeGUI extends BasicShapeGUI {
	
	private JTFSliderInt _jtf_cone_r;
	private JTFSliderInt _jtf_cone_h;
	/**
	 * Read after the superclass constructor has run; the cast throws if _sh is not a Cone.
	 */
	private Cone cone = (Cone) _sh;
	
	public ConeGUI () {
		super(new Cone());
	}
	
	public GMPanel get_gui () {
		// cone
		_jtf_cone_r = new JTFSliderInt (1,10,5);
		_jtf_cone_h = new JTFSliderInt (1,10,5);
		_jtf_cone_r.get_ftf().setColumns(3);
		_jtf_cone_h.get_ftf().setColumns(3);
		
		init();
		
		// Listeners are added after init(), so values set during init() are not forwarded to the
		// cone through them.
		_jtf_cone_r.addPropertyChangeListener(new PropertyChangeListener () {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();
				if (JTFSliderInt.JTF_CHANGE.equals(property)) {
					cone.set_radius(_jtf_cone_r.getValue());
					cone.new_data();
				}
			}
		});
		
		_jtf_cone_h.addPropertyChangeListener(new PropertyChangeListener () {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();
				if (JTFSliderInt.JTF_CHANGE.equals(property)) {
					cone.set_height(_jtf_cone_h.getValue());
					cone.new_data();
				}
			}
		});

		GMPanel yp_cone = new GMPanel();
		yp_cone.add ("_jtf_cone_r",_jtf_cone_r);
		yp_cone.add ("_jtf_cone_h",_jtf_cone_h);
		yp_cone.set_layout("" +
				"<table width='100%' height='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"    <td width='1%'>r:</td>" +
				"    <td width='99%' fill='horizontal'>::_jtf_cone_r::</td>" +
				"  </tr>" +
				"  <tr>" +
				"    <td width='1%'>h:</td>" +
				"    <td width='99%' fill='horizontal'>::_jtf_cone_h::</td>" +
				"  </tr>" +
				"</table>");
		yp_cone.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Cone Creator", TitledBorder.CENTER,
				TitledBorder.TOP));
		
		return yp_cone;
	}
	
	public void init_shape() {
		// set initial fields in the dialog
		int cone_r_max = (int)(_max*0.5) -1;
		int cone_h_max = _max-1;
		int cone_r = cone_r_max/5;
		int cone_h = cone_h_max/4;
		_jtf_cone_r.setMaximum(cone_r_max);
		_jtf_cone_r.setValue(cone_r);
		cone.set_radius(cone_r);
		_jtf_cone_h.setMaximum(cone_h_max);
		_jtf_cone_h.setValue(cone_h);
		cone.set_height(cone_h);
	}
	
	public void update_gui () {
		// The casts drop any fraction from the cone's double values.
		_jtf_cone_h.setValue((int)cone.get_height());
		_jtf_cone_r.setValue((int)cone.get_radius());
	}
}
