/*
 * Each progress callback only schedules refresh() on the AWT event queue, since the callbacks may
 * arrive from worker threads. refresh() reads a fresh copy of the thread manager's list each time
 * and shows the label, range and value of its last entry, the newest thread, along with the thread
 * count. It enables Stop only when that thread is stoppable.
 */
package main;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import threads.ProgressMonitor;
import threads.ProgressReporter;
import threads.YThread;

/**
 * Shows the progress of the newest running thread and how many threads run; Stop asks that
 * thread to stop if it is stoppable.
 */
public final class StatusBar extends JPanel implements ProgressMonitor
{
	private final JLabel _jl_label = new JLabel(" ");
	private final JProgressBar _jpb = new JProgressBar();
	private final JLabel _jl_threads = new JLabel(" ");
	private final JButton _jb_stop = new JButton("Stop");

	public StatusBar()
	{
		setLayout(new BorderLayout(5, 0));
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		_jpb.setStringPainted(true);
		add(_jl_label, BorderLayout.WEST);
		add(_jpb, BorderLayout.CENTER);
		JPanel east = new JPanel(new BorderLayout(5, 0));
		east.add(_jl_threads, BorderLayout.CENTER);
		east.add(_jb_stop, BorderLayout.EAST);
		add(east, BorderLayout.EAST);
		_jb_stop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The list is read at click time, so Stop reaches the newest thread even when a
				// deferred refresh has not yet updated the display.
				LinkedList<YThread> threads = MasterControl.get_thread_manager().get_threads();
				if (!threads.isEmpty())
					threads.getLast().stop_soon();
			}
		});
		// The manager attaches monitors only to threads registered after this call, so the initial
		// refresh below is what shows threads that are already running.
		MasterControl.get_thread_manager().add_monitor(this);
		refresh();
	}

	private void refresh_later()
	{
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				refresh();
			}
		});
	}

	private void refresh()
	{
		LinkedList<YThread> threads = MasterControl.get_thread_manager().get_threads();
		if (threads.isEmpty()) {
			_jl_label.setText("ready");
			_jpb.setMinimum(0);
			_jpb.setMaximum(1);
			_jpb.setValue(0);
			_jpb.setString("");
			_jl_threads.setText(" ");
			_jb_stop.setEnabled(false);
			return;
		}
		ProgressReporter pr = threads.getLast();
		String label = pr.get_progress_label();
		_jl_label.setText(label == null ? "working ..." : label);
		_jpb.setMinimum(pr.get_progress_min());
		// The maximum is kept at least one above the minimum so the bar never has an empty range;
		// a reporter with min 0 and max 0 gets 0..1.
		_jpb.setMaximum(Math.max(pr.get_progress_min() + 1, pr.get_progress_max()));
		_jpb.setValue(pr.get_progress_value());
		// A null string makes the string-painted bar show its percentage again; the idle state
		// above sets an empty string to hide it.
		_jpb.setString(null);
		_jl_threads.setText(threads.size() + (threads.size() == 1 ? " thread" : " threads"));
		_jb_stop.setEnabled(threads.getLast().is_stoppable());
	}

	@Override
	public void stats_changed(ProgressReporter pr)
	{
		refresh_later();
	}

	@Override
	public void value_changed(ProgressReporter pr)
	{
		refresh_later();
	}

	@Override
	public void label_changed(ProgressReporter pr)
	{
		refresh_later();
	}
}
