/*
 * Builds the Swing panel that edits a Sphere: a radius slider and a button that fits the sphere to
 * two seed voxels. The constructor hands a new Sphere to the base class and keeps a typed
 * reference to it. get_gui creates the controls, wires listeners that write into the sphere and
 * then call new_data, and lays them out. init_shape and update_gui both dereference the slider, so
 * they work only after get_gui has created it.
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

public class SphereGUI
        extends BasicShapeGUI
{
    private JTFSliderInt _jtf_sphere;
    private Sphere _sphere;

    private JButton _jb_set_from_seed;

    public SphereGUI()
    {
        // _sh is cast to Sphere just below, so it must hold the Sphere passed here.
        super(new Sphere());

        _sphere = (Sphere) _sh;
    }

    public GMPanel get_gui()
    {
        // init_shape later replaces this maximum and value with ones derived from _max.
        _jtf_sphere = new JTFSliderInt(1, 10, 5);
        _jtf_sphere.get_ftf().setColumns(3);

        init();

        /**
         * ListenerBereich.
         */

        /**
         * Listener für den Radius-Slider.
         */
        _jtf_sphere.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent)
            {
                String property = propertyChangeEvent.getPropertyName();
                // Only JTF_CHANGE events update the radius; any other property change the slider
                // fires is ignored.
                if (JTFSliderInt.JTF_CHANGE.equals(property))
                {
                    _sphere.set_radius(_jtf_sphere.getValue());
                    _sphere.new_data();
                }
            }
        });

        /**
         * Listener für _jb_set_from_seeds
         */
        _jb_set_from_seed = new JButton("Set from Seeds");
        _jb_set_from_seed.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LinkedList<Voxel> seeds = MasterControl.get_is().get_seeds();
                // Exactly two seeds are needed; with any other count the click does nothing.
                if(seeds.size() == 2)
                {
                    Voxel v1 = seeds.get(0);
                    Voxel v2 = seeds.get(1);
                    _sphere.set_from_seeds(new Point3d(v1._x, v1._y, v1._z), new Point3d(v2._x, v2._y, v2._z));
                    // update_gui runs before new_data so the slider already shows the radius that
                    // set_from_seeds computed.
                    update_gui();
                    _sphere.new_data();
                }
            }
        });

        GMPanel yp_sphere = new GMPanel();

        yp_sphere.add("_jtf_sphere", _jtf_sphere);
        yp_sphere.add("_jb_set_from_seed", _jb_set_from_seed);

        yp_sphere.set_layout(""
                + "<table width='100%' height='100%' cellpadding='2' border='0'>"
                + "  <tr>"
                + "    <td width='1%'>r:</td>"
                + "    <td width='99%' fill='horizontal'>::_jtf_sphere::</td>"
                + "  </tr>"
                + "<tr>"
                + "    <td colspan='2'>::_jb_set_from_seed::</td>"
                + "  </tr>"
                + "</table>");

        yp_sphere.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Sphere Creator",
                TitledBorder.CENTER,
                TitledBorder.TOP));

        return yp_sphere;
    }

    public void init_shape()
    {
        // The maximum radius is half of _max minus one, and the start radius is a quarter of that;
        // for _max 100 this gives maximum 49 and radius 12 (integer division).
        int sphere_r_max = (int) (_max * 0.5) - 1;
        int sphere_r = sphere_r_max / 4;

        _jtf_sphere.setMaximum(sphere_r_max);

        _jtf_sphere.setValue(sphere_r);
        _sphere.set_radius(sphere_r);
    }

    public void update_gui()
    {
        _jtf_sphere.setValue(_sphere.get_radius());
    }
}
