/*
 * Records a sequence of raycaster render settings at a chosen frame rate, then runs a rendering
 * task over them in the background. A five-state machine drives the panel: start, recording,
 * recording_paused, rendering and rendering_paused each set the three buttons' actions, texts and
 * enabled flags, then schedule or cancel work on one single-thread scheduled executor. Recording
 * takes a settings snapshot on the executor thread and pushes it onto a shared deque on the Swing
 * event thread. Rendering repeatedly runs one RenderImageTask built with this tab, and the public
 * methods at the end expose the records, target path and frame rate, and let the tab be reset.
 */
package raycaster.gui;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

import jgridmaker.GMPanel;

import main.tools.ToolRayCasting;

import raycaster.settings.RenderSettings;

import settings.Settings;

public final class SequenceTab extends GMPanel implements AbstractSequenceTab {

  /**
   * START allows only recording. Rendering first becomes possible in RECORDING_PAUSED, the render
   * button then toggles between RENDERING and RENDERING_PAUSED, and clear returns to START from
   * any state but START.
   */
  private static enum State {
    START, RECORDING, RECORDING_PAUSED, RENDERING, RENDERING_PAUSED
  }

  private State _state;

  private final ToolRayCasting _tool_instance;

  private final JButton _jb_render;

  private final JButton _jb_record;

  private final JButton _jb_clear;

  final JFormattedTextField _jtf_fps;

  final JTextField _jtf_path_name;

  final JLabel _state_label;

  private final JTextField _mencoder_command;

  /**
   * Filled at the front by MakeRecord through push, so the newest snapshot comes first. start
   * empties it, and get_records hands it out live.
   */
  final Deque<RenderSettings> _setting_records;

  /**
   * A single thread runs both recording and rendering tasks, so runs never overlap and await_idle
   * can wait for the running one by queueing behind it.
   */
  private final ScheduledExecutorService _scheduled_executor;

  /**
   * The periodic task currently scheduled, or null at construction and after reset. Pausing
   * cancels it without interrupting a run already in progress.
   */
  ScheduledFuture<?> _schedled_future = null;

  /**
   * Kept across rendering pauses so that continuing resumes the same task; start discards it.
   */
  private RenderImageTask _render_runner = null;


  public SequenceTab( final ToolRayCasting tool_instance ) {
    super();

    _tool_instance = tool_instance;

    _jb_record = new JButton();
    _jb_clear = new JButton();
    _jb_render = new JButton();
    _state_label = new JLabel();
    _jtf_path_name = new JTextField(25);
    _mencoder_command = new JTextField(25);

    // Accepts only 1..60 frames per second, which keeps the period computed in recording positive;
    // the field starts at 10.
    final NumberFormatter fps_formatter = new NumberFormatter(NumberFormat.getNumberInstance());
    fps_formatter.setMinimum(new Integer(1));
    fps_formatter.setMaximum(new Integer(60));
    _jtf_fps = new JFormattedTextField(fps_formatter);
    _jtf_fps.setColumns(6);
    _jtf_fps.setValue(new Integer(10));

    _setting_records = new LinkedList<>();

    _scheduled_executor = Executors.newSingleThreadScheduledExecutor();
    _schedled_future = null;

    // These names are the ones the layout string below refers to as ::name::.
    add("_jb_record", _jb_record);
    add("_jb_clear", _jb_clear);
    add("_jb_render", _jb_render);
    add("_state_label", _state_label);
    add("_jtf_fps", _jtf_fps);
    add("_jtf_path_name", _jtf_path_name);
    add("_mencoder_command", _mencoder_command);

    set_layout("<table>" +
               "  <tr>" +
               "    <td>" +
               "      <table>" +
               "        <tr>" +
               "          <td>::_jb_record::</td>" +
               "        </tr><tr>" +
               "          <td>::_jb_clear::</td>" +
               "        </tr><tr>" +
               "          <td>::_jb_render::</td>" +
               "        </tr><tr>" +
               "          <td>::_state_label::</td>" +
               "        </tr>" +
               "      </table>" +
               "    </td>" +
               "    <td>" +
               "      <table>" +
               "        <tr>" +
               "          <td anchor='east'>save to directory:</td>" +
               "          <td anchor='west'>::_jtf_path_name::</td>" +
               "        </tr><tr>" +
               "          <td anchor='east'>mencoder cmd</td>" +
               "          <td anchor='west'>::_mencoder_command::</td>" +
               "       </tr><tr>" +
               "          <td anchor='east'>frames per second:</td>" +
               "          <td anchor='west'>::_jtf_fps::</td>" +
               "        </tr>" +
               "      </table>" +
               "    </td>" +
               "  </tr>" +
               "</table>");

    // Leaves the panel in START. No future or runner exists yet, so start skips cancelling and
    // command copying.
    start();
  }


