/*
 * Segments the loaded 3D volume with a level-set active contour driven by a region energy. A
 * distance function `_phi` is seeded from the seeds (using `_radius`) or from the current segment.
 * It is then evolved over a number of iterations. Each iteration accumulates region terms over the
 * voxels, sets a per-voxel speed from curvature, a constant and the two region differences
 * weighted by a dirac value, and adds step times speed to the distance. The result is every
 * bounding-box voxel with non-positive distance. The Swing panel starts the worker thread in init
 * or expand mode; `_phi`, `_front` and `_reinit_step` persist between runs so Expand continues
 * where the last run stopped.
 */
package main.seggen.levelset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.ViewFactory;
import main.YaDiV;
import main.seggen.SegGen;

import misc.StopWatch;
import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTextfield;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

/**
 * Segment generator whose parameters live in Settings under this class; it is also registered as a
 * settings listener, so option edits are mirrored into the fields used by the worker thread.
 */
final public class SegGenSnakeEnergy extends SegGen implements SettingsOwner 
{
  /**
   * Each option is registered when the class initialises, and the returned String serves as its
   * key; settings_changed compares keys with ==, so only the very instances returned here match.
   */
  public final static String OPT_VOXEL_VALUE_MIN = Settings.register_int_opt(SegGenSnakeEnergy.class, "voxel value min", "Voxel values below this value do not count.", 100);
  public final static String OPT_VOXEL_VALUE_MAX = Settings.register_int_opt(SegGenSnakeEnergy.class, "voxel value max", "Voxel values above this value do not count.", 100);
  /**
   * Passed as `_eps` to both energy_integral_step and dirac, so it shapes the region accumulation
   * and the speed weighting together.
   */
  public final static String OPT_EPSILON         = Settings.register_double_opt(SegGenSnakeEnergy.class, "epsilon","Controls the Heavyside Function.", 1.0);
  public final static String OPT_RADIUS          = Settings.register_int_opt(SegGenSnakeEnergy.class, "radius", "Initial sphere radius when using seeds.", 3);
  /**
   * Step size of the update dist += _speed * speed; e.g. a speed of -150 with step 0.1 lowers the
   * distance by 15 in one iteration.
   */
  public final static String OPT_SPEED           = Settings.register_double_opt(SegGenSnakeEnergy.class, "speed", "Controls the expansion speed.", 0.1);
  /**
   * Number of evolution iterations each Init or Expand press runs before the final mask is
   * written.
   */
  public final static String OPT_ITERATIONS      = Settings.register_int_opt(SegGenSnakeEnergy.class, "iterations", "Number of iterations per init/expand.", 1);
  /**
   * Multiplies the curvature term, together with the area power p and the front size.
   */
  public final static String OPT_MU              = Settings.register_double_opt(SegGenSnakeEnergy.class, "mu", "Area Weight", 1.0);
  /**
   * Constant added to every in-range voxel's bracket before the dirac weighting.
   */
  public final static String OPT_NU              = Settings.register_double_opt(SegGenSnakeEnergy.class, "nu", "Volume Weight", 1.0);
  /**
   * Weight of the squared difference between a voxel's mapped value and the region value `_c1`;
   * the term is added.
   */
  public final static String OPT_LAMBDA1         = Settings.register_double_opt(SegGenSnakeEnergy.class, "lambda1", "Inner Weight", 1.0);
  /**
   * Weight of the squared difference to `_c2`; this term is subtracted, so it pulls in the
   * opposite direction to lambda1.
   */
  public final static String OPT_LAMBDA2         = Settings.register_double_opt(SegGenSnakeEnergy.class, "lambda2", "Outer Weight", 1.0);
  /**
   * Read at the start of every run and handed to init_value_mapping, which decides how raw voxel
   * values map into `_value_mapping`.
   */
  public final static String OPT_USE_VISUAL_GRAD = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Use Visual Gradient", "If enabled, the voxel the visual voxel values (= voxel values modified by ROI function) are used", false);
  /**
   * When true, the image stack's x/y/z spacing is passed to the distance function; when false, all
   * three spacings are 1.
   */
  public final static String OPT_USE_DISTANCE_SPACING = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Distance Spacing", "If enabled, the x-, y-, and z-spacing from the volume data is used. Should be set to true.", true);
  public final static String OPT_USE_FAST_REINIT      = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Fast Reinitialization", "When this option is true, the distance function uses an improved method for reinitialization (\"onion method\")", true);
  /**
   * Together with the steps option below, triggers a front rebuild and distance reinitialization
   * inside the iteration loop.
   */
  public final static String OPT_USE_AUTO_REINIT = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Auto Reinitialization", "Reinitialize automatically after a given number of steps.", true);
  /**
   * With the default 1, reinitialization runs after every single iteration; larger values space it
   * out across iterations, counting across runs as well.
   */
  public final static String OPT_AUTO_REINIT_STEPS = Settings.register_int_opt(SegGenSnakeEnergy.class, "Reinitialization Steps", "Number of steps for automatic reinitialization.", 1);
  /**
   * Chooses between the full bounding-box evolution and the branch that only touches voxels near
   * the front.
   */
  public final static String OPT_USE_NARROW_BAND = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Narrow Band", "True if the narrow band optimization should be used. If in doubt, set to false.", false); 
  /**
   * Number of neighbour rings grown around the front in narrow-band mode; 2 means the front plus
   * two layers of 26-neighbours.
   */
  public final static String OPT_BAND_SIZE = Settings.register_int_opt(SegGenSnakeEnergy.class, "Narrow Band Size", "Size of the narrow band, used for better performance. If the size is to small, it might lead to errors." +
      "Tests have shown that 2 seems to be an optimal value.",2);
  /**
   * Switches the region terms from squared differences to the logarithm of those squares.
   */
  public final static String OPT_USE_LOGARITHM = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Use Logartithm", "Use the logarithm in the energy functionial.", false); 
  /**
   * When true, the start contour comes from the segment's bit cube instead of the seeds, and the
   * distances are recomputed from the front before evolving.
   */
  public final static String OPT_USE_SEG = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Use Segment", "Use the the currently active segement selection as start contour.", false); 
  /**
   * Power p in the curvature weight mu*p*N^(p-1), where N is the current front size; p=1 gives mu,
   * p=2 with 500 front voxels gives mu*1000.
   */
  public final static String OPT_POWER_OF_AREA = Settings.register_int_opt(SegGenSnakeEnergy.class, "Power of the area", "Increases the influence of the active contour area in the energy functional. " +
  		"The value of 1 corresponds to the" +
  		"chan-vese functional.", 1);
  
  /**
   * Worker thread; each button press creates a new one that reads the outer instance's fields, so
   * `_expand` must be set before start.
   */
  final private class CreateEnergySnake3dThread extends SegmentingThread
  {
    /**
     * monitor=true makes the run report progress through the SegmentingThread progress setters.
     */
    public CreateEnergySnake3dThread(final Segment seg, boolean monitor)
    {
      super(seg, monitor);
    }
   
    /**
     * Thread body. The steps run in this order: value mapping, start distance (init mode only),
     * front build, evolution iterations, then the final mask copied into the segment.
     */
    public void my_run()
    {
      // sw1 times the whole run; sw2 is restarted around each pass to report its duration
      // separately.
      StopWatch sw1 = new StopWatch(true);
      // Fills `_value_mapping`, which all later passes index by the raw voxel value to get the
      // value used in the energy terms.
      init_value_mapping(Settings.get_bool_option(SegGenSnakeEnergy.class, OPT_USE_VISUAL_GRAD));
      
      //
      // Variable Declaration/Instantiation
      //
      StopWatch sw2 = new StopWatch();
      // Debug output of the current seed list, logged before any evolution step.
      YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "create_energy_snake_seg_3d: " + MasterControl.get_is().get_seeds());
      
