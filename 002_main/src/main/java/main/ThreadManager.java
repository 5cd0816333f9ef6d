package main;

import java.util.LinkedList;

import threads.ProgressMonitor;
import threads.YThread;

/**
 * Keeps the running YThreads. Every registered progress monitor (the status bar) is attached to
 * each thread that starts, and told when one ends.
 */
public final class ThreadManager
{
	private final LinkedList<YThread> _threads = new LinkedList<YThread>();
	private final LinkedList<ProgressMonitor> _monitors = new LinkedList<ProgressMonitor>();

	public synchronized void register_thread(YThread t)
	{
		_threads.add(t);
		for (ProgressMonitor pm : _monitors) {
			t.add_monitor(pm);
			pm.stats_changed(t);
		}
	}

	public synchronized void unregister_thread(YThread t)
	{
		_threads.remove(t);
		for (ProgressMonitor pm : _monitors)
			pm.stats_changed(t);
	}

	public synchronized void add_monitor(ProgressMonitor pm)
	{
		_monitors.add(pm);
	}

	/**
	 * The running threads, oldest first.
	 */
	public synchronized LinkedList<YThread> get_threads()
	{
		return new LinkedList<YThread>(_threads);
	}
}
