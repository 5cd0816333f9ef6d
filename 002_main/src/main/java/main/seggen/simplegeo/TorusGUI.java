/*
 * Builds the Swing panel that edits a Torus: sliders for R (center to tube center) and r (tube
 * radius), plus a checkbox for the half torus. The constructor passes a new Torus to the base
 * class and keeps a typed reference. get_gui creates the controls, wires listeners that copy each
 * change into the torus and call new_data, and places the controls through a GMPanel table layout
 * addressed by key. init_shape derives slider limits from _max and update_gui copies the torus
 * back into the controls; both need the controls that get_gui creates.
 */
package main.seggen.simplegeo;

import gui.JTFSliderInt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

public class TorusGUI
        extends BasicShapeGUI
{
    private Torus _torus;

    private JTFSliderInt _jtf_torus_r;
    private JTFSliderInt _jtf_tube_r;
    private JCheckBox _jch_half_tori;

    public TorusGUI()
    {
        super(new Torus());

        _torus = (Torus) _sh;
    }

    public GMPanel get_gui()
    {
        /**
         * GUIBereich.
         */
        _jtf_torus_r = new JTFSliderInt(1, 10, 5);

        _jtf_tube_r = new JTFSliderInt(1, 10, 5);

        _jch_half_tori = new JCheckBox();


        _jtf_torus_r.get_ftf().setColumns(3);
        _jtf_tube_r.get_ftf().setColumns(3);


        init();

        /**
         * ListenerBereich.
         */
        _jtf_torus_r.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(
                    final PropertyChangeEvent propertyChangeEvent)
            {
                String property = propertyChangeEvent.getPropertyName();
                // Only JTF_CHANGE events count, so other property notifications from the slider
                // leave the torus alone.
                if (JTFSliderInt.JTF_CHANGE.equals(property))
                {
                    _torus.set_torus_r(_jtf_torus_r.getValue());
                    _torus.new_data();
                }
            }
        });

        _jtf_tube_r.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(
                    final PropertyChangeEvent propertyChangeEvent)
            {
                String property = propertyChangeEvent.getPropertyName();
                if (JTFSliderInt.JTF_CHANGE.equals(property))
                {
                    _torus.set_tube_r(_jtf_tube_r.getValue());
                    _torus.new_data();
                }
            }
        });

        _jch_half_tori.addItemListener(new ItemListener()
        {
            // Fires on each select and deselect; the torus takes the checkbox's current state
            // rather than reading the event.
            public void itemStateChanged(final ItemEvent e)
            {
                _torus.set_half_torus(_jch_half_tori.isSelected());
                _torus.new_data();
            }
        });

        /**
         * LayoutBereich.
         */

        GMPanel yp_torus = new GMPanel();

        // Key _jtf_torus_R holds the R slider and key _jtf_torus_r holds the tube slider; the
        // ::key:: markers in the table below must match these keys exactly.
        yp_torus.add("_jtf_torus_R", _jtf_torus_r);
        yp_torus.add("_jtf_torus_r", _jtf_tube_r);
        yp_torus.add("_jch_half_tori", _jch_half_tori);

        yp_torus.set_layout(""
                + "<table width='100%' height='100%' cellpadding='2' border='0'>"
                + "  <colgroup>"
                + "    <col width='1%' />"
                + "    <col width='97%' />"
                + "    <col width='1%' />"
                + "    <col width='1%' />"
                + "  </colgroup>"
                + "  <tr>"
                + "    <td fill='horizontal'>R:</td>"
                + "    <td fill='horizontal'>::_jtf_torus_R::</td>"
                + "    <td fill='horizontal'>h:</td>"
                + "    <td fill='horizontal'>::_jch_half_tori::</td>"
                + "  </tr>"
                + "<tr>"
                + "    <td fill='horizontal'>r:</td>"
                + "    <td fill='horizontal'>::_jtf_torus_r::</td>"
                + "  </tr>"
                + "</table>");

        yp_torus.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Torus Creator",
                TitledBorder.CENTER,
                TitledBorder.TOP));

        return yp_torus;
    }

    protected void init_shape()
    {
        // For _max 100 this gives an R maximum of 49, an r maximum of 48, a start R of 12 and a
        // start r of 8, all by integer division.
        int torus_r_max = (int) (_max * 0.5) - 1;
        int tube_r_max = (int) (_max * 0.5) - 2;
        int torus_r = torus_r_max / 4;
        int tube_r = tube_r_max / 6;

        _jtf_torus_r.setMaximum(torus_r_max);
        _jtf_torus_r.setValue(torus_r);
        _torus.set_torus_r(torus_r);

        _jtf_tube_r.setMaximum(tube_r_max);
        _jtf_tube_r.setValue(tube_r);
        _torus.set_tube_r(tube_r);

        // Resets to the full torus.
        _torus.set_half_torus(false);
    }

    public void update_gui()
    {
        // The radii are doubles but the sliders take ints, so fractions are truncated; for
        // example, 7.9 shows as 7.
        _jtf_torus_r.setValue((int) _torus.get_torus_r());
        _jtf_tube_r.setValue((int) _torus.get_tube_r());
        _jch_half_tori.setSelected(_torus.is_half_torus());
    }
}
