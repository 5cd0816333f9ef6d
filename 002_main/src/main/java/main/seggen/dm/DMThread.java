/*
 * Runs a deformable model's iteration loop on this segmenting thread unless a stop was already
 * requested, then detaches the model's thread-bound aborters and progress bars, including after a
 * failure.
 */
package main.seggen.dm;

import main.Segment;

import threads.SegmentingThread;

public class DMThread extends SegmentingThread {
	private DeformableModel dm;

	public DMThread(Segment seg, boolean monitor,
			boolean stoppable, DeformableModel dm) {
		super(seg, monitor);
		this.dm = dm;
	}

	public void my_run() {
		try {
			if (_stop_soon) return;
			dm.calc();
			dm.removeThreadReferences();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			dm.removeThreadReferences();
		}
	}
}
