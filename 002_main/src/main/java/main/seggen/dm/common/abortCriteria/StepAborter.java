package main.seggen.dm.common.abortCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.GMPanel;

import main.seggen.dm.IAbortCriterion;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

/**
 * Abort criterion that stops the run after a maximum number of steps, counted from the initial
 * step (the step a resumed run starts at).
 */
public class StepAborter implements IAbortCriterion {
	private int max_step;
	private int initial_step;

	public StepAborter(){
		max_step = 100;
		initial_step = 0;
	}

	public StepAborter(int max_step){
		this.max_step = max_step;
		initial_step = 0;
	}

	public int getMaxStep(){
		return max_step;
	}

	public void setInitialStep(int step){
		initial_step = step;
	}

	@Override
	public boolean check_abort(DMSurface surface, int step) {
		// step is the number of the next step, so with initial step 0 and max 10 the run ends
		// after ten steps.
		return step - initial_step >= max_step;
	}

	/**
	 * The value is applied on Enter; text that does not parse puts the current value back.
	 */
	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		final JTextField jtf_max_step = new JTextField(Integer.toString(max_step), 4);
		jtf_max_step.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(jtf_max_step.getText().length()>0)
					try {
						StepAborter.this.max_step = Integer.parseInt(jtf_max_step.getText());
					} catch (NumberFormatException e) {
						jtf_max_step.setText(Integer.toString(StepAborter.this.max_step));
					}
			}
		});
		panel.add("jtf_max_step", jtf_max_step);
		panel.set_layout("<table><tr><td>max steps:</td><td>::jtf_max_step::</td></tr></table>");
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "maximum number of steps";
	}

	@Override
	public String getName() {
		return "StepAborter";
	}

	@Override
	public String getLongDescription() {
		return "Aborts after a configurable number of steps";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	/**
	 * Same version rule as the other components; a missing key keeps the current value.
	 */
	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);

		if(settings.get("version") != null && ! settings.get("version").equalsIgnoreCase("1")){
			System.err.println("Failed to decode Settings from StepAborter: Wrong version, SettingsString: " + options);
			return;
		}
		String ml = settings.get("max_step");
		if(ml != null){
			this.max_step = Integer.parseInt(ml);
		}
	}

	@Override
	public String saveToString() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("version","1");
		settings.put("max_step",Integer.toString(max_step));
		return SettingsConverter.mapToString(settings);
	}
}
