package renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.grid.BitCube;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/** Renders a segment as a colored overlay.
 */
public class SegRenderer2d extends Renderer2d implements SettingsOwner{

	/*********************
	 * Settings Options  *
	 ********************/
	public static final String OPT_ALPHA
		= Settings.register_int_opt(SegRenderer2d.class, "alpha", "Transparency value for segment rendering", 50);

	public static final String OPT_VISIBLE
		= Settings.register_bool_opt(SegRenderer2d.class, "visible", "If false, the segment is not rendered", true);

	public static final String OPT_SHOW_BB
		= Settings.register_bool_opt(SegRenderer2d.class, "show bb", "Enables tha optional rendering of the segment bounding box", false);


	/*************
	 * Instance *
	 ************/

	/** Segment this renderer belongs to.
	 */
	private final Segment _seg;

	/** Name of the renderer.
	 */
	private final String _name;

	/** Creates a new Renderer to be owned by the given segment.
	 *  @param seg Segment
	 */
	public SegRenderer2d(Segment seg){
		super();
		this._seg = seg;
		// Named "SR2d <segment>" here and "<segment> <suffix>" in the other constructor, where
		// String.valueOf turns a null segment name into "null".
		this._name = new StringBuilder("SR2d ").append(this._seg.get_name()).toString();
		this._seg.addObserver(this, "SegRenderer2d() ");
		Settings.register_owner(this);
	}

	/** Creates a new Renderer to be owned by the given segment.
	 *  @param seg Segment
	 *  @param name name suffix of the renderer
	 */
	public SegRenderer2d(Segment seg, String name){
		super();
		this._seg = seg;
		this._name = new StringBuilder(String.valueOf(this._seg.get_name())).append(" ").append(name).toString();
		this._seg.addObserver(this, new StringBuilder("SegRenderer2d() ").append(this._name).toString());
		Settings.register_owner(this);
	}

	/** Frees all registered resources.
	 */
	public void free_all(){
		// Undoes every registration from the constructors, including the image stack observer
		// added by Renderer2d.
		this._seg.deleteObserver(this, "segment deleted");
		MasterControl.get_is().deleteObserver(this, "segment deleted");
		Settings.unregister_owner(this);
	}

	@Override
	public int get_depth(){
		return 10;
	}

	/** {@inheritDoc} */
	@Override
	public void set_visible(boolean visible){
		// Tests the old flag, so this must run before super.set_visible updates it. While hidden,
		// segment changes trigger no redraws.
		if(this._visible && !visible){
			/* stop listening to segment changes */
			this._seg.deleteObserver(this);
		}
		if(!this._visible && visible){
			/* start listening to segment changes */
			this._seg.addObserver(this, "SegRenderer2d::set_visible");
		}
		super.set_visible(visible);
	}

	
	
