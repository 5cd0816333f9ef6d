package main.seggen.dm.common.abortCriteria;

import javax.swing.JPanel;

import main.seggen.dm.IAbortCriterion;
import main.seggen.dm.surface.DMSurface;

import threads.RSThread;

/**
 * Abort criterion that stops the run once its thread was asked to stop (e.g. by the stop button
 * of the thread's progress bar). Added for each run and removed afterwards.
 */
public class YaDiVThreadAborter implements IAbortCriterion {
	private RSThread thread;

	/**
	 * @param thread the thread the DeformableModel is running in
	 */
	public YaDiVThreadAborter(RSThread thread){
		this.thread = thread;
	}

	@Override
	public boolean check_abort(DMSurface surface, int step) {
		return thread.will_stop();
	}

	@Override
	public JPanel getConfigGUI() {
		return new JPanel();
	}

	@Override
	public String getConfigGUITitle() {
		return "thread stop";
	}

	@Override
	public String getName() {
		return "YaDiV thread aborter";
	}

	@Override
	public String getLongDescription() {
		return "Aborts when the thread running the model is stopped";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		//this component can't be configured
	}

	@Override
	public String saveToString() {
		return "";
	}
}
