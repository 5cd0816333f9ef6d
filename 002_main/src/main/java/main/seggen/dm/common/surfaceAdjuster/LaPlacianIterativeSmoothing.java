/*
 * Smooths a triangle surface by moving each vertex part of the way toward the mean of its
 * neighbours, one coordinate axis at a time. adjust_mesh reads the voxel spacing from the image
 * stack returned by MasterControl.get_is() and gives each axis a number of passes that grows with
 * that axis's spacing. Within a pass, every vertex offset is computed before any vertex moves. The
 * three public fields are shared by the GUI listeners, initFromString and saveToString, so changes
 * made through any of them apply to the next adjust_mesh call.
 */
package main.seggen.dm.common.surfaceAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSHelper;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class LaPlacianIterativeSmoothing implements ISurfaceAdjuster{ 

	// Default values
	public int smooth_cycles = 3;		// How many time to call the smoothing on the surface.
	/**
	 * Passed to DMSHelper.getAllUpToNHopsAwayIndices to pick the vertices that form each vertex's
	 * neighbourhood.
	 */
	public int radius = 1;			// Neighbour-Radius (In hops)
	/**
	 * Fraction of the offset toward the neighbour mean applied per pass: 0.3 moves a vertex 30% of
	 * the way on the axis being smoothed.
	 */
	public double scale = 0.3;		// Surface dependent value, (heart: 0.3)
	
	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		
		// Each field commits its value only when Enter fires its action listener; empty text is
		// ignored, and text that fails to parse is replaced by the current value.
		final JTextField jtf_smoothing_strength = new JTextField(Double.toString(this.scale),3);
		jtf_smoothing_strength.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_smoothing_strength.getText().length() > 0){
					try{
						scale = Double.parseDouble(jtf_smoothing_strength.getText());
					}catch (NumberFormatException e){
						jtf_smoothing_strength.setText(Double.toString(scale));
					}
				}
			}
			
		});
		
		final JTextField jtf_smoothing_radius = new JTextField(Integer.toString(this.radius),3);
		jtf_smoothing_radius.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_smoothing_radius.getText().length() > 0){
					try{
						radius = Integer.parseInt(jtf_smoothing_radius.getText());
					}catch (NumberFormatException e){
						jtf_smoothing_radius.setText(Integer.toString(radius));
					}
				}
			}
			
		});
		
		final JTextField jtf_smooth_cycles = new JTextField(Integer.toString(this.smooth_cycles),3);
		jtf_smooth_cycles.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (jtf_smooth_cycles.getText().length() > 0){
					try{
						smooth_cycles = Integer.parseInt(jtf_smooth_cycles.getText());
					}catch (NumberFormatException e){
						jtf_smooth_cycles.setText(Integer.toString(smooth_cycles));
					}
				}
			}
			
		});
		
		panel.add("jtf_smoothing_radius", jtf_smoothing_radius);
		panel.add("jtf_smoothing_strength", jtf_smoothing_strength);
		panel.add("jtf_smooth_cycles", jtf_smooth_cycles);
		
		StringBuffer sb = new StringBuffer();
		sb.append("<table>");
		
		
		sb.append("<tr>");
		sb.append("<td anchor='east'>strength:</td>");
		sb.append("<td>::jtf_smoothing_strength::</td>");
		sb.append("</tr>");
		
		sb.append("<tr>");
		sb.append("<td anchor='east'>radius:</td>");
		sb.append("<td>::jtf_smoothing_radius::</td>");
		sb.append("</tr>");
		
		sb.append("<tr>");
		sb.append("<td anchor='east'>cycles:</td>");
		sb.append("<td>::jtf_smooth_cycles::</td>");
		sb.append("</tr>");
		
		sb.append("</table>");
		// Each ::key:: cell refers to a component added to the panel above under the same key, so
		// the strings must match.
		panel.set_layout(sb.toString());
		
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "IterativeLaPlacian";
	}

	@Override
	public String getName() {
		return "Iterative LaPlacian Smoothing";
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getHTMLHelp() {
		return "fill me";
	}

	@SuppressWarnings("unused")
	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		
		// A missing version or version "1" is accepted; any other version prints an error and
		// returns with every field unchanged.
		String version = settings.get("version");
		if (version == null || version.equalsIgnoreCase("1")){
			// Do noop
		}else{
			System.err.println("Failed to decode Settings from LaPlaceShapePreservation: Wrong version, SettingsString: " + options);
			return;
		}
		
		String value = settings.get("scale");
		if (value != null){
			// A key that is absent keeps the current value; a malformed number throws
			// NumberFormatException after any earlier keys were already applied.
			this.scale = Double.parseDouble(value);
		}
		
		value = settings.get("radius");
		if (value != null){
			this.radius = Integer.parseInt(value);
		}
		
		value = settings.get("smooth_cycles");
		if (value != null){
			this.smooth_cycles = Integer.parseInt(value);
		}
	}

	@Override
	public String saveToString() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("version", "1");
		settings.put("scale", Double.toString(this.scale));
		settings.put("radius", Integer.toString(this.radius));
		settings.put("smooth_cycles", Integer.toString(this.smooth_cycles));
		// Writes the same keys initFromString reads, so a saved string restores all three fields.
		return SettingsConverter.mapToString(settings);
	}

	@Override
	@SuppressWarnings("unused")
	public void adjust_mesh(DMSurface cs) {
		// Improve the surface

		// Calculate the min spacing
		ImageStack is = MasterControl.get_is();
		double x_spacing = is.get_spacing_x();
		double y_spacing = is.get_spacing_y();
		double z_spacing = is.get_spacing_z();
		
		// The smallest spacing is the divisor, so the finest axis gets exactly smooth_cycles
		// passes and coarser axes get more; 3 cycles with spacings 1.0, 1.0, 2.5 give 3, 3 and
		// round(7.5)=8 passes.
		double min_spacing = Math.min(Math.min(x_spacing, y_spacing), z_spacing);
		
		// Calculate smooth cycles acording to the spacing of each direction
		int smooth_xmax = (int)Math.round(smooth_cycles * x_spacing / min_spacing);
		int smooth_ymax = (int)Math.round(smooth_cycles * y_spacing / min_spacing);
		int smooth_zmax = (int)Math.round(smooth_cycles * z_spacing / min_spacing);
		
		// Sized once to the vertex count; slots are matched to vertices by iteration order, so
		// both loops of a pass must walk _vlist in the same order with the same size.
		Vector3d [] temp = new Vector3d[cs._vlist.size()];
		
		// All offsets are stored before any are applied, so moving one vertex does not change its
		// neighbours' offsets within the same pass.
		for (int smooth_steps = 0; smooth_steps < smooth_xmax; smooth_steps++){
			Iterator<LinkedTriaSurface.LinkedVert> lvi = cs._vlist.iterator();
			int idx =0;
			while (lvi.hasNext()){
				LinkedTriaSurface.LinkedVert lv = lvi.next(); 
				Vector3d change = getLaPlacianSmoothingForVert(lv,radius);
				// Only the x component survives, so the x passes move vertices along x alone.
				change.y = 0;
				change.z = 0;
				
				temp[idx++] = change;
			}
			
			// Update vertices
			lvi = cs._vlist.iterator();
			idx =0;
			while (lvi.hasNext()){
				// Only x is scaled because y and z are already zero; a neighbour mean 2.0 away in
				// x moves the vertex 0.6 with scale 0.3.
				temp[idx].x*=scale;
				lvi.next().add(temp[idx++]);
			}
		}
		
		// The y passes start from the positions left by all the x passes.
		for (int smooth_steps = 0; smooth_steps < smooth_ymax; smooth_steps++){
			Iterator<LinkedTriaSurface.LinkedVert> lvi = cs._vlist.iterator();
			int idx =0;
			while (lvi.hasNext()){
				LinkedTriaSurface.LinkedVert lv = lvi.next(); 
				Vector3d change = getLaPlacianSmoothingForVert(lv,radius);
				change.x = 0;
				change.z = 0;
				temp[idx++] = change;
			}
			
			// update vertices
			lvi = cs._vlist.iterator();
			idx =0;
			while (lvi.hasNext()){
				temp[idx].y*=scale;
				lvi.next().add(temp[idx++]);
			}
		}
		
		// The z passes run last, on the positions produced by the x and y passes.
		for (int smooth_steps = 0; smooth_steps < smooth_zmax; smooth_steps++){
			Iterator<LinkedTriaSurface.LinkedVert> lvi = cs._vlist.iterator();
			int idx =0;
			while (lvi.hasNext()){
				LinkedTriaSurface.LinkedVert lv = lvi.next(); 
				Vector3d change = getLaPlacianSmoothingForVert(lv,radius);
				change.x = 0;
				change.y = 0;
				temp[idx++] = change;
			}
			
			// update vertices
			lvi = cs._vlist.iterator();
			idx =0;
			while (lvi.hasNext()){
				temp[idx].z*=scale;
				lvi.next().add(temp[idx++]);
			}
		}
		
	}
	
	
	/**
	 * Returns the mean of (neighbour minus vertex) over the returned vertices, which is the vector
	 * from the vertex to their centroid; with the vertex at the origin and neighbours (2,0,0) and
	 * (0,2,0), the result is (1,1,0).
	 */
	private Vector3d getLaPlacianSmoothingForVert(LinkedTriaSurface.LinkedVert lv, int radius) {
		Vector3d cur_vertex = new Vector3d(lv._p);
		ArrayList<LinkedTriaSurface.LinkedVert> onehop = DMSHelper.getAllUpToNHopsAwayIndices(lv, radius);
		
		Vector3d resulting_vector = new Vector3d();

		for (LinkedTriaSurface.LinkedVert hoppVert : onehop){
			Point3d p2 = hoppVert._p;		
			Vector3d v2 = new Vector3d(p2.x,p2.y,p2.z);
			v2.sub(cur_vertex);
			
			resulting_vector.add(v2);
		}
		
		// An empty neighbourhood yields a zero vector, so that vertex stays put and no division by
		// zero occurs.
		if (onehop.size() > 0){
			resulting_vector.scale(1.0/onehop.size());
				
			return resulting_vector;
		}else{
			return new Vector3d(0,0,0);
		}
	}
	
	
}