	/** Renders the image */
	@Override
	public Image render_image(int mode, int slice_number){

		// When nothing is loaded or OPT_VISIBLE is off, the buffer is returned untouched;
		// settings_changed zeroes it when OPT_VISIBLE turns off.
		ImageStack is = MasterControl.get_is();

		/* if stack is not loaded or not visible, return blank image
		 */
		if(is.get_state() == 0 || !Settings.get_bool_option(this, OPT_VISIBLE))
			return this._bimg[mode];

		int alpha = Settings.get_int_option(this, OPT_ALPHA);
		// Alpha goes into the top byte, e.g. the default 50 (0x32) yields 0x32rrggbb.
		int argb = this._seg.get_color() | (alpha << 24);
		BitCube bc = this._seg.get_bc();
		int[] _bc_bb_min = bc.get_bb_min();
		int[] _bc_bb_max = bc.get_bb_max();
		int[] pixels = this._pixels[mode];
		int pixel_counter;

		if(mode == 0){
			int y=0, x;

			for(y=0; y<_h[mode]; ++y){

				// Start of the row in the flat buffer, e.g. width 4 and y 2 start at index 8.
				pixel_counter = y * _w[mode];

				for(x=0; x<_w[mode]; ++x){
					/* if voxel belongs to the segment, set pixel color to argb,
					 * otherwise make the pixel transparent. */
					if(bc.getXYZ(x, y, slice_number)){
						pixels[pixel_counter] = argb;
					}
					else{
						// Every pixel is written, so no clear is needed before rendering.
						pixels[pixel_counter] = 0;
					}
					++pixel_counter;
				}
			}
			// Drawn after the fill so the box lies on top. It is the box's projection and appears
			// on every slice.
			if(Settings.get_bool_option(this, OPT_SHOW_BB)){
				Graphics g = this._bimg[mode].getGraphics();
				g.setColor(Color.WHITE);
				// drawRect covers width+1 pixels, so the box spans min to max inclusive.
				g.drawRect(_bc_bb_min[0],  _bc_bb_min[1], _bc_bb_max[0]-_bc_bb_min[0], _bc_bb_max[1]-_bc_bb_min[1]);
				g.dispose();
			}

		}
		else if(mode == 1){
			int z=0, y;
			for(z = 0; z<_h[mode]; ++z){
				// Mode 1 rows are z and columns are y.
				pixel_counter = z * _w[mode];
				for(y=0; y<_w[mode]; ++y){
					if(bc.getXYZ(slice_number, y, z)){
						pixels[pixel_counter] = argb;
					}
					else{
						pixels[pixel_counter] = 0;
					}
					++pixel_counter;
				}
			}
			if(Settings.get_bool_option(this, OPT_SHOW_BB)){
				Graphics g = this._bimg[mode].getGraphics();
				g.setColor(Color.WHITE);
				g.drawRect(_bc_bb_min[1],  _bc_bb_min[2], _bc_bb_max[1]-_bc_bb_min[1], _bc_bb_max[2]-_bc_bb_min[2]);
				g.dispose();
			}
		}
		else{
			int z=0, x;
			for(z=0; z<_h[mode]; ++z){
				pixel_counter = z * _w[mode];
				for(x=0; x<_w[mode]; ++x){
					if(bc.getXYZ(x, slice_number, z)){
						pixels[pixel_counter] = argb;
					}
					else{
						pixels[pixel_counter] = 0;
					}
					++pixel_counter;
				}

			}
			if(Settings.get_bool_option(this, OPT_SHOW_BB)){
				Graphics g = this._bimg[mode].getGraphics();
				g.setColor(Color.WHITE);
				g.drawRect(_bc_bb_min[0],  _bc_bb_min[2], _bc_bb_max[0]-_bc_bb_min[0], _bc_bb_max[2]-_bc_bb_min[2]);
				g.dispose();
			}
		}
		return this._bimg[mode];
	}

	/** Returns the Segment this renderer belongs to.
	 * @return Segment
	 */
	public final Segment get_seg(){
		return this._seg;
	}

	/** {@inheritDoc} */
	@Override
	public void update(YObservable o, Message m){
		// Base handling runs first, so M_VC_SET still reallocates.
		super.update(o, m);
		/* reallocate arrays if the segment size changed */
		if(m._type == Segment.M_SEG_SIZE_CHANGED){
			this.allocate();
		}
		/* destroy this renderer if the segment it originated from was deleted */
		else if(m._type == ImageStack.M_DEL_SEGMENT
				&& m._obj == this._seg){
			this.free_all();
		}
		else if(m._type == Segment.M_SEG_CHANGED || m._type == Segment.M_SEG_COL_CHANGED
				|| m._type == Segment.M_SEG_SLICE_LOADED){
			/* forward redraw message to any other part */
			this.setChanged();
			this.notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
	}

	/** {@inheritDoc} */
	@Override
	public String get_name(){
		return this._name;
	}

	/** {@inheritDoc} */
	@Override
	public String toString(){
		return new StringBuilder("SegRenderer2D: ").append(this.get_name()).toString();
	}

	/** {@inheritDoc} */
	@Override
	public void settings_changed(Object obj, String opt_name, Object opt){
		// Option names are compared by reference, so opt_name must be the exact String returned at
		// registration.
		if(opt_name == SegRenderer2d.OPT_ALPHA || opt_name == SegRenderer2d.OPT_SHOW_BB){
			this.setChanged();
			this.notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
		if(opt_name == SegRenderer2d.OPT_VISIBLE){
			// Zeroes all three buffers, because render_image leaves them untouched while hidden.
			if(!((Boolean)opt)){
				int m,i;
				for(m = 0; m < 3; ++m)
					for(i = 0; i < this._pixels[m].length; ++i)
						this._pixels[m][i] = 0;
			}
			this.setChanged();
			this.notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
	}
}
