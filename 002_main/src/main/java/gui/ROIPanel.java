/*
 * Panel for setting the display window (center and width) of one 2D background renderer, or of the
 * class-wide defaults when no renderer is given. Two slider controls are bound to the center and
 * width options, with a histogram of the image stack above them. Three buttons compute a window
 * from the histogram's non-zero range or from the selected seed voxels and write it to Settings.
 * The panel observes the image stack. At loading end it resets the slider ranges and values. When
 * the selection changes, it enables the seed buttons according to how many seeds exist.
 */
package gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.VoxelCubeHistogram;

import misc.Voxel;
import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.BGImageRenderer2d;

import settings.JBoolOptionCheckbox;
import settings.JIntegerOptionTFSlider;
import settings.Settings;

public final class
ROIPanel extends GMPanel
implements YObserverWantsAWTThread
{
	private final JIntegerOptionTFSlider _jtf_wcenter;
	private final JIntegerOptionTFSlider _jtf_wwidth;
	
	private final JBoolOptionCheckbox _jbocb_show_all;
	private final JBoolOptionCheckbox _jbocb_use_log;
	
	/**
	 * When null, every option read and write below goes to the class-level BGImageRenderer2d
	 * options instead of those of one renderer.
	 */
	private final BGImageRenderer2d _ir2d;
	
	private final HistoPanel _hp;
	
	private final JButton _jb_use_seed_range;
	private final JButton _jb_center_to_seed;
	private final JButton _jb_use_histo_range;
	
	

	/** Ctor */
	public
	ROIPanel (final BGImageRenderer2d ir2d,
			  final boolean border,
			  final String title_text)
	{
		_ir2d = ir2d;
		
		// Read once; it only decides the initial slider maximums below.
		final int state = MasterControl.get_is().get_state();
		
		_jb_center_to_seed = new JButton("Center to Seed");
		_jb_center_to_seed.setToolTipText
			("Sets the Center of the ROI Window to the mean value of the selected seed(s)");
		_jb_center_to_seed.addActionListener(new ActionListener()
		{
			@Override
			public void
			actionPerformed (final ActionEvent e)
			{
				final ImageStack is = MasterControl.get_is();
				final RegularGrid3i vc = is.get_voxel_cube();
				final LinkedList<Voxel> seeds = is.get_seeds();
				
				final Iterator<Voxel> si = seeds.iterator();
				
				// get max & min
				Voxel v = si.next();
				// The first seed sets both min and max. si.next() throws on an empty seed list;
				// update() enables this button only when it sees at least one seed.
				int min = vc.get(v._x, v._y, v._z);
				int max = vc.get(v._x, v._y, v._z);
				while (si.hasNext())
				{
					v = si.next();
					
					if (min > vc.get(v._x, v._y, v._z)) {
						min = vc.get(v._x, v._y, v._z);
					}
					if (max < vc.get(v._x, v._y, v._z)) {
						max = vc.get(v._x, v._y, v._z);
					}
				}

				// get intercept & slope
				final int intercept = is.get_intercept();
				final int slope = is.get_slope();

				// calc center
				int center = min+(max-min)/2;
				// Maps the raw midpoint to the displayed scale. For example, min 100 and max 300
				// give a midpoint of 200; with slope 1 and intercept -1024 the center becomes
				// -824.
				center = center*slope+intercept;
				
				
				// Only the center is written; the width keeps its current value.
				if (ROIPanel.this._ir2d == null) {
					Settings.set_class_int_option(BGImageRenderer2d.class,
												  BGImageRenderer2d.OPT_W_CENTER,
												  center);
				}
				else {
					Settings.set_int_option(ROIPanel.this._ir2d,
											BGImageRenderer2d.OPT_W_CENTER,
											center);
				}
			}
		});
		// Starts disabled. update() enables it once a seed is selected.
		_jb_center_to_seed.setEnabled(false);

		_jb_use_histo_range = new JButton("Use Histogram Range");
		_jb_use_histo_range.setToolTipText
		("Use the minimum and maximum value of the histogram as minimum and maximum for the ROI window");
		_jb_use_histo_range.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {

				final ImageStack is = MasterControl.get_is();
				final VoxelCubeHistogram vch = is.get_vch();

				// get max & min
				final int min = vch.get_nonzero_min();
				// The raw range is the histogram's non-zero minimum and maximum, scaled to a
				// center the same way as in the seed buttons.
				final int max = vch.get_nonzero_max();

				// get intercept & slope
				final int intercept = is.get_intercept();
				final int slope = is.get_slope();

				// calc center
				int center = min + (max - min) / 2;
				center = center * slope + intercept;

				if (ROIPanel.this._ir2d == null) {
					Settings.set_class_int_option(BGImageRenderer2d.class,
							BGImageRenderer2d.OPT_W_CENTER,
							center);
					// The width written is the raw span max-min, whereas the center above has
					// slope and intercept applied.
					Settings.set_class_int_option(BGImageRenderer2d.class,
							BGImageRenderer2d.OPT_W_WIDTH,
							max-min);
				}
				else {
					Settings.set_int_option(ROIPanel.this._ir2d,
							BGImageRenderer2d.OPT_W_CENTER,
							center);
					Settings.set_int_option(ROIPanel.this._ir2d,
							BGImageRenderer2d.OPT_W_WIDTH,
							max-min);
				}

			}
		});
		
		_jb_use_seed_range = new JButton("Use Seed Range");
		_jb_use_seed_range.setToolTipText
			("Use the minum and maximum value of the selected seeds as minimum and maximum for the ROI window");
		_jb_use_seed_range.addActionListener(new ActionListener()
		{
			@Override
			public void
			actionPerformed (final ActionEvent e)
			{
				final ImageStack is = MasterControl.get_is();
				final RegularGrid3i vc = is.get_voxel_cube();
				final LinkedList<Voxel> seeds = is.get_seeds();
				
				final Iterator<Voxel> si = seeds.iterator();
				
				// get max & min
				Voxel v = si.next();
				// Uses the same min/max scan over the seeds as Center to Seed. This button is
				// enabled only when update() sees more than one seed.
				int min = vc.get(v._x, v._y, v._z);
				int max = vc.get(v._x, v._y, v._z);
				while (si.hasNext())
				{
					v = si.next();
					
					if (min > vc.get(v._x, v._y, v._z)) {
						min = vc.get(v._x, v._y, v._z);
					}
					if (max < vc.get(v._x, v._y, v._z)) {
						max = vc.get(v._x, v._y, v._z);
					}
				}

				// get intercept & slope
				final int intercept = is.get_intercept();
				final int slope = is.get_slope();

				// calc center
				int center = min+(max-min)/2;
				center = center*slope+intercept;
				
				
				// Writes both center and width, so the window covers the seeds' range around their
				// midpoint.
				if (ROIPanel.this._ir2d == null) {
					Settings.set_class_int_option(BGImageRenderer2d.class,
							   					  BGImageRenderer2d.OPT_W_CENTER,
							   					  center);
					Settings.set_class_int_option(BGImageRenderer2d.class,
												  BGImageRenderer2d.OPT_W_WIDTH,
												  max-min);
				}
				else {
					Settings.set_int_option(ROIPanel.this._ir2d,
							   				BGImageRenderer2d.OPT_W_CENTER,
							   				center);
					Settings.set_int_option(ROIPanel.this._ir2d,
							   				BGImageRenderer2d.OPT_W_WIDTH,
							   				max-min);
				}
			}
		});
		_jb_use_seed_range.setEnabled(false);
		
		// The slider maximums default to 10. When the stack state is 0, twice the stored option is
		// used instead; for example, a stored center of 400 gives a maximum of 800. init_values
		// then resets both ranges.
		int cmax = 10;
		int wmax = 10;
		if (_ir2d == null) {
			if (state == 0) {
				cmax = Settings.get_int_option(BGImageRenderer2d.class,
							   				   BGImageRenderer2d.OPT_W_CENTER) * 2;
				wmax = Settings.get_int_option(BGImageRenderer2d.class,
		   									   BGImageRenderer2d.OPT_W_WIDTH) * 2;
			}
			_jtf_wcenter = new JIntegerOptionTFSlider(BGImageRenderer2d.class,
													  BGImageRenderer2d.OPT_W_CENTER,
													  0, cmax);
			_jtf_wwidth = new JIntegerOptionTFSlider(BGImageRenderer2d.class,
													 BGImageRenderer2d.OPT_W_WIDTH,
													 0, wmax);
		}
		else {
			if (state == 0) {
				cmax = Settings.get_int_option(_ir2d,
						   					   BGImageRenderer2d.OPT_W_CENTER) * 2;
				wmax = Settings.get_int_option(_ir2d,
						   					   BGImageRenderer2d.OPT_W_WIDTH) * 2;
			}
			_jtf_wcenter = new JIntegerOptionTFSlider(_ir2d,
													  BGImageRenderer2d.OPT_W_CENTER,
													  0, cmax);
			_jtf_wwidth = new JIntegerOptionTFSlider(_ir2d,
													 BGImageRenderer2d.OPT_W_WIDTH,
													 0, wmax);
		}
		
		
		String name;
		if (_ir2d == null) {
			name = "IRGlobal";
		}
		else {
			// The histogram panel gets its name from "IR" plus the renderer's name, or "IRGlobal"
			// for the class-level options.
			name = new StringBuilder().append("IR").append(_ir2d.get_name()).toString();
		}
		_hp = new HistoPanel(MasterControl.get_is().get_vch(), name);
		_hp.setPreferredSize(new Dimension(400,80));
		
		// These checkboxes are bound to the histogram panel's own options, not to the renderer's.
		_jbocb_show_all = new JBoolOptionCheckbox(_hp, HistoPanel.OPT_SHOW_ALL);
		_jbocb_use_log = new JBoolOptionCheckbox(_hp, HistoPanel.OPT_USE_LOG);
		
		// add listener to tfslider that changes wwidth
		_jtf_wwidth.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				String property = propertyChangeEvent.getPropertyName();
				// On a JTF_CHANGE event, the new width is written straight to the width option. It
				// goes to the renderer or to the class-wide option, following the same null rule
				// as the rest of the panel.
				if (JTFSliderInt.JTF_CHANGE.equals(property)) {
					int window_width = (Integer) propertyChangeEvent.getNewValue();
					if (_ir2d == null) {
						Settings.set_class_int_option(BGImageRenderer2d.class,
								BGImageRenderer2d.OPT_W_WIDTH, window_width);
					} else {
						Settings.set_int_option(_ir2d,
								BGImageRenderer2d.OPT_W_WIDTH, window_width);
					}
				}
			}
		});
		
		GMPanel yp_buttons = new GMPanel();
		yp_buttons.add("_jb_use_seed_range", _jb_use_seed_range);
		yp_buttons.add("_jb_center_to_seed", _jb_center_to_seed);
		yp_buttons.add("_jb_use_histo_range", _jb_use_histo_range);
		
		// The 1% cells and the 97% spacer keep the three buttons packed to the left at their
		// natural width.
		yp_buttons.set_layout
			("<table cellpadding='2' border='0' width='100%'>" +
			 "  <tr>" +
			 "    <td width='1%' fill='horizontal'>::_jb_use_histo_range::</td>" +
			 "    <td width='1%' fill='horizontal'>::_jb_center_to_seed::</td>" +
			 "    <td width='1%' fill='horizontal'>::_jb_use_seed_range::</td>" +
			 "    <td width='97%'> </td>" +
			 "  </tr>" +
			 "</table>");
		
		// build the layout
		add("_jtf_wcenter", _jtf_wcenter);
		add("_jtf_wwidth", _jtf_wwidth);
		add("yp_buttons", yp_buttons);
		add("_hp", _hp);
		add("_jbocb_show_all", _jbocb_show_all);
		add("_jbocb_use_log", _jbocb_use_log);
		set_layout
			("<table width='100%' cellpadding='2' border='0'>" +
			 "  <tr>" +
			 "    <td colspan='2' fill='both'>::_hp::</td>" +
			 "  </tr><tr>" +
			 "    <td width='1%'>Window Center:</td>" +
			 "    <td width='99%' fill='horizontal'>::_jtf_wcenter::</td>" +
			 "  </tr><tr>" +
			 "    <td width='1%'>Window Width:</td>" +
			 "    <td width='99%' fill='horizontal'>::_jtf_wwidth::</td>" +
			 "  </tr><tr>" +
			 "    <td colspan='2' fill='horizontal'>::yp_buttons::</td>" +
			 "  </tr>" +
			 "</table>");
		
		if (border) {
			
			setBorder(BorderFactory.createTitledBorder
						(BorderFactory.createEtchedBorder(),
						 title_text, 
						 TitledBorder.CENTER,
						 TitledBorder.TOP));
		}
		
		_hp.set_renderer(ir2d);
		
		
		
		// From here on, update() receives the stack's messages, including the loading-end message
		// that triggers init_values again.
		MasterControl.get_is().addObserver(this, "ROIPanel()");
		
		// init values of the JTFSliders
		init_values();
	}
	

	private final void
	init_values()
	{
		final ImageStack is = MasterControl.get_is();
		
		// get max voxel value
		int max_pixel_value = 0;
		// The voxel value range is used only in state 2. In any other state max_pixel_value stays
		// 0, so the center range collapses to [intercept, intercept] and the width range becomes
		// [1, 0].
		if (is.get_state() == 2) {
			max_pixel_value = is.get_voxel_value_range();
		}
		final int intercept = is.get_intercept();
		final int slope = is.get_slope();
		
		int wcenter_min = 0+intercept;
		// Example: range 4095, slope 1, intercept -1024 gives center [-1024, 3071] and width [1,
		// 8190]. The intercept is added to both center bounds.
		int wcenter_max = max_pixel_value*slope+intercept;
		int wwidth_min = 1;
		int wwidth_max = 2*max_pixel_value*slope;
		
		_jtf_wcenter.setMinimum(wcenter_min);
		_jtf_wcenter.setMaximum(wcenter_max);
		_jtf_wwidth.setMinimum(wwidth_min);
		_jtf_wwidth.setMaximum(wwidth_max);
		
		int wcenter, wwidth;
		if (_ir2d == null) {
			wcenter = Settings.get_int_option(BGImageRenderer2d.class,
											  BGImageRenderer2d.OPT_W_CENTER);
			wwidth = Settings.get_int_option(BGImageRenderer2d.class,
											 BGImageRenderer2d.OPT_W_WIDTH);
		}
		else {
			wcenter = Settings.get_int_option(_ir2d,
											  BGImageRenderer2d.OPT_W_CENTER);
			wwidth = Settings.get_int_option(_ir2d,
											 BGImageRenderer2d.OPT_W_WIDTH);
		}
		
		// Ranges are set before values, so the stored values are applied against the new bounds.
		_jtf_wcenter.setValue(wcenter);
		_jtf_wwidth.setValue(wwidth);
	} // init_values()
	
	
	/*
	 * Implement YObserverWantsAWTThread, override.
	 * 
	 * @see misc.messages.YObserverWantsAWTThread#update(misc.messages.YObservable, misc.messages.Message)
	 */
	@Override
	public final void
	update (final YObservable o,
			final Message m)
	{
		// Any message type other than these two leaves the panel unchanged.
		if (m._type == ImageStack.M_LOADING_END)
		{
			init_values();
		}
		else if (m._type == ImageStack.M_SELECTXYZ)
		{
			// Center to Seed needs at least one seed, and Use Seed Range needs at least two,
			// matching the next() calls their listeners make.
			if (MasterControl.get_is().get_seeds().size() >= 1) {
				_jb_center_to_seed.setEnabled(true);
			}
			else {
				_jb_center_to_seed.setEnabled(false);
			}
			
			if (MasterControl.get_is().get_seeds().size() > 1) {
				_jb_use_seed_range.setEnabled(true);
			}
			else {
				_jb_use_seed_range.setEnabled(false);
			}
		}
	} // update()

} // class ROIPanel
