/*
 * Shows the triangle labels of the editor model's surface in two lists and lets the user attach,
 * detach, create, edit and delete them. update_all_labels fills the global list from the surface's
 * tria label map. update_obj_labels fills the object list with the labels that hold any currently
 * selected triangle. Both methods clear their list first and reread the model singleton, so each
 * call rebuilds the list from scratch. The button handlers wired in the constructor pass the list
 * selections, together with the model's selected triangles, to the model.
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
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;

public class TriaPanel extends LabelEditorPanel
  {	  
	  // Label list for global labels
	  private LabelList <LinkedTria> _global_label_list = new LabelList <LinkedTria> ();
	  
	  // Label list for object labels
	  private LabelList <LinkedTria> _object_label_list = new LabelList <LinkedTria> ();
	  
	  public TriaPanel()
	  {
		  _type = LinkedTria.class;
		  
		  bind_actions();
		  
		  // Each list is registered under a key before create_layout runs, so the layout can find
		  // both lists.
		  add ("obj_labels", _object_label_list);
		  add ("all_labels", _global_label_list);
		  
		  create_layout();	  		  		  
		  
	  }
	  
	  /**
	   * Returns the only selected global label. It shows a warning and returns null when none or
	   * several are selected, so callers must check for null.
	   */
	  private Label<LinkedTria> get_selected_global_single ()
	  {
		  LinkedList <Label<LinkedTria>> selected = _global_label_list.get_selected_labels();
		  
		  if (selected.size() == 0)
			  {
			  	JOptionPane.showMessageDialog(YDMEditor._win, 
		    			  "You need to select a Label first", 
		    			  "Nothing selected",
		    			  JOptionPane.WARNING_MESSAGE);
		    	
			    return null;
			  }
		  
		  if (selected.size() > 1)
		  {
			  	JOptionPane.showMessageDialog(YDMEditor._win, 
		    			  "Please select only one Label!", 
		    			  "More than one Label selected",
		    			  JOptionPane.WARNING_MESSAGE);
		    	
			    return null;
		  }
		  
		  
		  
		  return selected.getFirst();
	  }
	  
	 
	  
	  public LinkedList <Label<LinkedTria>> get_selected_global ()
	  {	  
		  return _global_label_list.get_selected_labels();
	  }
	  
	  public LinkedList <Label<LinkedTria>> get_selected_object ()
	  {
		  return _object_label_list.get_selected_labels();
	  }
	  
	  /**
	   * Rebuilds the global list with every label in the surface's tria label map, in that map's
	   * key iteration order.
	   */
	  public void update_all_labels ()
	  {
		  DMSurface dms = MyEditorModel.get_instance().get_dms();
		  
		  _global_label_list.clear();
		  	  
		  Iterator <String> id_it = dms._tria_labels.keySet().iterator();
		  
		  while (id_it.hasNext())
		  {
			  String id = id_it.next();
			  
			  _global_label_list.add_label(dms._tria_labels.get(id));
		  }
	  }
	  
	  /**
	   * Lists each label that contains at least one selected triangle, and flags whether it
	   * contains all of them.
	   */
	  public void update_obj_labels ()
	  {
		  _object_label_list.clear();
		  
		  DMSurface dms = MyEditorModel.get_instance().get_dms();
		  
		  Set<LinkedTria> selected_trias = MyEditorModel.get_instance().get_selected_trias();
		  
		  int max = selected_trias.size();
		  
		  // Maps each label id to the number of selected triangles that label contains; a label
		  // with none never gets an entry.
		  HashMap <String, Integer> gotcha = new HashMap <String, Integer> ();
		  
		  Iterator <String> id_it = dms._tria_labels.keySet().iterator();
		  
		  while (id_it.hasNext())
		  {
			  String id = id_it.next();
			  
			  Label <LinkedTria> label = dms._tria_labels.get(id);
			  
			  Iterator <LinkedTria> selected_iterator = selected_trias.iterator();
			  
			  while (selected_iterator.hasNext())
			  {
				  LinkedTria selected = selected_iterator.next();
				  
				  if (label.contains(selected))
				  {
					  if (!gotcha.containsKey(id))
					  {
						  gotcha.put(id, 1);
					  }
					  else
					  {
						  int count = gotcha.get(id);
						  
						  gotcha.put(id, count+1);
					  }
				  }
			  }
		  }
		  
		  // Example: with 3 triangles selected, a label holding all 3 counts 3 and is added with
		  // true, while one holding 1 is added with false. With nothing selected, the map stays
		  // empty and so does the list.
		  id_it = gotcha.keySet().iterator();
		  
		  while (id_it.hasNext())
		  {
			  String id = id_it.next();
			  
			  Label <LinkedTria> label = dms._tria_labels.get(id);
			  
			  // The Integer is unboxed here, so this compares counts by value rather than by
			  // reference.
			  if (gotcha.get(id) == max)
				  _object_label_list.add_label(label, true);
			  else
				  _object_label_list.add_label(label, false);
		  }		  
	  }
	  
	  private void bind_actions()
	  {
		// Bind actions to buttons
		  _jb_add_to.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			      MyEditorModel mem = MyEditorModel.get_instance();
			      
			      // Attaches every label selected in the global list to every triangle currently
			      // selected in the model.
			      mem.add_labels_to_trias(_global_label_list.get_selected_labels(), mem.get_selected_trias());
			    }
			  });
		  
		  _jb_del_from.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			      MyEditorModel mem = MyEditorModel.get_instance();
			      
			      // Detaching works from the object list, which holds only labels already present
			      // on the selection.
			      mem.del_labels_from_trias(_object_label_list.get_selected_labels(), mem.get_selected_trias());
			    }
			  });
		  
		  _jb_new.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	// A null label opens the dialog for creating a new label rather than editing
			    	// one.
			    	LabelDialog <LinkedTria> ld = new LabelDialog <LinkedTria> (null, LinkedTria.class);
			    	
			    	ld.setVisible(true);
			    }
			  });
		  
		  _jb_edit.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	// Editing requires exactly one selected global label; otherwise the warning
			    	// has already been shown and nothing opens.
			    	Label <LinkedTria> label = get_selected_global_single();
			    	
			    	if (label != null)
			    	{
			    		LabelDialog <LinkedTria> ld = new LabelDialog <LinkedTria> (label, LinkedTria.class);
				    	
				    	ld.setVisible(true);
			    	}
			    }
			  });
		  
		  _jb_delete.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	
			    	int n = JOptionPane.showConfirmDialog(YDMEditor._win, 
			    			   "Really delete the selected label(s) ?", 
			    			   "Please Confirm",
			    			   JOptionPane.YES_NO_OPTION);
			    	
			    	// Only an explicit Yes deletes; No or closing the dialog leaves the labels
			    	// untouched.
			    	if (n == JOptionPane.YES_OPTION)
			    	{
			    		MyEditorModel.get_instance().delete_tria_labels(_global_label_list.get_selected_labels());
			    	}
			    }
			  });
	  }
}
