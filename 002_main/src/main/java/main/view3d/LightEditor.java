package main.view3d;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3f;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.ViewFactory;
import main.YDialogs;

import misc.Voxel;

import settings.JBoolOptionCheckbox;
import settings.JColorOption;
import settings.JDoubleOptionTFSlider;
import settings.JDoubleOptionTextfield;
import settings.JEnumOptionComboBox;

/** this class is responsible for the light editor dialog.
 */
public class LightEditor
extends
    GMPanel
{

  public final LightModel _model;
  private LightEditor3D _prev;

  /** create a lighteditor for the given LightModel.
   *  @param m the LightModel to edit.
   *  @param prev 3D preview component (can be null).
   */
  public LightEditor(LightModel m, LightEditor3D prev)
  {
    _model = m;
    setLayout(new BorderLayout());
    Box b = Box.createHorizontalBox();
    b.add(build_general_panel());
    b.add(build_spot_panel());
    // The center box is child 0 and the west slot is child 1; set_editor_3d removes and adds by
    // these indices, so they must not shift.
    add(b, BorderLayout.CENTER, 0);
    // Without an external preview index 1 holds the internal preview; otherwise an empty
    // placeholder holds it until set_editor_3d decides what goes there.
    add(prev==null ? build_3d() : new JPanel(), BorderLayout.WEST, 1);
    set_editor_3d(prev);
  }

  /**
   * Index 1 is removed only when going from no external preview to one. It is refilled with an
   * internal preview when an external one is dropped. With both null nothing changes.
   */
  public void set_editor_3d(LightEditor3D prev)
  {
    if (_prev==null && prev==null)
    {
      return;
    }
    else if (_prev==null)
    {
      Component old = getComponent(1);
      if (old instanceof LightEditor3D)
        ((LightEditor3D) old).set_model(null);
      remove(1);
      invalidate();
    }
    else
      _prev.set_model(null);
    _prev = prev;
    if (_prev==null)
    {
      add(build_3d(), BorderLayout.WEST, 1);
      invalidate();
    }
    else
      _prev.set_model(_model);
  }

  /** recursively enable/disable all components found.
   *  @param c component to traverse.
   *  @param on whether components should be enabled (true) or disabled (false).
   */
  public static void setEnabled(Component c, boolean on)
  {
    // Every component gets setEnabled; Containers are also traversed.
    if (c instanceof Container)
    {
      c.setEnabled(on);
      Container container = (Container) c;
      for (int i = 0; i != container.getComponentCount(); i++)
      {
        Component child = container.getComponent(i);
        setEnabled(child, on);
      }
    }
    else
    {
      c.setEnabled(on);
    }
  }


  /** build the 3d preview panel.
   *  @return the 3d preview component.
   */
  private JComponent build_3d()
  {
    // The internal preview observes _model itself.
    JComponent r = new LightEditor3D(_model);
    r.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Direction settings and preview", TitledBorder.CENTER, TitledBorder.TOP));
    return r;
  }

  /** build the panel with spot specific options.
   *  @return the spot panel.
   */
  private JComponent build_spot_panel()
  {
    GMPanel r = new GMPanel();


    // Each name given to add must match a ::name:: placeholder in the set_layout string below.
    r.add("_trace_on", new JBoolOptionCheckbox(_model, LightModel.OPT_IS_TRACING));
    // The slider is bounded to 0 to 1.6; the model option may hold other values if set elsewhere.
    r.add("_spread", new JDoubleOptionTFSlider(_model, LightModel.OPT_CONE_SPREAD, 0.0, 1.6));
    r.add("_concentration", new JDoubleOptionTFSlider(_model, LightModel.OPT_CONE_CONCENTRATION, 0.0, 128.0));
    r.add("_center", new JButton(new AbstractAction("shine at center") {
      public void actionPerformed(ActionEvent e) {_model.set_focus(new Point3f(0, 0, 0));}}));
    r.add("_seed", new JButton(new AbstractAction("shine at seed") {
      public void actionPerformed(ActionEvent e) {
        // Tracing is switched on first, so the focus set below is read relative to the view's
        // focus transform. It stays on even when there is no seed.
        _model.set_tracing(true);
        java.util.List<Voxel> seeds = MasterControl.get_is().get_seeds();
        // An empty seed list only beeps; the focus is left unchanged.
        if (seeds.size() == 0) {Toolkit.getDefaultToolkit().beep();return;}
        // Only the first seed is used.
        Voxel seed = seeds.get(0);
        Point3f seed_pos = new Point3f(seed._x, seed._y, seed._z);
        Transform3D seedtrans = MasterControl.get_v3d().get_data_transform(null);
        // Moves the seed's voxel coordinates into the viewport's data coordinates before they
        // become the focus.
        seedtrans.transform(seed_pos);
        _model.set_focus(seed_pos);}}));
    r.set_layout(
      "<table cellpadding='0' border='0' anchor='west'>" +
      "  <tr>" +
      "    <td>Spread angle</td>" +
      "    <td>::_spread::</td>" +
      "  </tr>" +
      "<tr>" +
      "    <td>Concentration</td>" +
      "    <td>::_concentration::</td>" +
      "  </tr>" +
      "<tr>"+
      "    <td colspan='2' anchor='center'>"+
      "      <table cellpadding='0' border='0'>"+
      "        <tr>"+
      "          <td>::_center::</td>"+
      "          <td>::_seed::</td>"+
      "        </tr>"+
      "<tr>"+
      "          <td>Follow focus</td>"+
      "          <td>::_trace_on::</td>"+
      "        </tr>"+
      "      </table>"+
      "    </td>"+
      "  </tr>"+
      "</table>");

    r.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Spot light specific options", TitledBorder.CENTER, TitledBorder.TOP));
    return r;
  }


  /** build the general light editor options.
   *  @return the options panel.
   */
  private GMPanel build_general_panel()
  {
    GMPanel r = new GMPanel();

    r.add("_type_select", new JEnumOptionComboBox(_model, LightModel.OPT_TYPE));
    r.add("_light_on", new JBoolOptionCheckbox(_model, LightModel.OPT_IS_ACTIVE));
    r.add("_marker_switch", new JBoolOptionCheckbox(_model, LightModel.OPT_SHOW_MARKER));
    r.add("_color", new JColorOption(_model, LightModel.OPT_COLOR));
    r.add("_remove_light", new JButton(new AbstractAction("delete light") {public void actionPerformed(ActionEvent e) {
      ViewFactory vf = MasterControl.get_view_factory();
      // The ambient light counts too, so at least one light of any type always remains.
      if (vf.get_lights().size() <= 1)
      {
        String text = "<html>Behold, baleful wright of darkness: <br>"+
        "Thy nefarious scheme to shroud everything in <br>"+
        "night forever is in vain, for I have long <br>"+
        " anticipated this disruptive move of thine!</html>";
        JOptionPane.showMessageDialog(LightEditor.this, text,
          "Cannot delete last light" , JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Removal is by the model's name.
      vf.get_lights().remove_light(_model);}}));
    r.add("_clone_light", new JButton(new AbstractAction("clone light") {public void actionPerformed(ActionEvent e) {
      YDialogs.light_dialog(_model);}}));


    r.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "General options", TitledBorder.CENTER, TitledBorder.TOP));
    r.set_layout(
      "<table cellpadding='0' border='0' anchor='west'>" +
      "  <tr>" +
      "    <td>Type</td>" +
      "    <td>::_type_select::</td>" +
      "  </tr>"+
      "<tr>"+
      "    <td>::_light_on::</td>"+
      "    <td colspan='3'>::_marker_switch::</td>"+
      "  </tr>"+
      "<tr>" +
      "    <td>Color</td>" +
      "    <td>::_color::</td>" +
      "  </tr>"+
      "<tr>" +
      "    <td>::_remove_light::</td>" +
      "    <td>::_clone_light::</td>" +
      "  </tr>"+
      "</table>");
    return r;
  }


  /** build the UI panel to edit position vector values.
   *  @return the position panel.
   */
  private JComponent build_pos_panel()
  {
    GMPanel r = new GMPanel();

    r.add("_x", new JDoubleOptionTextfield(_model, LightModel.OPT_POS_X, 7));
    r.add("_y", new JDoubleOptionTextfield(_model, LightModel.OPT_POS_Y, 7));
    r.add("_z", new JDoubleOptionTextfield(_model, LightModel.OPT_POS_Z, 7));
    r.set_layout(
       "<table cellpadding='0' border='0' anchor='west'>" +
       "  <tr>" +
       "    <td>::_x::</td>" +
       "  </tr>"+
       "<tr>"+
       "    <td>::_y::</td>"+
       "  </tr>"+
       "<tr>" +
       "    <td>::_z::</td>" +
       "  </tr>"+
       "</table>");
    return r;
  }



}
