/*
 * Draws an atlas volume as 2D slice images over the loaded image stack. Each atlas voxel is moved
 * by the atlas transformation and rounded to a data voxel. When that voxel lies on the requested
 * slice, the atlas value's color from the voxel color table is written into a pixel array indexed
 * by the data dimensions. The color table holds a grey window whose center and width come from
 * settings; they are seeded from the atlas' image stack and recomputed on option changes or
 * loading messages. Messages from the atlas and the image stack trigger redraw requests, and
 * cleanup removes those registrations.
 */
package renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.LinkedList;

import javax.vecmath.Point3f;

import main.ImageStack;
import main.MasterControl;
import main.seggen.atlas.Atlas;

import misc.VoxelColorTable;
import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.transform.Transformation;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Fills one inherited pixel buffer per plane mode (0 xy, 1 yz, 2 zx) from the atlas; the window
 * fields and the alpha below shape the colors written there.
 */
public final class AtlasRenderer2d extends Renderer2d implements SettingsOwner {


	// **********************************************************
	// ******************** CLASS ATTRIBUTES ******************** 
	// **********************************************************

	public static final String OPT_W_CENTER = Settings.register_int_opt(	AtlasRenderer2d.class, "window center",
			"Window center for the ROI function (see DICOM standard to find out more)", 0 );
	/**
	 * Each option is registered once when the class loads, and the returned string is the key that
	 * settings_changed compares by identity.
	 */
	public static final String OPT_W_WIDTH = Settings.register_int_opt( 	AtlasRenderer2d.class, "window width",
			"Window width for the ROI function (see DICOM standard to find out more)", 0 );
	/**
	 * When false, both alpha background methods skip drawing and settings_changed clears every
	 * plane buffer.
	 */
	public static final String OPT_VISIBLE = Settings.register_bool_opt(	AtlasRenderer2d.class, "visible", 
																			"If set to false, the BG image is always rendered black", false );
	public static final String OPT_COLOR = Settings.register_color_opt( 	AtlasRenderer2d.class, "atlas color",
			"Renders the atlas in shades of this color", Color.BLUE );


	// **********************************************************
	// ******************* INSTANCE ATTRIBUTES ******************
	// **********************************************************

	private int _window_min, _window_max, _window_width, _window_center;
	/**
	 * Returned unchanged by get_name.
	 */
	private final String _name;
	private VoxelColorTable _vct;	// colors for the atlas voxel values
	/**
	 * Holds an alpha byte already shifted into bits 24 to 31 by set_default_alpha; it stays zero
	 * until that method is called.
	 */
	private int _alpha;
	private Atlas _atlas;
	/**
	 * Width and height of the atlas seen in each plane mode, indexed like _pixels and filled by
	 * allocate.
	 */
	private final int[] _atlas_w = new int[3];
	private final int[] _atlas_h = new int[3];
	

	// **********************************************************
	// ***************** INSTANCE CONSTRUCTORS ******************
	// **********************************************************
	
	public AtlasRenderer2d( String name, Atlas atlas ) {
		_name = name;
		
		_atlas = atlas;
		_alpha = 0;
		
		// These registrations let update receive atlas messages and let settings_changed receive
		// option changes.
		_atlas.addObserver( this, "AtlasRenderer2d()" );

		Settings.register_owner( this );
		
		// The color table must exist before init_roi_func runs, because update_roi_func writes the
		// window into it.
		_vct = new VoxelColorTable(atlas.get_voxel_value_range());

		// initialize the window from the atlas' image stack
		init_roi_func();
	}

	@Override
	public void set_visible(boolean visible) {
		super.set_visible(visible);
	}

	// **********************************************************
	// ******************** INSTANCE METHODS ******************** 
	// **********************************************************

	public void set_default_alpha( int def ) {
		// Moves the given value into the alpha byte, for example 128 becomes 0x80000000; values
		// above 255 lose their high bits.
		_alpha = def << 24;
	}
	public VoxelColorTable get_voxel_color_table() {
		return _vct;
	}

	/**
	 * Does nothing while the atlas has no image stack; otherwise copies that stack's grey window
	 * into the class-wide options and rebuilds the color table. update calls it again when loading
	 * ends.
	 */
	public void init_roi_func() {

		ImageStack is = _atlas.get_is();

		if( is != null ) {
			System.out.println("atlas is = " + is);
			// set window option (center, width)
			Settings.set_class_int_option( AtlasRenderer2d.class, OPT_W_CENTER, is.get_grey_window_center() );
			Settings.set_class_int_option( AtlasRenderer2d.class, OPT_W_WIDTH, is.get_grey_window_width() );

			// apply the window to the color table
			update_roi_func();
		}
	}

