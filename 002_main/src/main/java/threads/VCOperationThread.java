/*
 * Non-stoppable 3D-filter thread that marks the image stack state and sends filter start and end
 * messages around the run.
 */
package threads;

import main.ImageStack;
import main.MasterControl;

import misc.messages.Message;

public abstract class VCOperationThread extends RSThread
{
	public VCOperationThread( boolean monitor )
	{
		// Extends RSThread directly, so it is not registered with the thread manager.
		super( monitor, false );
		_label = "vc operation ...";
	}
	
	public final void start_thread()
	{
		ImageStack is = MasterControl.get_is();
		is.set_state( 4 ); 
		is.send_message( new Message( ImageStack.M_FILTER3D_START, null ) );
		
		super.start_thread();
	}
	public final void end_thread()
	{
		ImageStack is = MasterControl.get_is();
		is.set_state( 2 ); 
		is.send_message( new Message( ImageStack.M_FILTER3D_END, null ) );
		
		super.end_thread();
	}
}
