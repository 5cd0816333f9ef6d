/*
 * Implements the affine search by trying fixed-size translation, scaling and rotation steps around
 * the current best transform and picking the neighbour with the highest similarity. compute_next
 * builds the step transforms with get_next_steps and composes each with _trans. It scores the
 * untried ones on the shared pool, records every score in looked_for and returns the best.
 * halve_parameters halves all three step sizes, and finished is true once each is below its
 * minimum from the settings. With monitoring on, init first does a dry run of the halving to size
 * the progress bar.
 */
package main.seggen.atlas.optimization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.MasterControl;
import main.YaDiV;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.similarity.NMIComputer;
import main.seggen.atlas.similarity.SimilarityMeasure;

import misc.transform.AffineTransformation;

import settings.Settings;
import settings.SettingsOwner;

public final class BestNeighbourOptimization extends AffineOptimization
{		
	/**
	 * Minimum step sizes; a family of candidates is only generated while its current step is above
	 * its minimum.
	 */
	private float _min_translation;
	private float _min_angle;
	private float _min_scale;

	/**
	 * Current step sizes, read from the maximum options and halved by halve_parameters; _angle is
	 * passed to rotX, rotY and rotZ and so is in radians.
	 */
	private float _translation;
	private float _angle;
	private float _scale_factor;

	/**
	 * Count of halvings so far, used as the progress value.
	 */
	private int _halving_steps;
	
	/**
	 * Transform3D compares matrix entries in equals and hashCode, so only a candidate with exactly
	 * the same matrix counts as already scored; nothing shown clears this map.
	 */
	private final HashMap<Transform3D, Float> looked_for = new HashMap<Transform3D, Float>(); //already saw, this value, dont recompute
	
	public BestNeighbourOptimization(Atlas atlas, SettingsOwner parent, boolean monitor)
	{
		super(monitor);
		_atlas = atlas;
		init(atlas);
	}		

	public BestNeighbourOptimization(Atlas atlas, SettingsOwner parent, boolean monitor, AffineTransformation trans)
	{
		super(monitor, trans);
		init(atlas);
	}

	private void init(Atlas atlas)
	{
		_atlas = atlas;
		set_progress_label("Optimizing similarity");
		// The dry run halves until finished to count the steps, e.g. translation 8 with minimum 1
		// needs four halvings (8, 4, 2, 1, 0.5); the largest count over the three families becomes
		// the progress maximum.
		if (_monitor)
		{
			read_step_options();

			//just to get maxima
			_monitor = false;
			while (!finished()) 	halve_parameters();
			set_progress_attributes("Rigid Optimization ...", 0, _halving_steps, 0);
			// The dry run left the steps halved and the counter raised, so the counter is reset
			// here and the steps by the second read_step_options below.
			_halving_steps = 0;
			_monitor = true;
		}
		//real initation
		read_step_options();
	}