	/**
	 * Converts the option values back to raw voxel values as (value - intercept) / slope with
	 * integer division. For example, center 40, width 400, intercept -1024 and slope 1 give center
	 * 1064, min 864 and max 1264. A slope of zero throws ArithmeticException.
	 */
	private final void update_roi_func() {
		ImageStack is = MasterControl.get_is();
		
		int slope = is.get_slope(); 
		int intercept = is.get_intercept(); 
		
		// update local variables
		_window_center = (Settings.get_int_option( this, OPT_W_CENTER ) - intercept) / slope;
		_window_width = Settings.get_int_option( this, OPT_W_WIDTH ) / slope;
		// Width is halved with integer division, so an odd width of 401 yields a range of only
		// 400.
		_window_min = _window_center - _window_width / 2;
		_window_max = _window_center + _window_width / 2;
		
		// set roi function
		_vct.init_roi_func(_window_min, _window_max, VoxelColorTable.VoxelColorMode.GREY);
		
		// Observers get a redraw request so the new window is shown.
		setChanged();
		notifyObservers( new Message( Renderer2d.M_REQUEST_REDRAW, null ) );
	}
	
	// store the atlas dimensions per plane type
	@Override
	public void allocate() {

		// The base allocation runs first; only the per-plane atlas sizes are added here.
		super.allocate();	// first, make regular allocations

		if(_atlas != null && _atlas.get_voxel_cube() != null) {
			RegularGrid3i vc = _atlas.get_voxel_cube();
	
			// Mode 0 spans x by y, mode 1 spans y by z and mode 2 spans x by z, matching the loops
			// in render_image.
			_atlas_w[0] = vc.get_dim_x();
			_atlas_w[1] = vc.get_dim_y();
			_atlas_w[2] = vc.get_dim_x();
			_atlas_h[0] = vc.get_dim_y();
			_atlas_h[1] = vc.get_dim_z();
			_atlas_h[2] = vc.get_dim_z();
		} else {
			// Without an atlas cube a 5 by 5 placeholder size is used for every plane.
			_atlas_w[0] = 5;
			_atlas_w[1] = 5;
			_atlas_w[2] = 5;
			_atlas_h[0] = 5;
			_atlas_h[1] = 5;
			_atlas_h[2] = 5;
		}
	}
	
	// returns the larger of length and the squared distance the transformation moves the given point
	private double max_squared_shift(Transformation trans, int x, int y, int z, double length)
	{
		// One copy is transformed and the other keeps the original position, so their squared
		// distance is the shift.
		Point3f trans_pos = new Point3f(x, y, z);
		Point3f vert = new Point3f(x, y, z);
		trans.transform(trans_pos);
		double result = trans_pos.distanceSquared(vert);
		if(result > length)
			return result;
		return length;
	}
	// calculates the maximum distance any corner of the atlas voxel cube is moved by the transformation
	private double calc_max_dist(Atlas atlas)
	{
		// The dimensions are used as corner coordinates, so the tested corners lie at 0 and at
		// dim, one past the last voxel index.
		RegularGrid3i atlas_vc = atlas.get_voxel_cube();
		int x = atlas_vc.get_dim_x();
		int y = atlas_vc.get_dim_y();
		int z = atlas_vc.get_dim_z();
		
		Transformation atlas_trans = _atlas.get_trans();
		double length = -Integer.MIN_VALUE;
		// All eight corners of the box are tested, each call keeping the larger squared shift.
		length = max_squared_shift(atlas_trans, 0, 0, 0, length);
		length = max_squared_shift(atlas_trans, x, 0, 0, length);
		length = max_squared_shift(atlas_trans, 0, y, 0, length);
		length = max_squared_shift(atlas_trans, 0, 0, z, length);
		length = max_squared_shift(atlas_trans, x, y, 0, length);
		length = max_squared_shift(atlas_trans, 0, y, z, length);
		length = max_squared_shift(atlas_trans, x, 0, z, length);
		length = max_squared_shift(atlas_trans, x, y, z, length);
		
		// max_squared_shift works with squared distances, so the root is taken once at the end.
		// Example: a pure translation by (3, 4, 0) moves every corner by 5 and returns 5.
		return Math.sqrt(length);
	}
	
