/*
 * Callbacks through which a ProgressReporter tells observers its progress label, range or value
 * changed.
 */
package threads;

public interface ProgressMonitor
{
	public void stats_changed(ProgressReporter pr);
	public void value_changed(ProgressReporter pr);
	public void label_changed(ProgressReporter pr);
}
