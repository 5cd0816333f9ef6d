/*
 * Turns slices of the image stack's voxel cube into ARGB pixels for three view modes, 0 axial, 1
 * sagittal and 2 coronal, by looking each voxel value up in a windowed color table. `render_image`
 * fills the inherited per-mode buffers `_pixels`/`_bimg` and reuses them while neither the slice
 * index nor the `_update_needed` flag asks for a rebuild. The `render_*alpha_bg_image*` methods
 * render into caller-supplied images instead. They take colors either from a table or from a
 * `SegmentColorTableMap` and can paint segmentation renderers on top. Histogram, settings and
 * image-stack messages recompute the window, mark buffers stale or patch them during loading. Each
 * such change is announced to observers with `M_REQUEST_REDRAW`.
 */
package renderer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;
import main.VoxelCubeHistogram;

import misc.VoxelColorTable;
import misc.VoxelColorTable.VoxelColorMode;
import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

public final class BGImageRenderer2d extends Renderer2d implements SettingsOwner {
	
	public static final String OPT_W_CENTER = Settings.register_int_opt(BGImageRenderer2d.class, "window center", "Window center for the ROI function (see DICOM standard to find out more)", 0);
	public static final String OPT_W_WIDTH = Settings.register_int_opt(BGImageRenderer2d.class, "window width", "Window width for the ROI function (see DICOM standard to find out more)", 0);
	public static final String OPT_COLOR_MODE = Settings.register_enum_opt(BGImageRenderer2d.class,"color mode", "Chooses between grey, pseudo color or custom rendering", VoxelColorMode.GREY);
	public static final String OPT_VISIBLE = Settings.register_bool_opt(BGImageRenderer2d.class, "visible", "If set to false, the BG image is always rendered black", true);
	
	/**
	 * Window bounds in raw voxel units, derived in `update_roi_func` from the stored center and
	 * width options.
	 */
	private int _window_min;
	private int _window_max;
	private int _window_width;
	private int _window_center;

	private final String _name;
	private VoxelColorTable _vct;
	private SegmentColorTableMap _color_table_map;
	
	/**
	 * Offset added to every requested slice index before sampling the voxel cube.
	 */
	private final int _displacement;
	/**
	 * Kept pre-shifted into the top byte, so it can be ORed straight into a pixel. For example,
	 * 255 becomes 0xFF000000.
	 */
	private int _alpha;
	public boolean _use_tf_hack = false;
	/**
	 * When true, `render_image` rebuilds even if the slice index is unchanged.
	 */
	private boolean _update_needed;
	
	public BGImageRenderer2d(String name) {
		this(name, 0, 255);
	}
	
	public BGImageRenderer2d(String name, int displacement, int alpha) {
		_name = name;
		_vct = null;
		_displacement = displacement;
		// Alpha 128 is stored as 0x80000000. This replaces the alpha byte of every pixel written
		// by `render_image` and by the incremental load patching.
		_alpha = (alpha << 24);
		
		Settings.register_owner(this);

		MasterControl.get_is().get_vch().addObserver(this, "BGImageRenderer2d");
	}
	
	public void set_default_alpha(int def) {
		_alpha = (def << 24);
	}
	
	public VoxelColorTable get_voxel_color_table() {
		return _vct;
	}
	
	/**
	 * Copies the image stack's grey window into the class-wide center and width options, then
	 * recomputes the color table window from them.
	 */
	public void init_roi_func() {
		ImageStack is = MasterControl.get_is();
		Settings.set_class_int_option(BGImageRenderer2d.class, OPT_W_CENTER, is.get_grey_window_center());
		Settings.set_class_int_option(BGImageRenderer2d.class, OPT_W_WIDTH, is.get_grey_window_width());		
		update_roi_func();
	}
	
	@Override
	public void allocate() {
		super.allocate();
		// Replaces any existing color table with a new one sized to the current voxel value range.
		build_vct();
	}
	
