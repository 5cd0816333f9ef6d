/*
 * Draws a translucent blue preview over one slice of the voxel cube, marking each voxel whose
 * value falls in an intensity range taken from the manual segmentation settings. render_image
 * clears the buffer for the mode and draws the preview only while _clear is false. set_param turns
 * the preview on, requests a redraw and starts or restarts a WaitThread. When that thread's
 * countdown runs out without a restart, it calls stop_waiting, which turns the preview off again.
 * set_param, stop_waiting and the thread's final check all lock the renderer, so a new set_param
 * cannot interleave with that check.
 */
package renderer;

import java.awt.Image;
import java.awt.image.BufferedImage;

import main.ImageStack;
import main.MasterControl;
import main.seggen.SegGenManual;

import misc.Voxel;
import misc.grid.RegularGrid3i;
import misc.messages.Message;

import settings.Settings;

import threads.RSThread;

/** previewing for manual/intensity-based segmentation
 *
 *
 */

public class PreviewManualRenderer2d extends Renderer2d{

	/** If true, nothing will be rendered */
	private boolean _clear;
	/**
	 * Countdown thread for the current preview, or null when none is pending; stop_waiting resets
	 * it to null so the next set_param builds a fresh thread.
	 */
	private WaitThread _waitThread;
	
	/** Constructor
	 */
	public PreviewManualRenderer2d(){
		// _clear starts true, so render_image returns only a cleared buffer until set_param is
		// first called.
		super();
		
		/* initialize */
		_clear = true;
		
	}
	
