/*
 * Stoppable segmentation thread working on a Segment inside a bounding box. The box defaults to
 * the whole bit cube and set_param may replace it. Starting sets the image stack state and sends
 * M_SEG_START before the YThread registration and timing. Ending sends M_SEG_END before YThread
 * stops timing and unregisters.
 */
package threads;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.seggen.SegGenParam;

import misc.AxisAlignedBoundingBox;
import misc.grid.BitCube;
import misc.messages.Message;

public abstract class SegmentingThread extends YThread
{
	protected Segment _seg;
	protected AxisAlignedBoundingBox _aabb;
	protected int[] _bb_min;
	protected int[] _bb_max;
	
	public SegmentingThread( Segment seg, boolean monitor )
	{
		super( monitor, true );
		
		_seg = seg;
		_label = "Segmenting ...";
		
		BitCube bc = _seg.get_bc();
		// Inclusive voxel bounds; a 10×20×30 cube gives min (0,0,0) and max (9,19,29).
		_aabb = new AxisAlignedBoundingBox( 0, 0, 0, bc.get_dim_x()-1, bc.get_dim_y()-1, bc.get_dim_z()-1 );
		_bb_min = _aabb.get_min();
		_bb_max = _aabb.get_max();
	}
	
	public void set_param( SegGenParam param )
	{
		// A null box keeps the current bounds; _bb_min and _bb_max are refreshed together with
		// _aabb so they stay consistent.
		if( param._aabb != null )
		{
			_aabb = new AxisAlignedBoundingBox( param._aabb );
			_bb_min = _aabb.get_min();
			_bb_max = _aabb.get_max();
		}
	}
	
	public final void start_thread()
	{
		ImageStack is = MasterControl.get_is();
		is.set_state( 5 ); 
		is.send_message( new Message( ImageStack.M_SEG_START, null ) );
		
		super.start_thread();
	}
	public final void end_thread()
	{
		ImageStack is = MasterControl.get_is();
		is.set_state( 2 ); 
		is.send_message( new Message( ImageStack.M_SEG_END, null ) );
		
		super.end_thread();
	}
}