	// renders the atlas to _bimg and returns that image unscaled, thus it needs to be scaled by blit
	@Override
	final public Image render_image( int mode, int idx ) {
		
		final int ATLAS_COLOR = 255;

		// set all pixels to 0
		for ( int i = 0; i < _pixels[ mode ].length; i++ ) {
			// The buffer is cleared first, so the returned image is blank whenever the data is not
			// ready.
			_pixels[ mode ][ i ] = 0;
		}
		
		ImageStack is = MasterControl.get_is();
		
		// check whether the datacube was assigned to the image stack
		if( is.get_state() == 2 && 
			_atlas != null && _atlas.get_is() != null && _atlas.get_is().get_state() == 2 && 
			_atlas.get_voxel_cube() != null) {

			RegularGrid3i atlas_vc = _atlas.get_voxel_cube();
			RegularGrid3i data_vc = is.get_voxel_cube();
			Transformation atlas_trans = _atlas.get_trans();
			int atlas_dim_x = atlas_vc.get_dim_x();
			int atlas_dim_y = atlas_vc.get_dim_y();
			int atlas_dim_z = atlas_vc.get_dim_z();
			int data_dim_x = data_vc.get_dim_x();
			int data_dim_y = data_vc.get_dim_y();
			int data_dim_z = data_vc.get_dim_z();
			
			// The largest corner shift bounds how far from idx a source slice can land, and that
			// limits the loops below.
			double length = calc_max_dist(_atlas);
			// A single point is reused for every voxel, with its coordinates refilled on each
			// step.
			Point3f trans_pos = new Point3f();
			
			
			// determine the type of plane to draw
			if ( mode == 0 ) {	
				// Only atlas slices within length of idx, padded by one, are scanned. For example,
				// idx 40 and length 2.5 give z from 36 up to but excluding 43, clamped to the
				// atlas depth.
				int min_z = Math.max(0, (int)(idx-length)-1);
				int max_z = Math.min(atlas_dim_z, (int)(idx+length)+1);
				// we have a xy-plane
				for ( int z = min_z; z < max_z; z++ ) {
					for ( int y = 0; y < atlas_dim_y; y++ ) {
						for ( int x = 0; x < atlas_dim_x; x++ ) {

							trans_pos.x = x;
							trans_pos.y = y;
							trans_pos.z = z;
								
							atlas_trans.transform(trans_pos);

							// Adding .5 before truncating rounds non-negative coordinates to the
							// nearest data slice, and only voxels that land on idx are drawn.
							if( (int)(trans_pos.z + .5) == idx ) {
								int ix = (int)(trans_pos.x + .5);
								int iy = (int)(trans_pos.y + .5);
								if(ix >= 0 && ix < data_dim_x && iy >= 0 && iy < data_dim_y) {
									int value = atlas_vc.get( x, y, z );
									// Row-major index in a buffer that is data_dim_x wide.
									int pixpos = iy * data_dim_x + ix;
									_pixels[ mode ][  pixpos ] = _vct._colors[value] | ATLAS_COLOR & (0xffffff | _alpha);
								}
							}
						}
					}
				}
			} else if ( mode == 1 ) {
				// For the yz-plane the x range is bounded the same way, since the slice index is
				// compared with the transformed x.
				int min_x = Math.max(0, (int)(idx-length)-1);
				int max_x = Math.min(atlas_dim_x, (int)(idx+length)+1);
				// we have a yz-plane
				for ( int z = 0; z < atlas_dim_z; z++ ) {
					for ( int y = 0; y < atlas_dim_y; y++ ) {
						for ( int x = min_x; x < max_x; x++ ) {

							trans_pos.x = x;
							trans_pos.y = y;
							trans_pos.z = z;
								
							atlas_trans.transform(trans_pos);

							if( (int)(trans_pos.x + .5) == idx ) {
								int iy = (int)(trans_pos.y + .5);
								int iz = (int)(trans_pos.z + .5);
								if(iy >= 0 && iy < data_dim_y && iz >= 0 && iz < data_dim_z) {
									int value = atlas_vc.get( x, y, z );
									// The yz buffer is data_dim_y wide, with rows taken from z.
									int pixpos = iz * data_dim_y + iy;
									_pixels[ mode ][  pixpos ] = _vct._colors[value] | ATLAS_COLOR & (0xfffff | _alpha);
								}
							}
						}
					}
				}
			} else if ( mode == 2 ) {
				// For the zx-plane the y range is bounded, since the slice index is compared with
				// the transformed y.
				int min_y = Math.max(0, (int)(idx-length)-1);
				int max_y = Math.min(atlas_dim_y, (int)(idx+length)+1);
				// we have a zx-plane
				for ( int z = 0; z < atlas_dim_z; z++ ) {
					for ( int y = min_y; y < max_y; y++ ) {
						for ( int x = 0; x < atlas_dim_x; x++ ) {

							trans_pos.x = x;
							trans_pos.y = y;
							trans_pos.z = z;
								
							atlas_trans.transform(trans_pos);

							if( (int)(trans_pos.y + .5) == idx ) {
								int ix = (int)(trans_pos.x + .5);
								int iz = (int)(trans_pos.z + .5);
								if(ix >= 0 && ix < data_dim_x && iz >= 0 && iz < data_dim_z) {
									int value = atlas_vc.get( x, y, z );
									// The zx buffer is data_dim_x wide, with rows taken from z.
									int pixpos = iz * data_dim_x + ix;
									_pixels[ mode ][  pixpos ] = _vct._colors[value] | ATLAS_COLOR & (0xfffff | _alpha);
								}
							}
						}
					}
				}
			}
			// The image is returned at data resolution in both branches, and the caller scales it.
			return _bimg[ mode ];
		} else
			return _bimg[ mode ];
	}

