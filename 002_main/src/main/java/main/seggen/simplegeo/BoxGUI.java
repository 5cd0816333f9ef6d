/*
 * Builds the Swing panel that sets the three integer dimensions of a Box shape and keeps the
 * sliders, the mm labels and the Box in step. Each slider edit writes straight into _box and calls
 * new_data(). The Cubus checkbox locks the box to equal physical length on all axes by driving two
 * sliders from the axis with the finest voxel spacing. The seed button fits the box around the
 * image stack's seed voxels. get_gui() must run before init_shape() or update_gui(), because it
 * creates the widgets those methods write to.
 */
package main.seggen.simplegeo;

import gui.JTFSliderInt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;

import misc.Voxel;

public class BoxGUI extends BasicShapeGUI {
	private JTFSliderInt _jtf_box_x;
	private JTFSliderInt _jtf_box_y;
	private JTFSliderInt _jtf_box_z;
	private JLabel _jl_box_x_mm;
	private JLabel _jl_box_z_mm;
	private JLabel _jl_box_y_mm;
	private JLabel _jl_box_x;
	private JLabel _jl_box_z;
	private JLabel _jl_box_y;
	/**
	 * Instance initializers run after super(...) returns, so _sh is read once the BasicShapeGUI
	 * constructor has run; the cast throws if it does not hold a Box.
	 */
	private Box _box = (Box) _sh;
	private JCheckBox _jcb_cubus;
	private JButton _jb_seeds;
	/**
	 * Starts at 0, MODE_RECTANGLE, so all three sliders are independent until the checkbox is
	 * ticked.
	 */
	private int _mode;
	
	private static final int MODE_RECTANGLE = 0; // rectangle, i.e. no cubus is given
	private static final int MODE_CUBUS_X = 1;   // cubus, x is set and the rest follows
	private static final int MODE_CUBUS_Y = 2;	 // cubus, y is set and the rest follows
	private static final int MODE_CUBUS_Z = 3;	 // cubus, z is set and the rest follows
	
	public BoxGUI () {
		super(new Box());
	}
	
