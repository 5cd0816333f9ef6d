/*
 * Keeps one editable axis-aligned box, draws it in the 3d view and as an overlay in every 2d view,
 * and hands it to SegGen while the use option is on; otherwise SegGen gets the image stack's own
 * box. The constructor wires both renderers to the shared box and resets it to the stack's box.
 * create_gui builds spinners for min corner and size, and only then subscribes to the box. Spinner
 * edits write a new box through the two update_box methods, and the box's change message comes
 * back through update to rewrite spinners, limits and length labels, with _ui_sync marking those
 * code-driven writes. Buttons fill the box from the seeds or from the active 2d slice, and resize
 * or spacing messages from the image stack reset it to the stack's box.
 */
package main.seggen;

import gui.LazyInitComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.ViewFactory;
import main.view2d.Viewport2d;
import main.view3d.Viewport3d;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.helper.MeasuringTools;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import renderer.BBoxRenderer2d;
import renderer.BBoxRenderer3d;

import settings.JBoolOptionCheckbox;
import settings.Settings;
import settings.SettingsOwner;

/**
 * Panel to edit the bounding box used by the segmentation generator and to show it in the 2d and 3d views.
 */
public class SegGenBoundingBox extends GMPanel implements YObserver, SettingsOwner, LazyInitComponent { 
	/**
	 * Each registration returns the key string that is later passed to Settings and matched in
	 * settings_changed; all three options default to false.
	 */
	public static final String OPT_USE_BB              		  = Settings.register_bool_opt(SegGenBoundingBox.class, "Use Bounding Box", "Use Segmentation Bounding Box", false);
	public static final String OPT_SHOW_BB          		  = Settings.register_bool_opt(SegGenBoundingBox.class, "Show Bounding Box", "Show Segmentation Bounding Box", false);
	/**
	 * Read on every size change in update_box_size_from_ui, so settings_changed has no branch for
	 * it.
	 */
	public static final String OPT_RESIZE_FROMCENTER		  = Settings.register_bool_opt(SegGenBoundingBox.class, "Resize BB from center", "Resize BB from center", false);
		
	/**
	 * Spinners for the box min corner in voxels, backed by the _sm_box_bbmin models.
	 */
	private JSpinner					_js_box_pos_x, 				_js_box_pos_y, 				_js_box_pos_z;
	/**
	 * Labels that show the min corner and size as lengths, filled in update_ui_from_box from voxel
	 * counts times spacing.
	 */
	private JLabel						_jl_box_pos_x_mm, 			_jl_box_pos_y_mm, 			_jl_box_pos_z_mm;		
	/**
	 * Spinners for the box size in voxels, defined as max minus min, so 0 means min equals max.
	 */
	private JSpinner					_js_box_dim_x, 				_js_box_dim_y, 				_js_box_dim_z;			
	private JLabel 						_jl_box_dim_x_mm, 			_jl_box_dim_y_mm, 			_jl_box_dim_z_mm;			
	private JBoolOptionCheckbox 		_jboc_use_box,				_jboc_show_box,				_jboc_resize_from_center_box;
	private JButton 					_jb_use_seeds,				_jb_use_current_slice,		_jb_center_to_seed;	
	/**
	 * The position models fire update_box_pos_from_ui and the size models fire
	 * update_box_size_from_ui.
	 */
	private SpinnerNumberModel			_sm_box_bbmin_x,			_sm_box_bbmin_y,			_sm_box_bbmin_z;
	private SpinnerNumberModel			_sm_box_dim_x,				_sm_box_dim_y,				_sm_box_dim_z;
	

	private final BBoxRenderer3d		_bbox_renderer3d; // master bbox renderer	
	private final BBoxRenderer2d 		_bbox_renderer2d; // overlay renderer shared by all views to show bbox
	/**
	 * Shared by both renderers and, while OPT_USE_BB is on, by SegGen, so each set_box on it
	 * changes both what is drawn and what segmentation uses.
	 */
	private AxisAlignedBoundingBox		_aabb = new AxisAlignedBoundingBox(); // object that holds bb we edit and use
	/**
	 * Saved and restored around code-driven writes rather than reset to false, so nested writers
	 * keep the outer setting.
	 */
	private boolean						_ui_sync = false; // true while spinners are set from code, sizes then apply from the position spinners
	

