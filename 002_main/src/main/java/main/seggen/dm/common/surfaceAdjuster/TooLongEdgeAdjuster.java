package main.seggen.dm.common.surfaceAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Repeatedly splits the longest edge above the maximum length at its midpoint. The two faces
 * sharing it are replaced by four, until no queued edge is too long.
 */
public class TooLongEdgeAdjuster implements ISurfaceAdjuster{
	
	public static final String NAME = "adjuster.toolongedge";
	
	/**
	 * Helper class used internally to priority the edges
	 *
	 */
	public class InvertedLinkedEdgeComparator implements Comparator<LinkedTriaSurface.LinkedEdge>{

		@Override
		public int compare(LinkedTriaSurface.LinkedEdge le1, LinkedTriaSurface.LinkedEdge le2) {
			// Arguments are swapped so that the longest edge sorts first in the TreeSet. Edges of
			// equal length are told apart by identity, so the set keeps each of them.
			int c = Double.compare(le2.length_squared(), le1.length_squared());
			return c != 0 ? c : Integer.compare(System.identityHashCode(le1), System.identityHashCode(le2));
		}
		
	}
	
	/**
	 * Should we use the fast method to merge edges?
	 */
	private boolean _fast = false;
	
	/**
	 * Maximum allowed edge length
	 */
	private double _max_length =4.0;;
	/**
	 * Lengths are compared squared to avoid square roots: max length 4.0 gives 16.0.
	 */
	private double _max_length_squared;
	
	/**
	 * set_forbidden_vert_list stores the given set itself, so later changes to it by the caller
	 * are seen here.
	 */
	private HashSet<LinkedTriaSurface.LinkedVert> _forbidden_verts = new HashSet<LinkedTriaSurface.LinkedVert>();
	
	/**
	 * Queue of too long edges, longest first
	 */
	private TreeSet<LinkedTriaSurface.LinkedEdge> _tree_set;

	
	/**
	 * Creates a new Adjuster, which will run slow -> fast = false
	 */
	public TooLongEdgeAdjuster(){
		
	}
	
	/**
	 * Creates a new Adjuster, which will run slow -> fast = false
	 */
	public TooLongEdgeAdjuster(double max_length){
		this(max_length, false);
	}
	
	/**
	 * Creates a new Adjuster and set it's merge mode
	 * @param fast	True if the adjuster should merge faster
	 */
	public TooLongEdgeAdjuster(double max_length,  boolean fast){
		this._max_length = max_length;
		this._fast = fast;
		this._max_length_squared = this._max_length*this._max_length;
	}
	
	/**
	 * Sets a set of Verticies, which may not be changed or moved by the merge algorithm
	 */
	public void set_forbidden_vert_list(HashSet<LinkedTriaSurface.LinkedVert> vertexes){
		this._forbidden_verts = vertexes;
	}

	
	private void add_long_edge(LinkedTriaSurface.LinkedEdge le){
		// Edges touching a forbidden vertex are never queued and so are never split.
		if (le.length_squared() > this._max_length_squared  && !(this._forbidden_verts.contains(le._a) || this._forbidden_verts.contains(le._b))){
			// Edge is to long, so add it to heap
			this._tree_set.add(le);
		}
	}
	