	// renders the atlas slice to _bimg and draws it scaled into bimg_alpha, which is used as bg image to display alpha blending in Screen2d
	final public void render_scaled_alpha_bg_image( BufferedImage bimg_alpha, int mode, int idx,
			                                        LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors ) {

		// The atlas tint comes from the color option instead of a constant.
		final int ATLAS_COLOR = Settings.get_color_option( this, OPT_COLOR ).getRGB();
		
		ImageStack is = MasterControl.get_is();
		
		// check whether the datacube was assigned to the image stack
		if( is.get_state() == 2 && _atlas.get_voxel_cube() != null && Settings.get_bool_option( this, OPT_VISIBLE ) ) {

			RegularGrid3i atlas_vc = _atlas.get_voxel_cube();
			RegularGrid3i data_vc = is.get_voxel_cube();
			Transformation atlas_trans = _atlas.get_trans();
			final int atlas_dim_x = atlas_vc.get_dim_x();
			final int atlas_dim_y = atlas_vc.get_dim_y();
			final int atlas_dim_z = atlas_vc.get_dim_z();
			final int data_dim_x = data_vc.get_dim_x();
			final int data_dim_y = data_vc.get_dim_y();

			// set all pixels to 0
			for ( int i = 0; i < _pixels[ mode ].length; i++ ) {
				// Cleared only when drawing happens; if the check fails, the buffer keeps its
				// previous content.
				_pixels[ mode ][ i ] = 0;
			}
			
			Point3f trans_pos = new Point3f();

			// determine the type of plane to draw
			if ( mode == 0 ) {	// we have a xy-plane
				// Here every atlas slice is scanned without the length bound, and only mode 0
				// fills the buffer; other modes draw an empty buffer.
				for (int z = 0; z < atlas_dim_z; z++) {
					for (int y = 0; y < atlas_dim_y; y++) {
						for (int x = 0; x < atlas_dim_x; x++) {

							trans_pos.x = x;
							trans_pos.y = y;
							trans_pos.z = z;
								
							atlas_trans.transform(trans_pos);

							if( (int)(trans_pos.z + .5) == idx ) {
								int ix = (int)(trans_pos.x + .5);
								int iy = (int)(trans_pos.y + .5);
								if(ix >= 0 && ix < data_dim_x && iy >= 0 && iy < data_dim_y) {
									int value = atlas_vc.get( x, y, z );
									int pixpos = iy * data_dim_x + ix;
									_pixels[ mode ][  pixpos ] = _vct._colors[value] | ATLAS_COLOR & (0xffffff | _alpha);
								}
							}
						}
					}
				}
			}


			// getData exposes the raster's backing array, so the writes below change bimg_alpha
			// directly. The image must be int-backed, or the cast throws ClassCastException.
			int[] bimg_alpha_pixels = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();

			// set all pixels to 0
			for ( int i = 0; i < bimg_alpha_pixels.length; i++ ) {
				bimg_alpha_pixels[ i ] = 0;
			}

			// Nearest-neighbour interpolation keeps voxel edges sharp when the slice is stretched
			// to the target size.
			Graphics2D g2 = (Graphics2D)bimg_alpha.getGraphics();
			g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
			g2.drawImage( _bimg[ mode ], 0, 0, bimg_alpha.getWidth(), bimg_alpha.getHeight(), null );
			// The graphics context is released after drawing.
			g2.dispose();
		}
	}