	/**
	 * Runs before create_gui, so no spinner exists yet; only the image stack observer is
	 * registered here, and the box observer waits until the widgets are built.
	 */
	public SegGenBoundingBox(){
		Viewport3d v3d = MasterControl.get_v3d();
	
		// create and setup master bbox renderer
		_bbox_renderer3d = new BBoxRenderer3d(v3d, 1, _aabb, "Seg Generator Bounding Box");
		_bbox_renderer3d.set_line_pattern(1);
		// Starts hidden; show_bb at the end of the constructor applies the stored OPT_SHOW_BB.
		Settings.set_bool_option(_bbox_renderer3d, BBoxRenderer3d.OPT_VISIBLE, false);
		Settings.set_bool_option(_bbox_renderer3d, BBoxRenderer3d.OPT_AUTO_COLOR, false);
		Settings.set_color_option(_bbox_renderer3d, BBoxRenderer3d.OPT_COLOR, new Color(255, 128, 128));
		v3d.add_renderer(_bbox_renderer3d);
		
		
		// create overlay bbox renderer for view2d
		_bbox_renderer2d = new BBoxRenderer2d(_aabb, "Seg Generator Bounding Box");
		Settings.set_color_option(_bbox_renderer2d, BBoxRenderer2d.OPT_COLOR, new Color(255, 128, 128));		
		// One overlay renderer instance goes into every 2d view under the key SegGenBB, so all
		// views draw the same box.
		for (Viewport2d v2d : ViewFactory.get_instance().get_views())
			v2d.add_overlay_renderer("SegGenBB", _bbox_renderer2d);
		
		// add ourself to is so we are informed when new images are loaded
		MasterControl.get_is().addObserver(this, "we want to know when loading is done");

		// Resets the box to the full image stack box and picks which box SegGen uses.
		init_values(); // set correct bb initally
		show_bb();
	}	
	
	
	
	/**
	 * Overwrites any edited box with the stack box each time it runs, which includes every
	 * resize-end and spacing message handled in update.
	 */
	private final void init_values(){
		ImageStack is = MasterControl.get_is();
				
		// set correct bounding box of the AABB object that is connect to the renderer
		_aabb.set_box(is.get_bb());
		
		// in BB mode seggen uses our aabb, otherwise the bb of the image stack
		if (Settings.get_bool_option(SegGenBoundingBox.class, OPT_USE_BB))
			SegGen.set_seg_gen_bb(_aabb);
		else
			SegGen.set_seg_gen_bb(MasterControl.get_is().get_bb());		
	}
	
	
	
	/**
	 * One option drives both renderers, so the 3d view and all 2d overlays are shown or hidden
	 * together.
	 */
	private void show_bb(){
		boolean show = Settings.get_bool_option(SegGenBoundingBox.class, OPT_SHOW_BB);
		Settings.set_bool_option(_bbox_renderer3d, BBoxRenderer3d.OPT_VISIBLE, show);			
		Settings.set_bool_option(_bbox_renderer2d, BBoxRenderer2d.OPT_VISIBLE, show);		
	}
	
	
	