	/** the start and minimum steps from the atlas settings */
	private void read_step_options()
	{
		_translation           = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MAX).floatValue();
		_min_translation       = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MIN).floatValue();
		_angle                 = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MAX).floatValue();
		_min_angle             = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MIN).floatValue();
		_scale_factor          = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MAX).floatValue();
		_min_scale             = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MIN).floatValue();
	}

	/**
	 * Returns up to twenty steps: six translations of plus or minus _translation along x, y and z,
	 * two uniform and/or six per-axis scalings by 1 plus or minus _scale_factor, and six rotations
	 * of plus or minus _angle about each axis. A step exactly equal to its minimum yields no
	 * candidates, yet finished still treats it as not done.
	 */
	private LinkedList<Transform3D> get_next_steps()
	{		
		LinkedList<Transform3D> nextSteps = new LinkedList<Transform3D>();

		if (_translation > _min_translation)
		{

			Transform3D trans = new Transform3D();
			trans.setTranslation(new Vector3f(_translation,0,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(-_translation,0,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,_translation,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,-_translation,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,0,_translation));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,0,-_translation));
			nextSteps.add(trans);
		}		
		
		// The pivot for scaling and rotation is the centre of the image volume from MasterControl,
		// e.g. dimensions 256, 256, 128 give (128, 128, 64).
		Vector3f center = new Vector3f(MasterControl.get_is().get_dim_x()/2.0f,MasterControl.get_is().get_dim_y()/2.0f,MasterControl.get_is().get_dim_z()/2.0f);

		Transform3D translate_center_to_origin = new Transform3D();
		translate_center_to_origin.setTranslation( new Vector3f(-center.x, -center.y, -center.z) );
		Transform3D translate_origin_to_center = new Transform3D();
		translate_origin_to_center.setTranslation(center);
		
		if (_scale_factor > _min_scale)
		{
			
			if ( Settings.get_bool_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_UNIFORM) )
			{
				Transform3D scale = new Transform3D();
				scale.setScale(1.0 + _scale_factor);
				// scale.mul(T(-c)) followed by trans = T(c)·scale gives T(c)·S·T(-c), which maps a
				// point p to c + S(p − c) and keeps the centre fixed; with _scale_factor 0.1 this
				// candidate scales by 1.1 and the next by 0.9.
				scale.mul(translate_center_to_origin);
				
				Transform3D trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);
				
				scale = new Transform3D();
				scale.setScale(1.0 - _scale_factor);
				scale.mul(translate_center_to_origin);
				
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);				
			}

			if ( Settings.get_bool_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_AXIS) )
			{
				
				Transform3D scale = new Transform3D();
				scale.setScale(new Vector3d(1.0 + _scale_factor, 1, 1));
				scale.mul(translate_center_to_origin);
				
				Transform3D trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);
				
				scale = new Transform3D();
				scale.setScale(new Vector3d(1.0 - _scale_factor, 1, 1));
				scale.mul(translate_center_to_origin);
				
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(new Vector3d(1, 1.0 + _scale_factor, 1));
				scale.mul(translate_center_to_origin);
				
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);
				
				scale = new Transform3D();
				scale.setScale(new Vector3d(1, 1.0 - _scale_factor, 1));
				scale.mul(translate_center_to_origin);
				
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(new Vector3d(1, 1, 1.0 + _scale_factor));
				scale.mul(translate_center_to_origin);
				
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);
				
				scale = new Transform3D();
				scale.setScale(new Vector3d(1, 1, 1.0 - _scale_factor));
				scale.mul(translate_center_to_origin);
				
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				
				nextSteps.add(trans);	
			}
		}
		
		if (_angle > _min_angle)
		{
			Transform3D rot = new Transform3D();
			rot.rotX(_angle);			
			// Rotations use the same conjugation as the scalings, so they turn about the volume
			// centre rather than the coordinate origin.
			rot.mul(translate_center_to_origin);
			
			Transform3D trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			
			nextSteps.add(trans);
			
			rot = new Transform3D();
			rot.rotX(-_angle);			
			rot.mul(translate_center_to_origin);
			
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			
			nextSteps.add(trans);

			rot = new Transform3D();
			rot.rotY(_angle);
			rot.mul(translate_center_to_origin);
			
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			
			nextSteps.add(trans);
			
			rot = new Transform3D();
			rot.rotY(-_angle);
			rot.mul(translate_center_to_origin);
			
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			
			nextSteps.add(trans);

			rot = new Transform3D();
			rot.rotZ(_angle);
			rot.mul(translate_center_to_origin);
			
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			
			nextSteps.add(trans);
			
			rot = new Transform3D();
			rot.rotZ(-_angle);
			rot.mul(translate_center_to_origin);
			
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			
			nextSteps.add(trans);
		}

		return nextSteps;
	}

	//========================================================================================================================	
	
	@Override
	protected boolean finished()
	{
		// All three steps must be strictly below their minimums; one family still at or above its
		// minimum keeps the search going.
		if ((_translation < _min_translation) && (_angle < _min_angle) && (_scale_factor < _min_scale))
			return true;
		else return false;
	}
	
	/**
	 * Scores every unseen neighbour of _trans in parallel and returns the best. It returns null
	 * when no new candidate is left (all seen, or all families at or below their minimums), which
	 * ends the caller's inner loop.
	 */
	@Override
	protected SimilarityMeasure compute_next() 
	{
		//Create Threads
		List <Transform3D> next_steps = this.get_next_steps();
		SimilarityMeasure sim = null;

		List <NMIComputer> thread_list = new LinkedList<NMIComputer>();
		List <SimilarityMeasure> result_list = new LinkedList<SimilarityMeasure>();

		//Create Threads for Similarity Function
		Iterator <Transform3D> transform_it = next_steps.iterator();
		while (transform_it.hasNext())
		{
			Transform3D t = transform_it.next();
			// t.mul(_trans) sets t to step·_trans in place, so the step is applied after the
			// current transform.
			t.mul(_trans);

			if (!looked_for.containsKey(t)) //dont reevaluate same transformation
			{
				thread_list.add(new NMIComputer(_atlas, t));
			}
		}

		if (thread_list.size() == 0) 
		{
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "SimilarityMeasure: thread mayday (no transformations possible)");
			return null;
		}

		//NOW INVOKE ALL AND GET THE RESULTS!!!
		try 
		{
			// invokeAll blocks until every NMIComputer has finished and returns the futures in the
			// order of thread_list.
			List <Future<SimilarityMeasure>> computed_similarities = _ex.invokeAll(thread_list);

			if (computed_similarities.size() == 0) YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "computed mayday: computed_similarities.size() == 0");

			//Now fill in the results

			//compute measures
			Iterator <Future<SimilarityMeasure>> similarity_computer_it = computed_similarities.iterator();

			while (similarity_computer_it.hasNext())
			{
				Future<SimilarityMeasure> sm = similarity_computer_it.next();
				result_list.add(sm.get());
			}

			if (result_list.size() == 0) YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "computed mayday: result_list.size() == 0");

			//NOW DETERMINE MAX!!!
			//take max in list
			sim = result_list.get(0);				
			//get max sim
			Iterator <SimilarityMeasure> result_it = result_list.iterator();
			// result_list was filled from these futures in the same order, so com.get() returns
			// the same result as res.
			Iterator <Future<SimilarityMeasure>> comput_it = computed_similarities.iterator();
			do
			{
				SimilarityMeasure res = result_it.next();
				Future<SimilarityMeasure> com =  comput_it.next();

				float similarity = res.compute(); //store value

				// Every scored transform is remembered, including those worse than the current
				// best, so later rounds skip them.
				looked_for.put(res.get_transformation(), similarity); //store we ever calculated that transformation adn its measure

				// The strict comparison keeps the earliest candidate on ties.
				if (similarity > sim.compute())
					sim = com.get();

			} while (result_it.hasNext());
			
		}
		catch (Exception e)
		{
			// After a failure, sim is null if no result had been read yet; otherwise it holds the
			// best result found before the failure.
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "Error: " + e + " (sim = null!)");
		}

		return sim;
	}

	@Override
	protected void halve_parameters()
	{
		// All three steps halve together, e.g. an angle of 0.2 becomes 0.1, whether or not that
		// family is still above its minimum.
		_angle          /= 2;
		_translation    /= 2;
		_scale_factor   /= 2;
		
		_halving_steps++;
		set_progress_val(_halving_steps);
	}
}
