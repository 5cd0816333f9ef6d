/*
 * Logs each step's duration through YaDiV.report. begin_step logs the step and starts a fresh
 * stopwatch, and end_step stops it and logs the time. begin_step must run before end_step, since
 * sw is created there. There are no settings.
 */
package main.seggen.dm.common.notifications;

import javax.swing.JPanel;
import javax.vecmath.Vector3d;

import main.YaDiV;
import main.seggen.dm.INotification;
import main.seggen.dm.surface.DMSurface;

import misc.StopWatch;

public class StepTimeMeasurer implements INotification {
	private StopWatch sw;

	@Override
	public void will_start(DMSurface cs) {
	}

	@Override
	public void begin_step(DMSurface cs, int step) {
		// step+1 makes the numbering start at one: step 0 is logged as "Step 1".
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "("+cs._name+") "
		             			+"begin: Step "+(step+1));
		// A new stopwatch each step means no reset is needed between steps.
		sw = new StopWatch();
		sw.start();
	}

	@Override
	public void end_step(DMSurface cs, int step) {
		sw.stop();
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "("+cs._name+") "
     			+"end:   Step "+(step+1)+" took "+sw);
	}

	@Override
	public void calculated_forces(DMSurface cs, int step, Vector3d[] vert_forces,
			Vector3d[] edge_forces, Vector3d[] tria_forces,
			Vector3d[] combined_forces) {
		
	}

	@Override
	public void did_end(DMSurface cs, int step) {
	}

	@Override
	public JPanel getConfigGUI() {
		return new JPanel();
	}

	@Override
	public String getConfigGUITitle() {
		return "step time measurement";
	}

	@Override
	public String getName() {
		return "Step time measurer";
	}

	@Override
	public String getLongDescription() {
		return "Logs the time needed for each step to the console";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
	}

	@Override
	public String saveToString() {
		return "";
	}

}
