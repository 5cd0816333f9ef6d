/*
 * Refines a nonrigid grid transformation of the atlas by repeated gradient steps, for the
 * configured number of iterations. In each iteration, every grid point gets a
 * PartialDerativeComputer with its own copy of the transform. All of these run on this instance's
 * pool, and their results are gathered into a GradientGrid. mue times each gradient is then added
 * to the matching point from get_grid_point, and the transform is passed to the atlas.
 */
package main.seggen.atlas.optimization;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import main.YaDiV;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;

import misc.transform.NonrigidTransformation;
import misc.transform.Transformation;

import settings.Settings;

import threads.YThread;

public final class NonRigidOptimization extends YThread
{
	private final Atlas _atlas;
	private final NonrigidTransformation _transform;	

	protected static ExecutorService ex = null;
	private final ExecutorService _pool;

	public NonRigidOptimization(Atlas atlas, Transformation beforeTrans, boolean monitor)
	{
		super(monitor, true);
		// Each construction replaces the static ex with a new pool sized by the thread-count
		// option; _pool keeps this instance's own pool, which my_run shuts down at the end.
		ex = Executors.newFixedThreadPool(Settings.get_int_option(SegGenAtlas.class, SegGenAtlas.OPT_THREAD_COUNT).intValue());
		_pool = ex;

		_atlas = atlas;

		// A nonrigid start transform is copied; any other is wrapped in a new 5 by 5 by 5 grid
		// over the voxel cube's dimensions.
		if (beforeTrans instanceof NonrigidTransformation)	_transform = new NonrigidTransformation( (NonrigidTransformation) beforeTrans);
		else _transform = new NonrigidTransformation(_atlas.get_voxel_cube().get_dim_x(), _atlas.get_voxel_cube().get_dim_y(), _atlas.get_voxel_cube().get_dim_z(),
				5, 5, 5, beforeTrans);
	}

	@Override
	public void my_run()
	{
		float mue = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_MUE).floatValue();
		
		Point3i dim = _transform.get_grid_dim();

		int loopCount = 0;
		while (!_stop_soon && loopCount < Settings.get_int_option(SegGenAtlas.class, SegGenAtlas.OPT_ITERATION_COUNT).intValue())
		{	
			loopCount++;

			set_progress_attributes("Non-Rigid Optimization ...", 0, dim.x * dim.y * dim.z, 0);

			//========================================================CREATE THREADS FOR COMPUTER GRADIENT TERM
			LinkedList <PartialDerativeComputer> list = new LinkedList<PartialDerativeComputer>();		

			for (int z = 0; z < dim.z; z++)
				for (int y = 0; y < dim.y; y++)
					for (int x = 0; x < dim.x; x++)
					{							
						// Each task works on its own copy of the transform rather than the shared
						// _transform.
						NonrigidTransformation trans = new NonrigidTransformation(_transform);			

						list.add(new PartialDerativeComputer(_atlas, trans, x, y, z, this));
					}

			//==================================================================EXECUTE
			GradientGrid gradient = new GradientGrid(dim);

			//RUN THREADS!
			try
			{
				List <Future<PDCResult>> mapParts = _pool.invokeAll(list);

				for (Future<PDCResult> f : mapParts)
				{
					PDCResult result = f.get();
					gradient.set_gradient(result._x, result._y, result._z, result._gradient);
				}
			}
			catch (Exception ex)
			{
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "ERROR WITH TREADS WHILE OPTIMIZING NONRIGID TRANSFORMATION: " + ex);
				// When a task fails, the loop stops before moving the grid, so this round leaves
				// the transform unchanged.
				break;
			}						

			//=============================================================MOVE GRID
			for (int z = 0; (z < dim.z) && (!_stop_soon); z++)
				for (int y = 0; y < dim.y; y++)
					for (int x = 0; x < dim.x; x++)
					{	
						Point3f newGridPoint = _transform.get_grid_point(x,y,z);
						Vector3f partialGradient = gradient.get_gradient(x, y, z);

						newGridPoint.x += mue*partialGradient.x;
						newGridPoint.y += mue*partialGradient.y;
						newGridPoint.z += mue*partialGradient.z;
					}

			if (!_stop_soon)
				_atlas.set_trans(_transform);

		}
		_pool.shutdown();
	}
}
