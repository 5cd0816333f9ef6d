/*
 * Segments a 3D volume with a level-set contour that starts from spheres around seeds or from the
 * active segment and slows where an edge-stopping map is small. A DistanceFunction holds the level
 * set; each step subtracts the time step times a per-voxel speed from the distances, collects the
 * voxels that the function reports as front, computes speed on the front and spreads it outward.
 * That spreading uses either an onion-layer breadth-first search or a brute-force nearest-front
 * search, over the whole bounding box or only a narrow band. Runs happen on a SegmentingThread
 * started from the GUI buttons, and each step writes the current front into the segment's bit
 * cube. create_gui must run first because it caches the options, allocates per-volume grids when a
 * volume is loaded, and fetches the bounding box that every loop uses.
 */
package main.seggen.levelset;

import static java.lang.Math.exp;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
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
import main.view2d.Viewport2d;

import misc.StopWatch;
import misc.Voxel;
import misc.VoxelColorTable;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.JDoubleOptionTextfield;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

/**
 * Holds cached option values, the level-set state (_phi, _front, _narrow_band, _stopping3D) and
 * scratch grids; the worker thread and the Swing listeners both read and write these fields.
 */
public final class SegGenSnakeEdgeStopping extends SegGen implements SettingsOwner {
    
    /**
     * Cached in _eps and passed to compute_speed3d for each front voxel; a change re-runs speed
     * generation once _phi exists.
     */
    public static final String OPT_EPSILON = 
	Settings.register_double_opt(SegGenSnakeEdgeStopping.class,
				     "epsilon",
				     "Controls influence of snake curvature. Smaller values result in less influence of curvature (more \"fingers\").",
				     0.025);

    /**
     * Only used when the start contour comes from seeds rather than from the segment.
     */
    public static final String OPT_RADIUS = 
	Settings.register_int_opt(SegGenSnakeEdgeStopping.class,
				  "radius",
				  "Initial sphere radius when using seeds.",
				  3);

    /**
     * Cached in _speed and used as the time step in dist -= _speed * speed. Example: dist 0.05 and
     * voxel speed 1.0 with the default 0.1 give -0.05, so the voxel moves to the inside, where
     * dist <= 0.
     */
    public static final String OPT_SPEED = 
	Settings.register_double_opt(SegGenSnakeEdgeStopping.class,
				     "speed",
				     "Front propagation speed (\"inner pressure\").",
				     0.1);

    /**
     * Number of outer steps per run; with the narrow band each outer step holds _band_iterations
     * inner steps.
     */
    public static final String OPT_ITERATIONS = 
	Settings.register_int_opt(SegGenSnakeEdgeStopping.class,
				  "iterations",
				  "Number of iterations per init/expand.",
				  100);

    /**
     * Selects expand_with_nb over expand_without_nb and makes speed generation fill only the band.
     */
    public static final String OPT_USE_NARROWBAND = 
	Settings.register_bool_opt(SegGenSnakeEdgeStopping.class,
				   "Narrow Band",
				   "Use narrowband optimization. If in doubt, set to true.",
				   true);

    /**
     * Selects the onion breadth-first spreading in build_todo_3d over the brute-force
     * nearest-front search; with the narrow band on, the fast search also rebuilds the band
     * itself.
     */
    public static final String OPT_USE_FAST_SEARCH = 
	Settings.register_bool_opt(SegGenSnakeEdgeStopping.class,
				   "Fast Search",
				   "Use the onion method to find the closest contour point.",
				   true);

    /**
     * With fast search, the number of onion layers grown around the front; otherwise the
     * half-width of the cube added around each front voxel in generate_narrow_band_3d. Both reach
     * the same Chebyshev distance.
     */
    public static final String OPT_BAND_SIZE = 
	Settings.register_int_opt(SegGenSnakeEdgeStopping.class,
				  "Narrow Band Size",
				  "Size of the narrow band, used for better performance. If the size is to small, it might lead to errors." +
				  "Tests have shown that 2 seems to be an optimal value.",
				  2);
    
    /**
     * Inner steps per outer step in expand_with_nb; distances and speeds change inside the band
     * only, and the brute-force band is rebuilt just once per outer step.
     */
    public static final String OPT_BAND_ITERATIONS = 
	Settings.register_int_opt(SegGenSnakeEdgeStopping.class,
				  "band iterations",
				  "Number of band iterations per init/expand.",
				  10);
    
    public static final String OPT_USE_SEG = 
	Settings.register_bool_opt(SegGenSnakeEdgeStopping.class,
				   "Use Segment",
				   "Use the the currently active segement selection as start contour.",
				   false);
    
    /**
     * Passed unchanged as the mode flag of reinitialize_distances3d each time distances are
     * rebuilt from the front.
     */
    public static final String OPT_USE_FAST_REINIT = 
	Settings.register_bool_opt(SegGenSnakeEdgeStopping.class,
				   "Fast Reinitialization",
				   "Use an improved method for reinitialization of the distance function (\"onion method\").",
				   true);
    
    /**
     * Index into the switch in generate_stopping; the combo box entries in create_gui must keep
     * the same order 0..4.
     */
    public static final String OPT_STOPPING_FUNC = 
	Settings.register_int_opt(SegGenSnakeEdgeStopping.class,
				  "Stopping Function",
				  "Determines which stopping function should be used.",
				  0);
    
    /**
     * Read in create_gui and settings_changed; the spacings are handed to the DistanceFunction
     * only when it is built or reinitialized in init3d.
     */
    public static final String OPT_USE_DISTANCE_SPACING = 
	Settings.register_bool_opt(SegGenSnakeEdgeStopping.class,
				   "Distance Spacing",
				   "If enabled, the x-, y-, and z-spacing from the volume data is used. Should always be true.",
				   true);
    
    /**
     * Read from Settings on every step, not cached, so a change takes effect mid-run; the step
     * counter is _reinit_step.
     */
    public static final String OPT_USE_AUTO_REINIT = 
	Settings.register_bool_opt(SegGenSnakeEdgeStopping.class,
				   "Auto Reinitialization",
				   "Reinitialize automatically after a given number of steps.",
				   true);
    
    /**
     * Counted in inner steps: with the narrow band and defaults of 100 and 10 band iterations,
     * distances are rebuilt every 10 outer iterations.
     */
    public static final String OPT_AUTO_REINIT_STEPS = 
	Settings.register_int_opt(SegGenSnakeEdgeStopping.class,
				  "Reinitialization Steps",
				  "Number of steps for automatic reinitialization.",
				  100);
    
    /**
     * Exponent p applied to the gradient magnitude in stopping functions 0 to 2 before the square
     * root; read from Settings on every voxel.
     */
    public static final String OPT_STOPPING_EXP = 
	Settings.register_double_opt(SegGenSnakeEdgeStopping.class,
				     "Stopping Function Exponent",
				     "Exponent of the stopping function: greater values result in a behaviour that the method stops faster" +
				     "at edges, but noise will have a greater influence on the final contour.",
				     1.0);

    /**
     * Only stopping function 2 uses this value, and only while auto grey stopping is off.
     */
    public static final String OPT_GREY_STOPPING_VALUE = 
	Settings.register_double_opt(SegGenSnakeEdgeStopping.class,
				     "Grey Stopping",
				     "Grey value for stopping function #2.",
				     0.0);

    /**
     * When on, calculate_grey_stopping_value averages the colour table entries of all voxels with
     * dist <= 0 inside the bounding box.
     */
    public static final String OPT_USE_AUTO_GREY_STOPPING = 
	Settings.register_bool_opt(SegGenSnakeEdgeStopping.class,
				   "Auto Grey Stopping",
				   "If enabeld, the given grey value for stopping function #2 is ignored and computed diretly as the mean value" +
				   "inside the contour.",
				   false);

    /**
     * Counted in the same step units as the auto reinitialization, and also checked mid-run
     * straight from Settings.
     */
    public static final String OPT_GREY_STOPPING_STEPS = 
	Settings.register_int_opt(SegGenSnakeEdgeStopping.class,
				  "Auto Grey Stopping Steps",
				  "The grey value for stopping function #2 is recalculated after the givne number of steps.",
				  10);

    /**
     * Cached option values, filled in create_gui and refreshed by settings_changed.
     */
    private double _eps;
    private int _radius;
    private double _speed;
    private int _iterations;
    private boolean _use_narrow_band;
    private boolean _use_fast_search;
    private int _band_size;
    private int _band_iterations;
    private boolean _use_seg;
    private boolean _use_fast_reinit;
    /**
     * Stopping function index, kept equal to the combo box selection.
     */
    private int _stopping;
    
    private JDoubleOptionTextfield _jdotf_eps;
    private JDoubleOptionTextfield _jdotf_speed;
    private JIntegerOptionTextfield _jiotf_radius;
    private JIntegerOptionTextfield _jiotf_iterations;
    private JIntegerOptionTextfield _jiotf_band_iterations;
    private JCheckBox _jcb_show_dist;
    private JCheckBox _jcb_show_speed;
    private JButton _but_exp3D;
    private JButton _jb_reint3D;
    private JButton _jb_final_seg;
    private JComboBox<String> _jl_stopping_func;

    /**
     * Null until the first Init; holds both distances and speeds per voxel, and the renderers are
     * built around this instance.
     */
    private DistanceFunction _phi;
    /**
     * Voxels the distance function reports as front; cleared and refilled after every distance
     * update, and it is also the seed set for speed spreading and reinitialization.
     */
    private final ArrayList<Voxel> _front  = new ArrayList<Voxel>();

    /**
     * Stopping value per voxel, indexed [x][y][z] over the whole volume; allocated anew in each
     * init3d and only filled inside the bounding box shrunk by one at volume borders.
     */
    private double[][][] _stopping3D;

    /**
     * Grey reference for stopping function 2, set by calculate_grey_stopping_value before each
     * stopping map is built.
     */
    private double _grey_stopping_value;

    /**
     * Step counters that persist across runs and are reset only in init3d, so an Expand keeps
     * counting where the previous run stopped.
     */
    private int _reinit_step;
    private int _reinit_grey_stopping_step;

    /**
     * Voxels whose distances are updated in narrow-band mode; refilled either by
     * generate_narrow_band_3d or by the fast search inside generate_speed_3d.
     */
    private ArrayList<Voxel> _narrow_band = new ArrayList<Voxel>();
    /**
     * Inclusive corners of the working box, taken in create_gui; every loop runs from min to max
     * with <=.
     */
    int[] _bb_min;
    int[] _bb_max;
    
