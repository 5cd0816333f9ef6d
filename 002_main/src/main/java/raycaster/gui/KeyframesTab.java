/*
 * Hosts a keyframe timeline editor for render settings and turns its keyframes into a rendered
 * image sequence. The editor calls back into this panel to capture the tool's current view
 * (record_view) and to restore a keyframe (set_view). It also reports inserted, deleted or
 * overwritten keyframes, after which quaternions are kept consistent with their predecessors.
 * Starting a render samples the editor's interpolator into the _setting_records deque and
 * schedules a RenderImageTask on a single-thread executor. That task drains the deque one frame
 * per run and calls reset when it is empty. A small state machine decides what the start/pause
 * button does and which inputs are enabled.
 */
package raycaster.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import main.tools.ToolRayCasting;

import raycaster.keyframes.KeyframeTimelineEditor;
import raycaster.keyframes.KeyframeTimelineEditorCallback;
import raycaster.keyframes.SymmetricBSplineInterpolator;
import raycaster.settings.CamExt;
import raycaster.settings.RenderSettings;

import settings.Settings;
import settings.SettingsListener;

public class KeyframesTab extends JPanel implements KeyframeTimelineEditorCallback<RenderSettings>, AbstractSequenceTab, SettingsListener
{	
	/**
	 * EDITING goes to RENDERING on start, RENDERING and RENDERING_PAUSED alternate on each further
	 * click, and reset returns to EDITING after an abort or when the queue runs out.
	 */
	enum State
	{
		EDITING, RENDERING, RENDERING_PAUSED
	}
	
	static String _editing_message = "Editing. Move keyframes with shift or right mouse.";
	 
	private static final long serialVersionUID = 6237274571110174640L;
	private KeyframeTimelineEditor<RenderSettings> _editor;
	
	private JTextField _target_directory_input = new JTextField();
	private JButton _start_or__pause_rendering_button = new JButton("Start rendering");
	private JButton _abort_rendering_button = new JButton("Abort rendering");
	private JButton _quality_to_all_button = new JButton("Apply quality settings to all"); 
	private ToolRayCasting _tool_instance;
	private State _state = State.EDITING;
	
	private SpinnerNumberModel _fps_model = new SpinnerNumberModel(30, 1, 60, 1);
	private JSpinner _fps_input = new JSpinner(_fps_model);
	private static String _screw_interpolation = "Screw motion interpoaltaion";
	private static String _separate_interpolation = "Separate interpoaltaion";
	private JComboBox<String> _interpolation_choice = new JComboBox<String>();
	final JLabel _state_label;
	private final JTextField _mencoder_command;