	/**
	 * In center mode the center comes from the current box, not the spinners, and each half uses
	 * integer division. Example: min 10 and max 30 give center 20; a new size of 11 gives min
	 * 20-5=15 and max 25, so the size is 10 and odd sizes lose one voxel. Min is clamped at 0, max
	 * is not limited here.
	 */
	private void update_box_size_from_ui(){
		int box_dim_x = _sm_box_dim_x.getNumber().intValue();
		int box_dim_y = _sm_box_dim_y.getNumber().intValue();
		int box_dim_z = _sm_box_dim_z.getNumber().intValue();
		
		int box_bbmin_x, box_bbmin_y, box_bbmin_z;
		int box_bbmax_x, box_bbmax_y, box_bbmax_z;
		
		// _ui_sync forces the plain branch while spinners are written from code, so
		// update_ui_from_box and the slice button keep the min corner they set instead of
		// recentering the box.
		if (!_ui_sync && Settings.get_bool_option(SegGenBoundingBox.class, OPT_RESIZE_FROMCENTER)){ // calc new min and max based on center
			int box_bbcenter_x = _aabb.get_min_x() + ((_aabb.get_max_x() - _aabb.get_min_x()) / 2); 
			int box_bbcenter_y = _aabb.get_min_y() + ((_aabb.get_max_y() - _aabb.get_min_y()) / 2); 
			int box_bbcenter_z = _aabb.get_min_z() + ((_aabb.get_max_z() - _aabb.get_min_z()) / 2);			
			
			box_bbmin_x = Math.max(0, box_bbcenter_x - box_dim_x / 2);
			box_bbmin_y = Math.max(0, box_bbcenter_y - box_dim_y / 2);
			box_bbmin_z = Math.max(0, box_bbcenter_z - box_dim_z / 2);	
			box_bbmax_x = box_bbcenter_x + box_dim_x / 2;
			box_bbmax_y = box_bbcenter_y + box_dim_y / 2;
			box_bbmax_z = box_bbcenter_z + box_dim_z / 2;	
		}else{
			// bb min is taken from the position spinners, max gets calculated using current dim from ui
			box_bbmin_x = _sm_box_bbmin_x.getNumber().intValue();
			box_bbmin_y = _sm_box_bbmin_y.getNumber().intValue();
			box_bbmin_z = _sm_box_bbmin_z.getNumber().intValue();
			// Example: min 5 and size 20 give max 25.
			box_bbmax_x = box_bbmin_x + box_dim_x;
			box_bbmax_y = box_bbmin_y + box_dim_y;
			box_bbmax_z = box_bbmin_z + box_dim_z;	
		}
				
		// set bb to commit changes
		_aabb.set_box(box_bbmin_x, box_bbmin_y, box_bbmin_z, box_bbmax_x, box_bbmax_y, box_bbmax_z);
	}
	
	
		
	/**
	 * Moves the box without resizing: the size spinners are read unchanged and max follows the new
	 * min. The spinner limits are not touched here; update_ui_from_box recomputes them.
	 */
	private void update_box_pos_from_ui(){		
		// the dims arent changed so we get them from the size spinners
		int box_dim_x = _sm_box_dim_x.getNumber().intValue();
		int box_dim_y = _sm_box_dim_y.getNumber().intValue();
		int box_dim_z = _sm_box_dim_z.getNumber().intValue();		
		
		// we have get new pos from ui and calc new max, dim are fixed because we only move box
		int box_bbmin_x = _sm_box_bbmin_x.getNumber().intValue();
		int box_bbmin_y = _sm_box_bbmin_y.getNumber().intValue();
		int box_bbmin_z = _sm_box_bbmin_z.getNumber().intValue();
		int box_bbmax_x = box_bbmin_x + box_dim_x;
		int box_bbmax_y = box_bbmin_y + box_dim_y;
		int box_bbmax_z = box_bbmin_z + box_dim_z;
		
		// update our bb object which in turn notifies the renderer
		_aabb.set_box(box_bbmin_x, box_bbmin_y, box_bbmin_z, box_bbmax_x, box_bbmax_y, box_bbmax_z);
	}
	
	
	
	/**
	 * Limits keep min plus size within the last voxel index. Example: for a stack 256 voxels wide
	 * (last index 255) and a box with min 10 and size 100, the x position maximum becomes 155 and
	 * the x size maximum 245.
	 */
	private void update_ui_from_box(){
		ImageStack is = MasterControl.get_is();
				
		// Last valid voxel index per axis, one less than the voxel count.
		int dim_x = is.get_dim_x()-1;
		int dim_y = is.get_dim_y()-1;
		int dim_z = is.get_dim_z()-1;
		
		int box_min_x =_aabb.get_min_x();
		int box_min_y =_aabb.get_min_y();
		int box_min_z =_aabb.get_min_z();
				
		int box_dim_x = _aabb.get_max_x() - box_min_x;
		int box_dim_y = _aabb.get_max_y() - box_min_y;
		int box_dim_z = _aabb.get_max_z() - box_min_z;
				
		// Each setValue below can fire a spinner listener that calls set_box again. With the flag
		// set, the size listener takes the min corner from the position spinners instead of
		// recentering.
		boolean was_sync = _ui_sync;
		_ui_sync = true;
		_sm_box_bbmin_x.setValue(box_min_x);
		_sm_box_bbmin_y.setValue(box_min_y);
		_sm_box_bbmin_z.setValue(box_min_z);
		
		_sm_box_dim_x.setValue(box_dim_x);
		_sm_box_dim_y.setValue(box_dim_y);
		_sm_box_dim_z.setValue(box_dim_z);
		
		_sm_box_bbmin_x.setMaximum(dim_x - box_dim_x);
		_sm_box_bbmin_y.setMaximum(dim_y - box_dim_y);
		_sm_box_bbmin_z.setMaximum(dim_z - box_dim_z);
			
		_sm_box_dim_x.setMaximum(dim_x - box_min_x);
		_sm_box_dim_y.setMaximum(dim_y - box_min_y);
		_sm_box_dim_z.setMaximum(dim_z - box_min_z);
		_ui_sync = was_sync;
		
		// Voxel counts are multiplied by the per-axis spacing of the stack before being formatted
		// as lengths.
		_jl_box_pos_x_mm.setText(MeasuringTools.get_length_string(box_min_x * is.get_spacing_x()));
		_jl_box_pos_y_mm.setText(MeasuringTools.get_length_string(box_min_y * is.get_spacing_y()));
		_jl_box_pos_z_mm.setText(MeasuringTools.get_length_string(box_min_z * is.get_spacing_z()));		
		
		_jl_box_dim_x_mm.setText(MeasuringTools.get_length_string(box_dim_x * is.get_spacing_x()));
		_jl_box_dim_y_mm.setText(MeasuringTools.get_length_string(box_dim_y * is.get_spacing_y()));
		_jl_box_dim_z_mm.setText(MeasuringTools.get_length_string(box_dim_z * is.get_spacing_z()));
	}
	
	
	