    /**
     * Created lazily the first time their checkbox is ticked.
     */
    private SnakeDistanceRenderer2d _dist_ren;
    private SnakeSpeedRenderer2d _speed_ren;

    /**
     * Set when this snake starts a run, so its own M_SEG_END enables Expand.
     */
    private boolean _own_run;

    /**
     * Volume size, set by init_after_load; grids and stopping arrays use these dimensions even
     * though work stays inside the bounding box.
     */
    private int _dim_x;
    private int _dim_y;
    private int _dim_z;

    /**
     * Voxel spacing given to the DistanceFunction; 1.0 on every axis when distance spacing is off.
     */
    private double _spacing_x;
    private double _spacing_y;
    private double _spacing_z;
    
    /**
     * Per voxel, how many already-finalized neighbours added speed to it during onion spreading;
     * the summed speed is divided by this count.
     */
    private VoxelCube _neighbours;
    /**
     * Marks voxels reached through a face step in the current speed spreading; face contributions
     * take precedence over diagonal ones.
     */
    private BitCube   _gotcha;
    /**
     * Marks voxels reached only through an edge step (two coordinates changed).
     */
    private BitCube   _gotcha_diag2;
    /**
     * Marks voxels reached only through a corner step (all three coordinates changed).
     */
    private BitCube   _gotcha_diag3;
    /**
     * Marks voxels whose speed is final: front voxels at the start, then each onion layer once
     * averaged; finalized voxels are never written again.
     */
    private BitCube   _gotcha_final;

    /**
     * Worker that runs one Init or Expand: an optional initialization followed by the outer
     * iterations, with progress reporting and _stop_soon checks.
     */
    private final class CreateSnakeThread3d extends SegmentingThread {
	
	private boolean _initialize_needed;
	
	/**
	 * init is true for the Init button and false for Expand, which keeps the existing _phi, _front
	 * and counters.
	 */
	public CreateSnakeThread3d(final Segment seg, final boolean init) {
	    super(seg, true);
	    _initialize_needed = init;
	}
	
    /**
     * Builds or rebuilds the distance function from the segment or the seeds, resets the step
     * counters, computes the stopping map, collects the first front, prepares the band, computes
     * speeds and shows the front in the segment.
     */
    private void init3d() {
	StopWatch sw = new StopWatch(true);

	// Allocated once and kept until a volume load or resize clears it.
	if(_neighbours == null) {
	    _neighbours = new VoxelCube(_dim_x, _dim_y, _dim_z);
	}

	// The first Init constructs _phi; later Inits reinitialize the same object so the renderers
	// that hold it stay valid.
	if(_phi == null) {
	    if(_use_seg) {
		_phi = new DistanceFunction(_seg.get_bc(), 
					    _dim_x, 
					    _dim_y, 
					    _dim_z,
					    _spacing_x,
					    _spacing_y,
					    _spacing_z,
					    _bb_min,
					    _bb_max);
	    }
	    else {
		_phi = new DistanceFunction(MasterControl.
					    get_is().
					    get_seeds(), 
					    _radius, 
					    _dim_x, 
					    _dim_y, 
					    _dim_z,
					    _spacing_x,
					    _spacing_y,
					    _spacing_z,
					    _bb_min,
					    _bb_max);
	    }
	}
	else {
	    if(_use_seg) {
		_phi.reinitialize_distance_function(_seg.get_bc(), 
						    _dim_x, 
						    _dim_y, 
						    _dim_z,
						    _spacing_x,
						    _spacing_y,
						    _spacing_z,
						    _bb_min,
						    _bb_max);
	    }
	    else {
		_phi.reinitialize_distance_function(MasterControl.
						    get_is().
						    get_seeds(), 
						    _radius, 
						    _dim_x, 
						    _dim_y, 
						    _dim_z,
						    _spacing_x,
						    _spacing_y,
						    _spacing_z,
						    _bb_min,
						    _bb_max);
	    }
	}

	// A fresh start restarts both periodic counters, unlike Expand.
	_reinit_step = 0;
	_reinit_grey_stopping_step = 0;

	// Allocated anew each Init so values from an earlier volume or box cannot remain.
	_stopping3D = new double[_dim_x][_dim_y][_dim_z];
	
	// Must come before generate_stopping, because stopping function 2 reads _grey_stopping_value.
	calculate_grey_stopping_value();
	generate_stopping();

	// The front is taken from the whole box; speed generation and the narrow band both start from
	// this list.
	_front.clear();
	
	for(int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
	    for(int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
		for(int x = _bb_min[0]; x <= _bb_max[0]; ++x) {
		    if(_phi.is_front3d(x, y, z)) {
			_front.add(new Voxel(x, y, z));
		    }
		}
	    }
	}
	
	// A contour taken from the segment's bits is turned into proper distances from its front
	// before any step; the seed path skips this.
	if(_use_seg) {
	    _phi.reinitialize_distances3d(_front, _use_fast_reinit);
	}

	// With fast search the band stays empty here and is filled by generate_speed_3d just below.
	if(_use_narrow_band) {
	    _narrow_band = new ArrayList<Voxel>();
	    if(!_use_fast_search) {
		generate_narrow_band_3d();
	    }
	}
	
	generate_speed_3d();

	if(_jcb_show_dist.isSelected()) {
	    _dist_ren.new_distance_data();
	}

	// From here on the segment shows the front only, not the filled interior.
	update_front_seg(_seg.get_bc());

	sw.stop();

	YaDiV.report(YaDiV.ReportType.REPORT_TIME, "SegGenEdgeStopping init3d: " + sw.toString());
    }


    /**
     * Full-box evolution: each iteration updates every distance in the box, collects the front
     * again, runs the periodic reinit and grey refresh, recomputes speed everywhere and publishes
     * the front. The bc parameter is not read; the segment's cube is fetched again.
     */
    private void expand_without_nb(BitCube bc) {

	StopWatch sw = new StopWatch();

	// Progress total per iteration is one tick per z slice in each of the two sweeps plus 10 after
	// speed generation. Example: box z from 0 to 49 with 100 iterations gives 100 * (2*50 + 10) =
	// 11000.
	int bb_dim_z = _bb_max[2] - _bb_min[2] + 1;
		    
	set_progress_attributes("3D Expanding (no NB)", 0, _iterations * (2*bb_dim_z + 10), 0);
	
	for(int i = 0; i < _iterations; ++i) {
	    
	    // Cancellation returns at once, even in the middle of a sweep, so distances may be updated
	    // for only some slices when it fires.
	    if(_stop_soon) return;

	    sw.reset();
	    sw.start();
    
	    for(int z = _bb_min[2]; z <= _bb_max[2]; ++z) {

		if(_stop_soon) return;
		if(_monitor)   inc_progress_value(1);
		
		for(int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
		    for(int x = _bb_min[0]; x <= _bb_max[0]; ++x) {

			// Explicit Euler step; positive speed lowers the distance and so grows the region with
			// dist <= 0.
			double tmp = _phi.get_dist(x, y, z)-_speed*_phi.get_speed(x, y, z);
			_phi.set_dist(x, y, z, tmp);
		    }
		}
	    }
	    
	    sw.stop();
    
	    YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, 
			 i + "/" + _iterations + ": step 1 = " + sw.toString());

	    sw.reset();
	    sw.start();

	    // The front is collected again only after every distance has changed, because the front
	    // test looks at each voxel's new value.
	    _front.clear();

	    for(int z = _bb_min[2]; z <= _bb_max[2]; ++z) {

		if(_stop_soon) return;
		if(_monitor)   inc_progress_value(1);

		for(int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
		    for(int x = _bb_min[0]; x <= _bb_max[0]; ++x) {
			if(_phi.is_front3d(x, y, z)) {
			    _front.add(new Voxel(x, y, z));
			}
		    }
		}
	    }

	    // One step counts once here; with the default of 100 reinit steps and 100 iterations,
	    // distances are rebuilt at the end of the last iteration.
	    ++_reinit_step;
	    
	    if(Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_AUTO_REINIT) &&
	       _reinit_step >= 
	       Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_AUTO_REINIT_STEPS)) {
		
		_reinit_step = 0;
		// Rebuilds distances from the current front so the function does not drift away from a
		// distance function over many steps.
		_phi.reinitialize_distances3d(_front, _use_fast_reinit);
	    }

	    ++_reinit_grey_stopping_step;

