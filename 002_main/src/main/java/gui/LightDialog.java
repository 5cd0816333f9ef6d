/*
 * Modal dialog that asks for a name and adds a new LightModel to the view factory's light
 * settings, either built plainly or from a template light. The name field starts with a key from
 * Helper.get_unique_key that is not yet in the light set. Ok rejects a name already present with
 * an error box and otherwise adds the light and hides the dialog; Cancel only hides it. JGridMaker
 * builds the layout from table templates whose ::name:: placeholders are looked up in a component
 * map, and the dialog is centered over the main window.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.JGridMaker;

import main.MasterControl;
import main.view3d.LightModel;
import main.view3d.LightSettings;

import misc.helper.Helper;

public
class LightDialog
    extends JDialog {
    /**
     * Set at the end of each constructor; both button handlers hide the dialog through it, so they
     * act on whichever LightDialog was constructed last.
     */
    private static LightDialog _instance;

    private final JTextField _jtf_name;   // name of new light
    private final LightModel _template;  // template for new light

    public
    LightDialog(LightModel m) {
        // Modal and owned by the main window, so setVisible(true) blocks its caller until a button
        // hides the dialog.
        super(MasterControl.get_window(), true);

        MainWindow win = MasterControl.get_window();

        _template = m;

        final LightSettings lights =
            MasterControl.get_view_factory().get_lights();

        setTitle("Create new light");

        // labels and text fields
        _jtf_name = new JTextField
            (Helper.get_unique_key("light", lights.keySet()), 20);

        // ok and cancel button
        JButton jb_ok = new JButton("Ok");
        jb_ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            String name = _jtf_name.getText();
            LightModel new_light;
            // Without a template the light gets default settings; otherwise it is built from the
            // template under the new name.
            if (_template == null) {
                new_light = new LightModel(name);
            } else {
                new_light = new LightModel(_template, name);
            }
            // Checked at click time, since the user may have edited the suggested name into one
            // that already exists.
            if (!lights.containsKey(name)) {
                lights.add_light(new_light);
                _instance.setVisible(false);
            } else {
                JOptionPane.showMessageDialog(MasterControl.get_window(),
                                              "Light name must be unique.",
                                              "Inane error",
                                              JOptionPane.ERROR_MESSAGE);
            }
          }
        });

        JButton jb_cancel = new JButton("Cancel");
        jb_cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            _instance.setVisible(false);
          }
        });

        // all to the grid bag
        HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
        // Keys must match the ::placeholder:: names in the templates below.
        obj_map.put("jtf_name", _jtf_name);
        obj_map.put("jb_ok", jb_ok);
        obj_map.put("jb_cancel", jb_cancel);

        JPanel button_panel = new JPanel();
        JGridMaker.make_grid(button_panel,
                             "<table width='100%' cellpadding='2' border='0'>" +
                             "  <tr>" +
                             "    <td>::jb_ok::</td>" +
                             "    <td>::jb_cancel::</td>" +
                             "  </tr>" +
                             "</table>",
                             obj_map);
        // Registered only after its own grid is built, so the outer template can place it as one
        // cell spanning both columns.
        obj_map.put("button_panel", button_panel);

        JGridMaker.make_grid(this,
                             "<table width='100%' cellpadding='2' " +
                             "margin='10' border='0'>" +
                             "  <tr>" +
                             "    <td>Light Name:</td>" +
                             "    <td>::jtf_name::</td>" +
                             "  </tr>" +
                             "<tr>" +
                             "    <td colspan='2'>::button_panel::</td>" +
                             "  </tr></table>",
                             obj_map);

        // Packing first fixes the dialog size used for centering; e.g. a main window at (100,50)
        // of 800x600 and a 300x100 dialog gives location (350,300).
        pack();

        int pw = win.getWidth();
        int ph = win.getHeight();
        int px = (int)win.getLocation().x;
        int py = (int)win.getLocation().y;

        int w = this.getWidth();
        int h = this.getHeight();

        setLocation(px + pw/2 - w/2, py + ph/2 - h/2);

        _instance = this;
    }
}
