/*
 * Searches for an affine transform that raises the similarity NMIComputer reports for the atlas,
 * running as a YThread. my_run scores the start transform in _trans, then repeatedly takes the
 * best candidate from the subclass's compute_next while it beats the current best, copying the
 * best into _trans and onto the atlas. When no candidate improves, it calls halve_parameters, and
 * it repeats this until finished() is true or a stop is requested. Subclasses build candidates
 * around _trans and can run them on the static pool of eight threads that all instances share.
 */
package main.seggen.atlas.optimization;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.media.j3d.Transform3D;

import main.YaDiV;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.VoxelCubeJointHistogram;
import main.seggen.atlas.similarity.NMIComputer;
import main.seggen.atlas.similarity.SimilarityMeasure;

import misc.StopWatch;
import misc.transform.AffineTransformation;

import threads.YThread;

public abstract class AffineOptimization extends YThread
{
	private final static int THREADCOUNT = 8;
	protected Transform3D _trans = new Transform3D();

	//shared pool for the parallel similarity computations
	protected final static ExecutorService _ex = Executors.newFixedThreadPool(THREADCOUNT);

	protected Atlas _atlas;

	public AffineOptimization(boolean monitor)
	{
		super(monitor, true);
	}

	public AffineOptimization(boolean monitor, AffineTransformation trans)
	{
		super(monitor, true);
		_trans        = trans.getTrans();
	}

	@Override
	public void my_run() 
	{
		StopWatch sw = new StopWatch();
		sw.start();
		
		YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "Starting optimization process");

		SimilarityMeasure next_sim = new NMIComputer(_atlas, _trans);

		try {
			// If call throws, next_sim stays the unscored NMIComputer built above and the search
			// starts from it.
			next_sim = next_sim.call();
		} catch (Exception ex) {
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "AffineOptimization: " + ex);
		}

		SimilarityMeasure sim = next_sim;

		while (!_stop_soon && !finished())
		{			
			do {
				
				if (next_sim != null && next_sim.compute() > sim.compute())
				{
					sim = next_sim;
					_trans  = next_sim.get_transformation();
				}
				
				next_sim = this.compute_next();
				
				_atlas.set_trans(new AffineTransformation(new Transform3D(sim.get_transformation())));
				
				VoxelCubeJointHistogram.get_instance().build_histogram(sim.get_joint_entropy(), "" + sim.compute());

			} while ((!_stop_soon) && (next_sim != null) && (sim.compute() < next_sim.compute())); //continue while the next similarity is higher

			halve_parameters();
		}

		set_progress_val(get_progress_max());
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "Finished optimazion process, max similarity = " + sim.compute() + " in " + sw);

		VoxelCubeJointHistogram.get_instance().build_histogram(sim.get_joint_entropy(), "" + sim.compute());
	}	
	
	//========================================================================================================================	
	protected abstract void halve_parameters();
	protected abstract boolean finished();
	protected abstract SimilarityMeasure compute_next();
		
}
