package renderer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import main.ImageStack;
import main.MasterControl;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/** Base class for all renderers.
 *  This class is registered as observer for the voxel cube and activates the storage to render every
 *  time a new voxel cube was set.
 */
public abstract class Renderer2d extends YObservable implements YObserver{

	public static final int M_REQUEST_REDRAW = Message.register_message("Renderer2d RequestRedraw");

	/**
	 * Static, so all renderers share one set of per-mode sizes and the last allocate call sets
	 * them. Index 0 is x by y, 1 is y by z, 2 is x by z.
	 */
	protected static int _w[] = new int[3];
	protected static int _h[] = new int[3];

	/** Flag if this rendered is visible (in other words: if the rendered image should be displayed). */
	protected boolean _visible;

	protected BufferedImage[] _bimg;
	/**
	 * Backing arrays of _bimg; writing here changes the images directly.
	 */
	protected int[][] _pixels;

	protected int _dim_x;
	protected int _dim_y;
	protected int _dim_z;
	
	

	/** Creates a new renderer.
	 */
	public Renderer2d(){
		this._bimg = new BufferedImage[3];
		this._pixels = new int[3][];

		this._visible = true;

		// Arrays are not allocated here; _bimg entries stay null until allocate runs, e.g. on
		// M_VC_SET.
		MasterControl.get_is().addObserver(this, "Renderer2d()");
	}

	/** To be overwritten.
	 *  Allocates the required arrays according to the current size of the voxelcube.
	 *  If there are no data yet, allocate with size of 5x5x5.
	 */
	public void allocate(){
		
		ImageStack is = MasterControl.get_is();
		// State 0 gets a 5x5x5 placeholder.
		if(is.get_state() == 0){
			_dim_x = _dim_y = _dim_z = 5;
		}
		else{
			_dim_x = is.get_dim_x();
			_dim_y = is.get_dim_y();
			_dim_z = is.get_dim_z();
		}
		_w[0] = _dim_x;
		_h[0] = _dim_y;
		_w[1] = _dim_y;
		_h[1] = _dim_z;
		_w[2] = _dim_x;
		_h[2] = _dim_z;

		for(int i=0; i<3; ++i){
			this._bimg[i] = new BufferedImage(_w[i], _h[i], BufferedImage.TYPE_INT_ARGB);
			// Rows are stored one after another, index = row * width + column.
			this._pixels[i] = ((DataBufferInt)_bimg[i].getRaster().getDataBuffer()).getData();
		}
	}

	
	/** Get the visibility flag.
	 *  @return visibility
	 */
	public boolean is_visible(){
		return this._visible;
	}

	/** Set the visibility flag.
	 *  @param v visibility
	 */
	public void set_visible(boolean v){
		// Observers are notified only when the flag actually changes.
		boolean redraw = v ^ this._visible; // XOR
		this._visible = v;
		if(redraw){
			this.setChanged();
			this.notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
	}

	
	
	/** Clears the image. */
	protected void clear(int mode){
		Arrays.fill(this._pixels[mode], 0);
	}
	
	
	
	

	/** Renders and returns the image. */
	public abstract Image render_image(int mode, int slice_number);

	public int get_depth(){
		return 5;
	}

	/** Check if this object stores voxel cube data.
	 *  @return true if it does, false otherwise
	 */
	public boolean contains_data(){
		ImageStack is = MasterControl.get_is();
		boolean data = true;
		// Only state 1 counts as having no data.
		if (is.get_state() == 1)
			data = false;
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public void update(YObservable o, Message m) {
		/* reallocate arrays if the dimensions of the voxel cube changed */
		if(m._type == ImageStack.M_VC_SET){
			// New images replace the old ones, so earlier content is dropped.
			this.allocate();
		}
	}

}
