/*
 * Builds the Swing panel that edits a Zylinder: sliders for radius and height and a button that
 * fits the cylinder to two seed voxels. The constructor hands a new Zylinder to the base class and
 * keeps a typed reference. get_gui creates the controls, wires listeners that write each change
 * into the cylinder and call new_data, and arranges them in a GMPanel table. init_shape sets
 * slider limits from _max and update_gui writes the cylinder's height and radius back into the
 * sliders; both need the sliders from get_gui.
 */
package main.seggen.simplegeo;

import gui.JTFSliderInt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.MasterControl;

import misc.Voxel;

public class ZylinderGUI
        extends BasicShapeGUI
{
    private Zylinder _zyl;
    
    private JTFSliderInt _jtf_zyl_r;
    private JTFSliderInt _jtf_zyl_h;
    
    private JButton _jb_set_from_seed;
    
    public ZylinderGUI()
    {
        super(new Zylinder());
        
        // _sh is cast to Zylinder, so it must hold the Zylinder passed to the base constructor.
        _zyl = (Zylinder) _sh;
    }
    
    public GMPanel get_gui()
    {
        // init_shape later replaces these ranges and values with ones derived from _max.
        _jtf_zyl_r = new JTFSliderInt(1, 10, 5);
        _jtf_zyl_h = new JTFSliderInt(1, 10, 5);
        
        _jtf_zyl_r.get_ftf().setColumns(3);
        _jtf_zyl_h.get_ftf().setColumns(3);
        
        init();
        
        /**
         * ListenerBereich.
         */
        _jtf_zyl_h.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(
                    final PropertyChangeEvent propertyChangeEvent) {
                String property = propertyChangeEvent.getPropertyName();
                // Only JTF_CHANGE events update the height; other property changes from the slider
                // are ignored.
                if (JTFSliderInt.JTF_CHANGE.equals(property))
                {
                    _zyl.set_height(_jtf_zyl_h.getValue());
                    _zyl.new_data();
                }
            }
        });
        
        _jtf_zyl_r.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(
                    final PropertyChangeEvent propertyChangeEvent) {
                String property = propertyChangeEvent.getPropertyName();
                if (JTFSliderInt.JTF_CHANGE.equals(property))
                {
                    _zyl.set_radius(_jtf_zyl_r.getValue());
                    _zyl.new_data();
                }
            }
        });

        _jb_set_from_seed = new JButton("Set from Seeds");
        _jb_set_from_seed.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LinkedList<Voxel> seeds = MasterControl.get_is().get_seeds();
                // Exactly two seeds are needed; with any other count the cylinder stays unchanged.
                if(seeds.size() == 2)
                {
                    Voxel v1 = seeds.get(0);
                    Voxel v2 = seeds.get(1);
                    // set_from_seeds moves the center to the integer midpoint, sets the height to
                    // the truncated seed distance and aims the axis along the seeds, keeping the
                    // radius; seeds (1,0,0) and (4,0,0) give center (2,0,0) and height 3.
                    _zyl.set_from_seeds(new Point3d(v1._x, v1._y, v1._z), new Point3d(v2._x, v2._y, v2._z));
                    _zyl.new_data();
                }
            }
        });
        
        /**
         * LayoutBereich.
         */

        GMPanel yp_zyl = new GMPanel();
        
        yp_zyl.add("_jtf_zyl_r", _jtf_zyl_r);
        // The height slider is registered under key _jtf_zyl_l, which the table labels L, so the
        // layout must use that key and not one ending in h.
        yp_zyl.add("_jtf_zyl_l", _jtf_zyl_h);
        yp_zyl.add("_jb_set_from_seed", _jb_set_from_seed);
        
        yp_zyl.set_layout(""
                + "<table width='100%' height='100%' cellpadding='2' border='0'>"
                + "  <colgroup>"
                + "    <col width='1%' />"
                + "    <col width='89%' />"
                + "    <col width='10%' />"
                + "  </colgroup>"
                + "  <tr>"
                + "    <td fill='horizontal'>R:</td>"
                + "    <td fill='horizontal'>::_jtf_zyl_r::</td>"
                + "    <td></td>"
                + "  </tr>"
                + "<tr>"
                + "    <td fill='horizontal'>L:</td>"
                + "    <td fill='horizontal'>::_jtf_zyl_l::</td>"
                + "    <td></td>"
                + "  </tr>"
                + "<tr>"
                + "    <td></td>"
                + "    <td fill='horizontal'>::_jb_set_from_seed::</td>"
                + "    <td></td>"
                + "  </tr>"
                + "</table>");
        
        yp_zyl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Zylinder Creator",
                TitledBorder.CENTER,
                TitledBorder.TOP));
        
        return yp_zyl;
    }
    
    public void init_shape()
    {
        // For _max 100 this gives a radius maximum of 48, a height maximum of 99, a start radius
        // of 9 and a start height of 24, all by integer division.
        int zyl_r_max = (int) (_max * 0.5) - 2;
        int zyl_h_max = _max - 1;
        int zyl_r = zyl_r_max / 5;
        int zyl_h = zyl_h_max / 4;
        
        _jtf_zyl_r.setMaximum(zyl_r_max);
        _jtf_zyl_r.setValue(zyl_r);
        _zyl.set_radius(zyl_r);

        _jtf_zyl_h.setMaximum(zyl_h_max);
        _jtf_zyl_h.setValue(zyl_h);
        _zyl.set_height(zyl_h);
    }

    public void update_gui()
    {
        // Height and radius are ints on the cylinder, so they go into the sliders without any
        // conversion.
        _jtf_zyl_h.setValue(_zyl.get_height());
        _jtf_zyl_r.setValue(_zyl.get_radius());
    }
}