	@Override
	public void adjust_mesh(DMSurface cs){
		cs.startAdjuster(this);

		// Recomputed on every run because the no-arg constructor, the GUI and initFromString
		// change _max_length without updating the squared value.
		this._max_length_squared = this._max_length*this._max_length;

		// Create a TreeSet, ordered so that the longest edge comes first
		this._tree_set = new TreeSet<LinkedTriaSurface.LinkedEdge>(new InvertedLinkedEdgeComparator());

		// Get all edges
		for (LinkedTriaSurface.LinkedEdge le : cs._elist){
			if (le.length_squared() > this._max_length_squared ){
				add_long_edge(le);
			}
		}
		
		// Work off the list
		while (!this._tree_set.isEmpty()){
			// Get the longest edge out of the list
			LinkedTriaSurface.LinkedEdge le = this._tree_set.first();
			this._tree_set.remove(le);
			
			// Maybe it was merged, so be sure, that it is still in heap
			if (!le._a._ep.contains(le)){
				System.err.println("TooLongEdgeAdjuster: Edge already was merged");
				continue;
			}

			if (le.length_squared() > this._max_length_squared ){
				// Update started
				cs.willBeginTransformation(NAME, le);
				
				// Collect the labels containing the edge
				ArrayList<Label<LinkedTriaSurface.LinkedEdge>> le_labels = new ArrayList<Label<LinkedTriaSurface.LinkedEdge>>(); 
				Iterator<String> it = cs._edge_labels.keySet().iterator();
				Label<LinkedTriaSurface.LinkedEdge> le_label;
				while (it.hasNext()){
					le_label = cs._edge_labels.get(it.next());

					if (le_label.contains(le)){
						le_labels.add(le_label);
					}
				}
				
				// Calculate new vertexes and update the edges
				// -------------------------------------------
				// Get the 2 faces from each edge
				LinkedTriaSurface.LinkedTria t1,t2;
				
				// Assumes _fp holds the two faces sharing the edge. t1 is the one whose
				// orientation agrees with a→b, so the new faces below keep the mesh's winding.
				if (le.compare_orientation(le._fp.getFirst())){
					t1 = le._fp.getFirst();
					t2 = le._fp.getLast();
				}else{
					t1 = le._fp.getLast();
					t2 = le._fp.getFirst();
				}
				
				// Get Vertexes of 2 trinangles, which are splitted
				LinkedTriaSurface.LinkedVert lva = le._a;
				LinkedTriaSurface.LinkedVert lvb = le._b;
				LinkedTriaSurface.LinkedVert lvt1 = getThirdVert(t1, le);
				LinkedTriaSurface.LinkedVert lvt2 = getThirdVert(t2, le);
				
				// Calculate the middlepoint of the edge
				Point3d pm = new Point3d(lvb._p);
				pm.sub(lva._p);
				pm.scale(0.5);
				pm.add(lva._p);
				
				// Collect the labels of both triangles
				ArrayList<Label<LinkedTriaSurface.LinkedTria>> t1_labels = new ArrayList<Label<LinkedTriaSurface.LinkedTria>>(); 
				ArrayList<Label<LinkedTriaSurface.LinkedTria>> t2_labels = new ArrayList<Label<LinkedTriaSurface.LinkedTria>>();
				it = cs._tria_labels.keySet().iterator();
				Label<LinkedTriaSurface.LinkedTria> label;
				while (it.hasNext()){
					label = cs._tria_labels.get(it.next());
					if (label.contains(t1)){
						t1_labels.add(label);
					}
					if (label.contains(t2)){
						t2_labels.add(label);
					}
				}

				// Create a new, center Vertex
				LinkedTriaSurface.LinkedVert lvm = cs.add_vert(pm);

				// Create the new Triangles
				LinkedTriaSurface.LinkedTria
					t1_new_1 =	cs.add_face(lva, lvm, lvt1),
					t1_new_2 = 	cs.add_face(lvm, lvb, lvt1),
					t2_new_1 = 	cs.add_face(lva, lvt2, lvm),
					t2_new_2 = 	cs.add_face(lvt2, lvb, lvm);

					
					
				// Delete the old triangles
				cs.del_face(t1);
				cs.del_face(t2);
				
				// Merge labels from t1/t2 into new t1/2
				for (Label<LinkedTriaSurface.LinkedTria> l:t1_labels){
					l.add_element(t1_new_1);
					l.add_element(t1_new_2);
				}
				
				for (Label<LinkedTriaSurface.LinkedTria> l:t2_labels){
					l.add_element(t2_new_1);
					l.add_element(t2_new_2);
				}
				
				if (!le_labels.isEmpty()){
					LinkedTriaSurface.LinkedEdge le_new_1=null, le_new_2= null;
					// Finds the edge of t1_new_1 joining lva and the midpoint by comparing
					// coordinates in either direction.
					if ( (t1_new_1._a._p.equals(lva._p) && t1_new_1._b._p.equals(lvm._p) ) || (t1_new_1._b._p.equals(lva._p) && t1_new_1._a._p.equals(lvm._p))){
						le_new_1 = t1_new_1._ab;
					}else if ( (t1_new_1._b._p.equals(lva._p) && t1_new_1._c._p.equals(lvm._p) ) || (t1_new_1._c._p.equals(lva._p) && t1_new_1._b._p.equals(lvm._p))){
						le_new_1 = t1_new_1._bc;
					}else if ( (t1_new_1._c._p.equals(lva._p) && t1_new_1._a._p.equals(lvm._p) ) || (t1_new_1._a._p.equals(lva._p) && t1_new_1._c._p.equals(lvm._p))){
						le_new_1 = t1_new_1._ca;
					}
					
					if ( (t1_new_2._a._p.equals(lvb._p) && t1_new_2._b._p.equals(lvm._p) ) || (t1_new_2._b._p.equals(lvb._p) && t1_new_2._a._p.equals(lvm._p))){
						le_new_2 = t1_new_2._ab;
					}else if ( (t1_new_2._b._p.equals(lvb._p) && t1_new_2._c._p.equals(lvm._p) ) || (t1_new_2._c._p.equals(lvb._p) && t1_new_2._b._p.equals(lvm._p))){
						le_new_2 = t1_new_2._bc;
					}else if ( (t1_new_2._c._p.equals(lvb._p) && t1_new_2._a._p.equals(lvm._p) ) || (t1_new_2._a._p.equals(lvb._p) && t1_new_2._c._p.equals(lvm._p))){
						le_new_2 = t1_new_2._ca;
					}
					
					for (Label<LinkedTriaSurface.LinkedEdge> ll:le_labels){
						ll.add_element(le_new_2);
						ll.add_element(le_new_1);
					}
				}
				
				// Queue the new edges that are still too long
				add_long_edge(t1_new_1._ab);
				add_long_edge(t1_new_1._bc);
				add_long_edge(t1_new_1._ca);

				add_long_edge(t1_new_2._ab);
				add_long_edge(t1_new_2._bc);
				add_long_edge(t1_new_2._ca);

				add_long_edge(t2_new_1._ab);
				add_long_edge(t2_new_1._bc);
				add_long_edge(t2_new_1._ca);

				add_long_edge(t2_new_2._ab);
				add_long_edge(t2_new_2._bc);
				add_long_edge(t2_new_2._ca);
				
				// Update ends
				cs.didEndTransformation(NAME, lvm);
			}
		}
		
		// startAdjuster and endAdjuster bracket the whole run; each split is bracketed separately.
		cs.endAdjuster(this);
	}

