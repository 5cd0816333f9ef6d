/*
 * Provides a modal dialog that creates a new label or edits an existing one, for vertices,
 * triangles or edges, with a name field and a color button. The label type picks which of the
 * surface's label maps is used to check that names are unique. On Ok the dialog passes the result
 * to MyEditorModel as create_label or change_label, and a duplicate name shows an inline error
 * instead. The dialog is laid out with JGridMaker and centered over the main window.
 */
package main.seggen.dm.editor;

import gui.JColorChooseButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.JGridMaker;

import main.seggen.dm.surface.DMSurface;

import misc.helper.Helper;
import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

public class LabelDialog<E> extends JDialog {

  /**
   * Set at the end of each constructor; the Ok and Cancel handlers hide the dialog through this,
   * which refers to the most recently constructed dialog.
   */
  private static LabelDialog<?> _instance;
  private JTextField            _jtf_name;
  private JColorChooseButton    _jcbc_color;
  /*
   * define some default colors
   */
  public static int[]           DEF_COLORS   = { 0x00FF00, 0x0000FF, 0x00FFFF, 0x00AA44, 0x0044AA, 0x002255, 0x005522, 0x224422 };

  private final Label<E>        _label;
  private final JLabel          _jl_error_msg = new JLabel(" ");

  @SuppressWarnings("unchecked")
  public LabelDialog(Label<E> label, Class<?> type) { // null means Create new Label
    super(YDMEditor._win, true);
    final DMSurface dms = MyEditorModel.get_instance().get_dms();
	  final Set<String> keys;
    // Any type other than vertex or triangle falls back to the edge label map.
    if (type==LinkedTriaSurface.LinkedVert.class) {
      keys = dms._vert_labels.keySet();
    } else if (type==LinkedTriaSurface.LinkedTria.class) {
      keys = dms._tria_labels.keySet();
    } else {
      keys = dms._edge_labels.keySet();
    }
    _label = label;
    if (_label == null) {
      setTitle("Create New Label");
      // A new label gets a suggested name from Helper.get_unique_key, built from "label" and the
      // existing keys, and starts red.
      _jtf_name = new JTextField(Helper.get_unique_key("label", keys), 20);
      _jcbc_color = new JColorChooseButton(Color.RED);
    } else {
      setTitle("Edit Label");
      _jtf_name = new JTextField(_label.get_id(), 20);
      _jcbc_color = new JColorChooseButton(_label.get_color());
    }
    JButton jb_ok = new JButton("Ok");
    jb_ok.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        String id = _jtf_name.getText();
        Color col = _jcbc_color.getSelectedColor();
        if (_label == null) {// we create a new Label
          // On creation, any existing id is rejected and the dialog stays open with the error text
          // shown.
          if (keys.contains(id)) {
            _jl_error_msg.setText("Label ID must be unique!");
          } else {
            MyEditorModel.get_instance().create_label(id, col, type);
            _instance.setVisible(false);
          }
        } else {
          // Keeping the same id is always allowed, so the check for duplicates only runs when the
          // name changed.
          if (!id.equals(_label.get_id())) {// name change -> must be unique
            if (keys.contains(id)) {
              _jl_error_msg.setText("Label ID must be unique!");
            } else {
              // The old id is passed along so the model can find the label to rename.
              MyEditorModel.get_instance().change_label(_label.get_id(), id, col, type);
              _instance.setVisible(false);
            }
          } else {
            MyEditorModel.get_instance().change_label(_label.get_id(), id, col, type);
            _instance.setVisible(false);
          }
        }
      }
    });

    JButton jb_cancel = new JButton("Cancel");
    jb_cancel.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        _instance.setVisible(false);
      }
    });

    HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
    obj_map.put("label_name", _jtf_name);
    obj_map.put("label_color", _jcbc_color);
    obj_map.put("jb_ok", jb_ok);
    obj_map.put("jb_cancel", jb_cancel);
    obj_map.put("error_msg", _jl_error_msg);
    String layout_str1 = new String(
        "<table width='100%' cellpadding='2' border='0'>" //
            + "  <tr>" //
            + "    <td>::jb_ok::</td>" //
            + "    <td>::jb_cancel::</td>" //
            + "  </tr>" //
            + "</table>");
    JPanel button_panel = new JPanel();
    // The button row is built as its own panel first and then put into obj_map, so the outer
    // layout can place it in a single spanning cell.
    JGridMaker.make_grid(button_panel, layout_str1, obj_map);
    obj_map.put("button_panel", button_panel);

    String layout_str = new String(
        "<table width='100%' cellpadding='2' margin='10' border='0'>" //
            + "  <tr>" //
            + "    <td>Name:</td>" //
            + "    <td>::label_name::</td>" //
            + "  </tr>" //
            + "<tr>" //
            + "    <td>Color:</td>" //
            + "    <td anchor='west'>::label_color::</td>" //
            + "  </tr>" //
            + "<tr>" //
            + "    <td colspan='2'>::error_msg::</td>" //
            + "  </tr>" //
            + "<tr>" //
            + "    <td colspan='2'>::button_panel::</td>" //
            + "  </tr>" //
            + "</table>");
    JGridMaker.make_grid(this, layout_str, obj_map);
    // pack must come before getWidth and getHeight so the centering below uses the dialog's real
    // size.
    pack();
    int pw = YDMEditor._win.getWidth();
    int ph = YDMEditor._win.getHeight();
    int px = YDMEditor._win.getLocation().x;
    int py = YDMEditor._win.getLocation().y;
    int w = getWidth();
    int h = getHeight();
    // Centers the dialog on the main window: for a window at x 100 and width 800 and a dialog 200
    // wide, x = 100 + 400 − 100 = 400.
    setLocation(px + pw / 2 - w / 2, py + ph / 2 - h / 2);
    _instance = this;
  }
}
