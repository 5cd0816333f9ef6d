/*
 * Provides the "DM" panel that loads and saves the editor's surface and shows its name and type in
 * two text fields. Load and Save handlers go through the shared file chooser from YDMEditor and
 * the MyEditorModel singleton. Save first copies the field text into the surface. The panel
 * observes the model and refills the fields from the surface whenever a load message arrives.
 */
package main.seggen.dm.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import jgridmaker.GMPanel;

import main.seggen.dm.surface.DMSurface;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

public class DMPanel extends GMPanel implements YObserver {

  public JTextField    jt_name;
  public JTextField    jt_type;
  private JFileChooser _chooser;

  public DMPanel() {
    _chooser = YDMEditor.get_chooser();
    JButton jb_load = new JButton("Load");
    JButton jb_save = new JButton("Save");
    // Both fields start as a run of spaces and are 50 columns wide; update_labels overwrites the
    // text once a surface is loaded.
    jt_name = new JTextField("                 ", 50);
    jt_type = new JTextField("                 ", 50);
    jb_load.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        _chooser.setFileFilter(new FileNameExtensionFilter("YDM Files", "ydm"));
        MyEditorModel mem = MyEditorModel.get_instance();
        File f = null;
        // Holding Shift or Ctrl while clicking skips the dialog and loads a fixed test file; Shift
        // is checked first, so Shift+Ctrl loads the sphere file.
        if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
          f = new File("resources/testdata/ydm_testsphere1.ydm");
          _chooser.setSelectedFile(f);
        } else if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
          f = new File("resources/testdata/femur_r_3_collapsed.ydm");
          _chooser.setSelectedFile(f);
        } else {
          int retval = _chooser.showOpenDialog(YDMEditor._win);
          if (retval == JFileChooser.APPROVE_OPTION) {
            f = _chooser.getSelectedFile();
          }
        }
        // f stays null when the user cancels the dialog, so nothing is loaded or logged.
        if (f != null) {
          YDMEditor.log("loading " + f.getAbsolutePath());
          mem.load_dms(f);
        }
      }
    });
    jb_save.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        MyEditorModel mem = MyEditorModel.get_instance();
        // Name and type are written into the surface before the save dialog opens, so they stay
        // changed even if the user cancels.
        mem.get_dms()._name = jt_name.getText();
        mem.get_dms()._type = jt_type.getText();
        int retval = _chooser.showSaveDialog(YDMEditor._win);
        if (retval == JFileChooser.APPROVE_OPTION) {
          File f = _chooser.getSelectedFile();
          mem.save_dms(f);
          YDMEditor.log("saving as " + f.getAbsolutePath());
        }
      }
    });

    // The keys given here must match the ::key:: placeholders in layout_s, so set_layout can place
    // each component.
    add("tf_name", jt_name);
    add("tf_type", jt_type);
    add("load_button", jb_load);
    add("save_button", jb_save);
    String layout_s =
        "<table width='100%'>" //
            + "  <tr>" //
            + "    <td anchor='west' width='1%'>Name:</td>" //
            + "    <td fill='horizontal' width='98%'>::tf_name::</td>" //
            + "    <td anchor='east' width='1%'>::load_button::</td>" //
            + "  </tr>" //
            + "<tr>" //
            + "    <td anchor='west' width='1%'>Type:</td>" //
            + "    <td fill='horizontal' width='98%'>::tf_type::</td>" //
            + "    <td anchor='east' width='1%'>::save_button::</td>" //
            + "  </tr>" //
            + "</table>";
    set_layout(layout_s);
    this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "DM", TitledBorder.CENTER, TitledBorder.TOP));
    // Registers for model messages so that update can react to M_LOADED.
    MyEditorModel.get_instance().addObserver(this, "need name and type");
  }

  private void update_labels() {
    DMSurface dms = MyEditorModel.get_instance().get_dms();
    jt_name.setText(dms._name);
    jt_type.setText(dms._type);
  }

  @Override
  public void update(YObservable yo, Message m) {
    if (m._type == MyEditorModel.M_LOADED) {
      update_labels();
    }
  }

}