	/**
	 * Converts the stored window from rescaled units into raw voxel values and applies it to the
	 * color table. Example: intercept -1024, slope 1, center 40, width 400 gives center 1064,
	 * width 400, min 864 and max 1264.
	 */
	private final void update_roi_func() {		
		_update_needed = true;
		
		ImageStack is = MasterControl.get_is();
		int slope = is.get_slope();
		int intercept = is.get_intercept();		
		_window_center = (Settings.get_int_option(this, OPT_W_CENTER) - intercept) / slope;
		_window_width = Settings.get_int_option(this, OPT_W_WIDTH) / slope;
		_window_min = _window_center - (_window_width / 2);
		_window_max = _window_center + (_window_width / 2);

		if (_vct == null) {
			build_vct();
		}
		_vct.init_roi_func(_window_min, _window_max, (VoxelColorMode) Settings.get_enum_option(this, OPT_COLOR_MODE));
		_use_tf_hack = false;
		setChanged();
		notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
	}

	/**
	 * Returns the number of slices along the axis that mode `viewmode` steps through. Any mode
	 * other than 0..2 throws.
	 */
	public int get_dim(int viewmode) {
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		switch (viewmode) {
		case 0: return vc.get_dim_z(); // axial
		case 1:	return vc.get_dim_x(); // sagittal
		case 2: return vc.get_dim_y(); // coronal
		default: throw new IllegalArgumentException();
		}
	}

	/**
	 * Last slice index requested per mode, which serves as the cache key for `render_image` and
	 * tells the load patching which slices are on screen.
	 */
	private int[] _lastidx = new int[3];
	@Override public final Image render_image(int mode, int idx) {		
		// The index is recorded before the checks below, so an early return still counts as having
		// shown this slice.
		if (_lastidx[mode] == idx && !_update_needed) {
			return _bimg[mode];
		}
		_lastidx[mode] = idx;
		
		ImageStack is = MasterControl.get_is();
		if (is.get_state() == 0 || !Settings.get_bool_option(this, OPT_VISIBLE)) {
			return _bimg[mode];
		} 

		// A buffer whose size no longer matches width times height is returned untouched rather
		// than overrun.
		if (_w[mode] * _h[mode] != _pixels[mode].length) {
			return _bimg[mode];
		}
		idx += _displacement;

		RegularGrid3i vc = is.get_voxel_cube();
		// A shifted index outside the volume yields a cleared buffer instead of an out-of-range
		// read.
		if (idx >= 0 && idx < get_dim(mode)) {
			int pixel_counter = 0;
			int voxel_counter = 0;
			if (mode == 0) {
				// An axial slice is contiguous in the cube, so voxels are read sequentially from
				// `idx * img_size`, row by row.
				voxel_counter = idx * vc.get_img_size();
				for (int y = 0; y < _h[mode]; ++y) {
					pixel_counter = y * _w[mode];
					for (int x = 0; x < _w[mode]; ++x) {
						int value = vc.get(voxel_counter++);
						// The table color's own alpha is dropped and `_alpha` is substituted. For
						// example, 0xFF808080 with `_alpha` 0x80000000 gives 0x80808080.
						_pixels[mode][pixel_counter++] = _vct._colors[value] & 0xFFFFFF| _alpha;
					}
				}
			} else if (mode == 1) {
				// In sagittal view `idx` is the x coordinate. Each output row is one z plane, and
				// each column steps one y row through the cube.
				for (int z = 0; z < _h[mode]; ++z) {
					voxel_counter = z * vc.get_img_size() + idx;
					pixel_counter = z * _w[mode];
					for (int y = 0; y < _w[mode]; ++y) {
						int value = vc.get(voxel_counter);
						_pixels[mode][pixel_counter++] = _vct._colors[value] & 0xFFFFFF| _alpha;
						voxel_counter += vc.get_index_offset_for_y_plus_1();
					}
				}
			} else { // default: CORONAL
				for (int z = 0; z < _h[mode]; ++z) {
					// In coronal view `idx` is the y coordinate. Each output row starts at row
					// `idx` of plane z and reads x contiguously.
					voxel_counter = z * vc.get_img_size() + idx * vc.get_index_offset_for_y_plus_1();
					pixel_counter = z * _w[mode];
					for (int x = 0; x < _w[mode]; ++x) {
						int value = vc.get(voxel_counter++);
						_pixels[mode][pixel_counter++] = _vct._colors[value] & 0xFFFFFF| _alpha;
					}
				}
			}
			return _bimg[mode];
		} else {
			clear(mode);
		}
		return _bimg[mode];
	}
	
