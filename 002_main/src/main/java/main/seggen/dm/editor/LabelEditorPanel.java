/*
 * Base panel for editing the labels of one kind of mesh primitive, chosen by _type. It builds the
 * shared icon buttons and the selection-count text, arranges them with a GMPanel table layout, and
 * keeps itself current by observing the MyEditorModel singleton. Subclasses supply
 * update_all_labels and update_obj_labels, and update() calls them depending on which model
 * message arrives. The count text is recomputed from the model's selection set for the current
 * _type.
 */
package main.seggen.dm.editor;

import java.awt.Insets;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import jgridmaker.GMPanel;

import misc.linkedsurface.LinkedTriaSurface;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

public abstract class LabelEditorPanel extends GMPanel implements YObserver {    
    	
    protected JButton _jb_add_to = new JButton(new ImageIcon("resources/gfx/arrow_left.png"));
    protected JButton _jb_del_from = new JButton(new ImageIcon("resources/gfx/arrow_right.png"));
    
    protected JButton _jb_new = new JButton(new ImageIcon("resources/gfx/seg_new.png"));
    protected JButton _jb_edit = new JButton(new ImageIcon("resources/gfx/seg_edit.png"));
    protected JButton _jb_delete = new JButton(new ImageIcon("resources/gfx/seg_delete.png"));
    
    protected JToggleButton _jb_paint = new JToggleButton(new ImageIcon("resources/gfx/paint.png"));
    
    protected JLabel _jl_selected_primitives = new JLabel();
    
    /**
     * Class token of the primitive kind the panel edits. Only LinkedVert and LinkedTria are told
     * apart, so any other value, including null, is treated as edges by the methods below.
     */
    protected Class<?> _type;
    
    /**
     * Strips the button down to its icon: null text and a zero margin keep it small, and the tool
     * tip is its only visible name.
     */
    protected void prepare_button(AbstractButton jb, String tool_tip) {
        jb.setText(null);
        jb.setMargin(new Insets(0,0,0,0));
        jb.setToolTipText(tool_tip);
    }
    
    public LabelEditorPanel() { 
        
        prepare_button(_jb_add_to,"Add Label to");
        prepare_button(_jb_del_from,"Delete Label from");
        
        prepare_button(_jb_new,"New Label");
        prepare_button(_jb_edit,"Edit Label");
        prepare_button(_jb_delete,"Delete Label");
        
        // The names given to add() are the ones the ::name:: placeholders in create_layout refer
        // to. obj_labels and all_labels are not registered in this constructor.
        add("add_to",_jb_add_to);
        add("del_from",_jb_del_from);
        
        add("new",_jb_new);
        add("edit",_jb_edit);
        add("delete",_jb_delete);
        
        add("selected_primitives",_jl_selected_primitives);
        
        // Registration happens in the constructor, so the instance receives model messages from
        // the moment it exists, even before create_layout has run.
        MyEditorModel.get_instance().addObserver(this, "Panel needs to know vert label changes");
        
    }
    
    /**
     * Three columns: selected primitives on the left, the add and remove arrows in a narrow middle
     * column, and all labels on the right. The new, edit and delete buttons sit under the right
     * list. Rows of 1% and 99% height give the lists nearly all the vertical space.
     */
    protected void create_layout() {
        
        set_layout ("<table width='100%' height='100%' border='0'>"
               +"  <colgroup>"
               +"    <col width='49%' />"
               +"    <col width='2%' />"
               +"    <col width='49%' />"
               +"  </colgroup>"
               +"  <tr height='1%'>"
               +"    <td>::selected_primitives::</td>"
               +"    <td></td>"
               +"    <td>All Labels</td>"
               +"  </tr>"
               +"<tr height='99%'>"
               +"    <td fill='both'>::obj_labels::</td>"
               +"    <td>"
               +"<table>"
               +"<tr>"
               +"<td>::add_to::</td>"
               +"</tr>"
               +"<tr>"
               +"<td>::del_from::</td>"
               +"</tr>"
               +"</table>"
               +"</td>"
               +"    <td fill='both'>::all_labels::</td>"
               +"  </tr>"
               +"<tr height='1%'>"
               +"    <td colspan='2'></td>"
               +"    <td anchor='west'>"
               +"      <table cellpadding='2' cellspacing='0' margin='0'>"
               +"        <tr>"
               +"          <td width='1%'>::new::</td>"
               +"          <td width='1%'>::edit::</td>"
               +"          <td width='1%'>::delete::</td>"
               +"        </tr>"
               +"      </table>"
               +"    </td>"
               +"  </tr>"
               + "</table>");
        
        // Reads _type through get_selected_labels, so _type has to be set before this runs to get
        // the right count and wording.
        update_selected_primitives_label();
    }
    
