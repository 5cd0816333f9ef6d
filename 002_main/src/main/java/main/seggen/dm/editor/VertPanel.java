/*
 * Shows the vertex labels of the editor model's surface in a global list and an object list, with
 * buttons to attach, detach, create, edit and delete labels. The global list mirrors the surface's
 * vert label map. The object list is derived from the model's selected vertices: every label
 * holding at least one of them is shown, flagged true when it holds them all. The handlers bound
 * in the constructor read the list selections and the model's vertex selection, then call the
 * model singleton to apply each change.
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
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class VertPanel extends LabelEditorPanel
  {	  
	  
	  // Label list for global labels
	  private LabelList <LinkedVert> _global_label_list = new LabelList <LinkedVert> ();
	  
	  // Label list for object labels
	  private LabelList <LinkedVert> _object_label_list = new LabelList <LinkedVert> ();
	  
	  public VertPanel()
	  {
		  _type = LinkedVert.class;
		  
		  bind_actions();
		  
		  // The object list and the global list are added under named keys before create_layout
		  // arranges the panel.
		  add ("obj_labels", _object_label_list);
		  add ("all_labels", _global_label_list);
		  
		  create_layout();	  		  		  
		  
	  }
	  
	 
	  
	  /**
	   * Gives back the single selected global label, or warns and returns null when the selection
	   * is empty or holds more than one label.
	   */
	  public Label<LinkedVert> get_selected_global_single ()
	  {
		  LinkedList <Label<LinkedVert>> selected = _global_label_list.get_selected_labels();
		  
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
	  
	  public LinkedList <Label<LinkedVert>> get_selected_global ()
	  {	  
		  return _global_label_list.get_selected_labels();
	  }
	  
	  public LinkedList <Label<LinkedVert>> get_selected_object ()
	  {
		  return _object_label_list.get_selected_labels();
	  }
	  
	  /**
	   * Clears the global list, then adds each label from the surface's vert label map in the
	   * map's iteration order.
	   */
	  protected void update_all_labels ()
	  {
		  DMSurface dms = MyEditorModel.get_instance().get_dms();
		  
		  _global_label_list.clear();
		  	  
		  Iterator <String> id_it = dms._vert_labels.keySet().iterator();
		  
		  while (id_it.hasNext())
		  {
			  String id = id_it.next();
			  
			  _global_label_list.add_label(dms._vert_labels.get(id));
		  }
	  }
	  
	  /**
	   * Builds the object list by counting, for each vertex label, how many selected vertices it
	   * contains.
	   */
	  protected void update_obj_labels ()
	  {
		  _object_label_list.clear();
		  
		  DMSurface dms = MyEditorModel.get_instance().get_dms();
		  
		  Set<LinkedVert> selected_verts = MyEditorModel.get_instance().get_selected_verts();
		  
		  int max = selected_verts.size();
		  
		  // Holds label id to hit count; a label with no selected vertex is absent and so is never
		  // shown.
		  HashMap <String, Integer> gotcha = new HashMap <String, Integer> ();
		  
		  Iterator <String> id_it = dms._vert_labels.keySet().iterator();
		  
		  while (id_it.hasNext())
		  {
			  String id = id_it.next();
			  
			  Label <LinkedVert> label = dms._vert_labels.get(id);
			  
			  Iterator <LinkedVert> selected_iterator = selected_verts.iterator();
			  
			  while (selected_iterator.hasNext())
			  {
				  LinkedVert selected = selected_iterator.next();
				  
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
		  
		  // Example: with 4 vertices selected, a count of 4 gives true, and a count of 2 gives
		  // false. With an empty selection, max is 0 and no label is listed.
		  id_it = gotcha.keySet().iterator();
		  
		  while (id_it.hasNext())
		  {
			  String id = id_it.next();
			  
			  Label <LinkedVert> label = dms._vert_labels.get(id);
			  
			  // The Integer unboxes to int, so equal counts match by value.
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
			      
			      // Adds each label selected in the global list to each vertex selected in the
			      // model.
			      mem.add_labels_to_verts(_global_label_list.get_selected_labels(), mem.get_selected_verts());
			    }
			  });
		  
		  _jb_del_from.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			      MyEditorModel mem = MyEditorModel.get_instance();
			      
			      // Removes the labels selected in the object list from all selected vertices.
			      mem.del_labels_from_verts(_object_label_list.get_selected_labels(), mem.get_selected_verts());
			    }
			  });
		  
		  _jb_new.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	// Passing null makes the dialog create a new vertex label.
			    	LabelDialog <LinkedVert> ld = new LabelDialog <LinkedVert> (null, LinkedVert.class);
			    	
			    	ld.setVisible(true);
			    }
			  });
		  
		  _jb_edit.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	// Only one selected label can be edited; a null result means a warning was
			    	// already shown.
			    	Label <LinkedVert> label = get_selected_global_single();
			    	
			    	if (label != null)
			    	{
			    		LabelDialog <LinkedVert> ld = new LabelDialog <LinkedVert> (label, LinkedVert.class);
				    	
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
			    	
			    	// Deletion runs only on Yes; it uses the global list selection as it stands
			    	// when the dialog closes.
			    	if (n == JOptionPane.YES_OPTION)
			    	{
			    		MyEditorModel.get_instance().delete_vert_labels(_global_label_list.get_selected_labels());
			    	}
			    }
			  });
	  }
}