	private void center_to_seed(){
		
	}
	
	

	/**
	 * Resize-end and spacing messages reset the box to the stack via init_values. The box's own
	 * change message only refreshes the widgets, which needs create_gui to have run, because that
	 * is when this panel subscribes to the box.
	 */
	@Override
	public final void update(YObservable o, Message m){	
		// Message types are compared by reference against the constants.
		if (	(m._type == ImageStack.M_VC_SPACING_CHANGED) ||
				(m._type == ImageStack.M_RESIZE_END)){
			init_values();
		}
		else if (m._type == AxisAlignedBoundingBox.M_BB_CHANGED){ // new bb arrived in aabb object correct ui
			 update_ui_from_box();
		}
		
		
	}
	
	
	
	@Override
	public String get_name(){
		return "SegGen Bounding Box";
	}
	

	
	@Override
	public void settings_changed(Object obj, String opt_name, Object opt){	
		// Options are matched by reference against the registered key strings, so the caller must
		// pass those same string objects.
		if (obj == SegGenBoundingBox.class){
			if (opt_name == OPT_USE_BB)		{
				// Switching the option only swaps which box object SegGen holds; the edited box
				// itself is kept.
				if (Settings.get_bool_option(SegGenBoundingBox.class, OPT_USE_BB))
					SegGen.set_seg_gen_bb(_aabb); // seggen uses the bbox obj edited here
				else
					SegGen.set_seg_gen_bb(MasterControl.get_is().get_bb()); // seggen uses the bb of the image stack
			}
			else if (opt_name == OPT_SHOW_BB)	
				show_bb();			
		}		
	}

	
	