  /**
   * Cancels any periodic task, then blocks until a run already in progress ends, so no late record
   * or render step follows. If the executor thread called this while a future was set, await_idle
   * would wait on itself.
   */
  final void start() {
    if (_schedled_future != null) {
      _schedled_future.cancel(false);
      await_idle(_scheduled_executor);
    }
    if (_render_runner != null) {
      // The runner's command is copied into the field before the runner is discarded below.
      _mencoder_command.setText(_render_runner.get_command());
    }

    _state = State.START;
    _jb_record.setEnabled(true);
    _jb_record.setAction( _goto_recording );
    _jb_record.setText("start recording");
    _jb_clear.setEnabled( false );
    _jb_clear.setText( "clear" );
    _jb_render.setEnabled(false);
    _jb_render.setText( "start rendering" );
    _jtf_fps.setEnabled(true);
    _jtf_path_name.setEnabled(true);
    // A new time-formatted directory name is proposed on every return to START.
    _jtf_path_name.setText(SequenceTab.make_base_path( _tool_instance ));
    _setting_records.clear();
    _render_runner = null;

    _state_label.setText("ready");
  }


  /** Waits until the single-thread executor has finished the task it is running, if any */
  static void await_idle(ScheduledExecutorService executor) {
    try {
      // With only one thread, the empty task cannot run until the current task returns, so get
      // blocks until then.
      executor.submit( new Runnable() {
        public void run() {
        }
      } ).get();
    } catch (InterruptedException e) {
      // Restores the interrupt flag and returns without knowing whether the executor went idle.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      // the empty task cannot fail
    }
  }


  private final void recording() {
    _state = State.RECORDING;
    _state_label.setText("recording");
    _jb_record.setEnabled(true);
    _jb_record.setAction( _goto_recording_paused );
    _jb_record.setText( "stop/pause recording" );
    _jb_clear.setEnabled( true );
    _jb_clear.setAction( _goto_start );
    _jb_clear.setText( "clear" );
    _jb_render.setEnabled(false);
    _jb_render.setText( "start rendering" );
    this._jtf_fps.setEnabled( false );

    // Example: 10 fps gives 1000000000 / 10 = 100000000 ns between snapshots; 60 fps gives
    // 16666666 ns after integer division.
    int fps = ((Integer)_jtf_fps.getValue()).intValue();
    System.out.println( "recoding with "+fps+"fps" );
    long period_ns = 1000000000 / fps;
    System.out.println( "period: "+period_ns+"ns" );

    // Fixed rate with no initial delay, so the first snapshot is taken at once. If a run is late,
    // the following runs start back to back to keep the rate.
    _schedled_future = _scheduled_executor.scheduleAtFixedRate( new MakeRecord(),
                                                                0,
                                                                period_ns,
                                                                TimeUnit.NANOSECONDS );
  }


  private final void recording_paused() {
    _state = State.RECORDING_PAUSED;
    _state_label.setText("paused ("+_setting_records.size()+" frames)");
    _jb_record.setEnabled(true);
    _jb_record.setAction( _goto_recording );
    _jb_record.setText( "continue recording" );
    _jb_clear.setEnabled( true );
    _jb_clear.setAction( _goto_start );
    _jb_clear.setText( "clear" );
    _jb_render.setEnabled(true);
    _jb_render.setAction( _goto_rendering );
    _jb_render.setText( "start rendering" );
    this._jtf_fps.setEnabled( false );

    // cancel(false) does not interrupt a MakeRecord that is already running.
    _schedled_future.cancel(false);
  }


