package main.seggen.dm.common.notifications;

import javax.swing.JPanel;
import javax.vecmath.Vector3d;

import main.seggen.dm.INotification;
import main.seggen.dm.surface.DMSurface;

import threads.RSThread;

/**
 * Drives the running thread's progress bar, advancing one unit per finished step.
 */
public class YaDiVProgressBar implements INotification{
	private RSThread thread;
	private int max_steps;
	private String name;
	
	/**
	 * @param thread the thread the DeformableModel is running in
	 * @param max_steps the maximum number of steps, as set for the DeformableModel
	 * @param name the caption for the progress bar
	 */
	public YaDiVProgressBar(RSThread thread, int max_steps, String name){
		this.thread = thread;
		this.max_steps = max_steps;
		this.name = name;
	}
	
	@Override
	public void will_start(DMSurface cs) {
		// Sets the bar's range to 0..max_steps and starts it at 0.
		thread.set_progress_attributes(name, 0, max_steps, 0);
	}

	@Override
	public void begin_step(DMSurface cs, int step) {
		
	}

	@Override
	public void end_step(DMSurface cs, int step) {
		// Called once per finished step, so after n steps the bar shows n.
		thread.inc_progress_value(1);
	}

	@Override
	public void calculated_forces(DMSurface cs, int step,
			Vector3d[] vert_forces, Vector3d[] edge_forces,
			Vector3d[] tria_forces, Vector3d[] combined_forces) {
	}

	@Override
	public void did_end(DMSurface cs, int step) {
		// Fills the bar completely even when the run ends before max_steps, for example through an
		// abort criterion.
		thread.set_progress_val(max_steps);
	}

	@Override
	public JPanel getConfigGUI() {
		return new JPanel();
	}

	@Override
	public String getConfigGUITitle() {
		return "YaDiV progress bar";
	}

	@Override
	public String getName() {
		return "YaDiV progress bar";
	}

	@Override
	public String getLongDescription() {
		return "Uses the YaDiV thread progress bar to display progress";
		
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		//this plugin can't be configured
	}

	@Override
	public String saveToString() {
		return "";
	}

}
