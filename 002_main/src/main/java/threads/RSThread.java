/*
 * Base for worker threads that report progress and carry restart and stop request flags. start()
 * always launches the thread from the Swing event dispatch thread, and the final run() wraps the
 * subclass's my_run() between the start_thread() and end_thread() hooks, which subclasses extend
 * to time, register or announce the work. Progress setters store the new value and then notify
 * every added ProgressMonitor on the calling thread.
 */
package threads;

import java.awt.EventQueue;
import java.util.LinkedList;

import misc.StopWatch;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

public abstract class RSThread extends Thread implements YObserver, ProgressReporter
{
	// status
	protected volatile boolean _restart;
	/**
	 * Both request flags are volatile so a worker polling them sees a value set from another
	 * thread; nothing shown here clears them once set.
	 */
	protected volatile boolean _stop_soon;
	protected boolean _monitor; 
	protected boolean _stoppable;
	
	protected String _label;
	protected StopWatch _sw;
	
	private LinkedList<ProgressMonitor> _monitors = new LinkedList<ProgressMonitor>();
	
	protected int _progress_min;
	protected int _progress_max;
	protected int _progress_val;
	
	public RSThread( boolean monitor, boolean stoppable )
	{
		_monitor = monitor;
		_stoppable = stoppable;
		
		_restart = false;
		_stop_soon = false;
		_label = null;
		
		_sw = new StopWatch();
	}
	
	// always starts the thread from the event dispatch thread
	public final void start()
	{
		if( !EventQueue.isDispatchThread() )
		{
			// Off the dispatch thread the call is re-posted and this call returns at once, so the
			// thread has not yet started when start() returns.
			EventQueue.invokeLater( new Runnable() {
	        	public void run()
	        	{
	        		RSThread.this.start();
	        	}
	        });

			return;
		}
		
		super.start();
	}
	
	public String get_progress_label()
	{
		return _label;
	}
	
	public void set_progress_label( String label )
	{
		_label = label;
		// Monitors are told stats_changed, not label_changed.
		for( ProgressMonitor pm : _monitors )
			pm.stats_changed(this);
	}
	
	public void restart()
	{
		_restart = true;
	}
	
	public void stop_soon()
	{
		_stop_soon = true;
	}
	
	public boolean will_stop()
	{
		return _stop_soon;
	}
	
	/** Whether a user may ask the thread to stop (the status bar's Stop). */
	public boolean is_stoppable()
	{
		return _stoppable;
	}
	
	public boolean will_restart()
	{
		return _restart;
	}
	
	public abstract void my_run(); 
	public final void run()
	{
		start_thread();
		try
		{
			my_run();
		}
		finally
		{
			// In finally so the end hook still runs when my_run() throws.
			end_thread();
		}
	}
	
	public void start_thread()
	{
		_sw.reset();
		// Reset before start so each run's time is measured from zero.
		_sw.start();
	}
	public void end_thread()
	{
		_sw.stop();
	}
	
	public int get_progress_min()
	{
		return _progress_min;
	}
	public void set_progress_min( int v )
	{
		_progress_min = v;
		for( ProgressMonitor pm : _monitors )
			pm.stats_changed(this);
	}
	
	public int get_progress_max()
	{
		return _progress_max;
	}
	public void set_progress_max( int v )
	{
		_progress_max = v;
		for( ProgressMonitor pm : _monitors )
			pm.stats_changed(this);
	}
	
	public int get_progress_value()
	{
		return _progress_val;
	}
	public void set_progress_val( int v )
	{
		_progress_val = v;
		// Only a value change sends value_changed; range and label changes send stats_changed.
		for( ProgressMonitor pm : _monitors )
			pm.value_changed(this);
	}
	public void inc_progress_value( int inc )
	{
		// Goes through set_progress_val so monitors are notified; for example, value 3 with inc 2
		// stores 5 and sends one value_changed.
		set_progress_val( _progress_val + inc );
	}
	
	public void set_progress_attributes( String label, int min, int max, int val )
	{
		_progress_min = min;
		_progress_max = max;
		_progress_val = val;
		_label = label;
		
		// All four fields are assigned before the single notification, so monitors never see a
		// half-updated set.
		for( ProgressMonitor pm : _monitors )
			pm.stats_changed(this);
	}
	
	public void add_monitor( ProgressMonitor pm )
	{
		_monitors.add( pm );
	}
	
	/**
	 * Observer messages are ignored unless a subclass overrides this.
	 */
	public void update(YObservable sender, Message arg)
	{
	}
}
