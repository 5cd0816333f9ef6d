/*
 * Registers the running thread with the thread manager and optionally reports its elapsed time
 * when it ends.
 */
package threads;

import main.MasterControl;
import main.YaDiV;

import settings.Settings;

public abstract class YThread extends RSThread
{
	public YThread( boolean monitor, boolean stoppable )
	{
		super( monitor, stoppable );
	}

	public void start_thread()
	{
		MasterControl.get_thread_manager().register_thread( this );
		super.start_thread();
	}
	
	public void end_thread()
	{
		// The stopwatch stops first, so the reported time excludes reporting and unregistration.
		super.end_thread();

		// Reports only when the measure-times option is on and a label is set.
		if( Settings.get_bool_option( YaDiV.class, YaDiV.OPT_MEASURE_TIMES ) && _label != null )
			YaDiV.report( YaDiV.ReportType.REPORT_TIME, _label + " = " + _sw );
		
		MasterControl.get_thread_manager().unregister_thread( this );
	}
}