	@Override
	public Image render_image(int mode, int slice_number){
		
		/* clear the image first */
		clear(mode);
		
		/* if something should be done */
		if (!_clear){
			// Draws into the same _bimg[mode] buffer that clear just zeroed, so only voxels in
			// range end up colored.
			preview(mode, slice_number);
		}
		
		return _bimg[mode];
		
	}


// mode is xy, xz or yz
// slice_number is the index of the slice


private void preview(int mode, int slice_number){
	// The voxel cube's own dimensions bound the loops, so slice_number must be a valid index along
	// the axis this mode fixes.
	ImageStack is = MasterControl.get_is();
	RegularGrid3i vc = is.get_voxel_cube();
	
	/*** general values ***/
	BufferedImage image = _bimg[mode];
	int w,h; // width and height of current rendered image
	int value; // value of each voxel, later compared to brush-values
	
	/*** brush ***/
	int _brush_final_min = -1; // brush-values, final [addbrush]
	// Both bounds start at -1, so if no value type matches, only voxels whose value is exactly -1
	// get marked.
	int _brush_final_max = -1; // [addbrush]
	
	
	/*** switch modes ***/
	
	/* create preview image 
	- phase 0: give x,y
	- phase 1: give y,z
	- phase 2: give x,z
	*/
	
	switch(mode){
	
		case 0: w = is.get_dim_x();
				h = is.get_dim_y();
				
				// for x and y from 0 to x&y
				for (int x = 0; x < w; x++){
					for (int y = 0; y < h; y++){	
						value = vc.get(x,y,slice_number);		
						
						// The range is recomputed for every voxel. HISTORANGE uses the first
						// seed's value plus or minus HISTORANGE, so seed 100 with range 20 gives
						// [80,120]. ZEROONE uses the seed value plus or minus the truncated
						// product seed times VARIANCE, so 100 with 0.15 gives [85,115]. MINMAX
						// uses MIN..MAX directly. The first two need at least one seed.
						if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.HISTORANGE) {
							Voxel seed = is.get_seeds().getFirst();
							int value_at_seed = vc.get(seed._x,seed._y,seed._z);
							_brush_final_min = value_at_seed - Settings.get_int_option(SegGenManual.class, SegGenManual.HISTORANGE);
							_brush_final_max = value_at_seed + Settings.get_int_option(SegGenManual.class, SegGenManual.HISTORANGE);
						}
			    		else if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.ZEROONE) {
			    			Voxel seed = is.get_seeds().getFirst();
			    			int value_at_seed = vc.get(seed._x,seed._y,seed._z);
			    			_brush_final_min = value_at_seed - (int) (value_at_seed*Settings.get_double_option(SegGenManual.class, SegGenManual.VARIANCE));
			    			_brush_final_max = value_at_seed + (int) (value_at_seed*Settings.get_double_option(SegGenManual.class, SegGenManual.VARIANCE));
			    		}
			    		else if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.MINMAX) {
			    			_brush_final_min = Settings.get_int_option(SegGenManual.class, SegGenManual.MIN);
			    			_brush_final_max = Settings.get_int_option(SegGenManual.class, SegGenManual.MAX);
			    		}	
				
						if (value >= _brush_final_min && value <= _brush_final_max){	 
							// Both bounds are inclusive; the ARGB value 0x300000FF is full blue at
							// low alpha (0x30), so the slice stays visible underneath.
							image.setRGB(x,y,0x300000FF);
						}
					}
				}
				break;
					
		// For the yz view, slice_number fixes x, and the image is y wide and z high.
		case 1: w = is.get_dim_y();
				h = is.get_dim_z();
				
				for (int y = 0; y < w;y++){
					for (int z = 0; z < h; z++){						
						value = vc.get(slice_number,y,z);
						if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.HISTORANGE) {
							Voxel seed = is.get_seeds().getFirst();
							int value_at_seed = vc.get(seed._x,seed._y,seed._z);
							_brush_final_min = value_at_seed - Settings.get_int_option(SegGenManual.class, SegGenManual.HISTORANGE);
							_brush_final_max = value_at_seed + Settings.get_int_option(SegGenManual.class, SegGenManual.HISTORANGE);
						}
			    		else if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.ZEROONE) {
			    			Voxel seed = is.get_seeds().getFirst();
			    			int value_at_seed = vc.get(seed._x,seed._y,seed._z);
			    			_brush_final_min = value_at_seed - (int) (value_at_seed*Settings.get_double_option(SegGenManual.class, SegGenManual.VARIANCE));
			    			_brush_final_max = value_at_seed + (int) (value_at_seed*Settings.get_double_option(SegGenManual.class, SegGenManual.VARIANCE));
			    		}
			    		else if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.MINMAX) {
			    			_brush_final_min = Settings.get_int_option(SegGenManual.class, SegGenManual.MIN);
			    			_brush_final_max = Settings.get_int_option(SegGenManual.class, SegGenManual.MAX);
			    		}	
						if (value >= _brush_final_min && value <= _brush_final_max){	 
							image.setRGB(y,z,0x300000FF);		
						}
					}
				}
				break;
				
		// For the xz view, slice_number fixes y, and the image is x wide and z high.
		case 2:
				w = is.get_dim_x();
				h = is.get_dim_z();
				
				for (int x = 0; x < w;x++){
					for (int z = 0; z < h; z++){
						
						value = vc.get(x,slice_number,z);
						if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.HISTORANGE) {
							Voxel seed = is.get_seeds().getFirst();
							int value_at_seed = vc.get(seed._x,seed._y,seed._z);
							_brush_final_min = value_at_seed - Settings.get_int_option(SegGenManual.class, SegGenManual.HISTORANGE);
							_brush_final_max = value_at_seed + Settings.get_int_option(SegGenManual.class, SegGenManual.HISTORANGE);
						}
			    		else if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.ZEROONE) {
			    			Voxel seed = is.get_seeds().getFirst();
			    			int value_at_seed = vc.get(seed._x,seed._y,seed._z);
			    			_brush_final_min = value_at_seed - (int) (value_at_seed*Settings.get_double_option(SegGenManual.class, SegGenManual.VARIANCE));
			    			_brush_final_max = value_at_seed + (int) (value_at_seed*Settings.get_double_option(SegGenManual.class, SegGenManual.VARIANCE));
			    		}
			    		else if(Settings.get_enum_option(SegGenManual.class, SegGenManual.OPT_VALUE_TYPE) == SegGenManual.ValueTypes.MINMAX) {
			    			_brush_final_min = Settings.get_int_option(SegGenManual.class, SegGenManual.MIN);
			    			_brush_final_max = Settings.get_int_option(SegGenManual.class, SegGenManual.MAX);
			    		}	
				           
						if (value >= _brush_final_min && value <= _brush_final_max){
							image.setRGB(x,z,0x300000FF);	
						}
					}
				}
				
				
				break;
	}
		
}	
	
	/**
	 * Each call shows the preview at once and pushes the timeout back by restarting the existing
	 * thread rather than spawning another.
	 */
	public synchronized void set_param(){
		_clear = false;
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
		
		if(_waitThread == null){
			_waitThread = new WaitThread(this);
			_waitThread.start();
		}else
			_waitThread.restart();
	}
	
	/**
	 * Hides the preview and asks the thread to end; it is called both by the thread itself on
	 * timeout and from outside.
	 */
	public synchronized void stop_waiting(){
		_clear = true;
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
		if(_waitThread != null)
			_waitThread.stop_soon();
		_waitThread = null;
	}
	
	/**
	 * Counts down the preview time and then hides the preview unless a restart arrived in the
	 * meantime.
	 */
	public class WaitThread extends RSThread{
		private PreviewManualRenderer2d _renderer;
		int _waitingtime;
		
		public WaitThread(PreviewManualRenderer2d renderer){
			super(false, false);
			_renderer = renderer;
			// The preview time is read in seconds and only once, so a changed setting applies only
			// to the next new thread.
			_waitingtime = Settings.get_int_option(SegGenManual.class, SegGenManual.PREVIEW_TIME);
		}
		
		@Override
		public void my_run(){
			int timer = 0;
			while(true){
			// Counts in 10 ms sleeps up to _waitingtime*1000, so a 3 s setting gives about 300
			// sleeps; a pending restart sets the count back to 0.
			while(timer <= _waitingtime * 1000){
				if (_restart){
					 _restart = false;
					 timer = 0;
				}	
				if (_stop_soon)
					return;
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timer += 10;
			}
			// A restart may arrive between the loop ending and this check, so the check runs under
			// the renderer's lock and resumes the countdown instead of hiding the preview.
			synchronized(_renderer){
				if (_stop_soon)
					return;
				if (!_restart){
					// stop_waiting also marks this thread to stop and drops the renderer's
					// reference to it, and the return then ends it.
					_renderer.stop_waiting();
					return;
				}
				_restart = false;
				timer = 0;
			}
			}
		}
	}
	

}