      // The segment's bit cube is the start contour when OPT_USE_SEG is set, and it is cleared and
      // refilled with the result at the end.
      BitCube bc   = _seg.get_bc();
      final ImageStack is = MasterControl.get_is();
      
      // Loop coordinates are shared by all passes below; each pass resets them in its own for
      // headers.
      int    x,y,z;
      
      // Progress starts at zero only for monitored runs; the maximum is set later once the pass
      // count is known.
      if(_monitor)
      {
        set_progress_min(0);
        set_progress_val(0);
      }
      //
      // Initialization
      //
      if(!_expand)
      {
        // In init mode the distance function is built on first use and re-seeded in place
        // afterwards; Expand skips this block so evolution resumes from the last distances.
        if(_phi == null)
        {
          // The start contour comes from the current segment mask, clipped to the bounding box
          // `_bb_min`..`_bb_max`.
          if(Settings.get_bool_option(SegGenSnakeEnergy.class,OPT_USE_SEG))
          {
            _phi = new DistanceFunction(bc, _dim_x, _dim_y, _dim_z,
                _spacing_x, _spacing_y, _spacing_z,_bb_min, _bb_max);
          }
          else
          {
            // The start contour comes from the image stack's seeds, each seeded with radius
            // `_radius`.
            _phi = new DistanceFunction(MasterControl.get_is().get_seeds(), _radius, _dim_x, _dim_y,
               _dim_z, _spacing_x, _spacing_y, _spacing_z,_bb_min, _bb_max);
          }
        }
        else
        {
          // Reuses the existing object instead of allocating a new one, so an open distance
          // renderer that holds `_phi` keeps seeing current data.
          if(Settings.get_bool_option(SegGenSnakeEnergy.class,OPT_USE_SEG))
          {
            _phi.reinitialize_distance_function(bc, _dim_x, _dim_y, _dim_z,
                _spacing_x, _spacing_y, _spacing_z,_bb_min, _bb_max);
          }
          else
          {
           // Same seed-based start as the constructor call above, applied to the existing `_phi`.
           _phi.reinitialize_distance_function(MasterControl.get_is().get_seeds(), _radius, _dim_x, _dim_y,
               _dim_z, _spacing_x, _spacing_y, _spacing_z,_bb_min, _bb_max);
          }
        }
        // A fresh start restarts the auto-reinit count; Expand leaves it so counting continues
        // across presses.
        _reinit_step = 0;
      }
      //
      // Build/Rebuild Front
      //
      //FIXME do we need to rebuild in expand mode? Better pass it!
      _front.clear();
      // The front is rebuilt from the current distances before evolving, because its size enters
      // the curvature weight and reinitialization works on it.
      for(z=_bb_min[2];z<=_bb_max[2];z++)
        for(y=_bb_min[1];y<=_bb_max[1];y++)
          for(x=_bb_min[0];x<=_bb_max[0];x++)
            if(_phi.is_front3d(x,y,z))
              _front.add(new Voxel(x, y, z));
      // Reports the front size found by the scan.
      YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "front = " + _front.size());      
      
      // A mask-derived start is reinitialized from its front so the values behave as distances
      // before the first speed pass.
      if(Settings.get_bool_option(SegGenSnakeEnergy.class,OPT_USE_SEG))
        _phi.reinitialize_distances3d(_front, _use_fast_reinit);
      
      // Raw voxel grid; its values drive the min/max range test and index `_value_mapping`.
      RegularGrid3i vc = is.get_voxel_cube();

      // refresh the distance view
      if (_jcb_show_dist.isSelected()) 
        _dist_ren.new_distance_data();

    //
    // Segmentation
    //
      
