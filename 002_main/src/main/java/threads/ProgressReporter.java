/*
 * Progress state that a task exposes to monitors: a label plus a min/max range and a current
 * value, read individually and updated individually, all at once, or by increment.
 */
package threads;

public interface ProgressReporter
{
	public int get_progress_min();
	public int get_progress_max();
	public int get_progress_value();
	public String get_progress_label();
	
	public void set_progress_min( int v );
	public void set_progress_max( int v );
	public void set_progress_val( int v );
	public void set_progress_label( String s );
	public void set_progress_attributes( String label, int min, int max, int val );
	
	public void inc_progress_value( int inc );
}