    protected abstract void update_all_labels();
    
    protected abstract void update_obj_labels();
    
    /**
     * Despite the name, returns the model's set of selected primitives of the panel's kind, not
     * labels. Callers here use only its size.
     */
    protected HashSet<?> get_selected_labels() {
        
        HashSet<?> result;
        
        if(_type == LinkedTriaSurface.LinkedVert.class)
            result = MyEditorModel.get_instance().get_selected_verts();
        else if(_type == LinkedTriaSurface.LinkedTria.class)
            result = MyEditorModel.get_instance().get_selected_trias();
        else
            result = MyEditorModel.get_instance().get_selected_edges();
        
        return result;
    }
    
    private void update_selected_primitives_label() {
        
        // Example: with _type set to LinkedTria and four triangles selected, the label reads "4
        // trias selected".
        int num = get_selected_labels().size();
        
        String type;
        
        if(_type == LinkedTriaSurface.LinkedVert.class)
            type = "verts";
        else if(_type == LinkedTriaSurface.LinkedTria.class)
            type = "trias";
        else
            type = "edges";
        
        _jl_selected_primitives.setText(num + " " + type + " selected");
    }
    
    @Override
    public void update(YObservable yo, Message m) {
        
        // Each message group refreshes only what it can change. Creating a label touches only the
        // full list, while membership and selection changes touch only the object-side list.
        // Loading, deletion and attribute changes refresh both. Messages for all three primitive
        // kinds are handled whatever _type is, and other messages are ignored.
        if(m._type == MyEditorModel.M_LOADED) {
            update_all_labels();
            update_obj_labels();
        }
        else if(m._type == MyEditorModel.M_VERT_LABEL_CREATED ||
               m._type == MyEditorModel.M_TRIA_LABEL_CREATED ||
               m._type == MyEditorModel.M_EDGE_LABEL_CREATED) {
            update_all_labels();
        }
        else if(m._type == MyEditorModel.M_VERT_LABEL_DELETED ||
                m._type == MyEditorModel.M_TRIA_LABEL_DELETED ||
                m._type == MyEditorModel.M_EDGE_LABEL_DELETED) {
            update_all_labels();
            update_obj_labels();
        }
        else if(m._type == MyEditorModel.M_VERT_LABEL_ATTRIBUTES_CHANGED ||
                m._type == MyEditorModel.M_TRIA_LABEL_ATTRIBUTES_CHANGED ||
                m._type == MyEditorModel.M_EDGE_LABEL_ATTRIBUTES_CHANGED) {
            
            update_all_labels();
            update_obj_labels();
        }
        else if(m._type == MyEditorModel.M_VERT_LABEL_PRIMITIVES_CHANGED ||
                m._type == MyEditorModel.M_TRIA_LABEL_PRIMITIVES_CHANGED ||
                m._type == MyEditorModel.M_EDGE_LABEL_PRIMITIVES_CHANGED) {
            
            update_obj_labels();
        }
        else if(m._type == MyEditorModel.M_VERT_SEL_CHANGED ||
                m._type == MyEditorModel.M_TRIA_SEL_CHANGED ||
                m._type == MyEditorModel.M_EDGE_SEL_CHANGED) {
            update_obj_labels();
            // Selection messages are the only ones here that rewrite the count text.
            update_selected_primitives_label();
        }
    }
    
}
