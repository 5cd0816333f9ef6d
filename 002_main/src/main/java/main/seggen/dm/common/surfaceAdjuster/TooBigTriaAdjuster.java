/*
 * Splits every face of a DMSurface whose calc_area() exceeds _threshold: it adds a vertex at the
 * face's centroid and replaces the face with three triangles that share that vertex. adjust_mesh
 * walks cs._flist and wraps each split in willBeginTransformation/didEndTransformation, tagged
 * with NAME. The threshold comes from a constructor, the config field or the "max_area" key of
 * initFromString, and saveToString writes it back under that key.
 */
package main.seggen.dm.common.surfaceAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class TooBigTriaAdjuster implements ISurfaceAdjuster{
	
	public static final String NAME = "adjuster.toobigtria";
	
	// Maximum allowed area of Faces
	private double _threshold = 20.0;
	
	/**
	 * The threshold is compared against calc_area(); the config GUI labels it in mm².
	 */
	public TooBigTriaAdjuster(double threshold){
		this._threshold = threshold;
	}
	
	public TooBigTriaAdjuster(){
		this._threshold = 20.0;
	}
	
	@Override
	public void adjust_mesh(DMSurface cs){
		Iterator<LinkedTriaSurface.LinkedTria> lti = cs._flist.iterator();
		while (lti.hasNext()){
			LinkedTriaSurface.LinkedTria lt = lti.next();
			// The comparison is strict, so a face whose area equals the threshold is kept.
			if (lt.calc_area() > this._threshold){
				cs.willBeginTransformation(NAME, lt);

				// Vert in center of triangle
				Point3d p_center = new Point3d();
				// The centroid is the mean of the three corners: (0,0,0), (3,0,0) and (0,3,0) give
				// (1,1,0).
				p_center.add(lt._a._p);
				p_center.add(lt._b._p);
				p_center.add(lt._c._p);
				p_center.scale(1.0/3.0);

				// Add new Vertex to cs
				LinkedTriaSurface.LinkedVert center = cs.add_vert(p_center);
				
				// Delete old face
				cs.del_face(lt);

				// Create new triangles
				cs.add_face(lt._a, lt._b, center);
				// Each new face keeps one original side in corner order a→b, b→c, c→a and ends
				// with the center, following the old face's corner order.
				cs.add_face(lt._b, lt._c, center);
				cs.add_face(lt._c, lt._a, center);

				// The end call receives the new center vertex, while the begin call received the
				// split face.
				cs.didEndTransformation(NAME, center);
			}
		}
	}
	
	
	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		
		final JTextField jtf_max_tria_area = new JTextField(Double.toString(this._threshold),3);
		jtf_max_tria_area.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Empty text is ignored; text that does not parse is replaced by the current
				// threshold.
				if (jtf_max_tria_area.getText().length() > 0){
					try{
						_threshold = Double.parseDouble(jtf_max_tria_area.getText());
					}catch (NumberFormatException e){
						jtf_max_tria_area.setText(Double.toString(_threshold));
					}
				}
				
			}
			
		});
		
		panel.add("jtf_max_tria_area",jtf_max_tria_area);
		
		StringBuffer html = new StringBuffer();
		html.append("<table>");
		
		html.append("<tr>");
		html.append("<td align='right'>::jtf_max_tria_area::</td>");
		html.append("<td align='left'>mm\u00b2</td>");
		html.append("</tr>");
		html.append("</table>");
		
		panel.set_layout(html.toString());
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "max triangle area";
	}

	@Override
	public String getName() {
		return "TooBigTriaAdjuster";
	}

	@Override
	public String getLongDescription() {
		return "Splits  up too big triangles into three new ones";
	}

	@Override
	public String getHTMLHelp() {
		return null;
	}

	@Override
	public String saveToString() {
		HashMap<String, String> settings = new HashMap<String, String>();
		
		// First of all, add a version
		String version = "1";
		settings.put("version", version);
		
		// Add the treshold
		settings.put("max_area", Double.toString(this._threshold));
		
		// Done
		return SettingsConverter.mapToString(settings);
	}
	
	
	@SuppressWarnings("unused")
	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		
		// Only version 1 (or no version) is accepted
		String version = settings.get("version");
		// A missing version or version "1" is accepted; any other version prints an error and
		// leaves the threshold unchanged.
		if (version == null || version.equalsIgnoreCase("1")){
			// Do noop
		}else{
			System.err.println("Failed to decode Settings from TooBigTriaAdjuster: Wrong version, SettingsString: " + options);
			return;
		}
		
		String value = settings.get("max_area");
		if (value != null){
			// Without a "max_area" key the current threshold is kept; a malformed number throws
			// NumberFormatException.
			this._threshold = Double.parseDouble(value);
		}
		
	}

}