        if(!Settings.get_bool_option(SegGenSnakeEnergy.class,OPT_USE_NARROW_BAND))
        {
          // Bounds are inclusive, so this is the slice count minus one; e.g. z from 10 to 19 gives
          // 9, and 2 iterations give a maximum of 2*27+1 = 55.
          int box__dim_z = _bb_max[2]-_bb_min[2];
          int progress_counter = 0;
          set_progress_max(_iterations*(box__dim_z + box__dim_z + box__dim_z) +1);
        
          // Each iteration makes three full passes over the box: accumulate region terms, compute
          // speeds, apply speeds.
          for(int i=0;i<_iterations;i++) 
          {
            // A new accumulator per iteration, so `_c1` and `_c2` reflect the distances left by
            // the previous iteration.
            EnergyIntegralTerms eit = new EnergyIntegralTerms();
            // Times the first pass, which only accumulates and does not change `_phi`.
            sw2.start();
            for(z=_bb_min[2];z<=_bb_max[2];z++)
            { 
              // Stop requests are honoured once per slice; returning here skips the final mask and
              // set_bc, so the segment is left untouched while `_phi` keeps the updates already
              // applied.
              if(_stop_soon) return;
              if(_monitor) 
                set_progress_val(progress_counter++); 
              for(y=_bb_min[1];y<=_bb_max[1];y++)
                for(x=_bb_min[0];x<=_bb_max[0];x++)
                  _heavi.energy_integral_step(_phi.get_dist(x, y, z), _eps,
                      _value_mapping[vc.get(x,y,z)],vc.get(x,y,z),eit);
            }     
            // After normalize, `eit._c1` and `eit._c2` hold the two region values that every voxel
            // is compared with in the next pass.
            eit.normalize();
            sw2.stop();
            YaDiV.report(YaDiV.ReportType.REPORT_TIME,"computation of c1 and c2\t\t= "+sw2);
            sw2.reset();
                   
            //this loops computes the region forces, based on values calculated above
            
            sw2.start();
            // Area power p is read once per iteration and reused for every voxel in the speed
            // pass.
            int p = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_POWER_OF_AREA);
            for(z=_bb_min[2];z<=_bb_max[2];z++)
            { 
              if(_stop_soon) return;
              if(_monitor) 
                set_progress_val(progress_counter++);
              for(y=_bb_min[1];y<=_bb_max[1];y++)
                for(x=_bb_min[0];x<=_bb_max[0];x++)
                { 
                  // The mapped value enters the energy, while the range test just below uses the
                  // raw value.
                  double val = _value_mapping[vc.get(x,y,z)];
                  // Curvature is taken from the distances before this iteration's update, because
                  // updates are applied only in the third pass.
                  double curvature = _phi.compute_curvature3d(x, y, z);
                  
                  double new_speed;
                  // Inclusive range test; e.g. with min 100 and max 200, a raw value of 250 gets
                  // speed 0 and its distance does not move this iteration.
                  if(vc.get(x,y,z)>=_voxel_value_min && vc.get(x,y,z)<=_voxel_value_max)
                  {
                    //the region forces are scaled by the dirac function:
                    if(Settings.get_bool_option(SegGenSnakeEnergy.class, OPT_USE_LOGARITHM))
                    {
                      // Logarithmic variant: the region terms become lambda1*log((val-c1)^2) minus
                      // lambda2*log((val-c2)^2), with the same curvature and nu terms.
                      new_speed = _heavi.dirac(_phi.get_dist(x, y, z), _eps)*
                                               (_mu*p*Math.pow(_front.size(), p-1) * curvature + _nu + 
                                               _lambda1*Math.log(((val-eit._c1)*(val-eit._c1))) - _lambda2*Math.log(((val-eit._c2)*(val-eit._c2))));
                    }
                    else
                    {
                      // Example with dirac 0.3, mu 1, p 1, curvature 0.5, nu 1, lambdas 1, val
                      // 120, c1 100, c2 150: bracket 0.5+1+400-900 = -498.5, speed -149.55.
                      new_speed = _heavi.dirac(_phi.get_dist(x, y, z), _eps)*
                                               (_mu*p*Math.pow(_front.size(), p-1) * curvature + _nu + 
                                               _lambda1*(val-eit._c1)*(val-eit._c1) - _lambda2*(val-eit._c2)*(val-eit._c2));
                      
                    }
                  }
                  else 
                    new_speed = 0;
                  // Speeds are stored and applied in a separate pass, so every curvature in this
                  // pass sees the same unchanged distances.
                  _phi.set_speed(x, y, z, new_speed);
                }
            }
            sw2.stop();
            YaDiV.report(YaDiV.ReportType.REPORT_TIME,"Compute Energy\t\t\t\t= "+sw2);
            sw2.reset();
            
            // Times the third pass, which is the only one that writes distances.
            sw2.start();
            // Applies dist += _speed * speed over the whole box; a negative speed lowers the
            // distance toward the inside region used by the final mask.
            for(z=_bb_min[2];z<=_bb_max[2];z++)
            { 
              if(_stop_soon) return;
              if(_monitor) set_progress_val(progress_counter++);
              for(y=_bb_min[1];y<=_bb_max[1];y++)
                for(x=_bb_min[0];x<=_bb_max[0];x++)
                  _phi.set_dist(x,y,z,_phi.get_dist(x,y,z) + _speed*_phi.get_speed(x,y,z));
            }
            sw2.stop();
            YaDiV.report(YaDiV.ReportType.REPORT_TIME,"Extend Energy\t\t\t\t= "+sw2);
            sw2.reset();
            // This counter is a field, so it accumulates across iterations and across Expand
            // presses until it is reset.
            _reinit_step++;
            // Once the counter reaches the steps option, the front is rebuilt from the moved
            // distances and the distances are reinitialized from it.
            if(Settings.get_bool_option(SegGenSnakeEnergy.class,OPT_USE_AUTO_REINIT))
              if(_reinit_step>=Settings.get_int_option(SegGenSnakeEnergy.class,OPT_AUTO_REINIT_STEPS))
              {
                // The counter is reset before the rebuild, so the next reinitialization again
                // waits the full step count.
                _reinit_step = 0;
                //
                // Build/Rebuild Front
                //
                _front.clear();
                for(z=_bb_min[2];z<=_bb_max[2];z++)
                  for(y=_bb_min[1];y<=_bb_max[1];y++)
                    for(x=_bb_min[0];x<=_bb_max[0];x++)
                      if(_phi.is_front3d(x,y,z))
                        _front.add(new Voxel(x, y, z));

                // Uses the `_use_fast_reinit` field mirrored from settings, rather than reading
                // the option directly.
                _phi.reinitialize_distances3d(_front, _use_fast_reinit);
                
              }
              // refresh the distance view
              if (_jcb_show_dist.isSelected()) 
                _dist_ren.new_distance_data();
          }
        }
        else
        {
          // Narrow-band branch: each iteration accumulates, computes speeds and updates only the
          // front and the rings grown around it.
          int progress_counter = 0;
          // Three progress units per iteration are planned, but the speed and update loops below
          // advance the counter once per band voxel.
          if(_monitor) set_progress_max(_iterations * 3);
          for(int i=0;i<_iterations;i++) 
          {
            // Stop check before each iteration; returning leaves the segment unchanged.
            if(_stop_soon) return;
            EnergyIntegralTerms eit = new EnergyIntegralTerms();
            
            // Just clear the lists you might think. Call gc()?!?
            _narrow_band.clear();
            // The front is cleared together with the band, before the rescan below refills it.
            _front.clear();
            
            // Rebuild the front
            for(z=_bb_min[2];z<=_bb_max[2];z++)
            { 
              // Stop is also checked per slice during the front scan.
              if(_stop_soon) return;
              for(y=_bb_min[1];y<=_bb_max[1];y++)
                for(x=_bb_min[0];x<=_bb_max[0];x++)
                  if(_phi.is_front3d(x,y,z))
                    _front.add(new Voxel(x, y, z));
            }
            // One progress unit after the front scan.
            if(_monitor) set_progress_val(progress_counter++);
            
            LinkedList<Voxel> todo  = new LinkedList<Voxel>();
            LinkedList<Voxel> todo_next  = new LinkedList<Voxel>();
            Voxel next;
            // Full-volume marker for voxels already in the band, allocated anew each iteration; it
            // ensures each voxel is accumulated and listed at most once.
            BitCube _gotcha_final = new BitCube(_dim_x, _dim_y, _dim_z);
            
            // Every front voxel enters the band, is marked and contributes to the region
            // accumulation before any ring is grown.
            for (int j = 0; j < _front.size(); j++) 
            {
              Voxel fv = _front.get(j);
              todo.add(fv);
              _narrow_band.add(new Voxel(fv._x, fv._y, fv._z));
              _gotcha_final.setXYZ(fv._x, fv._y, fv._z, true);
              
              _heavi.energy_integral_step(_phi.get_dist(fv._x, fv._y, fv._z), _eps,
                                          _value_mapping[vc.get(fv._x, fv._y, fv._z)], vc.get(fv._x, fv._y, fv._z), eit);
            }
            // Each pass grows the band by one ring over the 26-neighbourhood; e.g. band size 2
            // around a single front voxel deep inside the box reaches all voxels within Chebyshev
            // distance 2.
            for(int nb=0;nb< Settings.get_int_option(SegGenSnakeEnergy.class,OPT_BAND_SIZE);nb++)
            {
              // Stop check between ring passes.
              if(_stop_soon) return;
              while (!todo.isEmpty())  
              {
                next = todo.poll();
                // Face neighbour pattern used by the six tests: the bounds check keeps the
                // neighbour inside the bounding box, and the marker check skips voxels already
                // taken; a new voxel is queued for the next ring, accumulated, marked and added to
                // the band.
                if (next._x < _bb_max[0] && !_gotcha_final.getXYZ(next._x + 1, next._y, next._z)) {
                  todo_next.add(new Voxel(next._x + 1, next._y, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y, next._z), 
                      _eps, _value_mapping[vc.get(next._x + 1,next._y,next._z)],vc.get(next._x + 1,next._y,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y, next._z, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y, next._z));
                }
          
                if (next._x > _bb_min[0] && !_gotcha_final.getXYZ(next._x - 1, next._y, next._z)) {
                  todo_next.add(new Voxel(next._x - 1, next._y, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y, next._z), 
                      _eps, _value_mapping[vc.get(next._x -1 ,next._y,next._z)],vc.get(next._x - 1,next._y,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y, next._z, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y, next._z));
                }
          
                if (next._y < _bb_max[1] && !_gotcha_final.getXYZ(next._x, next._y + 1, next._z)) {
                  todo_next.add(new Voxel(next._x, next._y + 1, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y + 1, next._z), 
                      _eps, _value_mapping[vc.get(next._x ,next._y + 1,next._z)],vc.get(next._x,next._y + 1,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y + 1, next._z, true);
                  _narrow_band.add(new Voxel(next._x, next._y + 1, next._z));
                }
          
                if (next._y > _bb_min[1]  && !_gotcha_final.getXYZ(next._x, next._y - 1, next._z)) {
                  todo_next.add(new Voxel(next._x, next._y - 1, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y - 1, next._z), 
                      _eps, _value_mapping[vc.get(next._x  ,next._y - 1,next._z)],vc.get(next._x,next._y - 1,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y - 1, next._z, true);
                  _narrow_band.add(new Voxel(next._x, next._y - 1, next._z));
                }
          
                if (next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x, next._y, next._z + 1)) {
                  todo_next.add(new Voxel(next._x, next._y, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x  ,next._y,next._z + 1)],vc.get(next._x,next._y,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x, next._y, next._z + 1));
                }
          
                if (next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x, next._y, next._z - 1)) {
                  todo_next.add(new Voxel(next._x, next._y, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x  ,next._y,next._z - 1)],vc.get(next._x,next._y,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x, next._y, next._z - 1));
                }
              
                //
                // Diagonal neighbors
                //
              
                if (next._x < _bb_max[0] && next._y < _bb_max[1]  && !_gotcha_final.getXYZ(next._x + 1, next._y + 1, next._z)) {
                  todo_next.add(new Voxel(next._x + 1, next._y + 1, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y + 1, next._z), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y + 1,next._z)],vc.get(next._x + 1,next._y + 1,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y + 1, next._z, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y + 1, next._z));
                }
                    
                // With the other three tests in this x-y group and the x-z and y-z groups below,
                // these twelve cases cover the neighbours that differ in two coordinates, guarded
                // on both axes.
                if (next._x < _bb_max[0] && next._y > _bb_min[1] && !_gotcha_final.getXYZ(next._x + 1, next._y - 1, next._z)) {
                  todo_next.add(new Voxel(next._x + 1, next._y - 1, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y - 1, next._z), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y - 1,next._z)],vc.get(next._x + 1,next._y - 1,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y - 1, next._z, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y - 1, next._z));
                }
                    
                if (next._x > _bb_min[0] && next._y > _bb_min[1]  && !_gotcha_final.getXYZ(next._x - 1, next._y - 1, next._z)) {
                  todo_next.add(new Voxel(next._x - 1, next._y - 1, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y - 1, next._z), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y - 1,next._z)],vc.get(next._x - 1,next._y - 1,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y - 1, next._z, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y - 1, next._z));
                }
                    
                if (next._x > _bb_min[0] && next._y < _bb_max[1] && !_gotcha_final.getXYZ(next._x - 1, next._y + 1, next._z)) {
                  todo_next.add(new Voxel(next._x - 1, next._y + 1, next._z));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y + 1, next._z), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y + 1,next._z)],vc.get(next._x - 1,next._y + 1,next._z),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y + 1, next._z, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y + 1, next._z));
                }
          
                if (next._x < _bb_max[0] && next._z < _bb_max[2]  && !_gotcha_final.getXYZ(next._x + 1, next._y, next._z + 1)) {
                  todo_next.add(new Voxel(next._x + 1, next._y, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y,next._z + 1)],vc.get(next._x + 1,next._y,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y, next._z + 1));
                }
                    
                if (next._x < _bb_max[0] && next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x + 1, next._y, next._z - 1)) {
                  todo_next.add(new Voxel(next._x + 1, next._y, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y,next._z - 1)],vc.get(next._x + 1,next._y,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y, next._z - 1));
                }
                    
                if (next._x > _bb_min[0] && next._z > _bb_min[2]  && !_gotcha_final.getXYZ(next._x - 1, next._y, next._z - 1)) {
                  todo_next.add(new Voxel(next._x - 1, next._y, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y,next._z - 1)],vc.get(next._x - 1,next._y,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y, next._z - 1));
                }
                    
                if (next._x > _bb_min[0] && next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x - 1, next._y, next._z + 1)) {
                  todo_next.add(new Voxel(next._x - 1, next._y, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y,next._z + 1)],vc.get(next._x - 1,next._y,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y, next._z + 1));
                }
          
                if (next._y < _bb_max[1] && next._z < _bb_max[2]  && !_gotcha_final.getXYZ(next._x, next._y + 1, next._z + 1)) {
                  todo_next.add(new Voxel(next._x, next._y + 1, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y + 1, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x ,next._y + 1,next._z + 1)],vc.get(next._x,next._y + 1,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y + 1, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x, next._y + 1, next._z + 1));
                }
                    
                if (next._y < _bb_max[1] && next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x, next._y + 1, next._z - 1)) {
                  todo_next.add(new Voxel(next._x, next._y + 1, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y + 1, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x ,next._y + 1,next._z - 1)],vc.get(next._x,next._y + 1,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y + 1, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x, next._y + 1, next._z - 1));
                }
                    
                if (next._y > _bb_min[1] && next._z > _bb_min[2]  && !_gotcha_final.getXYZ(next._x, next._y - 1, next._z - 1))  {
                  todo_next.add(new Voxel(next._x, next._y - 1, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y - 1, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x ,next._y - 1,next._z - 1)],vc.get(next._x,next._y - 1,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y - 1, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x, next._y - 1, next._z - 1));
                }
                    
                if (next._y > _bb_min[1] && next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x, next._y - 1 , next._z + 1))  {
                  todo_next.add(new Voxel(next._x, next._y - 1, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x, next._y - 1, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x ,next._y - 1,next._z + 1)],vc.get(next._x,next._y - 1,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x, next._y - 1, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x, next._y - 1, next._z + 1));
                }
          
                // These eight tests cover the corner neighbours that differ in all three
                // coordinates, so each expanded voxel checks 26 neighbours in total.
                if (next._x < _bb_max[0] && next._y < _bb_max[1] && next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x + 1, next._y + 1, next._z + 1)) {
                  todo_next.add(new Voxel(next._x + 1, next._y + 1, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y + 1, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y + 1,next._z + 1)],vc.get(next._x + 1,next._y + 1,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y + 1, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y + 1, next._z + 1));
                }
                    
                if (next._x < _bb_max[0] && next._y < _bb_max[1] && next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x + 1, next._y + 1, next._z - 1)) {
                  todo_next.add(new Voxel(next._x + 1, next._y + 1, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y + 1, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y + 1,next._z - 1)],vc.get(next._x + 1,next._y + 1,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y + 1, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y + 1, next._z - 1));
                }
                    
                if (next._x < _bb_max[0] && next._y > _bb_min[1] && next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x + 1, next._y - 1, next._z + 1)) {
                  todo_next.add(new Voxel(next._x + 1, next._y - 1, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y - 1, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y - 1,next._z + 1)],vc.get(next._x + 1,next._y - 1,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y - 1, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y - 1, next._z + 1));
                }
                    
                if (next._x < _bb_max[0] && next._y > _bb_min[1] && next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x + 1, next._y - 1, next._z - 1)) {
                  todo_next.add(new Voxel(next._x + 1, next._y - 1, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x + 1, next._y - 1, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x + 1 ,next._y - 1,next._z - 1)],vc.get(next._x + 1,next._y - 1,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x + 1, next._y - 1, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x + 1, next._y - 1, next._z - 1));
                }
                    
                if (next._x > _bb_min[0] && next._y < _bb_max[1] && next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x - 1, next._y + 1, next._z + 1)) {
                  todo_next.add(new Voxel(next._x - 1, next._y + 1, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y + 1, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y + 1,next._z + 1)],vc.get(next._x - 1,next._y + 1,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y + 1, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y + 1, next._z + 1));
                }
                    
                if (next._x > _bb_min[0] && next._y < _bb_max[1] && next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x - 1, next._y + 1, next._z - 1)) {
                  todo_next.add(new Voxel(next._x - 1, next._y + 1, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y + 1, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y + 1,next._z - 1)],vc.get(next._x - 1,next._y + 1,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y + 1, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y + 1, next._z - 1));
                }
                    
                if (next._x > _bb_min[0] && next._y > _bb_min[1] && next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x - 1, next._y - 1, next._z + 1)) {
                  todo_next.add(new Voxel(next._x - 1, next._y - 1, next._z + 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y - 1, next._z + 1), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y - 1,next._z + 1)],vc.get(next._x - 1,next._y - 1,next._z + 1),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y - 1, next._z + 1, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y - 1, next._z + 1));
                }
              
                if (next._x > _bb_min[0] && next._y > _bb_min[1] && next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x - 1, next._y - 1, next._z - 1)) {
                  todo_next.add(new Voxel(next._x - 1, next._y - 1, next._z - 1));
                  _heavi.energy_integral_step(
                      _phi.get_dist(next._x - 1, next._y - 1, next._z - 1), 
                      _eps, _value_mapping[vc.get(next._x - 1 ,next._y - 1,next._z - 1)],vc.get(next._x - 1,next._y - 1,next._z - 1),
                      eit);
                  _gotcha_final.setXYZ(next._x - 1, next._y - 1, next._z - 1, true);
                  _narrow_band.add(new Voxel(next._x - 1, next._y - 1, next._z - 1));
                }
              }
              // The next ring becomes the work list for the following pass; after the last pass
              // this ring is moved but not expanded.
              while(!todo_next.isEmpty()) 
                todo.add(todo_next.poll());
            }
            // In this branch `_c1` and `_c2` come only from band voxels, not from the whole
            // bounding box.
            eit.normalize();
            
            //this loops computes the region forces, based on values calculated above
            int p = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_POWER_OF_AREA);
            // Speeds are written only for band voxels; speeds stored elsewhere are ignored because
            // the update loop below also walks only the band.
            for(int nbi=0;nbi<_narrow_band.size();nbi++)
            {
              Voxel nbv = _narrow_band.get(nbi);
              if(_monitor) set_progress_val(progress_counter++);
              // Mapped value for the energy; the raw value is used in the range test just below.
              double val = _value_mapping[vc.get(nbv._x,nbv._y,nbv._z)];
              // Curvature reads the unchanged distances, since updates come in the following loop.
              double curvature = _phi.compute_curvature3d(nbv._x, nbv._y, nbv._z);
              
              double new_speed;
              // Same inclusive raw-value range test as in the full-box branch; voxels outside it
              // get speed 0.
              if(vc.get(nbv._x,nbv._y,nbv._z)>=_voxel_value_min && vc.get(nbv._x,nbv._y,nbv._z)<=_voxel_value_max)
              {
                //the region forces are scaled by the dirac function:
                if(Settings.get_bool_option(SegGenSnakeEnergy.class, OPT_USE_LOGARITHM))
                {
                  // Logarithmic region terms, identical to the full-box branch except that c1 and
                  // c2 are band-only.
                  new_speed = _heavi.dirac(_phi.get_dist(nbv._x, nbv._y, nbv._z), _eps)*
                                           (_mu*p*(Math.pow(_front.size(),p-1))* curvature + _nu + 
                                           _lambda1*Math.log((val-eit._c1)*(val-eit._c1)) - _lambda2*Math.log((val-eit._c2)*(val-eit._c2)));
                }
                else
                {
                  // Squared-difference region terms with the same weighting as the full-box
                  // branch.
                  new_speed = _heavi.dirac(_phi.get_dist(nbv._x, nbv._y, nbv._z), _eps)*
                                           (_mu*p*(Math.pow(_front.size(),p-1))* curvature + _nu + 
                                           _lambda1*(val-eit._c1)*(val-eit._c1) - _lambda2*(val-eit._c2)*(val-eit._c2));
                  
                }
              }
              else 
                new_speed = 0;
              // Stored speed is consumed by the update loop that follows.
              _phi.set_speed(nbv._x, nbv._y, nbv._z, new_speed);
            }
            
            // Distances change only on band voxels; voxels farther from the front keep their
            // values until the band reaches them in a later iteration.
            for(int nbi=0;nbi<_narrow_band.size();nbi++)
            {
              Voxel nbv = _narrow_band.get(nbi);
              if(_monitor) set_progress_val(progress_counter++);
              _phi.set_dist(nbv._x,nbv._y,nbv._z,_phi.get_dist(nbv._x,nbv._y,nbv._z) + 
                                                 _speed*_phi.get_speed(nbv._x,nbv._y,nbv._z));
            }
            // Shares the field counter with the full-box branch, so switching modes between runs
            // keeps the count.
            _reinit_step++;
            // Auto reinitialization here rescans the whole box for the front, not just the band.
            if(Settings.get_bool_option(SegGenSnakeEnergy.class,OPT_USE_AUTO_REINIT))
              if(_reinit_step>=Settings.get_int_option(SegGenSnakeEnergy.class,OPT_AUTO_REINIT_STEPS))
              {
                _reinit_step = 0;
                //
                // Build/Rebuild Front
                //
                _front.clear();
                for(z=_bb_min[2];z<=_bb_max[2];z++)
                  for(y=_bb_min[1];y<=_bb_max[1];y++)
                    for(x=_bb_min[0];x<=_bb_max[0];x++)
                      if(_phi.is_front3d(x,y,z))
                        _front.add(new Voxel(x, y, z));

                // The reinitialized distances give the next iteration's front scan and band growth
                // a fresh base.
                _phi.reinitialize_distances3d(_front, _use_fast_reinit);
                
              } 
          }
        }
      
      // refresh the distance view
      if (_jcb_show_dist.isSelected()) 
        _dist_ren.new_distance_data();
      //
      // Final Seg
      //
      sw2.reset();
      // Final pass that turns the distances into the segment mask.
      sw2.start();
      // Clearing first leaves every voxel outside the bounding box unset.
      bc.clear();
      for(z=_bb_min[2];z<=_bb_max[2];z++)
        for(y=_bb_min[1];y<=_bb_max[1];y++)
          for(x=_bb_min[0];x<=_bb_max[0];x++)
          {
            // Zero counts as inside, so voxels exactly on the contour belong to the segment.
            if(_phi.get_dist(x,y,z)<=0)
              bc.setXYZ(x,y,z,true);
          }
      
      // Forces the bar to full, since the counted passes need not reach the planned maximum.
      if(_monitor) set_progress_val(get_progress_max());    
      sw2.stop();
      // Reports the final pass duration; the total run time follows.
      YaDiV.report(YaDiV.ReportType.REPORT_TIME,"Final Segmentation\t\t\t= "+sw2);
      sw2.reset();
      sw1.stop();
      YaDiV.report(YaDiV.ReportType.REPORT_TIME,"create_energy_snake_seg_3d total time="+sw1);
      
      // Publishing the mask is the last step, so only runs that were not stopped change the
      // segment.
      _seg.set_bc(bc);
    }
  }
   
  /**
   * Expand button; disabled until this snake's own run has ended.
   */
  private JButton          _jb_exp3D;
  /**
   * Button that reinitializes `_phi` from the current `_front`; enabled together with Expand.
   */
  private JButton          _jb_reint3D;
  /**
   * Toggles the distance renderer; enabled only after this snake's own run, when `_phi` exists.
   */
  private JCheckBox        _jcb_show_dist;
  /**
   * Copies the single seed's raw value into the min option; enabled only with exactly one seed.
   */
  private JButton          _jb_min_value;
  /**
   * Same as the min button, for the max option.
   */
  private JButton          _jb_max_value;
  
  /**
   * Level-set distance shared by the worker thread and the GUI handlers; null until the first Init
   * run.
   */
  private DistanceFunction    _phi;
  /**
   * Mirrored from OPT_MU, and likewise for the weights below; settings_changed keeps them current.
   */
  private double           _mu;
  private double           _nu;
  private double           _lambda1;
  private double           _lambda2;
  /**
   * Mirrored from OPT_EPSILON and passed to the accumulation and dirac calls.
   */
  private double           _eps;
  /**
   * Seed radius used only when starting from seeds.
   */
  private int              _radius;
  /**
   * Mirrored from OPT_SPEED and used as the distance update step.
   */
  private double           _speed;
  /**
   * Mirrored from OPT_ITERATIONS; read once per run for the loop bound.
   */
  private int              _iterations;
  /**
   * Set by the Init and Expand handlers just before a thread starts; the thread reads it once at
   * the beginning.
   */
  private boolean          _expand;
  /**
   * Iterations since the last reinitialization; it persists across runs.
   */
  private int              _reinit_step;
  
  /**
   * Voxels where `_phi` reports a front crossing; final so the reinit button and the thread share
   * one list.
   */
  private final ArrayList<Voxel> _front           = new ArrayList<Voxel>();
  /**
   * Band voxels of the current iteration, used only in narrow-band mode.
   */
  private final ArrayList<Voxel> _narrow_band     = new ArrayList<Voxel>();
  /**
   * Starts true and is overwritten from settings in create_gui.
   */
  private          boolean    _use_fast_reinit =  true;
  /**
   * Volume size, set in init_after_load and passed to DistanceFunction and to the band marker.
   */
  private          int        _dim_x; 
  private          int        _dim_y; 
  private          int        _dim_z;
  /**
   * Either the image spacing or 1 on every axis, depending on OPT_USE_DISTANCE_SPACING.
   */
  private          double     _spacing_x,_spacing_y,_spacing_z;
  /**
   * Heaviside variant chosen in the combo box; it does both the region accumulation and the dirac
   * weighting.
   */
  private          Heaviside  _heavi;
  /**
   * Inclusive raw-value bounds for the speed pass, also pushed into `_heavi` when the option
   * changes.
   */
  private          int        _voxel_value_min;
  private          int        _voxel_value_max;
  
  /**
   * Created on the first Show Distance and kept afterwards; only its visibility changes.
   */
  private SnakeDistanceRenderer2d _dist_ren; //for rendering of the distance function
  
  /** Set when this snake starts a run, so its own M_SEG_END enables Expand. */
  private boolean _own_run;
  
  /**
   * Only passes the segment to SegGen; fields and GUI are set up later in create_gui.
   */
  public SegGenSnakeEnergy(Segment seg)
  {
    super(seg);
  }
  
  /**
   * Fixed identifier returned for this generator.
   */
  final public String get_name()
  {
    return "SegGenSnakeEnergy";
  }
  
  /**
   * Copies a changed option into its field; options read straight from Settings during a run, such
   * as logarithm, band or area power, need no branch here.
   */
  @Override
  final public void settings_changed(Object obj, String opt_name, Object opt)
  {
    if(opt_name==OPT_EPSILON)
    {
      _eps = Settings.get_double_option(SegGenSnakeEnergy.class,OPT_EPSILON);
    } 
    else if(opt_name==OPT_RADIUS)
    {
      _radius = Settings.get_int_option(SegGenSnakeEnergy.class,OPT_RADIUS); 
    }
    else if(opt_name==OPT_SPEED)
    {
      _speed = Settings.get_double_option(SegGenSnakeEnergy.class,OPT_SPEED);
    }
    else if(opt_name==OPT_ITERATIONS)
    {
      _iterations = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_ITERATIONS);
    }
    else if(opt_name==OPT_MU)
    {
      _mu = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_MU);
    }
    else if(opt_name==OPT_NU)
    {
      _nu = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_NU);
    }
    else if(opt_name==OPT_LAMBDA1)
    {
      _lambda1 = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_LAMBDA1);
    }
    else if(opt_name==OPT_LAMBDA2)
    {
      _lambda2 = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_LAMBDA2);
    }
    else if(opt_name==OPT_USE_FAST_REINIT)
    {
      _use_fast_reinit = Settings.get_bool_option(SegGenSnakeEnergy.class, OPT_USE_FAST_REINIT);
    }
    else if(opt_name==OPT_VOXEL_VALUE_MIN)
    {
      _voxel_value_min = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_VOXEL_VALUE_MIN);
      // `_heavi` receives the new bound, so accumulation uses the same range as the speed pass.
      _heavi.set_voxel_value_min(_voxel_value_min);
    }
    else if(opt_name==OPT_VOXEL_VALUE_MAX)
    {
      _voxel_value_max = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_VOXEL_VALUE_MAX);
      // As for the minimum, the Heaviside object receives the new upper bound.
      _heavi.set_voxel_value_max(_voxel_value_max);
    }
    else if(opt_name==OPT_USE_DISTANCE_SPACING)
    {
      // Spacing changes reach the distance function only when it is next built or re-seeded.
      if(Settings.get_bool_option(SegGenSnakeEnergy.class, OPT_USE_DISTANCE_SPACING))
      {
        ImageStack is = MasterControl.get_is();
        _spacing_x = is.get_spacing_x();
        _spacing_y = is.get_spacing_y();
        _spacing_z = is.get_spacing_z();
      }
      else
      {
        _spacing_x = 1;
        _spacing_y = 1;
        _spacing_z = 1;
      }
    } 
  }
  
  /**
   * Called when a volume is loaded or resized: stores the dimensions and resets the value range to
   * the full range 0..get_voxel_value_range(), replacing earlier user values.
   */
  private void init_after_load()
  {
    final ImageStack is = MasterControl.get_is();
    _dim_x = is.get_dim_x(); 
    _dim_y = is.get_dim_y(); 
    _dim_z = is.get_dim_z();
    // default region is the full voxel value range
    Settings.set_class_int_option(SegGenSnakeEnergy.class, OPT_VOXEL_VALUE_MIN, 0);
    Settings.set_class_int_option(SegGenSnakeEnergy.class, OPT_VOXEL_VALUE_MAX, is.get_voxel_value_range());
  }
  
  /**
   * Reacts to image-stack messages by enabling or disabling the buttons after the base class has
   * handled them.
   */
  @Override
  public void update(YObservable o, Message m)
  {
    super.update(o, m);
    // Before create_gui the buttons are null, so nothing is touched.
    if(!gui_created()) return;
    if(m._type == ImageStack.M_SELECTXYZ)
    {
      final ImageStack is = MasterControl.get_is();
      // The seed buttons read getFirst, so they are enabled only when there is exactly one seed.
      if(is.get_seeds().size()!=1)
      {
        _jb_min_value.setEnabled(false);
        _jb_max_value.setEnabled(false);
      }
      else
      {
        _jb_min_value.setEnabled(true);
        _jb_max_value.setEnabled(true);
      }
    }
    else if(m._type == ImageStack.M_LOADING_END || m._type == ImageStack.M_RESIZE_END)
    {
      // After a new or resized volume, `_phi` and `_front` still have the old sizes, so Expand,
      // reinit and the distance view are disabled.
      init_after_load();
      // _phi and _front belong to the old volume until the next Init.
      _jb_exp3D.setEnabled(false);
      _jb_reint3D.setEnabled(false);
      _jcb_show_dist.setEnabled(false);
    }
    else if(m._type == ImageStack.M_SEG_END || m._type == ImageStack.M_RESIZE_END 
        || m._type == ImageStack.M_FILTER3D_END)
    {
      // After another segmentation, resize or filter, Expand and distance generation are disabled,
      // since _phi and _front belong to the earlier run. The end of this snake's own run enables
      // them.
      final boolean own = _own_run && m._type == ImageStack.M_SEG_END;
      // Clears the flag on any of these messages, so only the first end after a press counts as
      // this snake's own run.
      _own_run = false;
      // Expand and reinit are enabled only when this snake's own segmentation just ended.
      _jb_exp3D.setEnabled(own);
      _jb_reint3D.setEnabled(own);
      // The distance view is only enabled here, never disabled, in this branch.
      if(own)
        _jcb_show_dist.setEnabled(true);
    }
  }

  /**
   * Builds the panel, wires the handlers, and then loads all option values into the fields.
   */
  public void create_gui()
  {
    JButton but_gen3D = new JButton("Init 3D Energy");
    _jb_exp3D = new JButton("Expand 3D Energy");
    // Expand starts disabled because `_phi` does not exist before the first Init.
    _jb_exp3D.setEnabled(false);
    _jb_reint3D = new JButton("Generate 3D distance");
    _jb_reint3D.setEnabled(false);
    
    // Registration makes settings_changed receive later option edits for this class.
    Settings.register_class_listener(SegGenSnakeEnergy.class, this);
    
    JDoubleOptionTextfield jdotf_eps     = new JDoubleOptionTextfield(SegGenSnakeEnergy.class,OPT_EPSILON,6);
    JIntegerOptionTextfield jiotf_radius = new JIntegerOptionTextfield(SegGenSnakeEnergy.class,OPT_RADIUS,4);
    JDoubleOptionTextfield jdotf_speed   = new JDoubleOptionTextfield(SegGenSnakeEnergy.class,OPT_SPEED,6);
    JIntegerOptionTextfield jiotf_iterations = new JIntegerOptionTextfield(SegGenSnakeEnergy.class,OPT_ITERATIONS,4);
    JDoubleOptionTextfield jdotf_mu      = new JDoubleOptionTextfield(SegGenSnakeEnergy.class,OPT_MU,6);
    JDoubleOptionTextfield jdotf_nu      = new JDoubleOptionTextfield(SegGenSnakeEnergy.class,OPT_NU,6);
    JDoubleOptionTextfield jdotf_lambda1 = new JDoubleOptionTextfield(SegGenSnakeEnergy.class,OPT_LAMBDA1,6);
    JDoubleOptionTextfield jdotf_lambda2 = new JDoubleOptionTextfield(SegGenSnakeEnergy.class,OPT_LAMBDA2,6);
    
    JIntegerOptionTextfield jiotf_value_min = new JIntegerOptionTextfield(SegGenSnakeEnergy.class,OPT_VOXEL_VALUE_MIN,4);
    JIntegerOptionTextfield jiotf_value_max = new JIntegerOptionTextfield(SegGenSnakeEnergy.class,OPT_VOXEL_VALUE_MAX,4);

    JBoolOptionCheckbox _jbocb_use_seg     = new JBoolOptionCheckbox(SegGenSnakeEnergy.class,OPT_USE_SEG);
    JBoolOptionCheckbox _jbocb_use_visuell_grad = new JBoolOptionCheckbox(SegGenSnakeEnergy.class,OPT_USE_VISUAL_GRAD);
    
    // The order of these labels must match the switch below: index 0, 1 and 2 select Heaviside0,
    // Heaviside1 and Heaviside2.
    final String[] heaviside_func_strings = { 
        "<html>H(z) = &frac12;+1/PI * atan(z/&epsilon;)</html>",
        "<html>H(z) = &frac12; * (1 + z/eps + sin(&pi;*z/&epsilon;)/&pi;</html>",
        "<html>H(z) = &frac12; * (1 + tanh(z/&epsilon;))</html>"
    };
    final JComboBox<String> jl_heaviside_func = new JComboBox<String>(heaviside_func_strings);
    // Index 0 matches the Heaviside0 instance created further below.
    jl_heaviside_func.setSelectedIndex(0);
    
    
    // distance view
    _jcb_show_dist = new JCheckBox("Show Distance");
    _jcb_show_dist.setEnabled(false);
    
    // The renderer is created once, on the first selection, with the `_phi` that exists at that
    // moment, and then only shown or hidden.
    _jcb_show_dist.addItemListener(new ItemListener() 
    {
      public void itemStateChanged(ItemEvent e) 
      {
        boolean show = _jcb_show_dist.isSelected();
        if (show && _dist_ren == null) 
        {
          _dist_ren = new SnakeDistanceRenderer2d(_phi);
          ViewFactory.get_instance().add_renderer2d(_dist_ren);
        }
        _dist_ren.set_visible(show);
      }
    });

    // Init handler: clears `_expand`, so the thread rebuilds or re-seeds `_phi`.
    but_gen3D.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) 
      {
        _expand = false;
        CreateEnergySnake3dThread energy_thread = new CreateEnergySnake3dThread(_seg,true);
        // Marks the run as this snake's own, so its M_SEG_END enables Expand.
        _own_run = true;
        energy_thread.start();
        
      }
    });
    
    // Expand handler: sets `_expand`, so the thread keeps the current distances.
    _jb_exp3D.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) 
      {
        _expand = true;
        CreateEnergySnake3dThread energy_thread = new CreateEnergySnake3dThread(_seg,true);
        _own_run = true;
        energy_thread.start();
      }
    });
    
    _jb_reint3D.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) 
      {
        // Reinitializes from the front left by the last run, reading the fast-reinit option
        // directly.
        _phi.reinitialize_distances3d(_front,Settings.get_bool_option(SegGenSnakeEnergy.class,OPT_USE_FAST_REINIT));
        if(_jcb_show_dist.isSelected())
          _dist_ren.new_distance_data();
      }
    });
    
    // Default variant built with the range fields as they are at this point, before they are read
    // from settings further down.
    _heavi = new Heaviside0(_voxel_value_min,_voxel_value_max);
    jl_heaviside_func.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        // The selected index picks a new Heaviside object built from the current range fields.
        int heaviside = jl_heaviside_func.getSelectedIndex();
        
        /** set up Heaviside function and dirac function **/
        switch(heaviside)
        {
          case 0:
            _heavi = new Heaviside0(_voxel_value_min,_voxel_value_max);
            break;
            
          case 1:
            _heavi = new Heaviside1(_voxel_value_min,_voxel_value_max);
            break;
            
          case 2:
            _heavi = new Heaviside2(_voxel_value_min,_voxel_value_max);
            break;
            
          // Any other index keeps the current object.
          default:
            break;
        }
      }
    });
    
    // Min button handler: copies the first seed's raw value into the min option.
    _jb_min_value = new JButton("Use seed");
    _jb_min_value.setEnabled(false);
    _jb_min_value.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) 
      {
        // Reads the raw value at the first seed; the button is enabled only when exactly one seed
        // exists.
        final ImageStack is = MasterControl.get_is();
        final RegularGrid3i vc = is.get_voxel_cube();
        final Voxel seed = is.get_seeds().getFirst();
        final int value = vc.get(seed._x, seed._y, seed._z);
        Settings.set_class_int_option(SegGenSnakeEnergy.class,OPT_VOXEL_VALUE_MIN,value);
      }
    });
    
    // Max button handler: same lookup, written to the max option.
    _jb_max_value = new JButton("Use seed");
    _jb_max_value.setEnabled(false);
    _jb_max_value.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) 
      {
        final ImageStack is = MasterControl.get_is();
        final  RegularGrid3i vc = is.get_voxel_cube();
        final Voxel seed = is.get_seeds().getFirst();
        final int value = vc.get(seed._x, seed._y, seed._z);
        Settings.set_class_int_option(SegGenSnakeEnergy.class,OPT_VOXEL_VALUE_MAX,value);
      }
    });
    
    // Row with the min field and its seed button.
    final GMPanel yp_min = new GMPanel();
    yp_min.add("jiotf_value_min",jiotf_value_min);
    yp_min.add("_jb_min_value",_jb_min_value);
    yp_min.set_layout("<table cellpadding='2' border='0'>" +
        "  <tr>" +
        "    <td anchor='east'>Voxel Min:</td>" +
        "    <td anchor='west'>::jiotf_value_min::</td>" +
        "    <td anchor='west'>::_jb_min_value::</td>" +
        "  </tr>" +
        "</table>");
    
    // Row with the max field and its seed button.
    final GMPanel yp_max = new GMPanel();
    yp_max.add("jiotf_value_max",jiotf_value_max);
    yp_max.add("_jb_max_value",_jb_max_value);
    yp_max.set_layout("<table cellpadding='2' border='0'>" +
        "  <tr>" +
        "    <td anchor='east'>Voxel Max:</td>" +
        "    <td anchor='west'>::jiotf_value_max::</td>" +
        "    <td anchor='west'>::_jb_max_value::</td>" +
        "  </tr>" +
        "</table>");
    
    // Row with the Heaviside choice and the two start options.
    final GMPanel yp_heavi = new GMPanel();
    yp_heavi.add("_jl_heaviside_func",jl_heaviside_func);
    yp_heavi.add("_jbocb_use_visuell_grad",_jbocb_use_visuell_grad);
    yp_heavi.add("_jbocb_use_seg",_jbocb_use_seg);
    yp_heavi.set_layout("<table cellpadding='2' border='0'>" +
    		"  <tr>" +
    		"    <td>Heaviside:</td>" +
    		"    <td>::_jl_heaviside_func::</td>" +
    		"    <td>::_jbocb_use_visuell_grad::</td>" +
    		"    <td>::_jbocb_use_seg::</td>" +
    		"  </tr>" +
    		"</table>");
    
    // Wraps the distance checkbox so it can sit in the button row.
    final GMPanel yp_show = new GMPanel();
    yp_show.add("but_show_dist",_jcb_show_dist);
    yp_show.set_layout("<table cellpadding='2' border='0'>" +
        "  <tr>" +
        "    <td>::but_show_dist::</td>" +
        "  </tr>" +
        "</table>");
    
    // Row with Init, Expand, reinit and the distance view.
    final GMPanel yp_buttons = new GMPanel();
    yp_buttons.add("but_gen3D",but_gen3D);
    yp_buttons.add("but_exp3D",_jb_exp3D);
    yp_buttons.add("but_reint3D",_jb_reint3D);
    yp_buttons.add("yp_show",yp_show);
    
    
    yp_buttons.set_layout("<table cellpadding='2' border='0'>" +
        "  <tr>" +
        "    <td>::but_gen3D::</td>" +
        "    <td>::but_exp3D::</td>" +
        "    <td>::but_reint3D::</td>" +
        "    <td>::yp_show::</td>" +
        "  </tr>" +
        "</table>");
    
    // Sub-panels and text fields are added under the names used as placeholders in the layout
    // below.
    add("yp_min",yp_min);
    add("yp_max",yp_max);
    add("yp_heavi",yp_heavi);
    add("yp_buttons",yp_buttons);
    add("_text_eps",jdotf_eps);
    add("_text_radius",jiotf_radius);
    add("_text_speed",jdotf_speed);
    add("_text_iterations",jiotf_iterations);
    add("_text_mu",jdotf_mu);
    add("_text_nu",jdotf_nu);
    add("_text_lambda1",jdotf_lambda1);
    add("_text_lambda2",jdotf_lambda2);
    
    // Grid of four label/field pairs per row, then the min/max, Heaviside and button rows spanning
    // all eight columns.
    set_layout("<table cellpadding='2' border='0'>" +
        "  <colgroup>" +
        "    <col width='1%' />" +
        "    <col width='33%' />" +
        "    <col width='1%' />" +
        "    <col width='33%' />" +
        "    <col width='1%' />" +
        "    <col width='33%' />" +
        "    <col width='1%' />" +
        "    <col width='33%' />" +
        "  </colgroup>" +
        "  <tr>" +
        "    <td anchor='east'>Radius:</td>" +
        "    <td anchor='west'>::_text_radius::</td>" +
        "    <td anchor='east'>Iterations:</td>" +
        "    <td anchor='west'>::_text_iterations::</td>" +
        "    <td anchor='east'>Speed:</td>" +
        "    <td anchor='west'>::_text_speed::</td>" +
        "    <td anchor='east'>Epsilon:</td>" +
        "    <td anchor='west'>::_text_eps::</td>" +
        "  </tr>" +
        "<tr>" +
        "    <td anchor='east'>Lambda1:</td>" +
        "    <td anchor='west'>::_text_lambda1::</td>" +
        "    <td anchor='east'>Lambda2:</td>" +
        "    <td anchor='west'>::_text_lambda2::</td>" +
        "    <td anchor='east'>Mu:</td>" +
        "    <td anchor='west'>::_text_mu::</td>" +
        "    <td anchor='east'>Nu:</td>" +
        "    <td anchor='west'>::_text_nu::</td>" +
        "  </tr>" +
        "<tr>" +
        "    <td colspan='4'>::yp_min::</td>" +
        "    <td colspan='4'>::yp_max::</td>" +
        "  </tr>" +
        "<tr>" +
        "    <td colspan='8'>::yp_heavi::</td>" +
        "  </tr>" +
        "<tr>" +
        "    <td colspan='8'>::yp_buttons::</td>" +
        "  </tr>" +
        "</table>");
    
    // Loads every mirrored option once; later changes arrive through settings_changed.
    _eps                = Settings.get_double_option(SegGenSnakeEnergy.class,OPT_EPSILON);
    _radius             = Settings.get_int_option(SegGenSnakeEnergy.class,OPT_RADIUS); 
    _speed              = Settings.get_double_option(SegGenSnakeEnergy.class,OPT_SPEED);
    _iterations         = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_ITERATIONS);
    _mu                 = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_MU);
    _nu                 = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_NU);
    _lambda1            = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_LAMBDA1);
    _lambda2            = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_LAMBDA2);
    _use_fast_reinit    = Settings.get_bool_option(SegGenSnakeEnergy.class, OPT_USE_FAST_REINIT);
    _voxel_value_min    = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_VOXEL_VALUE_MIN);
    _voxel_value_max    = Settings.get_int_option(SegGenSnakeEnergy.class, OPT_VOXEL_VALUE_MAX);
    ImageStack is = MasterControl.get_is();
    // Same spacing choice as in settings_changed, applied at GUI creation.
    if(Settings.get_bool_option(SegGenSnakeEnergy.class, OPT_USE_DISTANCE_SPACING))
    {
      _spacing_x = is.get_spacing_x();
      _spacing_y = is.get_spacing_y();
      _spacing_z = is.get_spacing_z();
    }
    else
    {
      _spacing_x = 1;
      _spacing_y = 1;
      _spacing_z = 1;
    }
    // state 2: volume data loaded
    if(is.get_state() == 2)
      init_after_load();
    // Lets the base class update the panel for the current state.
    check_state();
  }
  
  /**
   * `_jb_exp3D` is assigned only in create_gui, so a non-null value means the GUI exists.
   */
  public boolean gui_created()
  {
    if (_jb_exp3D != null) 
      return true;
    return false;
  }
}
