/*
 * Produces a per-vertex force that pushes each vertex along its own normal, scaled by a constant
 * factor. The fixed flags, the step and the surface do not influence the result. The factor can be
 * edited in a small Swing panel and is saved and restored under the key "scale" with version "1".
 */
package main.seggen.dm.common.forces;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.seggen.dm.forces.IBulkVertForce;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class BulkGrowingForce implements IBulkVertForce{

	/**
	 * Multiplier for every normal; the default is 0.3, and a negative value points the force
	 * against the normal.
	 */
	private double _scale;
	
	public BulkGrowingForce(){
		_scale = 0.3;
	}
	
	public BulkGrowingForce(double scale){
		_scale = scale;
	}
	
	@Override
	public Vector3d[] getForce(DMSurface surface, LinkedTriaSurface.LinkedVert[] lv,
			Vector3d[] normal, boolean[] fixed, int step) {
		// The result is parallel to lv: entry i belongs to vertex lv[i], so normal must have at
		// least lv.length entries.
		Vector3d[] ret = new Vector3d[lv.length];
		for(int i=0;i<lv.length;++i){
			// Copying the normal means the scaling below does not change the caller's normal
			// vectors.
			ret[i] = new Vector3d(normal[i]);
			// For example, a unit normal (0,0,1) with scale 0.3 gives the force (0,0,0.3); the
			// force length is the scale times the normal's length.
			ret[i].scale(_scale);
		}
		return ret;
	}

	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		final JTextField jtf_growing_strength = new JTextField(Double.toString(_scale), 3);
		jtf_growing_strength.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Runs on Enter; empty input is ignored and invalid input restores the current
				// scale.
				if(jtf_growing_strength.getText().length()>0)
					try {
						BulkGrowingForce.this._scale = Double.parseDouble(jtf_growing_strength.getText());
					} catch (NumberFormatException e) {
						jtf_growing_strength.setText(Double.toString(BulkGrowingForce.this._scale));
					}
			}
		});

		panel.add("jtf_growing_strength", jtf_growing_strength);
		panel.set_layout("<table><tr><td anchor='east'>strength:</td><td>::jtf_growing_strength::</td></tr></table>");
		return panel;
	}

	@Override
	public String getName() {
		return "Growing force";
	}

	@Override
	public String getConfigGUITitle() {
		return "growing force";
	}

	@Override
	public String getLongDescription() {
		return "Constant force direct along the normals of each vertex";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		
		// A missing version is accepted; any other version leaves _scale unchanged.
		if(settings.get("version") != null && ! settings.get("version").equalsIgnoreCase("1")){
			System.err.println("Failed to decode Settings from BulkGrowingForce: Wrong version, SettingsString: " + options);
			return;
		}
		String ml;
		ml = settings.get("scale");
		if(ml != null){
			this._scale = Double.parseDouble(ml);
		}
		
	}

	@Override
	public String saveToString() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("version","1");
		settings.put("scale",Double.toString(_scale));

		return SettingsConverter.mapToString(settings);
	}

}