  private final void rendering() {
    _state = State.RENDERING;
    _state_label.setText( _state.toString() );
    _jb_record.setEnabled( false );
    _jb_record.setText( "start recording" );
    _jb_clear.setEnabled( true );
    _jb_clear.setAction( _goto_start );
    _jb_clear.setText( "abort rendering" );
    _jb_render.setEnabled( true );
    _jb_render.setAction( _goto_rendering_paused );
    _jb_render.setText( "pause rendering" );
    this._jtf_fps.setEnabled( false );

    // The runner survives pauses, so continuing after RENDERING_PAUSED reuses it rather than
    // creating a new one.
    if (_render_runner==null) {
      _render_runner = new RenderImageTask( this );
    }

    // A 1 ns delay after each run completes, so render steps follow one another almost
    // continuously without overlapping.
    _schedled_future = _scheduled_executor.scheduleWithFixedDelay( _render_runner,
                                                                   1,
                                                                   1,
                                                                   TimeUnit.NANOSECONDS );
  }


  private final void rendering_paused() {
    _state = State.RENDERING_PAUSED;
    _state_label.setText(_state.toString());
    _jb_record.setEnabled(false);
    _jb_record.setText("start recording");
    _jb_clear.setEnabled(true);
    _jb_clear.setAction( _goto_start );
    _jb_clear.setText( "abort rendering" );
    _jb_render.setEnabled(true);
    _jb_render.setAction( _goto_rendering );
    _jb_render.setText( "continue rendering" );
    this._jtf_fps.setEnabled( false );

    _schedled_future.cancel(false);
    // Replaces the label set at the top of this method with the remaining count.
    _state_label.setText("rendering paused ("+_setting_records.size()+" frames remaining)");
  }


  /**
   * Joins the results directory, "/seq" and the current time in the configured date pattern; a
   * results directory of out gives out/seq followed by the formatted time. Both options are read
   * on each call, so setting changes apply at the next START.
   */
  public static String make_base_path( final ToolRayCasting tool_instance ) {
    final Date date = new Date();
    final DateFormat date_format = new SimpleDateFormat(Settings.get_str_option(tool_instance, ToolRayCasting.OPT_DATE_FORMAT_STRING));
    final String results_dir = Settings.get_str_option(tool_instance, ToolRayCasting.OPT_RESULT_DIR);
    return results_dir + "/seq" + date_format.format(date);
  }




  private final class MakeRecord implements Runnable {
    public void run() {
      // The settings are fetched on the executor thread; only the deque and the label are touched
      // on the Swing event thread.
      final RenderSettings rs = _tool_instance.get_render_settings();
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          // A snapshot whose Swing update runs after a pause or clear is dropped here, since
          // cancelling does not stop an update already queued.
          if (_state != State.RECORDING) {
            return;
          }
          _setting_records.push( rs );
          _state_label.setText( "recording ("+ _setting_records.size()+" frames)" );
        }
      } );
    }
  }


  /**
   * Each action moves the tab to one state, and the buttons are reassigned among these actions as
   * the state changes. setText always follows setAction because setAction resets the button's text
   * from the action, which has no name.
   */
  private final AbstractAction _goto_start = new AbstractAction() {

    public void actionPerformed(final ActionEvent e) {
      start();
    }
  };


  private final AbstractAction _goto_recording = new AbstractAction() {

    public void actionPerformed(final ActionEvent e) {
      recording();
    }
  };


  private final AbstractAction _goto_recording_paused = new AbstractAction() {

    public void actionPerformed(final ActionEvent e) {
      recording_paused();
    }
  };


  private final AbstractAction _goto_rendering = new AbstractAction() {

    public void actionPerformed(final ActionEvent e) {
      rendering();
    }
  };


  private final AbstractAction _goto_rendering_paused = new AbstractAction() {

    public void actionPerformed(final ActionEvent e) {
      rendering_paused();
    }
  };


  public String get_path_name() {
    return _jtf_path_name.getText();
  }


  /**
   * Returns the live deque, not a copy, so a caller's removals show up in the frame counts this
   * tab displays.
   */
  public Deque<RenderSettings> get_records() {
    return _setting_records;
  }


  public void reset() {
    _schedled_future.cancel(false);
    // The rendering task calls this on the executor thread, so start() must not wait for it.
    _schedled_future = null;
    // With the future cleared, start skips await_idle and only resets the fields and buttons.
    start();
  }


  public void update_rendering_status_info() {
    // Reports the deque's current size as the frames remaining.
    _state_label.setText( "rendering ("+ _setting_records.size()+" frames remaining)" );
  }


  public int get_FPS() {
    // Reads the same field that set the recording period.
    return ((Integer)_jtf_fps.getValue()).intValue();
  }

}
