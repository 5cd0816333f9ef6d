/*
 * Provides the editor panel for edge labels, with two lists. The global list shows every edge
 * label of the surface. The object list shows the labels found on the currently selected edges.
 * The inherited buttons either change label membership of the selected edges through MyEditorModel
 * or open LabelDialog to create or edit a label. update_all_labels and update_obj_labels rebuild
 * the two lists from the model's surface and selection.
 */
package main.seggen.dm.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JOptionPane;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;

public class EdgePanel extends LabelEditorPanel {

  /**
   * Lists every label in the surface's edge label map.
   */
  private LabelList<LinkedEdge> _global_label_list;
  /**
   * Lists only the labels that contain at least one selected edge.
   */
  private LabelList<LinkedEdge> _object_label_list;

  public EdgePanel() {
    _global_label_list = new LabelList<LinkedEdge>();
    _object_label_list = new LabelList<LinkedEdge>();
    _type = LinkedEdge.class;
    // Adds the labels chosen in the global list to every selected edge.
    _jb_add_to.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        MyEditorModel mem = MyEditorModel.get_instance();
        mem.add_labels_to_edges(_global_label_list.get_selected_labels(), mem.get_selected_edges());
      }
    });

    // Removes the labels chosen in the object list, not the global one, from the selected edges.
    _jb_del_from.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        MyEditorModel mem = MyEditorModel.get_instance();
        mem.del_labels_from_edges(_object_label_list.get_selected_labels(), mem.get_selected_edges());
      }
    });

    _jb_new.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // A null label makes the dialog create a new edge label instead of editing one.
        LabelDialog<LinkedEdge> ld = new LabelDialog<LinkedEdge>(null, LinkedEdge.class);
        ld.setVisible(true);
      }
    });

    _jb_edit.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Editing needs exactly one selected label; the helper warns and returns null otherwise.
        Label<LinkedEdge> label = get_selected_global_single();
        if (label != null) {
         LabelDialog<LinkedEdge> ld = new LabelDialog<LinkedEdge>(label, LinkedEdge.class);
          ld.setVisible(true);
        }
      }

    });

    _jb_delete.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Deletes the labels from the surface entirely, not just from the selection, so the user
        // must confirm first.
        int n = JOptionPane.showConfirmDialog(YDMEditor._win, "Really delete the selected label(s) ?", "Please Confirm", JOptionPane.YES_NO_OPTION);
        if (n == JOptionPane.YES_OPTION) {
          MyEditorModel.get_instance().delete_edge_labels(_global_label_list.get_selected_labels());
        }
      }
    });

    add("obj_labels", _object_label_list);
    add("all_labels", _global_label_list);

    create_layout();

  }

  /**
   * Returns the single label selected in the global list, or null after showing a warning when
   * zero or several are selected.
   */
  private Label<LinkedEdge> get_selected_global_single() {
    LinkedList<Label<LinkedEdge>> selected = _global_label_list.get_selected_labels();
    if (selected.size() == 0) {
      JOptionPane.showMessageDialog(YDMEditor._win, "You need to select a Label first", "Nothing selected", JOptionPane.WARNING_MESSAGE);
      return null;
    } else if (selected.size() > 1) {
      JOptionPane.showMessageDialog(YDMEditor._win, "Please select only one Label!", "More than one Label selected", JOptionPane.WARNING_MESSAGE);
      return null;
    }
    return selected.getFirst();
  }

  public LinkedList<Label<LinkedEdge>> get_selected_global() {
    return _global_label_list.get_selected_labels();
  }

  public LinkedList<Label<LinkedEdge>> get_selected_object() {
    return _object_label_list.get_selected_labels();
  }

  @Override
  public void update_all_labels() {
    DMSurface dms = MyEditorModel.get_instance().get_dms();
    // The list is cleared first, so labels removed from the surface also disappear here.
    _global_label_list.clear();
    Iterator<String> id_it = dms._edge_labels.keySet().iterator();
    while (id_it.hasNext()) {
      String id = id_it.next();
      _global_label_list.add_label(dms._edge_labels.get(id));
    }
  }

  @Override
  public void update_obj_labels() {
    // gotcha maps each label id to how many selected edges that label contains.
    _object_label_list.clear();
    DMSurface dms = MyEditorModel.get_instance().get_dms();
    Set<LinkedEdge> selected_edges = MyEditorModel.get_instance().get_selected_edges();
    // max is the count a label needs to cover the whole selection.
    int max = selected_edges.size();
    HashMap<String, Integer> gotcha = new HashMap<String, Integer>();
    Iterator<String> id_it = dms._edge_labels.keySet().iterator();
    // count how many selected edges each label contains
    while (id_it.hasNext()) {
      String id = id_it.next();
      Label<LinkedEdge> label = dms._edge_labels.get(id);
      Iterator<LinkedEdge> selected_iterator = selected_edges.iterator();
      while (selected_iterator.hasNext()) {
        LinkedEdge selected = selected_iterator.next();
        if (label.contains(selected)) {
          if (!gotcha.containsKey(id)) {
            gotcha.put(id, 1);
          } else {
            int count = gotcha.get(id);
            gotcha.put(id, count + 1);
          }
        }
      }
    }
    // extract labels from sets
    id_it = gotcha.keySet().iterator();
    while (id_it.hasNext()) {
      String id = id_it.next();
      Label<LinkedEdge> label = dms._edge_labels.get(id);
      // Example: with 3 selected edges, a label holding all 3 is added with true, and one holding
      // 2 is added with false. With no selection, gotcha stays empty and the list stays empty.
      // Labels containing none of the selected edges never enter gotcha and are not shown.
      if (gotcha.get(id) == max) {
        _object_label_list.add_label(label, true);
      } else {
        _object_label_list.add_label(label, false);
      }
    }
  }
}