	/**
	 * Builds every widget, and must run before any box change message reaches update, because
	 * update_ui_from_box dereferences the spinner models and labels created here.
	 */
	@Override
	public void create_gui(){
		// create small buttons and textfields
		_jboc_use_box						= new JBoolOptionCheckbox(SegGenBoundingBox.class, OPT_USE_BB);
		_jboc_show_box 						= new JBoolOptionCheckbox(SegGenBoundingBox.class, OPT_SHOW_BB);
		_jboc_resize_from_center_box		= new JBoolOptionCheckbox(SegGenBoundingBox.class, OPT_RESIZE_FROMCENTER);
		
		_jb_center_to_seed					= new JButton("Center to Seed");
		_jb_center_to_seed.setToolTipText("Centers selected bounding box at seed");
		_jb_center_to_seed.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){				
				center_to_seed();
			}
		});		
			
		_jb_use_seeds = new JButton("Use Seed Dimenions");
		_jb_use_seeds.setToolTipText("Use the seeds to define SegGen Bounding Box");
		_jb_use_seeds.addActionListener(new ActionListener(){
			// Min and max are found per axis independently, so the box corners need not be seeds.
			// Example: seeds (1,9,4) and (7,2,4) give min (1,2,4) and max (7,9,4), which is zero
			// size in z. An empty list leaves the box unchanged, and a single seed gives a
			// zero-size box.
			public void actionPerformed(ActionEvent e){
				ImageStack is = MasterControl.get_is();
				LinkedList<Voxel> seeds = is.get_seeds();
					
				if (!seeds.isEmpty()){
					Iterator<Voxel> si = seeds.iterator();
					// Both corners start at the first seed, so the loop only has to visit the
					// remaining seeds.
					Voxel v = si.next(); // get first seed
					Voxel seed_min = new Voxel(v); // init min and max to first
					Voxel seed_max = new Voxel(v);
														
					while(si.hasNext()){
						v = si.next();
						if (v._x < seed_min._x)
							seed_min._x = v._x;
						if (v._y < seed_min._y)
							seed_min._y = v._y;
						if (v._z < seed_min._z)
							seed_min._z = v._z;
						
						if (v._x > seed_max._x)
							seed_max._x = v._x;
						if (v._y > seed_max._y)
							seed_max._y = v._y;
						if (v._z > seed_max._z)
							seed_max._z = v._z;
					}
					
					// we now have exact minmax of the seeds, now we set the segmentation bb to these coords
					_aabb.set_box(seed_min._x, seed_min._y, seed_min._z, seed_max._x, seed_max._y, seed_max._z);				
				}
			}
		});
				
								
		_jb_use_current_slice = new JButton("Use View2D Slice");
		_jb_use_current_slice.setToolTipText("Use image shown in the active View2d");
		_jb_use_current_slice.addActionListener(new ActionListener(){
			// Writes the spinners instead of the box, and each write fires a listener that
			// rebuilds the box from the spinner values. On the active view's slicing axis, min
			// becomes the active image and size 0; the other two axes start at 0 with size dim
			// minus 1.
			public void actionPerformed(ActionEvent e){							
				Viewport2d active_view = MasterControl.get_view_factory().get_active_view();				
				int active_image = active_view.get_model().get_active_image();
				ImageStack is = MasterControl.get_is();
						
				// fix corresponding dimension to current active image
				// limit other dimensions to max currently possible bb dims for this view
				boolean was_sync = _ui_sync;
				_ui_sync = true;
				// The active image index goes to z in mode T, to x in mode S and to y in mode F.
				switch (active_view.get_model().get_view_mode()){
					case Viewport2d.VIEWMODE_T:
						// Example for mode T on a 256 by 256 by 100 stack with image 40 active:
						// min (0,0,40) and sizes 255, 255 and 0.
						_sm_box_bbmin_x.setValue(0);
						_sm_box_bbmin_y.setValue(0);
						_sm_box_bbmin_z.setValue(active_image);
						
						_sm_box_dim_x.setValue(is.get_dim_x() - 1); // full
						_sm_box_dim_y.setValue(is.get_dim_y() - 1); // size
						_sm_box_dim_z.setValue(0);					// zero
						break;
					case Viewport2d.VIEWMODE_S:
						_sm_box_bbmin_x.setValue(active_image);
						_sm_box_bbmin_y.setValue(0);
						_sm_box_bbmin_z.setValue(0);
							
						// Sets the JSpinner rather than its model; the value still reaches the
						// same model and its listener.
						_js_box_dim_x.setValue(0);
						_js_box_dim_z.setValue(is.get_dim_z() - 1);
						_js_box_dim_y.setValue(is.get_dim_y() - 1);
						break;
					case Viewport2d.VIEWMODE_F:	
						_sm_box_bbmin_x.setValue(0);
						_sm_box_bbmin_y.setValue(active_image);
						_sm_box_bbmin_z.setValue(0);
							
						_js_box_dim_x.setValue(is.get_dim_x() - 1);
						_js_box_dim_z.setValue(is.get_dim_z() - 1);
						_js_box_dim_y.setValue(0);
						break;
					// Other modes leave the spinners untouched.
					default:
						break;
				}
				_ui_sync = was_sync;
			}
		});
				

		// changelistener to track changes in the spinners used for dim and bbmin pos 
		ChangeListener trigger_size_update = new ChangeListener(){
			public void stateChanged(ChangeEvent e){ update_box_size_from_ui(); }
		};
		ChangeListener trigger_pos_update = new ChangeListener(){
			public void stateChanged(ChangeEvent e){ update_box_pos_from_ui();  }
		};
		

		// labels for display of mm dimensions of the bb. set to wanted width and height
		JLabel jl_template = new JLabel("10000.005 mm");
		Dimension d = jl_template.getPreferredSize();
		_jl_box_pos_x_mm = new JLabel("0");			
		_jl_box_pos_x_mm.setPreferredSize(new Dimension(d.width,d.height));
		_jl_box_pos_y_mm = new JLabel("0");
		_jl_box_pos_y_mm.setPreferredSize(new Dimension(d.width,d.height));
		_jl_box_pos_z_mm = new JLabel("0");
		_jl_box_pos_z_mm.setPreferredSize(new Dimension(d.width,d.height));
		_jl_box_dim_x_mm = new JLabel("0");
		_jl_box_dim_x_mm.setPreferredSize(new Dimension(d.width,d.height));
		_jl_box_dim_y_mm = new JLabel("0");
		_jl_box_dim_y_mm.setPreferredSize(new Dimension(d.width,d.height));
		_jl_box_dim_z_mm = new JLabel("0");
		_jl_box_dim_z_mm.setPreferredSize(new Dimension(d.width,d.height));
		

		// bb position
		_sm_box_bbmin_x 	= new SpinnerNumberModel(0, 0, 10, 1);
		_sm_box_bbmin_x.addChangeListener(trigger_pos_update);
		_js_box_pos_x		= new JSpinner(_sm_box_bbmin_x);
		
		_sm_box_bbmin_y 	= new SpinnerNumberModel(0, 0, 10, 1);
		_sm_box_bbmin_y.addChangeListener(trigger_pos_update);
		_js_box_pos_y		= new JSpinner(_sm_box_bbmin_y);
		
		_sm_box_bbmin_z		= new SpinnerNumberModel(0, 0, 10, 1);
		_sm_box_bbmin_z.addChangeListener(trigger_pos_update);
		_js_box_pos_z		= new JSpinner(_sm_box_bbmin_z);
		
		// bb dimension 
		_sm_box_dim_x 	    = new SpinnerNumberModel(0, 0, 10, 1);		
		_sm_box_dim_x.addChangeListener(trigger_size_update);
		_js_box_dim_x		= new JSpinner(_sm_box_dim_x);		
		
		_sm_box_dim_y 		= new SpinnerNumberModel(0, 0, 10, 1);
		_sm_box_dim_y.addChangeListener(trigger_size_update);
		_js_box_dim_y		= new JSpinner(_sm_box_dim_y);
		
		_sm_box_dim_z		= new SpinnerNumberModel(0, 0, 10, 1);
		_sm_box_dim_z.addChangeListener(trigger_size_update);
		_js_box_dim_z		= new JSpinner(_sm_box_dim_z);
		
		
		// position of bounding box
		GMPanel gmp_pos = new GMPanel();
		// GMPanel places children by the names given to add, which the layout table references as
		// ::name::.
		gmp_pos.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "position", TitledBorder.CENTER, TitledBorder.TOP));
		gmp_pos.add("box_pos_x",    _js_box_pos_x);
		gmp_pos.add("box_pos_y",    _js_box_pos_y);
		gmp_pos.add("box_pos_z",    _js_box_pos_z);
		gmp_pos.add("box_pos_x_mm",	_jl_box_pos_x_mm);
		gmp_pos.add("box_pos_y_mm", _jl_box_pos_y_mm);
		gmp_pos.add("box_pos_z_mm", _jl_box_pos_z_mm);
		gmp_pos.set_layout("<table width='100%' cellpadding='2' border='0'>" + 
				"  <colgroup>" + 
				"    <col width='1%'/>" + 
				"    <col width='98%'/>" + 
				"    <col width='1%'/>" + 
				"  </colgroup>" + 
				"  <tr>" + 
				"    <td>x pos</td>" + 
				"    <td fill='horizontal'>::box_pos_x::</td>" + 
				"    <td>::box_pos_x_mm::</td>" + 
				"  </tr>" + 
				"<tr>" + 
				"    <td>y pos</td>" + 
				"    <td fill='horizontal'>::box_pos_y::</td>" + 
				"    <td>::box_pos_y_mm::</td>" + 
				"  </tr>" + 
				"<tr>" + 
				"    <td>z pos</td>" + 
				"    <td fill='horizontal'>::box_pos_z::</td>" + 
				"    <td>::box_pos_z_mm::</td>" + 
				"  </tr>" + 
				"</table>");
		

		// size of bounding box
		GMPanel gmp_dim = new GMPanel();
		gmp_dim.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "size", TitledBorder.CENTER, TitledBorder.TOP));
		gmp_dim.add("box_dim_x",    		_js_box_dim_x);
		gmp_dim.add("box_dim_y",    		_js_box_dim_y);
		gmp_dim.add("box_dim_z",      		_js_box_dim_z);
		gmp_dim.add("box_dim_x_mm", 		_jl_box_dim_x_mm);
		gmp_dim.add("box_dim_y_mm", 		_jl_box_dim_y_mm);
		gmp_dim.add("box_dim_z_mm", 		_jl_box_dim_z_mm);
		gmp_dim.add("_jb_resize_from_center_box", _jboc_resize_from_center_box);
		gmp_dim.set_layout("<table width='100%' cellpadding='2' border='0'>" + 
			"  <colgroup>" + 
			"    <col width='1%'/>" + 
			"    <col width='98%'/>" + 
			"    <col width='1%'/>" + 
			"  </colgroup>" + 
			"  <tr>" + 
			"    <td>x size</td>" + 
			"    <td fill='horizontal'>::box_dim_x::</td>" + 
			"    <td>::box_dim_x_mm::</td>" + 
			"  </tr>" + 
			"<tr>" + 
			"    <td>y size</td>" + 
			"    <td fill='horizontal'>::box_dim_y::</td>" + 
			"    <td>::box_dim_y_mm::</td>" + 
			"  </tr>" + 
			"<tr>" + 
			"    <td>z size</td>" + 
			"    <td fill='horizontal'>::box_dim_z::</td>" + 
			"    <td>::box_dim_z_mm::</td>" + 
			"  </tr>" + 
			"<tr>" + 
			"    <td colspan='3'>::_jb_resize_from_center_box::</td>" + 
			"  </tr>" + 
			"</table>");

		
		// other bb functions/settings
		GMPanel gmp_other = new GMPanel();
		gmp_other.add("jb_center_to_seed",      _jb_center_to_seed);
		gmp_other.add("jb_use_seeds",      		_jb_use_seeds);
		gmp_other.add("jb_use_current_slice",   _jb_use_current_slice);
		gmp_other.set_layout("<table cellpadding='2' border='0'>" + 
			"  <tr>" + 
			"    <td fill='horizontal'>::jb_center_to_seed::</td>" + 
			"  </tr>" +
			"<tr>" + 
			"    <td fill='horizontal'>::jb_use_seeds::</td>" + 
			"  </tr>" +
			"<tr>" + 
			"    <td fill='horizontal'>::jb_use_current_slice::</td>" + 
			"  </tr>" + 
			"</table>");

		// The outer layout puts position and size side by side with the buttons, and the two
		// option checkboxes below them.
		add("gmp_pos", 			gmp_pos);		
		add("gmp_dim", 			gmp_dim);
		add("gmp_other", 		gmp_other);
		
		add("_jb_show_box",  	_jboc_show_box);		
		add("_jb_use_box",  	_jboc_use_box);
				
		set_layout("<table width='100%' cellpadding='2' border='0'>"+			
			"  <tr>" + 
			"    <td fill='both' width='49%' anchor='north'>::gmp_pos::</td>"+
			"    <td fill='both' width='49%' anchor='north'>::gmp_dim::</td>"+
			"    <td width='2%'>::gmp_other::</td>" +
			"  </tr>"+			
			"<tr>" + 
			"    <td colspan='3' anchor='center'>"+
			"      <table>"+
			"        <tr>" + 
			"          <td anchor='east'>::_jb_show_box::</td>" + 			
			"        </tr>" +
			"<tr>" + 
			"          <td anchor='east'>::_jb_use_box::</td>" + 			
			"        </tr>" +
			"      </table>" +
			"    </td>"+
			"  </tr>" +			
			"</table>");		
				
		init_values(); // if we have image loaded already setup correct bb
		// Added only now because update_ui_from_box needs the widgets built above.
		_aabb.addObserver(this, "SegGenBB"); // now we can beinformed about bb changes
		show_bb(); // show bb accordling to stored options
		Settings.register_class_listener(SegGenBoundingBox.class, this); // sign up as listener for bb settings
		// Explicit sync, because the box was set before this panel observed it; this also replaces
		// the 0 to 10 spinner limits.
		update_ui_from_box();
	}

	
	
	@Override 
	public boolean gui_created(){
		// The use checkbox is assigned in create_gui, so a non-null value marks that the GUI has
		// been built.
		if (_jboc_use_box != null)
			return true;
		else
			return false;
	}
	
}
