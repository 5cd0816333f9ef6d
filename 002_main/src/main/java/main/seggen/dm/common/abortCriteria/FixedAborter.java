/*
 * Decides when a deformable-model run should stop by counting the surface's vertices that carry
 * the "internal.fixed" vertex label and comparing that fraction with rate. check_abort reads only
 * rate and the label. The other settings (min_movement, start_after_step, history_length,
 * fix_outside) are handed on through getFixedParameter. All five values can be edited in the Swing
 * panel and round-trip through saveToString and initFromString as version-1 key/value settings.
 * The label is looked up on the first check_abort call and cached in vert_label for later calls.
 */
package main.seggen.dm.common.abortCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.GMPanel;

import main.seggen.dm.IAbortCriterion;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.userdata.FixedParameter;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

public class FixedAborter implements IAbortCriterion {
	/**
	 * Threshold compared with fixed/total vertices; with the default 0.995 and 1000 vertices, 995
	 * fixed vertices are enough to abort.
	 */
	private double rate;
	private double min_movement;
	private int start_after_step;
	private int history_length;
	private boolean fix_outside;
	/**
	 * Filled lazily by check_abort from the surface's vertex label map and reused afterwards.
	 */
	Label<LinkedTriaSurface.LinkedVert> vert_label;
	
	/**
	 * fix_outside always starts false here; it can only be changed later through the checkbox or
	 * initFromString.
	 */
	public FixedAborter(double rate, double min_movement, int start_after_step, int history_length){
		this.rate = rate;
		this.min_movement = min_movement;
		this.start_after_step = start_after_step;
		this.history_length = history_length;
		fix_outside = false;
	}
	