	/**
	 * Storyboard of frames still to render. rendering() fills it at the head and RenderImageTask
	 * drains it from the tail, so frames come out in increasing time order.
	 */
	final Deque<RenderSettings> _setting_records;
	/**
	 * One worker thread, so frames are rendered strictly one after another and never overlap.
	 */
	private final ScheduledExecutorService _scheduled_executor;
	ScheduledFuture<?> _schedled_future = null;
	/**
	 * Kept across pause and resume so the frame counter continues. editing() clears it so the next
	 * render restarts at image00001.
	 */
	private RenderImageTask _render_runner = null;
	
	
	
	
	public KeyframesTab(ToolRayCasting tool_instance)
	{
		_tool_instance = tool_instance;
		_editor = new KeyframeTimelineEditor<RenderSettings>(RenderSettings.class);
		_editor.set_callback(this);
		
		setLayout(new BorderLayout());
		add(_editor.get_scroll_pane(), BorderLayout.CENTER);
				
		// south line
		_state_label = new JLabel(_editing_message);
		_mencoder_command = new JTextField();
				
		Box rows = Box.createVerticalBox();
		Box targetRow = Box.createHorizontalBox();
		
		targetRow.add(new JLabel("save to directory: "));
		targetRow.add(_target_directory_input);
		_target_directory_input.setText(SequenceTab.make_base_path(_tool_instance));
		targetRow.add(_start_or__pause_rendering_button);
		targetRow.add(_abort_rendering_button);
		_abort_rendering_button.setVisible(false);
		
		rows.add(targetRow);
		rows.add(_state_label);
		
		// add Settings input:

		Box mencoderRow = Box.createHorizontalBox();
		mencoderRow.add(new JLabel("mencoder command: "));
		mencoderRow.add(_mencoder_command);
		

		// assemble
		add(rows, BorderLayout.SOUTH);
		
		Box controls = _editor.get_controls();
		add(controls, BorderLayout.EAST);
		_interpolation_choice.setAlignmentX(Component.CENTER_ALIGNMENT);
		controls.add(_interpolation_choice);
		_interpolation_choice.addItem(_screw_interpolation);
		_interpolation_choice.addItem(_separate_interpolation);
		// Separate is the default. Changing the selection rewrites the mode of every existing
		// keyframe, not only of new ones.
		_interpolation_choice.setSelectedItem(_separate_interpolation);
		ActionListener interpolation_choice_al = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				set_interpolation_mode_for_all_keyframes(get_interpolation_mode());				
			}
		};
		_interpolation_choice.addActionListener(interpolation_choice_al);
		
		controls.add(_quality_to_all_button);
		_quality_to_all_button.setAlignmentX(Component.CENTER_ALIGNMENT);
 		_quality_to_all_button.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				apply_quality_settings_to_all(record_view());				
			}
		});
		
		Box fpsRow = Box.createHorizontalBox();
		fpsRow.add(new JLabel("FPS:"));
		fpsRow.add(_fps_input);
		controls.add(fpsRow);
		
		
		_setting_records = new LinkedList<RenderSettings>();
		_scheduled_executor = Executors.newSingleThreadScheduledExecutor();
		_schedled_future = null;
		
		_start_or__pause_rendering_button.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				switch(_state)
				{
				case EDITING:
					rendering();
					break;
				case RENDERING:
					rendering_paused();
					break;
				case RENDERING_PAUSED:
					rendering();
					break;				
				}			
			}
		});
		
		_abort_rendering_button.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A frame that is still rendering finishes first, so it takes nothing from the
				// queue cleared below.
				_schedled_future.cancel(false);
				SequenceTab.await_idle(_scheduled_executor);
				_setting_records.clear();
				reset();
			}
		});	
		
		// Listens for option changes both on the tool class and on this tool instance, so image
		// size changes reach settings_changed and resize every keyframe.
		Settings.register_class_listener(ToolRayCasting.class, this);
		Settings.register_obj_listener(_tool_instance, this);
	}
	
	protected void apply_quality_settings_to_all(RenderSettings template)
	{	
		for (RenderSettings rs : _editor.get_keyframes())
			rs.take_quality_settings(template);
		
		_editor.data_changed();
	}
	
	protected void set_interpolation_mode_for_all_keyframes(CamExt.InterpolationMode mode)
	{
		for (RenderSettings rs : _editor.get_keyframes())
			rs.set_interpolation_mode(mode);
		
		_editor.data_changed();
	}
	
	protected void resize_all_keyframes()
	{
		for (RenderSettings rs : _editor.get_keyframes())
		{
			rs.set_width(Settings.get_int_option(_tool_instance, ToolRayCasting.OPT_IMG_WIDTH));
			rs.set_height(Settings.get_int_option(_tool_instance, ToolRayCasting.OPT_IMG_HEIGHT));
		}
		
		_editor.data_changed();
	}

	/**
	 * The timeline, FPS input and target directory stay locked outside EDITING even when the panel
	 * is enabled, so the storyboard and output path cannot change mid-render. The start/pause and
	 * abort buttons follow the panel flag alone.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{		
		set_editor_enabled(enabled && _state == State.EDITING);
		_target_directory_input.setEnabled(enabled && _state == State.EDITING);
		_start_or__pause_rendering_button.setEnabled(enabled);
		_abort_rendering_button.setEnabled(enabled);
	}

	@Override
	public RenderSettings record_view()
	{
		// Captures the tool's current settings and stamps them with the interpolation mode chosen
		// in the combo box, so new keyframes match the current choice.
		RenderSettings rs = _tool_instance.get_render_settings();
		rs.set_interpolation_mode(get_interpolation_mode());
		return rs;
	}
	
	private CamExt.InterpolationMode get_interpolation_mode()
	{
		// Compares by identity, which works because the combo box holds exactly these two static
		// String objects. Any other selection yields null.
		if (_interpolation_choice.getSelectedItem() == _screw_interpolation)
			return CamExt.InterpolationMode.SCREW;		
		else if (_interpolation_choice.getSelectedItem() == _separate_interpolation)
			return CamExt.InterpolationMode.SEPARATE;
		return null;
	}

	@Override
	public void set_view(RenderSettings view)
	{
		_tool_instance.restore_settings(view);
	}
	
	/**
	 * Walks from index to the end and lets each keyframe adjust its quaternions against its
	 * predecessor, so a change ripples forward. For example, inserting at 3 rechecks 3 against 2,
	 * then 4 against 3, and so on. Index 0 has no predecessor and is skipped.
	 */
	private void flip_quaternions_if_necessary(int index)
	{
		List<RenderSettings> kf = _editor.get_keyframes();
		
		for (int i = index; i < kf.size(); ++i)
		{
			if (i == 0)
				continue;
			RenderSettings prev = kf.get(i - 1);
			kf.get(i).flip_quaternions_if_necssary(prev);
		}
	}
	
	@Override
	public void frame_inserted(int index)
	{
		// Interpolation needs at least two keyframes, so the start button is enabled only then,
		// and only if the panel itself is enabled.
		if (_editor.get_keyframes().size() >= 2)
			_start_or__pause_rendering_button.setEnabled(isEnabled());
		
		flip_quaternions_if_necessary(index);
	}
	
	@Override
	public void frame_deleted(int index)
	{
		// Deleting down to a single keyframe disables starting again.
		if (_editor.get_keyframes().size() < 2)
			_start_or__pause_rendering_button.setEnabled(false);
		
		flip_quaternions_if_necessary(index);
	}
	
	@Override
	public void frame_overwritten(int index)
	{
		flip_quaternions_if_necessary(index);
	}
	
	@Override
	public String get_path_name()
	{
		return _target_directory_input.getText();
	}
	
	@Override
	public Deque<RenderSettings> get_records()
	{
		return _setting_records;
	}
	
	@Override
	public void reset()	
	{
		// cancel(false) lets a frame in progress finish, and editing() then unlocks the inputs.
		// RenderImageTask also calls this from the executor thread once the queue is empty.
		_schedled_future.cancel(false);	
		editing();
	}
	
	@Override
	public void update_rendering_status_info()
	{
		// RenderImageTask calls this before it polls, so the count includes the frame about to be
		// rendered.
		_state_label.setText(new StringBuilder("rendering (").append(_setting_records.size()).append(" frames remaining)").toString());
	}
	
	@Override
	public int get_FPS()
	{
		return _fps_model.getNumber().intValue();
	}

	
	public void set_editor_enabled(boolean ena)
	{
		_editor.setEnabled(ena);
		_fps_input.setEnabled(ena);
	}
	
	
	// return to editing state
	private void editing()
	{
		_render_runner = null;
		_state = State.EDITING;
		
		set_editor_enabled(isEnabled());
		_start_or__pause_rendering_button.setText("Start rendering");
		_abort_rendering_button.setVisible(false);
		_state_label.setText(_editing_message);
	}
	
	// start parallel render loop
	private final void rendering()
	{
		// only generate storyboard if we are in editing state
		if (_state == State.EDITING)
		{
			// Only a fresh start rebuilds the storyboard. Resuming from a pause keeps the
			// remaining frames.
			_setting_records.clear();
			
			SymmetricBSplineInterpolator<RenderSettings> interpolator = _editor.get_interpolator();
			// At 30 FPS the step is 1/30 s, so a timeline from t_min 0 to t_max 2 yields about 61
			// samples (0, 1/30, ..., 2). The repeated floating addition can land just past t_max
			// and drop the last one.
			double delay = 1.0 / get_FPS();
			
			for (double t = interpolator.t_min(); t <= interpolator.t_max(); t += delay)
			{
				// push adds at the head and the task takes pollLast from the tail, so the earliest
				// sampled time is rendered first.
				_setting_records.push(interpolator.interpolate(t));
			}
		}
		
		_state = State.RENDERING;
		_state_label.setText("rendering...");
		_start_or__pause_rendering_button.setText("Pause rendering");
		_abort_rendering_button.setVisible(true);
		
		_fps_input.setEnabled(false);
		set_editor_enabled(false);
		// Reused on resume so frame numbering continues from where the pause left off.
		if (_render_runner == null)
			_render_runner = new RenderImageTask(this);
		// A 1 ns fixed delay reruns the task almost as soon as each frame finishes, one frame per
		// run, until the future is cancelled.
		_schedled_future = _scheduled_executor.scheduleWithFixedDelay(_render_runner, 1, 1, TimeUnit.NANOSECONDS);
	}
	
	private final void rendering_paused()
	{
		_state = State.RENDERING_PAUSED;
		_state_label.setText("Rendering paused");
		_start_or__pause_rendering_button.setText("Continue rendering");
		// Frames still queued are kept for resuming, and a frame already running completes.
		_schedled_future.cancel(false);
		
		_state_label.setText(new StringBuilder("rendering paused (").append(_setting_records.size()).append(" frames remaining)").toString());
	}

	@Override
	public void cleared()
	{
		_target_directory_input.setText(SequenceTab.make_base_path(_tool_instance));		
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		System.out.println("Reycasting Settings changed");
		
		// Only the image size options matter here. They are written into every keyframe so the
		// whole sequence renders at the tool's current resolution.
		if (	opt_name.equals(ToolRayCasting.OPT_IMG_HEIGHT) ||
				opt_name.equals(ToolRayCasting.OPT_IMG_WIDTH))
		{
			resize_all_keyframes();
		}
	}
}
