/*
 * Shows the size, bounding box, center of mass and edge length figures of the editor's current
 * surface, and offers buttons that translate it, scale it, collapse short edges or split long
 * edges. Every action fetches the surface from the MyEditorModel singleton, changes it in place
 * and then calls geometry_changed. The panel observes that model, so update reruns surface_loaded,
 * which recomputes the cached bounding box and center of mass and refreshes the labels. The "go"
 * button and the two set-center buttons read those cached fields rather than the surface, so they
 * depend on surface_loaded having run since the last change. The two "Selection only" boxes limit
 * the adjusters to vertices that lie wholly inside the selected triangles.
 */
package main.seggen.dm.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractCollection;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.seggen.dm.common.surfaceAdjuster.TooLongEdgeAdjuster;
import main.seggen.dm.common.surfaceAdjuster.TooShortEdgeAdjuster;
import main.seggen.dm.surface.DMSurface;

import misc.StopWatch;
import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Laid out as five titled sub-panels stacked from the top. The shared state is the cached bounding
 * box and center of mass, which surface_loaded writes and several button listeners read.
 */
public class TransformPanel extends GMPanel implements YObserver {
    
    /**
     * Filled only by surface_loaded, so this and the other bounding box fields stay null until the
     * first load or geometry change message has been handled.
     */
    private double[] _bbmin;
    private double[] _bbmax;
    /**
     * Per-axis difference of max and min, used with _bbmin to derive the bounding box center.
     */
    private double[] _bbsize;
    /**
     * Object returned by the surface's calc_center_of_mass_of_vertices; the "go" button subtracts
     * this object itself from each vertex when its first entry is chosen.
     */
    private Point3d  _center_of_mass;
    
    private JLabel _jl_pd_size;
    private JLabel _jl_pd_com;
    private JLabel _jl_pd_max;
    private JLabel _jl_pd_min;
    /**
     * Shows minimum, maximum and averaged edge length over the edges that get_selected_edges
     * picks.
     */
    private JLabel _jl_edge_info;
    
    /**
     * Translation vector typed by the user; it is parsed only when Translate is pressed.
     */
    private JTextField    _jt_tl_x;
    private JTextField    _jt_tl_y;
    private JTextField    _jt_tl_z;
    
    private JTextField    _jt_sc_x;
    private JTextField    _jt_sc_y;
    private JTextField    _jt_sc_z;
    
    /**
     * Point that Scale works around; it can be typed in or copied from the cached center of mass
     * or bounding box center.
     */
    private JTextField    _jt_sc_center_x;
    private JTextField    _jt_sc_center_y;
    private JTextField    _jt_sc_center_z;
    
    /**
     * Besides limiting the collapse, this box decides which edges the edge statistics cover, and
     * toggling it refreshes them.
     */
    private JCheckBox     _collapse_selection_only = new JCheckBox("Selection only");
    
    /**
     * Toggling this box also reruns surface_loaded, but the edge statistics read only the collapse
     * box.
     */
    private JCheckBox     _split_selection_only    = new JCheckBox("Selection only");
    