	/**
	 * Fills the full-resolution `_pixels[mode]` with table colors and keeps their own alpha. It
	 * then paints each segmentation image over `_bimg[mode]` and scales the result, with
	 * nearest-neighbor sampling, into `bimg_alpha` after zeroing that image. `custom_colors` null
	 * means the renderer's own table. The target must be backed by a `DataBufferInt`, or the cast
	 * fails.
	 */
	public final void render_scaled_alpha_bg_image(BufferedImage bimg_alpha, int mode, int idx, LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors) {
		int[] color_table = custom_colors != null ? custom_colors._colors : _vct._colors;
		// The shared slice buffers are overwritten here, so the next render_image must rebuild.
		_update_needed = true;
		
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		int pixelcounter = 0;
		if (mode == 0) {
			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; ++y) {
				for (int x = 0; x < x_size; ++x) {
					int value = vc.get(x, y, idx);
					_pixels[mode][pixelcounter++] = color_table[value];
				}
			}
		} else if (mode == 1) {
			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; ++z) {
				for (int y = 0; y < y_size; ++y) {
					int value = vc.get(idx, y, z);
					_pixels[mode][pixelcounter++] = color_table[value];
				}
			}
		} else {
			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; ++z) {
				for (int x = 0; x < x_size; ++x) {
					int value = vc.get(x, idx, z);
					_pixels[mode][pixelcounter++] = color_table[value];
				}
			}
		}

		// Each segmentation image is stretched to the slice buffer's size, in list order, so later
		// renderers cover earlier ones.
		if (seg_renders != null && seg_renders.size() != 0) {
			Graphics2D g2 = (Graphics2D)_bimg[mode].getGraphics();
			Iterator<SegRenderer2d> seg_it = seg_renders.iterator();
			while (seg_it.hasNext()) {
				SegRenderer2d sr = seg_it.next();
				Image seg_img = sr.render_image(mode, idx);
				g2.drawImage(seg_img, 0, 0, _bimg[mode].getWidth(), _bimg[mode].getHeight(), null);
			}
			g2.dispose();
		}
		
		int[]  bimg_alpha_pixels = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < bimg_alpha_pixels.length; ++i) {
			bimg_alpha_pixels[i] = 0;
		}
		Graphics2D g2 = (Graphics2D)bimg_alpha.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.drawImage(_bimg[mode], 0, 0, bimg_alpha.getWidth(), bimg_alpha.getHeight(), null);
		g2.dispose();
	}
	
	/**
	 * Works like `render_scaled_alpha_bg_image`, but each pixel comes from `_color_table_map` by
	 * voxel position and no overlays are drawn. That map starts null, so `set_color_table_map`
	 * must have been called first.
	 */
	public final void render_scaled_alpha_bg_image_from_tf_set(BufferedImage bimg_alpha, int mode, int idx) {
		// The shared slice buffers are overwritten here, so the next render_image must rebuild.
		_update_needed = true;
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		int pixelcounter = 0;
		if (mode == 0) {
			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; ++y) {
				for (int x = 0; x < x_size; ++x) {
					_pixels[mode][pixelcounter++] = _color_table_map.color_at(x, y, idx);
				}
			}
		} else if (mode == 1) {
			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; ++z) {
				for (int y = 0; y < y_size; ++y) {
					_pixels[mode][pixelcounter++] = _color_table_map.color_at(idx, y, z);
				}
			}
		} else {
			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; ++z) {
				for (int x = 0; x < x_size; ++x) {
					_pixels[mode][pixelcounter++] = _color_table_map.color_at(x, idx, z);
				}
			}
		}
		int[] bimg_alpha_pixels = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < bimg_alpha_pixels.length; ++i) {
			bimg_alpha_pixels[i] = 0;
		}
		Graphics2D g2 = (Graphics2D)bimg_alpha.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.drawImage(_bimg[mode], 0, 0, bimg_alpha.getWidth(), bimg_alpha.getHeight(), null);
		g2.dispose();
	}
	
	/**
	 * Writes table colors straight into the int buffer of `bimg_alpha` with no scaling. The target
	 * must therefore hold at least as many pixels as the slice, as x by y, y by z or x by z. The
	 * shared slice buffers are left alone, so `_update_needed` is not touched. Overlays are
	 * stretched onto the target's full size.
	 */
	public final void render_alpha_bg_image(BufferedImage bimg_alpha, int mode, int idx, LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors) {
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		int[] color_table = custom_colors != null ? custom_colors._colors : _vct._colors;
		int pixelcounter = 0;
		int[] pixels = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();

		if (mode == 0) {
			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; ++y) {
				for (int x = 0; x < x_size; ++x) {
					int value = vc.get(x, y, idx);
					pixels[pixelcounter++] = color_table[value];
				}
			}
		} else if (mode == 1) {
			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; ++z) {
				for (int y = 0; y < y_size; ++y) {
					int value = vc.get(idx, y, z);
					pixels[pixelcounter++] = color_table[value];
				}
			}
		} else {
			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; ++z) {
				for (int x = 0; x < x_size; ++x) {
					int value = vc.get(x, idx, z);
					pixels[pixelcounter++] = color_table[value];
				}
			}
		}

		if (seg_renders != null && seg_renders.size() != 0) {
			Graphics2D g2 = (Graphics2D)bimg_alpha.getGraphics();
			Iterator<SegRenderer2d> seg_it = seg_renders.iterator();
			while (seg_it.hasNext()) {
				SegRenderer2d sr = seg_it.next();
				Image seg_img = sr.render_image(mode, idx);
				g2.drawImage(seg_img, 0, 0, bimg_alpha.getWidth(), bimg_alpha.getHeight(), null);
			}
			g2.dispose();
		}	
	}
	
	/**
	 * Direct, unscaled counterpart of `render_scaled_alpha_bg_image_from_tf_set`. Its buffer size
	 * and null-map preconditions match those of `render_alpha_bg_image` and `set_color_table_map`.
	 */
	public final void render_alpha_bg_image_from_tf_set(BufferedImage bimg_alpha, int mode, int idx) {
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		int pixelcounter = 0;
		int[] pixels = ((DataBufferInt)bimg_alpha.getRaster().getDataBuffer()).getData();
		if (mode == 0) {
			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; ++y) {
				for (int x = 0; x < x_size; ++x) {
					pixels[pixelcounter++] = _color_table_map.color_at(x, y, idx);
				}
			}
		} else if (mode == 1) {
			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; ++z) {
				for (int y = 0; y < y_size; ++y) {
					pixels[pixelcounter++] = _color_table_map.color_at(idx, y, z);
				}
			}
		} else {
			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; ++z) {
				for (int x = 0; x < x_size; ++x) {
					pixels[pixelcounter++] = _color_table_map.color_at(x, idx, z);
				}
			}
		}
	}
	
	
	/**
	 * Installs a position-based color source and sets `_use_tf_hack`. `build_vct` and
	 * `update_roi_func` both reset that flag to false.
	 */
	public void set_color_table_map(SegmentColorTableMap color_table_map) {
		_color_table_map = color_table_map;
		_use_tf_hack = true;
		setChanged();
		notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
	}
	
	/**
	 * Discards the current table and any window applied to it. It also clears `_use_tf_hack` and
	 * requests a redraw.
	 */
	private void build_vct() {
		_vct = new VoxelColorTable(MasterControl.get_is().get_voxel_value_range());
		_use_tf_hack = false;
		setChanged();
		notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
	}
	
	@Override public int get_depth() { return 0; }
	@Override public boolean contains_data() { return true; }
	
	/*-------------------------------------------------------------------------
	 * Coms stuff
	 */
	@Override public final void update(YObservable o, Message m) {
		// The superclass handles its own messages first; the branches below only add to that.
		super.update(o, m);
		if (m._type == ImageStack.M_FILTER3D_STEP ||
			m._type == ImageStack.M_FILTER3D_END ||
			m._type == ImageStack.M_RESIZE_STEP || 
			m._type == ImageStack.M_VC_CHANGED) {

			// ImageStack has made a change to the 3d image data, but
			// not replaced the whole dataset, so no dim changes occur.
			_update_needed = true;
			setChanged();
			notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
		} else if (m._type == ImageStack.M_LOADING_NEW_IMAGE) {
			// The message payload is the slice index of the image just loaded.
			Integer idx = (Integer)m._obj;
			update_data_on_image_load(idx);
			setChanged();
			notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
		} else if (m._type == VoxelCubeHistogram.M_VCH_UPDATE) {
			// A histogram update resets the window to the image stack's grey window.
			init_roi_func();
		}
		
	}
	
	/**
	 * Keeps the views current while slices arrive. It re-renders the axial view if it shows the
	 * loaded slice and writes that slice's row into the visible sagittal and coronal buffers. In
	 * any other orientation, `_update_needed` stays true and the next `render_image` does a full
	 * rebuild.
	 */
	private void update_data_on_image_load(int idx) {
		int iop0 = MasterControl.get_is().get_iop_map()[0];
				
		RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
		_update_needed = true;
		
		// only axially loaded slices are patched into the other views incrementally
		if (iop0 == 0) {
			if (idx == _lastidx[0]) {
				render_image(0, idx);
			}
			int x_size = vc.get_dim_x();
			int y_size = vc.get_dim_y();
			
			// Output row `idx` corresponds to plane z = `idx`. For example, with `_w[1]` = 256 and
			// `idx` = 5, the writes start at offset 1280.
			int pixelcounter = idx * _w[1];
			int sag_x = _lastidx[1] + _displacement;
			if (sag_x >= 0 && sag_x < x_size) {
				for (int y = 0; y < y_size; ++y) {
					int value = vc.get(sag_x, y, idx);
					_pixels[1][pixelcounter++] = _vct._colors[value] & 0xFFFFFF | _alpha;
				}
			}
					
			pixelcounter = idx * _w[2];
			int cor_y = _lastidx[2] + _displacement;
			if (cor_y >= 0 && cor_y < y_size) {
				for (int x = 0; x < x_size; ++x) {
					int value = vc.get(x, cor_y, idx);
					_pixels[2][pixelcounter++] = _vct._colors[value] & 0xFFFFFF | _alpha;
				}
			}
			
			// Cleared only after the patching, so later `render_image` calls with unchanged
			// indices keep the patched buffers instead of rebuilding.
			_update_needed = false;
		}
	}

	@Override public final String get_name() { return _name; }

	/**
	 * Option names are matched by reference, whichever object owns the change. Center, width and
	 * color mode all go through the same window recomputation.
	 */
	@Override public final void settings_changed(Object obj, String opt_name, Object opt) { 
		if (opt_name == OPT_W_CENTER || opt_name == OPT_W_WIDTH) {
			update_roi_func();
		} else if (opt_name == OPT_COLOR_MODE) {
			update_roi_func();
		} else if (opt_name == OPT_VISIBLE) {
			_update_needed = true;
			// Hiding clears all three buffers at once. Showing again only marks them stale, so
			// they refill on the next `render_image`.
			if (!((Boolean)opt).booleanValue()) {
				for (int m = 0; m < 3; ++m)
					clear(m);
			}
			setChanged();
			notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
		}
		
	}
}