	// renders the atlas slice directly into bimg_alpha, which is used as bg image to display alpha blending in Screen2d
	final public void render_alpha_bg_image( BufferedImage bimg_alpha, int mode, int idx,
			                                 LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors ) {

		ImageStack is = MasterControl.get_is();
		
		// check whether the datacube was assigned to the image stack
		if( is.get_state() == 2 && _atlas.get_voxel_cube() != null && Settings.get_bool_option( this, OPT_VISIBLE ) ) {

			RegularGrid3i atlas_vc = _atlas.get_voxel_cube();
			RegularGrid3i data_vc = is.get_voxel_cube();
			Transformation atlas_trans = _atlas.get_trans();
			final int atlas_dim_x = atlas_vc.get_dim_x();
			final int atlas_dim_y = atlas_vc.get_dim_y();
			final int atlas_dim_z = atlas_vc.get_dim_z();
			final int data_dim_x = data_vc.get_dim_x();
			final int data_dim_y = data_vc.get_dim_y();
			// A caller-supplied table overrides the renderer's own colors.
			final int[] color_table = (custom_colors != null ? custom_colors._colors : _vct._colors);

			// set all pixels to 0
			int[] pixels = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();
			// The target is cleared, so voxels that land nowhere on the slice stay zero.
			for ( int i = 0; i < pixels.length; i++ ) {
				pixels[ i ] = 0;
			}
			
			Point3f trans_pos = new Point3f();

			// determine the type of plane to draw
			if ( mode == 0 ) {	// we have a xy-plane
				for (int z = 0; z < atlas_dim_z; z++) {
					for (int y = 0; y < atlas_dim_y; y++) {
						for (int x = 0; x < atlas_dim_x; x++) {

							trans_pos.x = x;
							trans_pos.y = y;
							trans_pos.z = z;
								
							atlas_trans.transform(trans_pos);

							if( (int)(trans_pos.z + .5) == idx ) {
								int ix = (int)(trans_pos.x + .5);
								int iy = (int)(trans_pos.y + .5);
								if(ix >= 0 && ix < data_dim_x && iy >= 0 && iy < data_dim_y) {
									int value = atlas_vc.get( x, y, z );
									int pixpos = iy * data_dim_x + ix;
									// Table colors are written as they are, with no tint or alpha
									// merged in, directly at data resolution.
									pixels[  pixpos ] = color_table[value];
								}
							}
						}
					}
				}
			}
		}
	}

	
	/**
	 * Removes the settings owner and the atlas observer added in the constructor, and also removes
	 * this renderer from the current image stack.
	 */
	public void cleanup() {
		Settings.unregister_owner( this );
		_atlas.deleteObserver( this );
		MasterControl.get_is().deleteObserver( this );
	}


	@Override
	public final void update( YObservable o, Message m ) {

		super.update( o, m );
		
		// Message types are compared after the base class has handled the message.
		if( m._type == ImageStack.M_LOADING_FIRST_IMAGE ) {

			// A fresh table sized to the newly loaded stack's value range replaces the old one.
			_vct = new VoxelColorTable(MasterControl.get_is().get_voxel_value_range());
		} else if( m._type == ImageStack.M_FILTER3D_STEP || m._type == ImageStack.M_FILTER3D_END ) {

			// request redraw
			setChanged();
			notifyObservers( new Message( Renderer2d.M_REQUEST_REDRAW, null ) );			
		} else if ( m._type == Atlas.M_ATLAS_TRANSFORMATION_SET) {
			// request redraw
			setChanged();
			notifyObservers( new Message( Renderer2d.M_REQUEST_REDRAW, null ) );
		}  else if ( m._type == ImageStack.M_LOADING_END) {
			// After loading, the window is re-seeded from the atlas' image stack.
			init_roi_func();
		}
	}


	@Override
	final public String get_name() {
		return _name;
	}


	@Override
	final public void settings_changed( Object obj, String opt_name, Object opt ) {

		// a given option has been updated. Update the colors
		if( opt_name == OPT_W_CENTER ||
			opt_name == OPT_W_WIDTH ) {

			// Either window option triggers a full recomputation from both current option values.
			update_roi_func();
		}
		if (opt_name == OPT_VISIBLE) {
			// Hiding clears all three plane buffers; the cast unboxes opt, so a null value throws
			// NullPointerException.
			if (!(Boolean)opt) {
				for (int m = 0; m < 3; ++m) {
					// set all pixels to 0
					for (int i = 0; i < _pixels[m].length; i++) {
						_pixels[m][i] = 0;
					}
				}
			}

			// request redraw
			setChanged();
			// A redraw is requested both when the atlas is shown and when it is hidden.
			notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
		}
	}


}