	/**
	 * Defaults used when the criterion is created without arguments, e.g. before initFromString
	 * overrides some of them.
	 */
	public FixedAborter(){
		rate = 0.9950d;
		history_length = 5;
		min_movement = 0.001d;
		start_after_step = 100;
		fix_outside = false;
	}
	@Override
	public boolean check_abort(DMSurface surface, int step) {
		// Only the first call consults surface._vert_labels; later calls keep using the cached
		// label without looking it up again.
		if(vert_label == null){
			vert_label = surface._vert_labels.get("internal.fixed");
		}
		int fixed = 0;
		// Each vertex in the surface list is tested for membership in the fixed label, so the cost
		// grows with the vertex count on every step.
		for(LinkedTriaSurface.LinkedVert lv : surface._vlist){
			if(vert_label.contains(lv))
				++fixed;
		}
		// Casting both counts to double gives a fractional ratio: 996 of 1000 gives 0.996 >= 0.995
		// and aborts, while 994 gives 0.994 and continues. The step argument plays no part in the
		// decision.
		if(((double)fixed/(double)surface._vlist.size()) >= rate)
			return true;
		return false;
	}

	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		JTextField jtf_rate = new JTextField(Double.toString(rate), 3);
		// Fires when Enter is pressed in the field; empty text is ignored, and unparsable text is
		// replaced by the value currently held.
		jtf_rate.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_rate.getText().length()>0)
					try {
						FixedAborter.this.rate = Double.parseDouble(jtf_rate.getText());
					} catch (NumberFormatException e) {
						jtf_rate.setText(Double.toString(FixedAborter.this.rate));
					}
			}
		});
		JTextField jtf_min_movement = new JTextField(Double.toString(min_movement), 3);
		jtf_min_movement.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_min_movement.getText().length()>0)
					try {
						FixedAborter.this.min_movement = Double.parseDouble(jtf_min_movement.getText());
					} catch (NumberFormatException e) {
						jtf_min_movement.setText(Double.toString(FixedAborter.this.min_movement));
					}
			}
		});
		JTextField jtf_start_after_step = new JTextField(Integer.toString(start_after_step), 3);
		jtf_start_after_step.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_start_after_step.getText().length()>0)
					try {
						FixedAborter.this.start_after_step = Integer.parseInt(jtf_start_after_step.getText());
					} catch (NumberFormatException e) {
						jtf_start_after_step.setText(Integer.toString(FixedAborter.this.start_after_step));
					}
			}
		});
		JTextField jtf_history_length = new JTextField(Integer.toString(history_length), 3);
		jtf_history_length.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_history_length.getText().length()>0)
					try {
						FixedAborter.this.history_length = Integer.parseInt(jtf_history_length.getText());
					} catch (NumberFormatException e) {
						jtf_history_length.setText(Integer.toString(FixedAborter.this.history_length));
					}
			}
		});
		// Unlike the text fields, the checkbox writes fix_outside on every toggle, without waiting
		// for Enter.
		final JCheckBox jcb_fix_outside = new JCheckBox("fix outside", fix_outside);
		jcb_fix_outside.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				FixedAborter.this.fix_outside = jcb_fix_outside.isSelected();
				
			}
		});
		
		
		// Each key must match a ::name:: placeholder in the layout string below, or that component
		// is not placed.
		panel.add("jtf_rate", jtf_rate);
		panel.add("jtf_min_movement", jtf_min_movement);
		panel.add("jtf_start_after_step", jtf_start_after_step);
		panel.add("jtf_history_length", jtf_history_length);
		panel.add("jcb_fix_outside", jcb_fix_outside);


		panel.set_layout("<table><tr><td>rate:</td><td>::jtf_rate::</td></tr><tr><td>min movement:</td><td>::jtf_min_movement::</td></tr><tr><td>start after step:</td><td>::jtf_start_after_step::</td></tr><tr><td>history length:</td><td>::jtf_history_length::</td></tr><tr><td>check outside:</td><td>::jcb_fix_outside::</td></tr></table>");
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "fixation quota";
	}

	@Override
	public String getName() {
		return "FixedAborter";
	}

	@Override
	public String getLongDescription() {
		return "Aborts if configurable number of vertices is marked as fixed";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		
		// A missing version key is accepted as current; any version other than "1" returns before
		// any field is changed.
		if(settings.get("version") != null && ! settings.get("version").equalsIgnoreCase("1")){
			System.err.println("Failed to decode Settings from FixedAborter: Wrong version, SettingsString: " + options);
			return;
		}
		String ml;
		// Absent keys keep the current value; a malformed number makes parseDouble or parseInt
		// throw, and fields parsed before it stay updated.
		ml = settings.get("rate");
		if(ml != null){
			this.rate = Double.parseDouble(ml);
		}
		ml = settings.get("min_movement");
		if(ml != null){
			this.min_movement = Double.parseDouble(ml);
		}
		ml = settings.get("start_after_step");
		if(ml != null){
			this.start_after_step = Integer.parseInt(ml);
		}
		ml = settings.get("history_length");
		if(ml != null){
			this.history_length = Integer.parseInt(ml);
		}
		
		String fix_outside_str;
		fix_outside_str = settings.get("fix_outside");
		if(fix_outside_str != null){
			// Any present value other than "true", ignoring case, sets the flag to false.
			if("true".equalsIgnoreCase(fix_outside_str)){
				fix_outside = true;
			}else{
				fix_outside = false;
			}
		}
		
	}

	@Override
	public String saveToString() {
		// Every field is written with version "1", so initFromString can restore the full state.
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("version","1");
		settings.put("rate",Double.toString(rate));
		settings.put("min_movement",Double.toString(min_movement));
		settings.put("start_after_step",Integer.toString(start_after_step));
		settings.put("history_length",Integer.toString(history_length));
		if(fix_outside){
			settings.put("fix_outside", "true");
		}else{
			settings.put("fix_outside", "false");
		}
		return SettingsConverter.mapToString(settings);
	}

	/**
	 * Passes the movement settings on under other names: start_after_step becomes
	 * min_movement_start_after_step and history_length becomes min_movement_steps.
	 */
	public FixedParameter getFixedParameter() {
		 FixedParameter fp = new FixedParameter();
		 
		 fp.min_movement = min_movement;
		 fp.min_movement_start_after_step = start_after_step;
		 fp.min_movement_steps = history_length;
		 fp.fix_outside = fix_outside;
		 
		return fp;
	}

}