	    if(Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_AUTO_GREY_STOPPING) &&
	       _reinit_grey_stopping_step >= 
	       Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_GREY_STOPPING_STEPS)) {
		
		_reinit_grey_stopping_step = 0;
		calculate_grey_stopping_value();
		// The stopping map depends on the grey value, so it is rebuilt right after the value
		// changes.
		generate_stopping();
	    }

	    sw.stop();
	    
	    sw.reset();
	    sw.start();
	    
	    // Speeds must follow the new front before the next distance update reads them.
	    generate_speed_3d();

	    if(_monitor) inc_progress_value(10);

	    if(_jcb_show_dist.isSelected()) {
		_dist_ren.new_distance_data();
	    }
	    
	    // The segment is refreshed each iteration, so viewers see the contour move during the run.
	    update_front_seg(_seg.get_bc());
	    
	    sw.stop();
	    
	    YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, 
			 i + "/" + _iterations + ": step 3 = " + sw.toString());
	}
    }
    
    
    /**
     * Narrow-band evolution: each outer iteration runs _band_iterations inner steps that touch
     * only band voxels, then rebuilds the band when fast search is off, recomputes speed and
     * publishes the front. The bc parameter is not read.
     */
    private void expand_with_nb(BitCube bc) {

	StopWatch sw = new StopWatch();
	    
	// One progress tick per inner step. Example: 100 iterations with 10 band iterations give a
	// total of 1000.
	set_progress_attributes("3D Expanding (NB)", 0, _iterations*_band_iterations, 0);
	
	StopWatch sw_speed_gen  = new StopWatch();
	StopWatch sw_narrow_gen = new StopWatch();

	for(int i = 0; i < _iterations; ++i) {
	    
	    if(_stop_soon) return;

	    sw.reset();
	    sw.start();
    
	    // Console line completed by the debug report at the end of this outer iteration.
	    System.out.print(i + ": front=" + _front.size() + "/");

	    for(int bi = 0; bi < _band_iterations; ++bi) {

		// The time step equals the speed option in every inner step.
		double dt = _speed;

		// Only band voxels move; voxels outside keep their distances until the band grows over
		// them.
		for(int nbi = 0; nbi < _narrow_band.size(); ++nbi) {
		    Voxel nbv = _narrow_band.get(nbi);
		    double tmp = _phi.get_dist(nbv._x, nbv._y, nbv._z);
		    tmp -= dt*_phi.get_speed(nbv._x, nbv._y, nbv._z);
		    _phi.set_dist(nbv._x, nbv._y, nbv._z, tmp);
		}

		// The front is searched only within the band, so a front that leaves the band is lost;
		// band width and inner steps must keep it inside.
		_front.clear();

		for(int nbi = 0; nbi < _narrow_band.size(); ++nbi) {
		    Voxel nbv = _narrow_band.get(nbi);
		    if(_phi.is_front3d(nbv._x, nbv._y, nbv._z)) {
			_front.add(new Voxel(nbv._x, nbv._y, nbv._z));
		    }
		}

		// Counted per inner step, so the reinit and grey intervals are measured in inner steps
		// here.
		++_reinit_step;

		if(Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_AUTO_REINIT) &&
		   _reinit_step >= 
		   Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_AUTO_REINIT_STEPS)) {
		    
		    _reinit_step = 0;
		    System.out.print(" (Reinitialized distances) ");
		    _phi.reinitialize_distances3d(_front, _use_fast_reinit);
		}
		
		++_reinit_grey_stopping_step;

		if(Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_AUTO_GREY_STOPPING) &&
		   _reinit_grey_stopping_step >= 
		   Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_GREY_STOPPING_STEPS)) {

		    _reinit_grey_stopping_step = 0;
		    calculate_grey_stopping_value();
		    generate_stopping();
		}

		sw_speed_gen.start();

		// With fast search this call also refills _narrow_band around the new front, so the band
		// follows the front after every inner step.
		generate_speed_3d();

		sw_speed_gen.stop();

		if(_monitor) inc_progress_value(1);
	    }

	    // The brute-force band is rebuilt only here, once per outer iteration, so during the inner
	    // steps it stays fixed around the old front.
	    if(!_use_fast_search) {
		sw_narrow_gen.start();
		generate_narrow_band_3d();
		sw_narrow_gen.stop();
	    }

	    // Brings speeds in line with the band just rebuilt; with fast search it repeats the last
	    // inner step's work.
	    sw_speed_gen.start();
	    generate_speed_3d();
	    sw_speed_gen.stop();

	    if(_jcb_show_dist.isSelected()) {
		_dist_ren.new_distance_data();
	    }
	    
	    update_front_seg(_seg.get_bc());
	    
	    sw.stop();
	    
	    YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, 
			 _front.size() +
			 "  nb=" + _narrow_band.size() +
			 "  time=" + sw.toString());
	}
	
	YaDiV.report(YaDiV.ReportType.REPORT_TIME, "time for generating narrow band: " + sw_narrow_gen.toString());
	YaDiV.report(YaDiV.ReportType.REPORT_TIME, "time for calculating speed: " + sw_speed_gen.toString());
    }

    
    /**
     * Replaces the segment's cube contents with exactly the front voxels and recomputes its
     * bounding box before handing it back.
     */
    private void update_front_seg(BitCube bc) {
	bc.clear();
	for(int f = 0; f < _front.size(); ++f) {
	    Voxel v = _front.get(f);
	    bc.setXYZ(v._x, v._y, v._z, true);
	}
	bc.calc_bb();
	_seg.set_bc(bc);
    }

    /**
     * Thread body: initializes if requested, runs the chosen expansion and writes the final front
     * into the segment; it also runs after a cancelled expansion.
     */
    public void my_run() {

    // Cleared so that running the same thread object again only expands.
    if(_initialize_needed) {
        init3d();
        _initialize_needed = false;
    }

	if(_monitor) {
	    set_progress_min(0);
	    set_progress_val(0);
	}
	
	StopWatch sw1 = new StopWatch();
	sw1.start();
	
	// The cube is fetched before expansion but written after it; update_front_seg works on the
	// same segment during the run.
	BitCube bc = _seg.get_bc();	
	
	if(!_use_narrow_band) {
	    expand_without_nb(bc);
	}
	else {
	    expand_with_nb(bc);	
	}

	if(_jcb_show_dist.isSelected()) {
	    _dist_ren.new_distance_data();
	}

	// Same result as update_front_seg, done inline with the timing report placed before the
	// bounding box update.
	bc.clear();
	
	for(int f = 0; f < _front.size(); ++f) {
	    Voxel v = _front.get(f);
	    bc.setXYZ(v._x, v._y, v._z, true);
	}

	sw1.stop();
	
	YaDiV.report(YaDiV.ReportType.REPORT_TIME, "create_snake_seg_3d total_time :" + sw1);

	bc.calc_bb();
	_seg.set_bc(bc);
    }
    }

    // Spreads the speed of each queued voxel to its 26 neighbours (onion layers).
    private void build_todo_3d(LinkedList<Voxel> todo,
			       LinkedList<Voxel> todo_next,
			       LinkedList<Voxel> todo_diag) {

	while(!todo.isEmpty()) {
	    
	    Voxel next = todo.poll();
	    double speed = _phi.get_speed(next._x, next._y, next._z);

	    // Face neighbour in +x; the bound check keeps x+1 inside the box, and finalized voxels are
	    // left untouched.
	    if(next._x < _bb_max[0] && !_gotcha_final.getXYZ(next._x+1, next._y, next._z)) {
		if(!_gotcha.getXYZ(next._x+1, next._y, next._z)) {
		    _gotcha.setXYZ(next._x+1, next._y, next._z, true);
		    todo_next.add(new Voxel(next._x+1, next._y, next._z));
		    _phi.set_speed(next._x+1, next._y, next._z, speed);
		    _neighbours.set(next._x+1, next._y, next._z, 1);
		}
		else {
		    // Repeat face visit from another source in the same layer: the speed and count are
		    // summed.
		    _phi.set_speed(next._x+1, next._y, next._z, _phi.get_speed(next._x+1, next._y, next._z) + speed);
		    _neighbours.add(next._x+1, next._y, next._z, 1);
		}
	    }

	    if(next._x > _bb_min[0] && !_gotcha_final.getXYZ(next._x-1, next._y, next._z)) {
		if(!_gotcha.getXYZ(next._x-1, next._y, next._z)) {
		    _gotcha.setXYZ(next._x-1, next._y, next._z, true);
		    todo_next.add(new Voxel(next._x-1, next._y, next._z));
		    _phi.set_speed(next._x-1, next._y, next._z, speed);
		    _neighbours.set(next._x-1, next._y, next._z, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y, next._z, _phi.get_speed(next._x-1, next._y, next._z) + speed);
		    _neighbours.add(next._x-1, next._y, next._z, 1);
		}
	    }

	    if(next._y < _bb_max[1] && !_gotcha_final.getXYZ(next._x, next._y+1, next._z)) {
		if(!_gotcha.getXYZ(next._x, next._y+1, next._z)) {
		    _gotcha.setXYZ(next._x, next._y+1, next._z, true);
		    todo_next.add(new Voxel(next._x, next._y+1, next._z));
		    _phi.set_speed(next._x, next._y+1, next._z, speed);
		    _neighbours.set(next._x, next._y+1, next._z, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y+1, next._z, _phi.get_speed(next._x, next._y+1, next._z) + speed);
		    _neighbours.add(next._x, next._y+1, next._z, 1);
		}
	    }

	    if(next._y > _bb_min[1] && !_gotcha_final.getXYZ(next._x, next._y-1, next._z)) {
		if(!_gotcha.getXYZ(next._x, next._y-1, next._z)) {
		    _gotcha.setXYZ(next._x, next._y-1, next._z, true);
		    todo_next.add(new Voxel(next._x, next._y-1, next._z));
		    _phi.set_speed(next._x, next._y-1, next._z, speed);
		    _neighbours.set(next._x, next._y-1, next._z, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y-1, next._z, _phi.get_speed(next._x, next._y-1, next._z) + speed);
		    _neighbours.add(next._x, next._y-1, next._z, 1);
		}
	    }

	    if(next._z < _bb_max[2] && !_gotcha_final.getXYZ(next._x, next._y, next._z+1)) {
		if(!_gotcha.getXYZ(next._x, next._y, next._z+1)) {
		    _gotcha.setXYZ(next._x, next._y, next._z+1, true);
		    todo_next.add(new Voxel(next._x, next._y, next._z+1));
		    _phi.set_speed(next._x, next._y, next._z+1, speed);
		    _neighbours.set(next._x, next._y, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y, next._z+1, _phi.get_speed(next._x, next._y, next._z+1) + speed);
		    _neighbours.add(next._x, next._y, next._z+1, 1);
		}
	    }

	    if(next._z > _bb_min[2] && !_gotcha_final.getXYZ(next._x, next._y, next._z-1)) {
		if(!_gotcha.getXYZ(next._x, next._y, next._z-1)) {
		    _gotcha.setXYZ(next._x, next._y, next._z-1, true);
		    todo_next.add(new Voxel(next._x, next._y, next._z-1));
		    _phi.set_speed(next._x, next._y, next._z-1, speed);
		    _neighbours.set(next._x, next._y, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y, next._z-1, _phi.get_speed(next._x, next._y, next._z-1) + speed);
		    _neighbours.add(next._x, next._y, next._z-1, 1);
		}
	    }

	    // Edge neighbours are skipped once any face step reached them, so a face-reached voxel
	    // averages only face contributions.
	    if(next._x < _bb_max[0] && next._y < _bb_max[1] && 
	       !_gotcha_final.getXYZ(next._x+1, next._y+1, next._z) && 
	       !_gotcha.getXYZ(next._x+1, next._y+1, next._z)) {

		if(!_gotcha_diag2.getXYZ(next._x+1, next._y+1, next._z)) {
		    _gotcha_diag2.setXYZ(next._x+1, next._y+1, next._z, true);
		    todo_diag.add(new Voxel(next._x+1, next._y+1, next._z));
		    // A later first face visit to this voxel uses set, not add, so diagonal contributions
		    // collected before it are discarded.
		    _phi.set_speed(next._x+1, next._y+1, next._z, speed);
		    _neighbours.set(next._x+1, next._y+1, next._z, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y+1, next._z, _phi.get_speed(next._x+1, next._y+1, next._z) + speed);
		    _neighbours.add(next._x+1, next._y+1, next._z, 1);
		}
	    }

	    if(next._x < _bb_max[0] && next._z < _bb_max[2] && 
	       !_gotcha_final.getXYZ(next._x+1, next._y, next._z+1) && 
	       !_gotcha.getXYZ(next._x+1, next._y, next._z+1)) {

		if(!_gotcha_diag2.getXYZ(next._x+1, next._y, next._z+1)) {
		    _gotcha_diag2.setXYZ(next._x+1, next._y, next._z+1, true);
		    todo_diag.add(new Voxel(next._x+1, next._y, next._z+1));
		    _phi.set_speed(next._x+1, next._y, next._z+1, speed);
		    _neighbours.set(next._x+1, next._y, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y, next._z+1, _phi.get_speed(next._x+1, next._y, next._z+1) + speed);
		    _neighbours.add(next._x+1, next._y, next._z+1, 1);
		}
	    }

	    if(next._y < _bb_max[1] && next._z < _bb_max[2] &&
	       !_gotcha_final.getXYZ(next._x, next._y+1, next._z+1) && 
	       !_gotcha.getXYZ(next._x, next._y+1, next._z+1)) {

		if(!_gotcha_diag2.getXYZ(next._x, next._y+1, next._z+1)) {
		    _gotcha_diag2.setXYZ(next._x, next._y+1, next._z+1, true);
		    todo_diag.add(new Voxel(next._x, next._y+1, next._z+1));
		    _phi.set_speed(next._x, next._y+1, next._z+1, speed);
		    _neighbours.set(next._x, next._y+1, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y+1, next._z+1, _phi.get_speed(next._x, next._y+1, next._z+1) + speed);
		    _neighbours.add(next._x, next._y+1, next._z+1, 1);
		}
	    }

	    if(next._x < _bb_max[0] && next._y > _bb_min[1] && 
	       !_gotcha_final.getXYZ(next._x+1, next._y-1, next._z) && 
	       !_gotcha.getXYZ(next._x+1, next._y-1, next._z)) {

		if(!_gotcha_diag2.getXYZ(next._x+1, next._y-1, next._z)) {
		    _gotcha_diag2.setXYZ(next._x+1, next._y-1, next._z, true);
		    todo_diag.add(new Voxel(next._x+1, next._y-1, next._z));
		    _phi.set_speed(next._x+1, next._y-1, next._z, speed);
		    _neighbours.set(next._x+1, next._y-1, next._z, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y-1, next._z, _phi.get_speed(next._x+1, next._y-1, next._z) + speed);
		    _neighbours.add(next._x+1, next._y-1, next._z, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._y < _bb_max[1] && 
	       !_gotcha_final.getXYZ(next._x-1, next._y+1, next._z) && 
	       !_gotcha.getXYZ(next._x-1, next._y+1, next._z)) {

		if(!_gotcha_diag2.getXYZ(next._x-1, next._y+1, next._z)) {
		    _gotcha_diag2.setXYZ(next._x-1, next._y+1, next._z, true);
		    todo_diag.add(new Voxel(next._x-1, next._y+1, next._z));
		    _phi.set_speed(next._x-1, next._y+1, next._z, speed);
		    _neighbours.set(next._x-1, next._y+1, next._z, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y+1, next._z, _phi.get_speed(next._x-1, next._y+1, next._z) + speed);
		    _neighbours.add(next._x-1, next._y+1, next._z, 1);
		}
	    }

	    if(next._x < _bb_max[0] && next._z > _bb_min[2] && 
	       !_gotcha_final.getXYZ(next._x+1, next._y, next._z-1) && 
	       !_gotcha.getXYZ(next._x+1, next._y, next._z-1)) {

		if(!_gotcha_diag2.getXYZ(next._x+1, next._y, next._z-1)) {
		    _gotcha_diag2.setXYZ(next._x+1, next._y, next._z-1, true);
		    todo_diag.add(new Voxel(next._x+1, next._y, next._z-1));
		    _phi.set_speed(next._x+1, next._y, next._z-1, speed);
		    _neighbours.set(next._x+1, next._y, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y, next._z-1, _phi.get_speed(next._x+1, next._y, next._z-1) + speed);
		    _neighbours.add(next._x+1, next._y, next._z-1, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._z < _bb_max[2] && 
	       !_gotcha_final.getXYZ(next._x-1, next._y, next._z+1) && 
	       !_gotcha.getXYZ(next._x-1, next._y, next._z+1)) {

		if(!_gotcha_diag2.getXYZ(next._x-1, next._y, next._z+1)) {
		    _gotcha_diag2.setXYZ(next._x-1, next._y, next._z+1, true);
		    todo_diag.add(new Voxel(next._x-1, next._y, next._z+1));
		    _phi.set_speed(next._x-1, next._y, next._z+1, speed);
		    _neighbours.set(next._x-1, next._y, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y, next._z+1, _phi.get_speed(next._x-1, next._y, next._z+1) + speed);
		    _neighbours.add(next._x-1, next._y, next._z+1, 1);
		}
	    }

	    if(next._y < _bb_max[1] && next._z > _bb_min[2] && 
	       !_gotcha_final.getXYZ(next._x, next._y+1, next._z-1) && 
	       !_gotcha.getXYZ(next._x, next._y+1, next._z-1)) {

		if(!_gotcha_diag2.getXYZ(next._x, next._y+1, next._z-1)) {
		    _gotcha_diag2.setXYZ(next._x, next._y+1, next._z-1, true);
		    todo_diag.add(new Voxel(next._x, next._y+1, next._z-1));
		    _phi.set_speed(next._x, next._y+1, next._z-1, speed);
		    _neighbours.set(next._x, next._y+1, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y+1, next._z-1, _phi.get_speed(next._x, next._y+1, next._z-1) + speed);
		    _neighbours.add(next._x, next._y+1, next._z-1, 1);
		}
	    }

	    if(next._y > _bb_min[1] && next._z < _bb_max[2] && 
	       !_gotcha_final.getXYZ(next._x, next._y-1, next._z+1) && 
	       !_gotcha.getXYZ(next._x, next._y-1, next._z+1)) {

		if(!_gotcha_diag2.getXYZ(next._x, next._y-1, next._z+1)) {
		    _gotcha_diag2.setXYZ(next._x, next._y-1, next._z+1, true);
		    todo_diag.add(new Voxel(next._x, next._y-1, next._z+1));
		    _phi.set_speed(next._x, next._y-1, next._z+1, speed);
		    _neighbours.set(next._x, next._y-1, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y-1, next._z+1, _phi.get_speed(next._x, next._y-1, next._z+1) + speed);
		    _neighbours.add(next._x, next._y-1, next._z+1, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._y > _bb_min[1] && 
	       !_gotcha_final.getXYZ(next._x-1, next._y-1, next._z) && 
	       !_gotcha.getXYZ(next._x-1, next._y-1, next._z)) {

		if(!_gotcha_diag2.getXYZ(next._x-1, next._y-1, next._z)) {
		    _gotcha_diag2.setXYZ(next._x-1, next._y-1, next._z, true);
		    todo_diag.add(new Voxel(next._x-1, next._y-1, next._z));
		    _phi.set_speed(next._x-1, next._y-1, next._z, speed);
		    _neighbours.set(next._x-1, next._y-1, next._z, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y-1, next._z, _phi.get_speed(next._x-1, next._y-1, next._z) + speed);
		    _neighbours.add(next._x-1, next._y-1, next._z, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._z > _bb_min[2] && 
	       !_gotcha_final.getXYZ(next._x-1, next._y, next._z-1) && 
	       !_gotcha.getXYZ(next._x-1, next._y, next._z-1)) {

		if(!_gotcha_diag2.getXYZ(next._x-1, next._y, next._z-1)) {
		    _gotcha_diag2.setXYZ(next._x-1, next._y, next._z-1, true);
		    todo_diag.add(new Voxel(next._x-1, next._y, next._z-1));
		    _phi.set_speed(next._x-1, next._y, next._z-1, speed);
		    _neighbours.set(next._x-1, next._y, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y, next._z-1, _phi.get_speed(next._x-1, next._y, next._z-1) + speed);
		    _neighbours.add(next._x-1, next._y, next._z-1, 1);
		}
	    }

	    if(next._y > _bb_min[1] && next._z > _bb_min[2] && 
	       !_gotcha_final.getXYZ(next._x, next._y-1, next._z-1) && 
	       !_gotcha.getXYZ(next._x, next._y-1, next._z-1)) {

		if(!_gotcha_diag2.getXYZ(next._x, next._y-1, next._z-1)) {
		    _gotcha_diag2.setXYZ(next._x, next._y-1, next._z-1, true);
		    todo_diag.add(new Voxel(next._x, next._y-1, next._z-1));
		    _phi.set_speed(next._x, next._y-1, next._z-1, speed);
		    _neighbours.set(next._x, next._y-1, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x, next._y-1, next._z-1, _phi.get_speed(next._x, next._y-1, next._z-1) + speed);
		    _neighbours.add(next._x, next._y-1, next._z-1, 1);
		}
	    }

	    // Corner neighbours are skipped when a face or edge step reached them, so the nearer kind
	    // of contact always wins.
	    if(next._x < _bb_max[0] && next._y < _bb_max[1] && next._z < _bb_max[2] &&
	       !_gotcha_final.getXYZ(next._x+1, next._y+1, next._z+1) && 
	       !_gotcha.getXYZ(next._x+1, next._y+1, next._z+1) && 
	       !_gotcha_diag2.getXYZ(next._x+1, next._y+1, next._z+1)) {

		if(!_gotcha_diag3.getXYZ(next._x+1, next._y+1, next._z+1)) {
		    _gotcha_diag3.setXYZ(next._x+1, next._y+1, next._z+1, true);
		    todo_diag.add(new Voxel(next._x+1, next._y+1, next._z+1));
		    _phi.set_speed(next._x+1, next._y+1, next._z+1, speed);
		    _neighbours.set(next._x+1, next._y+1, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y+1, next._z+1, _phi.get_speed(next._x+1, next._y+1, next._z+1) + speed);
		    _neighbours.add(next._x+1, next._y+1, next._z+1, 1);
		}
	    }

	    if(next._x < _bb_max[0] && next._y < _bb_max[1] && next._z > _bb_min[2] &&
	       !_gotcha_final.getXYZ(next._x+1, next._y+1, next._z-1) && 
	       !_gotcha.getXYZ(next._x+1, next._y+1, next._z-1) && 
	       !_gotcha_diag2.getXYZ(next._x+1, next._y+1, next._z-1)) {
		
		if(!_gotcha_diag3.getXYZ(next._x+1, next._y+1, next._z-1)) {
		    _gotcha_diag3.setXYZ(next._x+1, next._y+1, next._z-1, true);
		    todo_diag.add(new Voxel(next._x+1, next._y+1, next._z-1));
		    _phi.set_speed(next._x+1, next._y+1, next._z-1, speed);
		    _neighbours.set(next._x+1, next._y+1, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y+1, next._z-1, _phi.get_speed(next._x+1, next._y+1, next._z-1) + speed);
		    _neighbours.add(next._x+1, next._y+1, next._z-1, 1);
		}
	    }

	    if(next._x < _bb_max[0] && next._y > _bb_min[1] && next._z < _bb_max[2] &&
	       !_gotcha_final.getXYZ(next._x+1, next._y-1, next._z+1) && 
	       !_gotcha.getXYZ(next._x+1, next._y-1, next._z+1) && 
	       !_gotcha_diag2.getXYZ(next._x+1, next._y-1, next._z+1)) {
		
		if(!_gotcha_diag3.getXYZ(next._x+1, next._y-1, next._z+1)) {
		    _gotcha_diag3.setXYZ(next._x+1, next._y-1, next._z+1, true);
		    todo_diag.add(new Voxel(next._x+1, next._y-1, next._z+1));
		    _phi.set_speed(next._x+1, next._y-1, next._z+1, speed);
		    _neighbours.set(next._x+1, next._y-1, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y-1, next._z+1, _phi.get_speed(next._x+1, next._y-1, next._z+1) + speed);
		    _neighbours.add(next._x+1, next._y-1, next._z+1, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._y < _bb_max[1] && next._z < _bb_max[2] &&
	       !_gotcha_final.getXYZ(next._x-1, next._y+1, next._z+1) && 
	       !_gotcha.getXYZ(next._x-1, next._y+1, next._z+1) && 
	       !_gotcha_diag2.getXYZ(next._x-1, next._y+1, next._z+1)) {
		
		if(!_gotcha_diag3.getXYZ(next._x-1, next._y+1, next._z+1)) {
		    _gotcha_diag3.setXYZ(next._x-1, next._y+1, next._z+1, true);
		    todo_diag.add(new Voxel(next._x-1, next._y+1, next._z+1));
		    _phi.set_speed(next._x-1, next._y+1, next._z+1, speed);
		    _neighbours.set(next._x-1, next._y+1, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y+1, next._z+1, _phi.get_speed(next._x-1, next._y+1, next._z+1) + speed);
		    _neighbours.add(next._x-1, next._y+1, next._z+1, 1);
		}
	    }

	    if(next._x < _bb_max[0] && next._y > _bb_min[1] && next._z > _bb_min[2] &&
	       !_gotcha_final.getXYZ(next._x+1, next._y-1, next._z-1) && 
	       !_gotcha.getXYZ(next._x+1, next._y-1, next._z-1) && 
	       !_gotcha_diag2.getXYZ(next._x+1, next._y-1, next._z-1)) {
		
		if(!_gotcha_diag3.getXYZ(next._x+1, next._y-1, next._z-1)) {
		    _gotcha_diag3.setXYZ(next._x+1, next._y-1, next._z-1, true);
		    todo_diag.add(new Voxel(next._x+1, next._y-1, next._z-1));
		    _phi.set_speed(next._x+1, next._y-1, next._z-1, speed);
		    _neighbours.set(next._x+1, next._y-1, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x+1, next._y-1, next._z-1, _phi.get_speed(next._x+1, next._y-1, next._z-1) + speed);
		    _neighbours.add(next._x+1, next._y-1, next._z-1, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._y < _bb_max[1] && next._z > _bb_min[2] &&
	       !_gotcha_final.getXYZ(next._x-1, next._y+1, next._z-1) && 
	       !_gotcha.getXYZ(next._x-1, next._y+1, next._z-1) && 
	       !_gotcha_diag2.getXYZ(next._x-1, next._y+1, next._z-1)) {
		
		if(!_gotcha_diag3.getXYZ(next._x-1, next._y+1, next._z-1)) {
		    _gotcha_diag3.setXYZ(next._x-1, next._y+1, next._z-1, true);
		    todo_diag.add(new Voxel(next._x-1, next._y+1, next._z-1));
		    _phi.set_speed(next._x-1, next._y+1, next._z-1, speed);
		    _neighbours.set(next._x-1, next._y+1, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y+1, next._z-1, _phi.get_speed(next._x-1, next._y+1, next._z-1) + speed);
		    _neighbours.add(next._x-1, next._y+1, next._z-1, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._y > _bb_min[1] && next._z < _bb_max[2] &&
	       !_gotcha_final.getXYZ(next._x-1, next._y-1, next._z+1) && 
	       !_gotcha.getXYZ(next._x-1, next._y-1, next._z+1) && 
	       !_gotcha_diag2.getXYZ(next._x-1, next._y-1, next._z+1)) {
		
		if(!_gotcha_diag3.getXYZ(next._x-1, next._y-1, next._z+1)) {
		    _gotcha_diag3.setXYZ(next._x-1, next._y-1, next._z+1, true);
		    todo_diag.add(new Voxel(next._x-1, next._y-1, next._z+1));
		    _phi.set_speed(next._x-1, next._y-1, next._z+1, speed);
		    _neighbours.set(next._x-1, next._y-1, next._z+1, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y-1, next._z+1, _phi.get_speed(next._x-1, next._y-1, next._z+1) + speed);
		    _neighbours.add(next._x-1, next._y-1, next._z+1, 1);
		}
	    }

	    if(next._x > _bb_min[0] && next._y > _bb_min[1] && next._z > _bb_min[2] &&
	       !_gotcha_final.getXYZ(next._x-1, next._y-1, next._z-1) && 
	       !_gotcha.getXYZ(next._x-1, next._y-1, next._z-1) && 
	       !_gotcha_diag2.getXYZ(next._x-1, next._y-1, next._z-1)) {
		
		if(!_gotcha_diag3.getXYZ(next._x-1, next._y-1, next._z-1)) {
		    _gotcha_diag3.setXYZ(next._x-1, next._y-1, next._z-1, true);
		    todo_diag.add(new Voxel(next._x-1, next._y-1, next._z-1));
		    _phi.set_speed(next._x-1, next._y-1, next._z-1, speed);
		    _neighbours.set(next._x-1, next._y-1, next._z-1, 1);
		}
		else {
		    _phi.set_speed(next._x-1, next._y-1, next._z-1, _phi.get_speed(next._x-1, next._y-1, next._z-1) + speed);
		    _neighbours.add(next._x-1, next._y-1, next._z-1, 1);
		}
	    }
	}
    }

    /**
     * Computes speed on each front voxel from the distance function with _eps and that voxel's
     * stopping value, then spreads it: onion layers within the band, brute-force nearest front
     * over the band, onion layers over the whole box, or brute force over the whole box. The
     * spread speeds are what the next distance update reads.
     */
    private void generate_speed_3d() {
	// Front speeds are computed first because every spreading method copies or averages them.
	for(int fi = 0; fi < _front.size(); ++fi) {
	    Voxel fv = _front.get(fi);
	    double speed = _phi.compute_speed3d(fv._x, fv._y, fv._z, _eps, _stopping3D[fv._x][fv._y][fv._z]);
	    _phi.set_speed(fv._x, fv._y, fv._z, speed);
	}    
	
	if(_use_narrow_band) {
	    
	    if(_use_fast_search) {

		LinkedList<Voxel> todo      = new LinkedList<Voxel>();
		LinkedList<Voxel> todo_next = new LinkedList<Voxel>();
		LinkedList<Voxel> todo_diag = new LinkedList<Voxel>();

		// All marks are cleared for each call; _neighbours is not cleared, because every first
		// visit sets its count to 1.
		_gotcha.clear();
		_gotcha_diag2.clear();
		_gotcha_diag3.clear();
		_gotcha_final.clear();
	
		_narrow_band.clear();

		// Front voxels are layer 0: final from the start and part of the band.
		for(int f = 0; f < _front.size(); ++f) {

		    Voxel fv = _front.get(f);
		    todo.add(fv);
		    _narrow_band.add(fv);
		    _gotcha_final.setXYZ(fv._x, fv._y, fv._z, true);
		}

		// band_size layers of 26-neighbour growth; each layer extends the band by one Chebyshev
		// step. Example: with size 2 an isolated front voxel yields a 5x5x5 band.
		for(int i = 0; i < _band_size; ++i) {
		    
		    build_todo_3d(todo, todo_next, todo_diag);
		
		    // Face-reached voxels are averaged and finalized before diagonal ones, so they become
		    // sources for the next layer first.
		    while(!todo_next.isEmpty()) {
			Voxel next = todo_next.poll();
			if(!_gotcha_final.getXYZ(next._x, next._y, next._z)) {
			    // Divides the summed speed by the number of contributors; the count is at least 1
			    // because the first visit sets it.
			    _phi.set_speed(next._x, 
					   next._y, 
					   next._z,
					   _phi.get_speed(next._x, next._y, next._z)/
					   _neighbours.get(next._x, next._y, next._z));

			    todo.add(next);
			    _narrow_band.add(next);
			    _gotcha_final.setXYZ(next._x, next._y, next._z, true);
			}
		    }

		    while(!todo_diag.isEmpty()) {
			Voxel next = todo_diag.poll();
			if(!_gotcha.getXYZ(next._x, next._y, next._z) &&
			   !_gotcha_final.getXYZ(next._x, next._y, next._z)) {
			    _phi.set_speed(next._x, 
					   next._y, 
					   next._z,
					   _phi.get_speed(next._x, next._y, next._z)/
					   _neighbours.get(next._x, next._y, next._z));

			    todo.add(next);
			    _narrow_band.add(next);
			    _gotcha_final.setXYZ(next._x, next._y, next._z, true);
			}
		    }
		}
	    }
	    else {
		
		// Reused for every band voxel; the first front voxel always clears it, since any squared
		// distance is below Integer.MAX_VALUE.
		LinkedList<Voxel> closest = new LinkedList<Voxel>();

		Iterator<Voxel> nbi = _narrow_band.iterator();
		
		while(nbi.hasNext()) {
		    
		    Voxel nbv = nbi.next();
		    // Squared integer distance; spacing is ignored here.
		    int dist_min_sqr = Integer.MAX_VALUE;
		    
		    Iterator<Voxel> fi = _front.iterator();
		    
		    while(fi.hasNext()) {
			
			Voxel fv = fi.next();
			int dist_sqr = (nbv._x-fv._x)*(nbv._x-fv._x) + 
			    (nbv._y-fv._y)*(nbv._y-fv._y) + 
			    (nbv._z-fv._z)*(nbv._z-fv._z);
			
			if(dist_sqr < dist_min_sqr) {
			    dist_min_sqr = dist_sqr;
			    closest.clear();
			    closest.add(fv);
			    continue;
			}
			// Ties keep every equally near front voxel. Example: for band voxel (5,5,5), front
			// voxels (5,5,7) and (5,7,5) both give 4, so their speeds are averaged.
			if(dist_sqr == dist_min_sqr) {
			    closest.add(fv);
			}
		    }

		    Iterator<Voxel> ci = closest.iterator();

		    double speed = 0;
		    while(ci.hasNext()) {
			Voxel cv = ci.next();
			speed += _phi.get_speed(cv._x, cv._y, cv._z);
		    }
		    // Averages the speeds of the nearest front voxels. The loop reads front voxels only,
		    // so band voxels written here do not feed later ones.
		    speed /= closest.size();
		    _phi.set_speed(nbv._x, nbv._y, nbv._z, speed);
		}
	    }
	}
	else if(_use_fast_search) {

	    // Without a narrow band the onion search runs until no layer is left, covering every box
	    // voxel that is connected to the front.
	    LinkedList<Voxel> todo      = new LinkedList<Voxel>();
	    LinkedList<Voxel> todo_next = new LinkedList<Voxel>();
	    LinkedList<Voxel> todo_diag = new LinkedList<Voxel>();

	    _gotcha.clear();
	    _gotcha_diag2.clear();
	    _gotcha_diag3.clear();
	    _gotcha_final.clear();
	
	    for(int f = 0; f < _front.size(); ++f) {
		
		Voxel v = _front.get(f);
		todo.add(v);
		
 		_gotcha_final.setXYZ(v._x, v._y, v._z, true);
	    }

	    while(!todo.isEmpty()) {

		build_todo_3d(todo, todo_next, todo_diag);

		while(!todo_next.isEmpty()) {
		    Voxel next = todo_next.poll();
		    if(!_gotcha_final.getXYZ(next._x, next._y, next._z)) {
			_phi.set_speed(next._x, 
				       next._y, 
				       next._z,
				       _phi.get_speed(next._x, next._y, next._z)/
				       _neighbours.get(next._x, next._y, next._z));
		
			todo.add(next);
			_gotcha_final.setXYZ(next._x, next._y, next._z, true);
		    }
		}

		while(!todo_diag.isEmpty()) {
		    Voxel next = todo_diag.poll();
		    if(!_gotcha.getXYZ(next._x, next._y, next._z) &&
		       !_gotcha_final.getXYZ(next._x, next._y, next._z)) {
			_phi.set_speed(next._x, 
				       next._y, 
				       next._z,
				       _phi.get_speed(next._x, next._y, next._z)/
				       _neighbours.get(next._x, next._y, next._z));		
			todo.add(next);
			_gotcha_final.setXYZ(next._x, next._y, next._z, true);
		    }
		}
	    }
	}
	else {
	    // Brute force over every voxel in the box, including front voxels, whose nearest front
	    // voxel is themselves at distance 0.
	    LinkedList<Voxel> closest = new LinkedList<Voxel>();

	    for(int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
		for(int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
		    for(int x = _bb_min[0]; x <= _bb_max[0]; ++x) {
	    
			// Same search as in the band case, but with doubles.
			double dist_min_sqr = Integer.MAX_VALUE;
			
			Iterator<Voxel> fi = _front.iterator();

			while(fi.hasNext()) {

			    Voxel fv = fi.next();
			    double dist_sqr = (x-fv._x)*(x-fv._x) + 
				(y-fv._y)*(y-fv._y) + 
				(z-fv._z)*(z-fv._z);
			    

			    if(dist_sqr < dist_min_sqr) {
				dist_min_sqr = dist_sqr;
				closest.clear();
				closest.add(fv);
				continue;
			    }
			    if(dist_sqr == dist_min_sqr) {
				closest.add(fv);
			    }
			}
			
			Iterator<Voxel> ci = closest.iterator();
			
			double speed = 0;
			while(ci.hasNext()) {
			    Voxel cv = ci.next();
			    speed += _phi.get_speed(cv._x, cv._y, cv._z);
			}
			
			speed /= closest.size();
			_phi.set_speed(x, y, z, speed);
		    }
		}
	    }
	}

	// The renderer receives the current band list each time, because the band may be a new list
	// object after init3d.
	if(_jcb_show_speed.isSelected()) {
	    _speed_ren.new_speed_data(_narrow_band, _use_narrow_band);
	}
    }


    /**
     * Fills _stopping3D with an edge-stopping value per voxel from central-difference gradients,
     * either of raw voxel values or of the lowest 8 bits of the colour table entries, following
     * the selected function.
     */
    private void generate_stopping() {

	StopWatch sw = new StopWatch(true);
	
	RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
	VoxelColorTable vct = Viewport2d.get_bg_image_renderer().get_voxel_color_table();

	// Keeps the loop one voxel away from the volume border, so x-1 and x+1 (and likewise y, z)
	// stay inside; border voxels keep their earlier value, 0 after a fresh allocation.
	int min_x = _bb_min[0] > 0 ? _bb_min[0] : _bb_min[0]+1; 
	int min_y = _bb_min[1] > 0 ? _bb_min[1] : _bb_min[1]+1; 
	int min_z = _bb_min[2] > 0 ? _bb_min[2] : _bb_min[2]+1; 
	int max_x = _bb_max[0] < _dim_x-1 ? _bb_max[0] : _bb_max[0]-1; 
	int max_y = _bb_max[1] < _dim_y-1 ? _bb_max[1] : _bb_max[1]-1; 
	int max_z = _bb_max[2] < _dim_z-1 ? _bb_max[2] : _bb_max[2]-1; 

	for(int z = min_z; z <= max_z; ++z) {
	    for(int y = min_y; y <= max_y; ++y) {
		for(int x = min_x; x <= max_x; ++x) {
		    
		    // Cases 0 to 4 follow the order of the combo box entries in create_gui; any other
		    // index leaves the map unchanged.
		    switch(_stopping) {

		    // Gradient of raw values, value 1/(1+sqrt(|grad|^p)). Example: differences giving im_x
		    // = 3, im_y = 4, im_z = 0 have magnitude 5; with p = 1 the value is 1/(1+sqrt 5),
		    // about 0.31.
		    case 0: 
		    {
			double im_x = (vc.get(x+1, y, z)-vc.get(x-1, y, z)) * 0.5;
			double im_y = (vc.get(x, y+1, z)-vc.get(x, y-1, z)) * 0.5;
			double im_z = (vc.get(x, y, z+1)-vc.get(x, y, z-1)) * 0.5;
						
			double tmp = sqrt(im_x*im_x+im_y*im_y+im_z*im_z);
			tmp = pow(tmp, Settings.get_double_option(SegGenSnakeEdgeStopping.class, OPT_STOPPING_EXP));
			_stopping3D[x][y][z] = 1/(1+sqrt(tmp));
			break;
		    }
		    // As case 0, but the gradient is taken from the lowest 8 bits of each voxel's colour
		    // table entry.
		    case 1:
		    {
			double im_x = ((vct._colors[vc.get(x+1, y, z)]&255) - (vct._colors[vc.get(x-1, y, z)]&255)) * 0.5;
			double im_y = ((vct._colors[vc.get(x, y+1, z)]&255) - (vct._colors[vc.get(x, y-1, z)]&255)) * 0.5;
			double im_z = ((vct._colors[vc.get(x, y, z+1)]&255) - (vct._colors[vc.get(x, y, z-1)]&255)) * 0.5;
			
			double tmp = sqrt(im_x*im_x+im_y*im_y+im_z*im_z);
			tmp = pow(tmp, Settings.get_double_option(SegGenSnakeEdgeStopping.class, OPT_STOPPING_EXP));
			_stopping3D[x][y][z] = 1/(1+sqrt(tmp));
			break;
		    }
		    // Adds sqrt((c - g)^2), which is |c - g|, to the denominator, with c the full colour
		    // table entry and g the grey stopping value, so voxels far from g also slow the front.
		    case 2:
		    {
			double im_x = ((vct._colors[vc.get(x+1, y, z)]&255) - (vct._colors[vc.get(x-1, y, z)]&255)) * 0.5;
			double im_y = ((vct._colors[vc.get(x, y+1, z)]&255) - (vct._colors[vc.get(x, y-1, z)]&255)) * 0.5;
			double im_z = ((vct._colors[vc.get(x, y, z+1)]&255) - (vct._colors[vc.get(x, y, z-1)]&255)) * 0.5;
			
			double tmp = sqrt(im_x*im_x+im_y*im_y+im_z*im_z);
			tmp = pow(tmp, Settings.get_double_option(SegGenSnakeEdgeStopping.class, OPT_STOPPING_EXP));

			double tmp2 = vct._colors[vc.get(x, y, z)] - _grey_stopping_value;
			tmp2 *= tmp2;

			_stopping3D[x][y][z] = 1/(1+sqrt(tmp)+sqrt(tmp2));
			break;
		    }
		    // Value exp(-|grad|) on raw values, without the exponent option. Example: magnitude 5
		    // gives exp(-5), about 0.0067.
		    case 3:
		    {
			double im_x = (vc.get(x+1, y, z)-vc.get(x-1, y, z)) * 0.5;
			double im_y = (vc.get(x, y+1, z)-vc.get(x, y-1, z)) * 0.5;
			double im_z = (vc.get(x, y, z+1)-vc.get(x, y, z-1)) * 0.5;
						
			_stopping3D[x][y][z] = exp(-sqrt(im_x*im_x+im_y*im_y+im_z*im_z));
			break;
		    }
		    case 4:
		    {
			double im_x = ((vct._colors[vc.get(x+1, y, z)]&255) - (vct._colors[vc.get(x-1, y, z)]&255)) * 0.5;
			double im_y = ((vct._colors[vc.get(x, y+1, z)]&255) - (vct._colors[vc.get(x, y-1, z)]&255)) * 0.5;
			double im_z = ((vct._colors[vc.get(x, y, z+1)]&255) - (vct._colors[vc.get(x, y, z-1)]&255)) * 0.5;
			
			_stopping3D[x][y][z] = exp(-sqrt(im_x*im_x+im_y*im_y+im_z*im_z));
			break;
		    }
		    }
		}
	    }
	}

	YaDiV.report(YaDiV.ReportType.REPORT_TIME, "generate_stopping 3d: " + sw);
    }

    /**
     * Rebuilds _narrow_band as the union of cubes of half-width _band_size around each front
     * voxel, clipped to the box; a local bit cube keeps each voxel from being added twice.
     */
    private void generate_narrow_band_3d() {

	StopWatch sw = new StopWatch(true);

	// A full-volume cube is allocated on every call, so the cost grows with the volume even when
	// the front is small.
	BitCube gotcha = new BitCube(_dim_x, _dim_y, _dim_z);

	_narrow_band.clear();

	for(int f = 0; f < _front.size(); ++f) {
	    
	    Voxel fv = _front.get(f);
	    
	    // Clipping against the box keeps band voxels inside the region that all other loops use.
	    int z_min = ((fv._z-_band_size) < _bb_min[2]) ? _bb_min[2] : fv._z-_band_size;
	    int z_max = ((fv._z+_band_size) > _bb_max[2]) ? _bb_max[2] : fv._z+_band_size;
		    
	    for(int z = z_min; z <= z_max; ++z) {
			
		int y_min = ((fv._y-_band_size) < _bb_min[1]) ? _bb_min[1] : fv._y-_band_size;
		int y_max = ((fv._y+_band_size) > _bb_max[1]) ? _bb_max[1] : fv._y+_band_size;
		    
		for(int y = y_min; y <= y_max; ++y) {
		    
		    int x_min = ((fv._x-_band_size) < _bb_min[0]) ? _bb_min[0] : fv._x-_band_size;
		    int x_max = ((fv._x+_band_size) > _bb_max[0]) ? _bb_max[0] : fv._x+_band_size;
		    
		    for(int x = x_min; x <= x_max; ++x) {
			
			if(!gotcha.getXYZ(x, y, z)) {
			    _narrow_band.add(new Voxel(x, y, z));
			    gotcha.setXYZ(x, y, z, true);
			}
		    }
		}
	    }
	}

	sw.stop();

	YaDiV.report(YaDiV.ReportType.REPORT_TIME, "generating 3d narrow band: " + sw);
    }

    /**
     * Sets _grey_stopping_value either to the mean colour table entry of the voxels with dist <= 0
     * in the box or to the fixed option value.
     */
    private void calculate_grey_stopping_value() {

	StopWatch sw = new StopWatch(true);

	if(Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_AUTO_GREY_STOPPING)) {

	    RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
	    VoxelColorTable vct = Viewport2d.get_bg_image_renderer().get_voxel_color_table();

	    double grey = 0;

	    int innerpoints = 0;
	    
	    for(int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
		for(int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
		    for(int x = _bb_min[0]; x <= _bb_max[0]; ++x) {
			
			// The same inside test as the final segment button: dist <= 0 counts as inside.
			if(_phi.get_dist(x, y, z) <= 0) {
			    grey += vct._colors[vc.get(x, y, z)];
			    ++innerpoints;
			}
		    }
		}
	    }
	    
	    YaDiV.report(YaDiV.ReportType.REPORT_TIME, "calculate_grey_stopping_value 3d: " + sw);
	    
	    // Mean over the inside voxels. Example: three inside voxels with entries 10, 20 and 30
	    // give 20.
	    grey /= innerpoints;

	    _grey_stopping_value = grey;
	}
	else {
	    _grey_stopping_value = Settings.get_double_option(SegGenSnakeEdgeStopping.class, OPT_GREY_STOPPING_VALUE);
	}
    }

    /**
     * Kept as the entry point for option changes; it only delegates to the 3D version.
     */
    private void generate_speed() {
	generate_speed_3d();
    }

    public SegGenSnakeEdgeStopping(final Segment seg) {
	super(seg);
    }
    
    @Override
    public String get_name() {
	return "SegGen Snake";
    }

    /**
     * Refreshes the cached field for the changed option and, when a level set already exists,
     * recomputes what depends on it. Options are matched by reference identity with the registered
     * constants, so the caller must pass those same String objects.
     */
    public void settings_changed(final Object obj,
				 final String  opt_name,
				 final Object  opt) {
	// A new epsilon changes front speeds at once, without waiting for the next step.
	if(opt_name == OPT_EPSILON) {
	    _eps = Settings.get_double_option(SegGenSnakeEdgeStopping.class, OPT_EPSILON);
	    if(_phi != null) {
		generate_speed();
	    }
	}
	else if(opt_name == OPT_RADIUS) { 
	    _radius = Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_RADIUS);
	}
	else if(opt_name == OPT_SPEED) {
	    _speed = Settings.get_double_option(SegGenSnakeEdgeStopping.class, OPT_SPEED);
	}
	else if(opt_name == OPT_ITERATIONS) {
	    _iterations = Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_ITERATIONS);
	}
	else if(opt_name == OPT_USE_NARROWBAND) {

	    _use_narrow_band = 
		Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_NARROWBAND);
	    
	    // Builds a band right away; with fast search the following speed generation rebuilds it
	    // again.
	    if(_use_narrow_band) {
		if(_phi != null) {
		    generate_narrow_band_3d();
		}
	    }
	    
	    if(_phi != null) {
		generate_speed();
	    }

	    if(_jcb_show_dist.isSelected()) {
		_dist_ren.new_distance_data();
	    }
	}
	else if(opt_name == OPT_USE_FAST_SEARCH) {
	    _use_fast_search = 
		Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_FAST_SEARCH);

	    if(_phi != null) {
		generate_speed();
	    }
	}
	else if(opt_name == OPT_BAND_SIZE) {
	    // The brute-force band is rebuilt even when the narrow band is off, but speed is
	    // regenerated only when it is on.
	    _band_size = Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_BAND_SIZE);
	    if(_phi != null) {
		if(!_use_fast_search) {
		    generate_narrow_band_3d();
		}
		if(_use_narrow_band) {
		    generate_speed();
		}
	    }
	}
	else if(opt_name == OPT_BAND_ITERATIONS) {
	    _band_iterations = Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_BAND_ITERATIONS);
	}
	else if(opt_name == OPT_USE_SEG) {
	    _use_seg = Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_SEG);
	}
	else if(opt_name == OPT_USE_FAST_REINIT) {
	    _use_fast_reinit = Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_FAST_REINIT);
	}
	else if(opt_name == OPT_STOPPING_FUNC) {
	    // Keeps the combo box in step with the option, then rebuilds the stopping map and the
	    // speeds that depend on it.
	    _stopping = Settings.get_int_option(SegGenSnakeEdgeStopping.class, OPT_STOPPING_FUNC);
	    _jl_stopping_func.setSelectedIndex(_stopping);
	    if(_phi != null) {
		generate_stopping();
		generate_speed();
	    }
	} 
	else if(opt_name == OPT_USE_DISTANCE_SPACING) {
	    // Only updates the cached spacings; they reach _phi at the next Init.
	    if(Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_DISTANCE_SPACING)) {
		ImageStack is = MasterControl.get_is();
		_spacing_x = is.get_spacing_x();
		_spacing_y = is.get_spacing_y();
		_spacing_z = is.get_spacing_z();
	    }
	    else {
		_spacing_x = 1.0;
		_spacing_y = 1.0;
		_spacing_z = 1.0;
	    }
	}
    }


    

    /**
     * Takes the new volume size and allocates the four spreading marks at that size; _neighbours
     * is dropped and allocated again by the next init3d.
     */
    private void init_after_load() {
    
    ImageStack is = MasterControl.get_is();

    _dim_x = is.get_dim_x();
    _dim_y = is.get_dim_y();
    _dim_z = is.get_dim_z();
    
    _gotcha = new BitCube(_dim_x, _dim_y, _dim_z);
    _gotcha_diag2 = new BitCube(_dim_x, _dim_y, _dim_z);
    _gotcha_diag3 = new BitCube(_dim_x, _dim_y, _dim_z);
    _gotcha_final = new BitCube(_dim_x, _dim_y, _dim_z);
    
    // The next init3d allocates it at the new size.
    _neighbours = null;
}

    /**
     * Reacts to image-stack messages: a load or resize reallocates the grids and disables every
     * control that needs an existing level set; the end of a segmentation or filter enables Expand
     * and Reinit only for this snake's own run.
     */
    public void update(final YObservable o, final Message m) {
	super.update(o,m);
	
	// Resize end is handled here, so the later branch effectively sees only segmentation end and
	// filter end.
	if(m._type == ImageStack.M_RESIZE_END || 
	   m._type == ImageStack.M_LOADING_END) {
	    init_after_load();
	    // _phi and _front belong to the old volume until the next Init.
	    if(gui_created()) {
		_but_exp3D.setEnabled(false);
		_jb_reint3D.setEnabled(false);
		_jcb_show_dist.setEnabled(false);
		_jcb_show_speed.setEnabled(false);
		_jb_final_seg.setEnabled(false);
	    }
	}
	else if((m._type == ImageStack.M_SEG_END || 
		m._type == ImageStack.M_RESIZE_END ||
		m._type == ImageStack.M_FILTER3D_END) && gui_created()) {
		
	    // The end of this snake's own run leaves _phi and _front to go on with.
	    final boolean own = _own_run && m._type == ImageStack.M_SEG_END;
	    // Cleared on every such message, so a later run by another generator or a filter disables
	    // the controls again.
	    _own_run = false;
	    _but_exp3D.setEnabled(own);
	    _jb_reint3D.setEnabled(own);
	    if(own) {
		_jcb_show_dist.setEnabled(true);
		_jcb_show_speed.setEnabled(true);
		_jb_final_seg.setEnabled(true);
	    }
	}
    }

    /**
     * Builds the controls and layout, registers as settings listener, hooks up the buttons, caches
     * every option, takes the bounding box and allocates the per-volume grids when a volume is
     * already loaded. Controls that need a level set start disabled until an own run ends.
     */
    public void create_gui() {
        JButton but_gen3D = new JButton("Init 3D Snake");
        JButton but_gen2D = new JButton("Init 2D Snake");
        _but_exp3D = new JButton("Expand 3D Snake");
	_jb_reint3D = new JButton("Generate 3D distance");
	_jb_final_seg = new JButton("Show Final Segment");
    
	// From here on settings_changed receives option changes for this class.
	Settings.register_class_listener(SegGenSnakeEdgeStopping.class, this);

        _jdotf_eps = new JDoubleOptionTextfield(SegGenSnakeEdgeStopping.class, OPT_EPSILON, 6);
	_jdotf_speed = new JDoubleOptionTextfield(SegGenSnakeEdgeStopping.class, OPT_SPEED, 6);
	_jiotf_radius = new JIntegerOptionTextfield(SegGenSnakeEdgeStopping.class, OPT_RADIUS, 4);
	_jiotf_iterations = new JIntegerOptionTextfield(SegGenSnakeEdgeStopping.class, OPT_ITERATIONS, 4);
	_jiotf_band_iterations = new JIntegerOptionTextfield(SegGenSnakeEdgeStopping.class, OPT_BAND_ITERATIONS, 4);

	_jcb_show_speed = new JCheckBox("Show Speed");
	_jcb_show_dist  = new JCheckBox("Show Distance");
	
	// Entry order must match the cases of generate_stopping, since the selected index is stored as
	// the option.
	String stop_function_strings[] = {"<html>1/(1+&radic;(grad)<sup>p</sup></html>)",
					  "<html>1/(1+&radic;(vis_grad)<sup>p</sup>)</html>",
					  "<html>1/(1+&radic;(vis_grad)<sup>p</sup></sup>+&radic;((u<sub>0</sub>-gs)<sup>2</sup>)</html>",
					  "<html>e<sup>-grad</sup></html>",
					  "<html>e<sup>-vis_grad</sup></html>"};
	_jl_stopping_func = new JComboBox<String>(stop_function_strings);
 	_jl_stopping_func.setSelectedIndex(0);

	_but_exp3D.setEnabled(false);
	_jcb_show_speed.setEnabled(false);
	_jcb_show_dist.setEnabled(false);
	_jb_reint3D.setEnabled(false);
	_jb_final_seg.setEnabled(false);

	_jcb_show_dist.addItemListener(new ItemListener() {
		public void itemStateChanged(final ItemEvent e) {
		    final boolean show = _jcb_show_dist.isSelected();
		    // The renderer is created with the current _phi; a later first Init creates a new _phi
		    // that this renderer does not see, while later Inits reuse the same object.
		    if(show && _dist_ren == null) {
			_dist_ren = new SnakeDistanceRenderer2d(_phi);
			ViewFactory.get_instance().add_renderer2d(_dist_ren);
		    }
		    _dist_ren.set_visible(show);
		}
	    });

	_jcb_show_speed.addItemListener(new ItemListener() {
		public void itemStateChanged(final ItemEvent e) {
		    final boolean show = _jcb_show_speed.isSelected();
		    if(show && _speed_ren == null) {
			_speed_ren = new SnakeSpeedRenderer2d(_phi, _use_narrow_band, _narrow_band);
			ViewFactory.get_instance().add_renderer2d(_speed_ren);
		    }
		    _speed_ren.set_visible(show);
		}
	    });

	_jb_reint3D.addActionListener(new ActionListener() {
		public void actionPerformed(final ActionEvent e) {
		    
		    // Rebuilds the distances from the current front, then refreshes the display, the band
		    // and the speeds in the same order init3d uses.
		    _phi.reinitialize_distances3d(_front, _use_fast_reinit);

		    if(_jcb_show_dist.isSelected()) {
			_dist_ren.new_distance_data();
		    }

		    if(_use_narrow_band && !_use_fast_search) {
			generate_narrow_band_3d();
		    }
		    
		    generate_speed_3d();
		}
	    });

        but_gen3D.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
		    // Init always starts from the chosen start contour, whether or not _phi already
		    // exists.
		    final CreateSnakeThread3d snake_thread = 
			new CreateSnakeThread3d(_seg, true);
		    // Set before start so that the M_SEG_END of this run finds it and enables Expand.
		    _own_run = true;
		    snake_thread.start();
		}
	    });

	_but_exp3D.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
		    final CreateSnakeThread3d snake_thread = 
			new CreateSnakeThread3d(_seg, false);
		    _own_run = true;
		    snake_thread.start();
		}
	    });

	_jb_final_seg.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    
		    BitCube bc = _seg.get_bc();
		    bc.clear();
		    // Fills the segment with every box voxel where dist <= 0, the interior rather than the
		    // front shown during runs.
		    for(int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
			for(int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
			    for(int x = _bb_min[0]; x <= _bb_max[0]; ++x) {
				if(_phi.get_dist(x, y, z) <= 0) {
				    bc.setXYZ(x, y, z, true);
				}
			    }
			}
		    }
		    bc.calc_bb();
		    _seg.set_bc(bc);
		}
	    });

	_jl_stopping_func.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    
		    // Stores the selection as an option; settings_changed also sets the combo from the
		    // option, so both stay equal.
		    Settings.set_class_int_option(SegGenSnakeEdgeStopping.class, 
						  OPT_STOPPING_FUNC,
						  _jl_stopping_func.getSelectedIndex());
		}
	    });

	final GMPanel yp_show = new GMPanel();
	yp_show.add("but_show_dist", _jcb_show_dist);
	yp_show.add("but_show_speed", _jcb_show_speed);
	yp_show.set_layout(
		"<table cellpadding='2' border='0'>" +
		"  <tr>" +
		"    <td>::but_show_dist::</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td>::but_show_speed::</td>" +
		"  </tr>" +
		"</table>");

	final GMPanel yp_stopping = new GMPanel();
	yp_stopping.add("_jl_stopping_func", _jl_stopping_func);
	yp_stopping.set_layout(
		"<table cellpadding='2' border='0'>" +
		"  <tr>" +
		"    <td>Stopping Function:</td>" +
		"    <td>::_jl_stopping_func::</td>" +
		"  </tr>" +
		"</table>");
	    
	final GMPanel yp_buttons = new GMPanel();
	yp_buttons.add("but_gen2D", but_gen2D);
	yp_buttons.add("but_gen3D", but_gen3D);
	yp_buttons.add("but_exp3D", _but_exp3D);
	yp_buttons.add("but_reint3D", _jb_reint3D);
	yp_buttons.add("yp_show", yp_show);
	yp_buttons.set_layout(
		"<table cellpadding='2' border='0'>" +
		"  <tr>" +
		"    <td>::but_gen3D::</td>" +
		"    <td>::but_exp3D::</td>" +
		"    <td>::but_reint3D::</td>" +
		"    <td rowspan='2'>::yp_show::</td>" +
		"  </tr>" +
		"</table>");

	add("yp_stopping", yp_stopping);
	add("yp_buttons", yp_buttons);
	add("_text_eps", _jdotf_eps);
	add("_text_speed", _jdotf_speed);
	add("_text_radius", _jiotf_radius);
	add("_text_iterations", _jiotf_iterations);
	add("_text_band_iterations", _jiotf_band_iterations);
	add("but_final_seg", _jb_final_seg);

        set_layout(
		"<table cellpadding='2' border='0'>" +
		"  <colgroup>" +
		"    <col width='1%' />" +
		"    <col width='33%' />" +
		"    <col width='1%' />" +
		"    <col width='33%' />" +
		"    <col width='1%' />" +
		"    <col width='33%' />" +
		"  </colgroup>" +
		"  <tr>" +
		"    <td anchor='east'>Epsilon:</td>" +
		"    <td anchor='west'>::_text_eps::</td>" +
		"    <td anchor='east'>Speed:</td>" +
		"    <td anchor='west'>::_text_speed::</td>" +
		"    <td anchor='east'>Radius:</td>" +
		"    <td anchor='west'>::_text_radius::</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td colspan='6'>" +
		"      <table>" +
		"        <tr>" +
		"          <td anchor='east'>I:</td>" +
		"          <td anchor='west'>::_text_iterations::</td>" +
		"          <td anchor='east'>BI:</td>" +
		"          <td anchor='west'>::_text_band_iterations::</td>" +
		"          <td>::yp_stopping::</td>" +
		"        </tr>" + 
		"     </table>" +
		"    </td>" +
		"  </tr>" +
		"<tr>" +
		"    <td colspan='6'>::yp_buttons::</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td colspan='6'>::but_final_seg::</td>" +
		"  </tr>" +
		"</table>");
    
	// Caches every option up front, because the worker reads the fields, not Settings.
	_eps = Settings.get_double_option(SegGenSnakeEdgeStopping.class, 
					  OPT_EPSILON);
	_radius = Settings.get_int_option(SegGenSnakeEdgeStopping.class, 
					  OPT_RADIUS);
	_speed = Settings.get_double_option(SegGenSnakeEdgeStopping.class, 
					    OPT_SPEED);
	_iterations = Settings.get_int_option(SegGenSnakeEdgeStopping.class, 
					      OPT_ITERATIONS);
	_use_narrow_band = Settings.get_bool_option(SegGenSnakeEdgeStopping.class, 
						    OPT_USE_NARROWBAND);
	_use_fast_search = Settings.get_bool_option(SegGenSnakeEdgeStopping.class, 
						    OPT_USE_FAST_SEARCH);
	_band_size = Settings.get_int_option(SegGenSnakeEdgeStopping.class, 
					     OPT_BAND_SIZE);
	_band_iterations = Settings.get_int_option(SegGenSnakeEdgeStopping.class, 
						   OPT_BAND_ITERATIONS);
	_use_seg = Settings.get_bool_option(SegGenSnakeEdgeStopping.class, 
					    OPT_USE_SEG);
	_use_fast_reinit = Settings.get_bool_option(SegGenSnakeEdgeStopping.class, 
						    OPT_USE_FAST_REINIT);
	_stopping = Settings.get_int_option(SegGenSnakeEdgeStopping.class, 
					    OPT_STOPPING_FUNC);
	_jl_stopping_func.setSelectedIndex(_stopping);

	final ImageStack is = MasterControl.get_is();

	if(Settings.get_bool_option(SegGenSnakeEdgeStopping.class, OPT_USE_DISTANCE_SPACING)) {
	    _spacing_x = is.get_spacing_x();
	    _spacing_y = is.get_spacing_y();
	    _spacing_z = is.get_spacing_z();
	}
	else {
	    _spacing_x = 1.0;
	    _spacing_y = 1.0;
	    _spacing_z = 1.0;
	}
	    
	// Allocates the per-volume grids now when the image stack reports state 2; otherwise a later
	// load or resize message does it.
	if(is.get_state() == 2) {
	    init_after_load();
	}

	// The box arrays come from the generator's bounding box and are used by every loop in this
	// class.
	_bb_min = _seg_gen_bb.get_min();
	_bb_max = _seg_gen_bb.get_max();
	
	check_state();
    }

    /**
     * True once create_gui has built the Expand button; update checks it before touching any
     * control.
     */
    public boolean gui_created() {
	if(_but_exp3D != null) {
	    return true;
	}
	return false;
    }
}