    /**
     * Builds five sub-panels, wires their listeners, lays them out and registers with the model.
     * Each name passed to add reappears as a ::name:: marker in the layout string that places that
     * component.
     */
    public TransformPanel() {
        GMPanel gm_position_dimension = new GMPanel();
        _jl_pd_size = new JLabel("size: (0,0,0)");
        _jl_pd_min  = new JLabel("bb min: (0,0,0)");
        _jl_pd_max  = new JLabel("bb max: (0,0,0)");
        _jl_pd_com  = new JLabel("center of mass: (0,0,0)");
        _jl_edge_info = new JLabel("edge length: (0 / 0 0");
        gm_position_dimension.add("jl_pd_size", _jl_pd_size);  
        gm_position_dimension.add("jl_pd_min", _jl_pd_min);
        gm_position_dimension.add("jl_pd_max", _jl_pd_max);
        gm_position_dimension.add("jl_pd_com", _jl_pd_com);
        gm_position_dimension.add("_jl_edge_info", _jl_edge_info);
        gm_position_dimension.set_layout( "<table cellpadding='2' border='0' width='100%' >" +
                                          "  <tr>" +
                                          "    <td anchor='west'>::jl_pd_size::</td>" +
                                          "  </tr>" +
                                          "<tr>" +
                                          "    <td anchor='west'>::jl_pd_min::</td>" +
                                          "  </tr>" +
                                          "<tr>" +
                                          "    <td anchor='west'>::jl_pd_max::</td>" +
                                          "  </tr>" +
                                          "<tr>" +
                                          "    <td anchor='west'>::jl_pd_com::</td>" +
                                          "  </tr>" +
                                          "<tr>" +
                                          "    <td anchor='west'>::_jl_edge_info::</td>" +
                                          "  </tr>" +
                                          "</table>");
        gm_position_dimension.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                                        createEtchedBorder(), "Dimension & Position", TitledBorder.CENTER,
                                        TitledBorder.TOP));
        //translation
        GMPanel gm_translation = new GMPanel();
        gm_translation.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                                 createEtchedBorder(), "Translation", TitledBorder.CENTER,
                                 TitledBorder.TOP));
        _jt_tl_x = new JTextField( "0.0");
        _jt_tl_x.setHorizontalAlignment(JTextField.CENTER);
        _jt_tl_x.setColumns(4);
        _jt_tl_y = new JTextField( "0.0");
        _jt_tl_y.setHorizontalAlignment(JTextField.CENTER);
        _jt_tl_y.setColumns(4);
        _jt_tl_z = new JTextField( "0.0");
        _jt_tl_z.setHorizontalAlignment(JTextField.CENTER);
        _jt_tl_z.setColumns(4);
        JButton jb_tl_translate = new JButton("Translate");
        jb_tl_translate.addActionListener(new ActionListener () {
           public void actionPerformed( ActionEvent e) {
               // All three fields are parsed before any vertex is touched, so non-numeric text
               // throws NumberFormatException out of the listener and the surface stays unchanged.
               Point3d trans = new Point3d(Double.parseDouble(_jt_tl_x.getText()),
                                         Double.parseDouble(_jt_tl_y.getText()),
                                         Double.parseDouble(_jt_tl_z.getText()));
               DMSurface dms = MyEditorModel.get_instance().get_dms();
            
               // The same vector is added to every vertex, so the whole surface moves without
               // changing shape.
               for(LinkedVert lv : dms._vlist)
                  lv.add(trans);
            
               // Notifies observers, this panel among them, whose update then recomputes the
               // bounding box, center of mass and labels.
               MyEditorModel.get_instance().geometry_changed();
           }
        });
        // The "go" listener maps combo indices 0, 1 and 2 to these three entries in this order.
        String[] trans_type_strings = {"center of mass",
                                       "center of bb",
                                       "bb min"};
        final JComboBox<String> jcb_translate_type = new JComboBox<String>(trans_type_strings);
        JButton jb_tl_special = new JButton("go");
        jb_tl_special.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               DMSurface dms = MyEditorModel.get_instance().get_dms();
               Point3d trans = new Point3d();
               // Any index other than 0, 1 or 2 leaves trans at the zero point from new Point3d(),
               // so the loop below moves nothing.
               int idx = jcb_translate_type.getSelectedIndex();
               // Example for index 1: bb min (1,2,3) and size (4,4,4) give trans (3,4,5), and
               // subtracting that from every vertex puts the bounding box center on the origin.
               if(idx == 0)
                 trans = _center_of_mass;
               else if(idx == 1)
                 trans.set(_bbmin[0] + 0.5 * _bbsize[0],
                           _bbmin[1] + 0.5 * _bbsize[1],
                           _bbmin[2] + 0.5 * _bbsize[2]);
               else if(idx == 2)
                 trans.set(_bbmin[0],
                           _bbmin[1],
                           _bbmin[2]);
            
               // Subtracting the chosen point from every vertex lands that point on the origin;
               // the point comes from the cached fields, not from a fresh scan of the vertices.
               for(LinkedVert lv : dms._vlist)
                  lv.sub(trans);
            
               MyEditorModel.get_instance().geometry_changed();
           }
        });
        gm_translation.add("jb_tl_translate", jb_tl_translate);
        gm_translation.add("jcb_translate_type", jcb_translate_type);
        gm_translation.add("jb_tl_special", jb_tl_special);
        gm_translation.add("jt_tl_x", _jt_tl_x);
        gm_translation.add("jt_tl_y", _jt_tl_y);
        gm_translation.add("jt_tl_z", _jt_tl_z);
        gm_translation.set_layout( "<table cellpadding='2' border='0' width='100%' >" +
                                   "  <tr>" +
                                   "    <td>" +
                                   "      <table> width='100%'>" +
                                   "        <tr>" +
                                   "          <td width='1%'>(</td>" +
                                   "          <td width='1%'>::jt_tl_x::</td>" +
                                   "          <td width='1%'>,</td>" +
                                   "          <td width='1%'>::jt_tl_y::</td>" +
                                   "          <td width='1%'>,</td>" +
                                   "          <td width='1%'>::jt_tl_z::</td>" +
                                   "          <td width='1%'>)</td>" +
                                   "          <td width='93%'>::jb_tl_translate::</td>" +
                                   "        </tr>" +
                                   "      </table>" +
                                   "    </td>" +
                                   "  </tr>" +
                                   "<tr>" +
                                   "    <td>" +
                                   "      <table> width='100%'>" +
                                   "        <tr>" +
                                   "          <td>Move</td>" +
                                   "          <td>::jcb_translate_type::</td>" +
                                   "          <td>to origin</td>" +
                                   "          <td>::jb_tl_special::</td>" +
                                   "        </tr>" +
                                   "      </table>" +
                                   "    </td>" +
                                   "  </tr>" +
                                   "</table>");
        //scalation
        GMPanel gm_scalation = new GMPanel();
        gm_scalation.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                                 createEtchedBorder(), "Scale", TitledBorder.CENTER,
                                 TitledBorder.TOP));
        // Per-axis scale factors, each defaulting to 1.0.
        _jt_sc_x = new JTextField("1.0");
        _jt_sc_x.setHorizontalAlignment(JTextField.CENTER);
        _jt_sc_x.setColumns(4);
        _jt_sc_y = new JTextField("1.0");
        _jt_sc_y.setHorizontalAlignment(JTextField.CENTER);
        _jt_sc_y.setColumns(4);
        _jt_sc_z = new JTextField("1.0");
        _jt_sc_z.setHorizontalAlignment(JTextField.CENTER);
        _jt_sc_z.setColumns(4);
        _jt_sc_center_x = new JTextField("0.0");
        _jt_sc_center_x.setHorizontalAlignment(JTextField.CENTER);
        _jt_sc_center_x.setColumns(4);
        _jt_sc_center_y = new JTextField("0.0");
        _jt_sc_center_y.setHorizontalAlignment(JTextField.CENTER);
        _jt_sc_center_y.setColumns(4);
        _jt_sc_center_z = new JTextField("0.0");
        _jt_sc_center_z.setHorizontalAlignment(JTextField.CENTER);
        _jt_sc_center_z.setColumns(4);               
        JButton jb_sc_use_cobb_as_center = new JButton("center of bb");
        // Only copies the cached bounding box center into the center fields; nothing moves until
        // Scale is pressed.
        jb_sc_use_cobb_as_center.addActionListener(new ActionListener () {
            public void actionPerformed( ActionEvent e) {
                double x = _bbmin[0] + 0.5 * _bbsize[0];
                double y = _bbmin[1] + 0.5 * _bbsize[1];
                double z = _bbmin[2] + 0.5 * _bbsize[2];
                _jt_sc_center_x.setText("" + x);
                _jt_sc_center_y.setText("" + y);
                _jt_sc_center_z.setText("" + z);
                // Putting the caret at 0 keeps the start of a long decimal string visible in the
                // four-column field.
                _jt_sc_center_x.setCaretPosition(0);
                _jt_sc_center_y.setCaretPosition(0);
                _jt_sc_center_z.setCaretPosition(0);
            }
        });
        JButton jb_sc_use_com_as_center = new JButton("center of mass");
        jb_sc_use_com_as_center.addActionListener(new ActionListener () {
            public void actionPerformed( ActionEvent e) {
                // Fills the center fields from the cached center of mass, which stays null until
                // surface_loaded has run.
                _jt_sc_center_x.setText(""+_center_of_mass.x);
                _jt_sc_center_y.setText(""+_center_of_mass.y);
                _jt_sc_center_z.setText(""+_center_of_mass.z);
                _jt_sc_center_x.setCaretPosition(0);
                _jt_sc_center_y.setCaretPosition(0);
                _jt_sc_center_z.setCaretPosition(0);
            }
        });              
        JButton jb_sc_scale = new JButton("Scale");
        jb_sc_scale.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               // All six fields are parsed before the surface is fetched, so bad text aborts the
               // action before any vertex changes.
               double sx = Double.parseDouble(_jt_sc_x.getText());
               double sy = Double.parseDouble(_jt_sc_y.getText());
               double sz = Double.parseDouble(_jt_sc_z.getText());
               Point3d center = new Point3d(Double.parseDouble(_jt_sc_center_x.getText()),
                                          Double.parseDouble(_jt_sc_center_y.getText()),
                                          Double.parseDouble(_jt_sc_center_z.getText()));
               DMSurface dms = MyEditorModel.get_instance().get_dms();
            
               // Shifting by minus the center, scaling and shifting back scales about the center
               // instead of the origin; for example center (1,0,0) with sx 2 takes x = 3 to 2,
               // then 4, then 5.
               for(LinkedVert lv : dms._vlist) {
                  lv.sub(center);
                  lv.scale(sx, sy, sz);
                  lv.add(center);
               }
            
               MyEditorModel.get_instance().geometry_changed();
           }
        });     
        gm_scalation.add("jt_sc_x", _jt_sc_x);
        gm_scalation.add("jt_sc_y", _jt_sc_y);
        gm_scalation.add("jt_sc_z", _jt_sc_z);
        gm_scalation.add("jt_sc_center_x", _jt_sc_center_x);
        gm_scalation.add("jt_sc_center_y", _jt_sc_center_y);
        gm_scalation.add("jt_sc_center_z", _jt_sc_center_z);
        gm_scalation.add("jb_sc_use_com_as_center", jb_sc_use_com_as_center);
        gm_scalation.add("jb_sc_use_cobb_as_center", jb_sc_use_cobb_as_center);
        gm_scalation.add("jb_sc_scale", jb_sc_scale);
        gm_scalation.set_layout( "<table cellpadding='2' border='0' width='100%' >" +
                                 "  <tr>" +
                                 "    <td anchor='west' width='1%'>scale factor:</td>" +
                                 "    <td width='1%'>(</td>" +
                                 "    <td width='1%' fill='horizontal'>::jt_sc_x::</td>" +
                                 "    <td width='1%'>,</td>" +
                                 "    <td width='1%'>::jt_sc_y::</td>" +
                                 "    <td width='1%'>,</td>" +
                                 "    <td width='1%'>::jt_sc_z::</td>" +
                                 "    <td width='1%'>)</td>" +
                                 "    <td width='92%' rowspan='2'>::jb_sc_scale::</td>" +
                                 "  </tr>" +
                                 "<tr>" +
                                 "    <td anchor='west'>center:</td>" +
                                 "    <td>(</td>" +
                                 "    <td>::jt_sc_center_x::</td>" +
                                 "    <td>,</td>" +
                                 "    <td>::jt_sc_center_y::</td>" +
                                 "    <td>,</td>" +
                                 "    <td>::jt_sc_center_z::</td>" +
                                 "    <td>)</td>" +
                                 "    <td></td>" +
                                 "  </tr>" +
                                 "<tr>" +
                                 "    <td anchor='west' colspan='9'>" +
                                 "      <table>" +
                                 "        <tr>" +
                                 "          <td>Set center:</td>" +
                                 "          <td>::jb_sc_use_com_as_center::</td>" +
                                 "          <td>::jb_sc_use_cobb_as_center::</td>" +
                                 "        </tr>" +
                                 "       </table>" +
                                 "    </td>" +
                                 "  </tr>" +
                                 "</table>");
        //collapse
        GMPanel gm_collapse = new GMPanel();
        gm_collapse.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                                 createEtchedBorder(), "Too Short Edge Adjuster", TitledBorder.CENTER,
                                 TitledBorder.TOP));
        // Length threshold handed to TooShortEdgeAdjuster, defaulting to 2.
        final JTextField jtf_collapse_dist = new JTextField(8);
        JButton jb_collapse = new JButton("Collapse");
        jtf_collapse_dist.setText("2");
        jb_collapse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MyEditorModel mem = MyEditorModel.get_instance();
                double dist = Double.parseDouble(jtf_collapse_dist.getText());
                YDMEditor.log("collapsing edges with dist " + dist);
                StopWatch sw = new StopWatch( true );
                // The stopwatch starts just before the adjuster is built, and each log line prints
                // it after a different step.
                TooShortEdgeAdjuster tsea = new TooShortEdgeAdjuster(dist);
                YDMEditor.log("forbidding time = " + sw);
                // The forbidden set is empty unless the collapse box is checked; in that case the
                // vertices of unselected triangles go into it.
                tsea.set_forbidden_vert_list( get_forbidden_verts(_collapse_selection_only.isSelected()) );
                tsea.adjust_mesh(mem.get_dms());
                YDMEditor.log("collapsing time = " + sw);
                // The selection is emptied before geometry_changed, so the surface_loaded that
                // follows sees no selected triangles and shows dashes for the edge statistics
                // while the collapse box is checked.
                mem.clear_selected_trias();
                mem.geometry_changed();
            }
        });                
        // Reruns the whole refresh so the edge statistics switch between inner edges of the
        // selection and all edges.
        _collapse_selection_only.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               surface_loaded();    
           }
        });
                
        gm_collapse.add("jtf_collapse_dist", jtf_collapse_dist);
        gm_collapse.add("jb_collapse", jb_collapse);
        gm_collapse.add("_collapse_selection_only", _collapse_selection_only);
        gm_collapse.set_layout( "<table cellpadding='2' border='0' width='100%' >" +
                                "  <tr>" +
                                "    <td anchor='east'>Length</td>" +
                                "    <td anchor='west'>::jtf_collapse_dist::</td>" + 
                                "    <td anchor='west'>::_collapse_selection_only::</td>" + 
                                "    <td>::jb_collapse::</td>" + 
                                "  </tr>" +
                                "</table>");        
        
        //split
        GMPanel gm_split = new GMPanel();
        gm_split.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                                 createEtchedBorder(), "Too Long Edge Adjuster", TitledBorder.CENTER,
                                 TitledBorder.TOP));
        // Length threshold handed to TooLongEdgeAdjuster, defaulting to 1.5.
        final JTextField jtf_split_dist = new JTextField(8);
        JButton jb_split = new JButton("Split");
        jtf_split_dist.setText("1.5");
        jb_split.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MyEditorModel mem = MyEditorModel.get_instance();
                double dist = Double.parseDouble(jtf_split_dist.getText());
                YDMEditor.log("splitting edges with dist " + dist);
                StopWatch sw = new StopWatch( true );
                TooLongEdgeAdjuster tlea = new TooLongEdgeAdjuster(dist);
                YDMEditor.log("forbidding time = " + sw);
                // Uses the split box, not the collapse box, to decide whether the forbidden set is
                // filled.
                tlea.set_forbidden_vert_list(get_forbidden_verts(_split_selection_only.isSelected()));
                tlea.adjust_mesh(mem.get_dms());
                YDMEditor.log("splitting time = " + sw);
                // Same order as for collapsing: clear the selection, then notify observers.
                mem.clear_selected_trias();
                mem.geometry_changed();
            }
        });                
        // Refreshes the labels on toggle, like the collapse box does.
        _split_selection_only.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               surface_loaded();    
           }
        });
        
        gm_split.add("jtf_split_dist", jtf_split_dist);
        gm_split.add("jb_split", jb_split);
        gm_split.add("_split_selection_only", _split_selection_only);
        gm_split.set_layout( "<table cellpadding='2' border='0' width='100%' >" +
                             "  <tr>" +
                             "    <td anchor='east'>Length</td>" +
                             "    <td anchor='west'>::jtf_split_dist::</td>" + 
                             "    <td anchor='west'>::_split_selection_only::</td>" + 
                             "    <td>::jb_split::</td>" + 
                             "  </tr>" +
                             "</table>");
        
        //add
        add("gm_position_dimension", gm_position_dimension);
        add("gm_translation", gm_translation);
        add("gm_scalation", gm_scalation);
        add("gm_collapse", gm_collapse);
        add("gm_split", gm_split);
        
        // The last, empty row takes 94% of the height so the five sub-panels keep their natural
        // height at the top.
        set_layout("<table width='100%' height='100%' border='0'>" +
                   "  <tr height='1%'>" +
                   "    <td fill='horizontal'>::gm_position_dimension::</td>" +
                   "  </tr>" +
                   "<tr height='1%'>" +
                   "    <td fill='horizontal'>::gm_translation::</td>" +
                   "  </tr>" +
                   "<tr height='1%'>" +
                   "    <td fill='horizontal'>::gm_scalation::</td>" +
                   "  </tr>" +
                   "<tr height='1%'>" +
                   "    <td fill='horizontal'>::gm_collapse::</td>" +
                   "  </tr>" +
                   "<tr height='1%'>" +
                   "    <td fill='horizontal'>::gm_split::</td>" +
                   "  </tr>" +
                   "<tr height='94%'>" +
                   "    <td></td>" +
                   "  </tr>" +
                   "</table>");
        // Registered last, after every label exists, because update writes to them; the string is
        // a description passed along with the observer.
        MyEditorModel.get_instance().addObserver(this,
                        "TransformPanel needs to know DMS changes");
    }//constructor
    
    /**
     * Scans every vertex for the bounding box, asks the surface for its center of mass, computes
     * edge statistics over get_selected_edges and writes all five labels. It runs from update and
     * from toggling either "Selection only" box.
     */
    private void surface_loaded() {
        //bb stuff, edge stuff and com    
        _bbmin = new double[3];
        // Starting min at Double.MAX_VALUE and max at -Double.MAX_VALUE lets the first vertex
        // replace both; with no vertices they stay put and each size becomes -MAX - MAX, which
        // overflows to negative infinity.
        _bbmax = new double[3];
        _bbsize = new double[3];
        for(int i = 0; i < 3; i++) {
            _bbmin[i] = Double.MAX_VALUE;
            _bbmax[i] = -Double.MAX_VALUE;
            _bbsize[i] = 0.0;
        }
        MyEditorModel mem = MyEditorModel.get_instance();
        DMSurface dms = mem.get_dms();
        // Each axis is tracked on its own, so the min and max corners are generally not vertices
        // of the surface.
        for(LinkedVert lv : dms._vlist) {
            if(lv._p.x < _bbmin[0])
                _bbmin[0] = lv._p.x;
            if(lv._p.y < _bbmin[1])
                _bbmin[1] = lv._p.y;
            if(lv._p.z < _bbmin[2])
                _bbmin[2] = lv._p.z;
            if(lv._p.x > _bbmax[0])
                _bbmax[0] = lv._p.x;
            if(lv._p.y > _bbmax[1])
                _bbmax[1] = lv._p.y;
            if(lv._p.z > _bbmax[2])
                _bbmax[2] = lv._p.z;
        }//fend loading bbmin and bbmax
        _bbsize[0] = _bbmax[0] - _bbmin[0];
        _bbsize[1] = _bbmax[1] - _bbmin[1];
        _bbsize[2] = _bbmax[2] - _bbmin[2];
        _center_of_mass = dms.calc_center_of_mass_of_vertices();
        // Each coordinate is printed with three decimals.
        _jl_pd_size.setText(String.format("size: (%.03f, %.03f, %.03f)",
                                          _bbsize[0], 
                                          _bbsize[1], 
                                          _bbsize[2]));
        _jl_pd_min.setText(String.format("bb min: (%.03f, %.03f, %.03f)",
                                         _bbmin[0], 
                                         _bbmin[1], 
                                         _bbmin[2]));
        _jl_pd_max.setText(String.format("bb max: (%.03f, %.03f, %.03f)",
                                         _bbmax[0], 
                                         _bbmax[1], 
                                         _bbmax[2]));
        _jl_pd_com.setText(String.format("center of mass: (%.03f, %.03f, %.03f)",
                                         _center_of_mass.x, 
                                         _center_of_mass.y, 
                                         _center_of_mass.z));        
        //now the edge stats
        double min = Double.MAX_VALUE;
        // Min and max are tracked on squared lengths and rooted afterwards, which keeps the same
        // order because the square root rises with its input. Example: lengths 1 and 3 give
        // squares 1 and 9, so min 1, max 3, and third value sqrt(5) ≈ 2.236, the root of the mean
        // square rather than the plain mean 2.
        double max = Double.MIN_VALUE;
        double mean = 0.0;
        AbstractCollection<LinkedEdge> edges = get_selected_edges();
        // An empty edge set, such as a selection-only run with no inner edges, shows dashes and
        // returns before the division by edges.size(); the bounding box labels were already
        // updated above.
        if(edges == null || edges.size() == 0) {
            _jl_edge_info.setText("edge length: (--- / --- / ---)");
            return;
        }
        for(LinkedEdge le : edges) {
            double length = le.length_squared();
            if(length < min)
                min = length;
            if(length > max)
                max = length;
            mean += length;
        }
        mean /= edges.size();
        min = Math.sqrt(min);
        max = Math.sqrt(max);
        mean = Math.sqrt(mean);
        _jl_edge_info.setText(String.format("edge length: (%.03f / %.03f / %.03f)", min, max, mean));
    }//fend load surface!
    
    /**
     * With the collapse box checked it returns the inner edges of the selected triangles,
     * otherwise a new set holding every edge of the surface. Using a HashSet counts an edge shared
     * by two selected triangles only once.
     */
    private HashSet<LinkedTriaSurface.LinkedEdge> get_selected_edges() {
        MyEditorModel mem = MyEditorModel.get_instance();
        DMSurface dms = mem.get_dms();
        // Triangles come from the model's current selection, which the adjuster listeners clear
        // after each run.
        if(_collapse_selection_only.isSelected()) {
            YDMEditor.log("calculating inner edges from " + 
                          mem.get_selected_trias().size() + " selected trias");
            HashSet<LinkedEdge> inner_edges = new HashSet<LinkedEdge>();
            for(LinkedTria lt : mem.get_selected_trias()) {
                add_inner_edge(lt._ab, inner_edges);
                add_inner_edge(lt._bc, inner_edges);
                add_inner_edge(lt._ca, inner_edges);
            }
            YDMEditor.log("found " + inner_edges.size() + " inner edges");
            return inner_edges;
        } else {
            return new HashSet<LinkedEdge>(dms._elist);
        }
    }
    
    /**
     * Forbids every vertex of every triangle outside the selection, so a vertex shared by a
     * selected and an unselected triangle is forbidden too. Both branches return the same newly
     * built set, which stays empty when neither box is checked.
     */
    private HashSet<LinkedVert> get_forbidden_verts() {
        MyEditorModel mem = MyEditorModel.get_instance();
        DMSurface dms = mem.get_dms();
        HashSet<LinkedVert> forbidden = new HashSet<LinkedVert>();
        if(_collapse_selection_only.isSelected() ||
           _split_selection_only.isSelected()) {
            HashSet<LinkedTria> selected = mem.get_selected_trias();
            // Example: a selected triangle a,b,c next to an unselected one sharing b and c makes b
            // and c forbidden, leaving only a free to change.
            for(LinkedTria lt : dms._flist) {
                if(!selected.contains(lt)) {
                    forbidden.add(lt._a);
                    forbidden.add(lt._b);
                    forbidden.add(lt._c);
                }
            }
            return forbidden;
        } else {
            return forbidden;
        }//fend check if forbidden vertex list should be filled    
    }
    
    // fills the forbidden list only when the given adjuster's own "Selection only" box is checked
    private HashSet<LinkedVert> get_forbidden_verts(boolean selection_only) {
        // When selection_only is true the box check inside get_forbidden_verts() always passes,
        // since the calling adjuster's own box is checked.
        return selection_only ? get_forbidden_verts() : new HashSet<LinkedVert>();
    }
    
    // an edge is inner only if every tria around both of its end points is selected
    private void add_inner_edge(LinkedTriaSurface.LinkedEdge le, HashSet<LinkedTriaSurface.LinkedEdge> inner_edges) {
        // The selection set is fetched again on each call, three times per selected triangle.
        HashSet<LinkedTria> selected_trias = 
            MyEditorModel.get_instance().get_selected_trias();
        // An edge shared by two selected triangles is reached twice; this return skips checking it
        // again.
        if(inner_edges.contains(le))
            return;
        for(LinkedTria lt : le._a._fp)
            if(!selected_trias.contains(lt))
                return;
        for(LinkedTria lt : le._b._fp)
            if(!selected_trias.contains(lt))
                return;
        // Example: an edge whose two adjacent triangles are both selected is still left out if one
        // of its end points also touches an unselected triangle.
        inner_edges.add(le);
    }
    
    @Override
    public void update(YObservable yo, Message m) {
        // Only load and geometry change messages trigger a refresh; any other message type is
        // ignored.
        if(m._type == MyEditorModel.M_LOADED) {
            surface_loaded();
        } else if( m._type == MyEditorModel.M_GEOMETRY_CHANGE) {
            surface_loaded();
        }
    }
}