	public GMPanel get_gui () {	
	
		// box
		_jl_box_x = new JLabel("x:");
		_jl_box_y = new JLabel("y:");
		_jl_box_z = new JLabel("z:");
		
		// init_shape() later replaces this maximum and value with ones taken from the image stack.
		_jtf_box_x = new JTFSliderInt (1,10,5);
		_jtf_box_x.get_ftf().setColumns(3);
		_jl_box_x_mm = new JLabel("x mm");
		_jtf_box_y = new JTFSliderInt (1,10,5);
		_jtf_box_y.get_ftf().setColumns(3);
		_jl_box_y_mm = new JLabel("x mm");
		_jtf_box_z = new JTFSliderInt (1,10,5);
		_jtf_box_z.get_ftf().setColumns(3);
		_jl_box_z_mm = new JLabel("x mm");
		_jcb_cubus = new JCheckBox("Cubus", false);
		_jcb_cubus.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
								
				
				// Ticking keeps the value of the axis with the smallest voxel spacing and derives
				// the other two as value times spacing ratio, so all three span the same length in
				// mm; ties go to x, then y.
				if (_jcb_cubus.isSelected()) {

					// Determine the minimal voxel spacing.
					double max_x = MasterControl.get_is().get_spacing_x()*MasterControl.get_is().get_spacing_x();
					double max_y = MasterControl.get_is().get_spacing_y()*MasterControl.get_is().get_spacing_y();
					double max_z = MasterControl.get_is().get_spacing_z()*MasterControl.get_is().get_spacing_z();
					// For positive spacings the squares order the same as the spacings, so this
					// picks the finest axis.
					if (max_x<=max_y && max_x <=max_z) {
						_mode = MODE_CUBUS_X;
					} else if (max_y<=max_x && max_y<=max_z) {
						_mode = MODE_CUBUS_Y;
					} else if (max_z<=max_x && max_z<=max_y) {
						_mode = MODE_CUBUS_Z;
					} 
					
					if (_mode == MODE_CUBUS_X) {
						// Example: spacings x 0.5, y 0.5, z 2.0 select x (tie with y); x value 20
						// gives y 20 and z (int)(20*0.25) = 5, i.e. 10 mm on each axis. The ratios
						// here are at most 1, so the derived values never exceed the chosen one.
						int val = _jtf_box_x.getValue();
						// Calculate the position of the y and z component which belongs to the x pixel.
						int val_y = (int)((double)val*(MasterControl.get_is().get_spacing_x() / MasterControl.get_is().get_spacing_y()));
						_jtf_box_y.setValue(val_y);
						int val_z = (int)((double)val*(MasterControl.get_is().get_spacing_x() / MasterControl.get_is().get_spacing_z()));
						_jtf_box_z.setValue(val_z);
						_box.set_dim_x(val);
						_box.set_dim_y(val_y);
						_box.set_dim_z(val_z);
						// Only the chosen axis stays editable; its property listener below
						// recomputes the other two while _mode stays set.
						_jtf_box_y.setEnabled(false);
						_jtf_box_z.setEnabled(false);
					} else if (_mode == MODE_CUBUS_Y) {
						int val = _jtf_box_y.getValue();
						// Calculate the position of the x and z component which belongs to the y pixel.
						int val_x = (int)((double)val*(MasterControl.get_is().get_spacing_y()/MasterControl.get_is().get_spacing_x()));
						_jtf_box_x.setValue(val_x);
						int val_z = (int)((double)val*(MasterControl.get_is().get_spacing_y() / MasterControl.get_is().get_spacing_z()));
						_jtf_box_z.setValue(val_z);
						_box.set_dim_x(val_x);
						_box.set_dim_y(val);
						_box.set_dim_z(val_z);
						_jtf_box_x.setEnabled(false);
						_jtf_box_z.setEnabled(false);
					} else if (_mode == MODE_CUBUS_Z) {
						int val = _jtf_box_z.getValue();
						// Calculate the position of the x and y component which belongs to the z pixel.
						int val_x = (int)((double)val*(MasterControl.get_is().get_spacing_z() / MasterControl.get_is().get_spacing_x()));
						_jtf_box_x.setValue(val_x);
						int val_y = (int)((double)val*(MasterControl.get_is().get_spacing_z() / MasterControl.get_is().get_spacing_y()));
						_jtf_box_y.setValue(val_y);
						_box.set_dim_x(val_x);
						_box.set_dim_y(val_y);
						_box.set_dim_z(val);
						_jtf_box_x.setEnabled(false);
						_jtf_box_y.setEnabled(false);
					}   
					_jb_seeds.setEnabled(false);
				} else {
					// Unticking resets each slider's maximum to the stack size on that axis; any
					// axis whose new maximum is below the x slider's current value is set to a
					// quarter of its maximum and copied into the Box, e.g. dim_z 40 with x at 60
					// sets z to 10.
					int val = _jtf_box_x.getValue();
					_jtf_box_x.setMaximum(MasterControl.get_is().get_dim_x());
					_jtf_box_y.setMaximum(MasterControl.get_is().get_dim_y());
					_jtf_box_z.setMaximum(MasterControl.get_is().get_dim_z());
					if (_jtf_box_x.getMaximum() < val) {
						_jtf_box_x.setValue(_jtf_box_x.getMaximum()/4);
						_box.set_dim_x(_jtf_box_x.getValue());
					}
					if (_jtf_box_y.getMaximum() < val) {
						_jtf_box_y.setValue(_jtf_box_y.getMaximum()/4);
						_box.set_dim_y(_jtf_box_y.getValue());
					}
					if (_jtf_box_z.getMaximum() < val) {
						_jtf_box_z.setValue(_jtf_box_z.getMaximum()/4);
						_box.set_dim_z(_jtf_box_z.getValue());
					}
					_jtf_box_x.setEnabled(true);
					_jtf_box_y.setEnabled(true);
					_jtf_box_z.setEnabled(true);
					_jb_seeds.setEnabled(true);
					_mode = MODE_RECTANGLE;
				}
				
				// Either branch may have changed dimensions, so the box is refreshed once at the
				// end.
				_box.new_data();
			}
		});
		
		// Created after the checkbox listener that refers to it; that listener reads _jb_seeds
		// only when clicked, by which time this assignment has run.
		_jb_seeds = new JButton("Create from Seeds");
		_jb_seeds.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// Find the min and max points of the seeds
				Iterator<Voxel> it = MasterControl.get_is().get_seeds().iterator();
				// Without seeds the box stays as it is.
				if (!it.hasNext())
					return;
				// Min starts past the stack and max at 0, so any seed inside the stack replaces
				// both.
				int x_min = MasterControl.get_is().get_dim_x()+1;
				int x_max = 0;
				int y_min = MasterControl.get_is().get_dim_y()+1;
				int y_max = 0;
				int z_min = MasterControl.get_is().get_dim_z()+1;
				int z_max = 0;
				while (it.hasNext()) {
					Voxel v = it.next();
					if (v._x < x_min) x_min = v._x;
					if (v._x > x_max) x_max = v._x;
					if (v._y < y_min) y_min = v._y;
					if (v._y > y_max) y_max = v._y;
					if (v._z < z_min) z_min = v._z;
					if (v._z > z_max) z_max = v._z;
				}
				// Extents are max minus min, so a single seed gives 0 on every axis; seeds at x 10
				// and 31 give 21 with centre (31+10)/2 = 20 by integer division.
				_box.set_dim_x(x_max - x_min);
				_box.set_dim_y(y_max - y_min);
				_box.set_dim_z(z_max - z_min);
				
				int middle_x = (x_max + x_min) / 2;
				int middle_y = (y_max + y_min) / 2;
				int middle_z = (z_max + z_min) / 2;
				_box.set_reference_point(new Point3d(middle_x, middle_y, middle_z));
				_box.new_data();
				// Copies the new dimensions into the sliders and mm labels, which the set_dim
				// calls above do not do.
				update_gui();
				
			}
			
		});
		
		// The property listeners are attached only after init(), so slider values set during
		// init() do not reach them.
		init();
		
		_jtf_box_x.addPropertyChangeListener(new PropertyChangeListener () {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();
				if (JTFSliderInt.JTF_CHANGE.equals(property)) {
					// Every JTF_CHANGE from the x slider updates dim_x; only in MODE_CUBUS_X does
					// it also recompute y and z with the same spacing ratios as the checkbox
					// handler.
					_box.set_dim_x(_jtf_box_x.getValue());
					if (_mode == MODE_CUBUS_X) {
						int val = _jtf_box_x.getValue();
						int val_y = (int)((double)val*(MasterControl.get_is().get_spacing_x() / MasterControl.get_is().get_spacing_y()));
						int val_z = (int)((double)val*(MasterControl.get_is().get_spacing_x() / MasterControl.get_is().get_spacing_z()));
						
						_jtf_box_y.setValue(val_y);
						_jtf_box_z.setValue(val_z);
						_box.set_dim_y(val_y);
						_box.set_dim_z(val_z);
					}
					// The mm labels are not touched here; only init_shape() and update_gui()
					// rewrite them.
					_box.new_data();
				}
			}
		});
		
		_jtf_box_y.addPropertyChangeListener(new PropertyChangeListener () {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();
				if (JTFSliderInt.JTF_CHANGE.equals(property)) {
					// Same scheme as the x slider, with y driving x and z in MODE_CUBUS_Y.
					_box.set_dim_y(_jtf_box_y.getValue());
					if (_mode == MODE_CUBUS_Y) {
						int val = _jtf_box_y.getValue();
						int val_x = (int)((double)val*(MasterControl.get_is().get_spacing_y() / MasterControl.get_is().get_spacing_x()));
						int val_z = (int)((double)val*(MasterControl.get_is().get_spacing_y() / MasterControl.get_is().get_spacing_z()));

						_jtf_box_x.setValue(val_x);
						_jtf_box_z.setValue(val_z);
						_box.set_dim_x(val_x);
						_box.set_dim_z(val_z);
					}
					_box.new_data();
				}
			}
		});
		
		_jtf_box_z.addPropertyChangeListener(new PropertyChangeListener () {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();
				if (JTFSliderInt.JTF_CHANGE.equals(property)) {
					// Same scheme again, with z driving x and y in MODE_CUBUS_Z.
					_box.set_dim_z(_jtf_box_z.getValue());
					if (_mode == MODE_CUBUS_Z) {
						int val = _jtf_box_z.getValue();
						int val_x = (int)((double)val*(MasterControl.get_is().get_spacing_z() / MasterControl.get_is().get_spacing_x()));
						int val_y = (int)((double)val*(MasterControl.get_is().get_spacing_z() / MasterControl.get_is().get_spacing_y()));

						_jtf_box_x.setValue(val_x);
						_jtf_box_y.setValue(val_y);
						_box.set_dim_x(val_x);
						_box.set_dim_y(val_y);
					}
					_box.new_data();
				}
			}
		});
       
		
		// Each component is registered under the name its ::name:: placeholder uses in the layout
		// string; the table puts label, slider and mm label in three columns per axis, with the
		// seed button and checkbox on the last row.
		GMPanel yp_box = new GMPanel();
		yp_box.add ("_jtf_box_x",_jtf_box_x);
		yp_box.add ("_jl_box_x_mm",_jl_box_x_mm);
		yp_box.add ("_jtf_box_y",_jtf_box_y);
		yp_box.add ("_jl_box_y_mm",_jl_box_y_mm);
		yp_box.add ("_jtf_box_z",_jtf_box_z);
		yp_box.add ("_jl_box_z_mm",_jl_box_z_mm);
		yp_box.add ("_jcb_cubus",_jcb_cubus);
		yp_box.add ("_jb_seeds",_jb_seeds);
		yp_box.add ("_jl_box_x",_jl_box_x);
		yp_box.add ("_jl_box_y",_jl_box_y);
		yp_box.add ("_jl_box_z",_jl_box_z);
		yp_box.set_layout("" +
				"<table width='100%' height='100%' cellpadding='2' border='0'>" +
				"  <colgroup>" +
				"    <col width='1%' />" +
				"    <col width='90%' />" +
				"    <col width='9%' />" +
				"" +
				"  </colgroup>" +
				"" +
				"  <tr>" +
				"    <td >::_jl_box_x::</td>" +
				"    <td fill='horizontal'>::_jtf_box_x::</td>" +
				"    <td fill='horizontal'>::_jl_box_x_mm::</td>" +
				"  </tr>" +
				"" +
				"  <tr>" +
				"    <td >::_jl_box_y::</td>" +
				"    <td fill='horizontal'>::_jtf_box_y::</td>" +
				"    <td fill='horizontal'>::_jl_box_y_mm::</td>" +
				"  </tr>" +
				"" +
				"  <tr>" +
				"    <td >::_jl_box_z::</td>" +
				"    <td fill='horizontal'>::_jtf_box_z::</td>" +
				"    <td fill='horizontal'>::_jl_box_z_mm::</td>" +
				"  </tr>" +
				"" +
				"  <tr>" +
				"    <td colspan='2'>::_jb_seeds::</td>" +
				"    <td anchor='west'>::_jcb_cubus::</td>" +
				"  </tr>" +
				"" +
				"</table>");
		
				
		
		
		yp_box.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Box Creator", TitledBorder.CENTER,
				TitledBorder.TOP));
		
		return yp_box;
	}
	
	public void init_shape() {
		ImageStack is = MasterControl.get_is();
		// init x
		int box_max_x = is.get_dim_x();
		// x starts at a quarter of the stack width; y and z are derived from it by the spacing
		// ratio, so the initial box has equal length in mm on every axis.
		int box_x = box_max_x/4;
		_jtf_box_x.setMaximum(box_max_x);
		_jtf_box_x.setValue(box_x);
		double mm_x = box_x*is.get_spacing_x();
		// Rounds to two decimals by scaling by 100, rounding and dividing back, e.g. 32.456 mm
		// shows as 32.46 mm.
		_jl_box_x_mm.setText(Double.toString((double)Math.round(100*mm_x)/100)+" mm");
		_box.set_dim_x(box_x);
		// init y
		int box_max_y = is.get_dim_y();
		// Example: dim_x 256 with spacings x 0.5, y 0.5, z 2.0 gives x 64, y 64, z 16, each 32 mm.
		int box_y = (int)((double)box_x * (MasterControl.get_is().get_spacing_x() / MasterControl.get_is().get_spacing_y()));
		_jtf_box_y.setMaximum(box_max_y);
		_jtf_box_y.setValue(box_y);
		double mm_y = box_y*is.get_spacing_y();
		_jl_box_y_mm.setText(Double.toString((double)Math.round(100*mm_y)/100)+" mm");
		_box.set_dim_y(box_y);
		// init z
		int box_max_z = MasterControl.get_is().get_dim_z();
		int box_z = (int)((double)box_x * (MasterControl.get_is().get_spacing_x() / MasterControl.get_is().get_spacing_z()));
		_jtf_box_z.setMaximum(box_max_z);
		_jtf_box_z.setValue(box_z);
		double mm_z = box_z*is.get_spacing_z();
		_jl_box_z_mm.setText(Double.toString((double)Math.round(100*mm_z)/100)+" mm");
		_box.set_dim_z(box_z);
	}


	@Override
	public void update_gui () {
		// Pushes the Box's current dimensions into the sliders, then recomputes each mm label as
		// voxels times spacing.
		_jtf_box_x.setValue(_box.get_dim_x());
		_jtf_box_y.setValue(_box.get_dim_y());
		_jtf_box_z.setValue(_box.get_dim_z());
		ImageStack is = MasterControl.get_is();
		double mm_x = _box.get_dim_x()*is.get_spacing_x();
		_jl_box_x_mm.setText(Double.toString((double)Math.round(100*mm_x)/100)+" mm");
		double mm_y = _box.get_dim_y()*is.get_spacing_y();
		_jl_box_y_mm.setText(Double.toString((double)Math.round(100*mm_y)/100)+" mm");
		double mm_z = _box.get_dim_z()*is.get_spacing_z();
		_jl_box_z_mm.setText(Double.toString((double)Math.round(100*mm_z)/100)+" mm");
	}
}