	private LinkedTriaSurface.LinkedVert getThirdVert(LinkedTriaSurface.LinkedTria t,	LinkedTriaSurface.LinkedEdge edge) {
		// Edges are compared by identity; the vertex not on the edge is returned.
		if (t._ab == edge){
			return t._c;
		}
		if (t._bc == edge){
			return t._a;
		}
		// TODO test if is t._ca == edge;
		return t._b;
	}
	
	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		
		final JTextField jtf_max_edge_length = new JTextField(Double.toString(this._max_length),3);
		jtf_max_edge_length.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_max_edge_length.getText().length() > 0){
					try{
						_max_length = Double.parseDouble(jtf_max_edge_length.getText());
					}catch (NumberFormatException e){
						jtf_max_edge_length.setText(Double.toString(_max_length));
					}
				}
				
			}
			
		});
		
		panel.add("jtf_max_edge_length",jtf_max_edge_length);
		
		StringBuffer html = new StringBuffer();
		html.append("<table>");
		
		html.append("<tr>");
		html.append("<td align='right'>::jtf_max_edge_length::</td>");
		html.append("<td align='left'>mm</td>");
		html.append("</tr>");
		html.append("</table>");
		
		panel.set_layout(html.toString());
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "max edge length";
	}

	@Override
	public String getName() {
		return "TooLongEdgeAdjuster";
	}

	@Override
	public String getLongDescription() {
		return "Splits too long edges by insert a new vertex in the middle";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public String saveToString() {
		HashMap<String, String> settings = new HashMap<String, String>();
		
		// First of all, add a version
		String version = "1";
		settings.put("version", version);
		
		
		// Add the treshold
		settings.put("max_length", Double.toString(this._max_length));
		
		if (this._fast){
			settings.put("fast", "true");
		}else{
			settings.put("fast", "false");
		}
		
		// Done
		return SettingsConverter.mapToString(settings);
	}
	
	@SuppressWarnings("unused")
	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		
		// Only version 1 (or no version) is accepted
		String version = settings.get("version");
		// A missing version counts as version 1. Any other version is logged and leaves all
		// settings unchanged.
		if (version == null || version.equalsIgnoreCase("1")){
			// Do noop
		}else{
			System.err.println("Failed to decode Settings from TooLongEdgeAdjuster: Wrong version, SettingsString: " + options);
			return;
		}
		
		String value = settings.get("max_length");
		if (value != null){
			this._max_length = Double.parseDouble(value);
		}
		
		String fast_str = settings.get("fast");
		if (fast_str != null){
			// Any value other than "true" (any case) sets fast to false; a missing key leaves it
			// unchanged.
			if ("true".equalsIgnoreCase(fast_str)){
				this._fast = true;
			}else{
				this._fast = false;
			}
		}
		
	}


}
