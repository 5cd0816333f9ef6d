package loader;

import java.io.File;
import java.io.IOException;

import main.ImageStack;
import main.YDialogs;
import main.YaDiV;

import misc.StopWatch;
import misc.dicom.DiFile;
import misc.grid.RegularGrid3i;

import threads.RSThread;

/**
 * Template for loaders. load() calls prepare_load, then prepare_layer and load_layer for each
 * output layer, then end_load.
 */
public abstract class VolumeDataLoader
{

	protected String _base_dir_name;

	protected ImageStack _is;
	protected DiFile[] _dicom_files;
	protected int _dim_x;
	protected int _dim_y;
	protected int _dim_z;
	protected int[] _dim = new int[3];

	protected int _src_dim_x;
	protected int _src_dim_y;
	protected int _src_dim_z;
	protected int[] _src_dim = new int[3];

	protected int _xy_img_size;
	protected int _src_xy_img_size;

	protected int _downscale_x = 1;
	protected int _downscale_y = 1;
	protected int _downscale_z = 1;
	int[] _downscale = new int[3];

	protected boolean _flip_x = false;
	protected boolean _flip_y = false;
	protected boolean _interpolate;

	protected RSThread _rst;

	protected ImageStack.DICOMInfo _di_info;

	protected RegularGrid3i _vc;

	// the load info this loader was created with
	protected VolumeLoadInfo _qi = null;

	protected boolean _error = false;


	public VolumeDataLoader(ImageStack is, String base_dir)
	{
		_is = is;
		if(base_dir == null)
		{
			// Reports the error before _error is set. load() later returns at once, with _di_info
			// left null.
			fatal_loading_error("Not path specified");
			loading_aborted();
			return;
		}
		File f = new File(base_dir);
		if (!f.exists())
		{
			fatal_loading_error("Path \""+ base_dir +"\" not found");
			loading_aborted();
			return;
		}
		_base_dir_name = base_dir;
		_is.set_dir_name(_base_dir_name);
		_interpolate = false;
		_di_info = _is.get_dicom_info();

	}

	public VolumeDataLoader(ImageStack is, VolumeLoadInfo qi)
	{
		// If the base constructor failed, the settings below are still copied.
		this(is, qi.get_base_dir());

		_qi = qi;
		set_downscale_x(qi.get_downscale_x());
		set_downscale_y(qi.get_downscale_y());
		set_downscale_z(qi.get_downscale_z());
		set_interpolate(qi.get_interpolate());

	}

	/** Returns the downscale value in x.                         */
	public int get_downscale_x()
	{
		return _downscale_x;
	}

	/** Sets the downscale value for x. Will become active in next <code>load</code>.                         */
	public void set_downscale_x(int downscale_x)
	{
		_downscale_x = downscale_x;
	}

	/** Returns the downscale value in y.                         */
	public int get_downscale_y()
	{
		return _downscale_y;
	}

	/** Sets the downscale value for y. Will become active in next <code>load</code>.                         */
	public void set_downscale_y(int downscale_y)
	{
		_downscale_y = downscale_y;
	}

	/** Returns the downscale value in z.                         */
	public int get_downscale_z()
	{
		return _downscale_z;
	}

	/** Sets the downscale value for z. Will become active in next <code>load</code>.                         */
	public void set_downscale_z(int downscale_z)
	{
		_downscale_z = downscale_z;
	}

	/** If <code>true</code>, voxel values are interpolated. */
	public boolean get_interpolate()
	{
		return _interpolate;
	}

	/** If <code>interpolate</code> is <code>true</code>, voxel values are interpolated. */
	public void set_interpolate(boolean interpolate)
	{
		_interpolate = interpolate;
	}


	//////////////////////////////////////////////////////////////////////////////
	//////////      methods that have to be implemented by derived loader   //////////
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * This method is called at the beginning of <code>load</code> to all loaders.
	 * Place all code for initialization in this method.
	 * An implementing method must set the variables
	 * <ul>
	 * <li><code> _src_dim_x </code></li>
	 * <li><code> _src_dim_y </code></li>
	 * <li><code> _src_dim_z </code></li>
	 * </ul>
	 *
	 * @return the load info, or <code>null</code> to abort loading
	 */
	public abstract VolumeLoadInfo prepare_load() throws IOException;
	/**
	 * This method is called at the end load so the loader may do some termination activities
	 * (if nothing has to be done do nothing).
	 */
	public abstract void end_load();

	/**
	 * Loads a 2D layer from the source.
	 * Either downscaling or loading strategies may be handled by the loader.
	 *
	 * @param voxel_layer The loaded 2D layer is placed in this buffer.
	 * @return <code>true</code> if everything was ok, <code>false</code> otherwise.
	 */
	public abstract boolean load_next_source_layer(int[] voxel_layer) throws IOException;

	/**
	 * Permits the loader to skip a source layer.
	 * This method is called for source layers that are skipped
	 * because of downscaling in z.
	 */
	public abstract void skip_next_source_layer() throws IOException;

	/**
	 * Permits the loader to prepare a layer, if necessary.
	 * This method is called before <code>load_next_source_layer()</code> is
	 * for the first time invoked for the particular layer.
	 */
	public abstract void prepare_layer(int layer_idx);

	//////////////////////////////////////////////////////////////////////////////
	//////////      the general large-data-volume load() method     //////////
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Loads the layer to the specified position in the voxel cube.
	 *
	 *
	 * @param idx Layer index (used for addressing within the voxel cube).
	 * @return <code>true</code> if the layer was successfully loaded, <code>false</code>
	 * otherwise
	 */
	public final boolean load_layer(int idx)
	{
		int[] pos = new int[3];
		// Calculate the starting position depending on the orientation
		final int map_x = _di_info._iop_map[0];
		final int map_y = _di_info._iop_map[1];
		final int map_z = _di_info._iop_map[2];
		final int inc_x = _di_info._iop_inc[0];
		final int inc_y = _di_info._iop_inc[1];
		final int inc_z = _di_info._iop_inc[2];
		final int start_x = _di_info._iop_start[0];
		final int start_y = _di_info._iop_start[1];
		final int start_z = _di_info._iop_start[2];

		// The slice axis stays fixed for the whole layer. _iop_map sends source axes to grid axes,
		// and _iop_inc and _iop_start (indexed by source axis) let an axis run backwards.
		pos[map_z] = start_z + idx * inc_z;

		if (_interpolate)
		{
			// Box filter: each output voxel averages a downscale_x × downscale_y × downscale_z
			// block, for example 8 source values for 2,2,2.
			int filter_size = _downscale_x*_downscale_y*_downscale_z;

			// load layers to filter in two dimensions
			int[][] layers = new int[_downscale_z][_src_dim_x * _src_dim_y];
			for (int i = 0; i < _downscale_z; i++)
			{
				try
				{
					if (!load_next_source_layer(layers[i]))
					{
						return false;
					}
				} catch (IOException e)
				{
					// The error is only printed, and the partly filled buffer is used.
					e.printStackTrace();
				}
			}

			// filter
			for (int y = 0; y < _dim_y; y++)
			{
				pos[map_y] = start_y + y*inc_y;

				for (int x = 0; x < _dim_x; x++)
				{
					// filtered output value
					int value = 0;
					for (int iz = 0; iz < _downscale_z; iz++)
					{
						for (int iy = 0; iy < _downscale_y; iy++)
						{
							// Start of block row y*downscale_y+iy in the source layer, at column
							// x*downscale_x.
							int pixel_pos = ((y * _downscale_y + iy) * _src_dim_x) + x * _downscale_x;
							for (int ix = 0; ix < _downscale_x; ix++)
							{
								value += layers[iz][pixel_pos++];
							}
						}
					}
					_vc.set(pos[0], pos[1], pos[2], (int)(value / filter_size + 0.5));
				}
			}
		}
		else
		{
			// load one layer
			int[] layer = new int[_src_dim_x * _src_dim_y];
			try
			{
				if (!load_next_source_layer(layer))
				{
					return false;
				}
			} catch (IOException e)
			{
				fatal_loading_error("Error while reading the data.", "load_layer failed", e);
				return false;
			}

			// load one voxel at a time
			int src_y = 0;
			// Takes the first sample of each downscale block. No averaging is done in this branch.
			for (int y = 0; src_y <= _src_dim_y - _downscale_y; src_y += _downscale_y, y++)
			{
				pos[map_y] = start_y + y*inc_y;
				int pixel_counter = src_y * _src_dim_x;
				// Resets x for each row, because pos[map_x] accumulates inside the loop.
				pos[map_x] = start_x;

				for (int src_x = 0; src_x <= _src_dim_x - _downscale_x; src_x += _downscale_x)
				{
					_vc.set(pos[0], pos[1], pos[2], layer[pixel_counter]);
					pos[map_x] += inc_x;
					pixel_counter += _downscale_x;
				}
			}

			// skip over incompletely downscaled layers
			for (int i = 0; i < _downscale_z - 1; i++)
			{
				try
				{
					skip_next_source_layer();
				} catch (IOException e)
				{
					fatal_loading_error("Error while reading the data.", "load_layer failed", e);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Actually does the larger loading work.  Does not load the individual layers, however.
	 */
	public final void load()
	{
		if(_error)
		{
			return;
		}
		StopWatch sw = new StopWatch(true);
		VolumeLoadInfo qi = null;

		// The orientation is reset to the identity before prepare_load, which may then set a
		// different one.
		_is.clear();

		// initialize iop to the default orientation
		for (int i = 0; i < 3; i++)
		{
			_di_info._iop_map[i] = i;
			_di_info._iop_inc[i] = 1;
			_di_info._iop_start[i] = 0;
		}

		try
		{
			// do implementation specific preparations
			qi = prepare_load();
			if (qi == null)
			{
				loading_aborted();
				return;
			}

			// each source dimension must hold at least two voxels
			if (     _src_dim_x < 2
			|| _src_dim_y < 2
			|| _src_dim_z < 2)
			{
				fatal_loading_error("Only voxel data with cube size >2 in each dimension can be loaded (no single 2D image).");
				loading_aborted();
				return;
			}
		}
		catch (IOException e)
		{
			// An IOException aborts loading.
			fatal_loading_error("Error while reading the data.", "prepare_load failed", e);
			loading_aborted();
			return;
		}

		// Forces the sampling branch of load_layer, whatever set_interpolate received.
		_interpolate = false; // interpolation is currently disabled

		_src_dim[0] = _src_dim_x;
		_src_dim[1] = _src_dim_y;
		_src_dim[2] = _src_dim_z;
		_downscale[0] = _downscale_x;
		_downscale[1] = _downscale_y;
		_downscale[2] = _downscale_z;

		for (int i = 0; i < 3; i++)
		{
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG,"_dim["+i+"] = "+_src_dim[i]+" / "+ _downscale[i]);

			// Integer division drops any remainder, so 512/3 gives 170. The result is stored under
			// the grid axis that the source axis maps to.
			_dim[_di_info._iop_map[i]] = _src_dim[i] / _downscale[i];
		}
		_dim_x = _dim[0];
		_dim_y = _dim[1];
		_dim_z = _dim[2];

		// A positive start marks a reversed source axis. It is replaced by the last index of the
		// downscaled grid axis it maps to, so the axis begins at its far end.
		if (_di_info._iop_start[0] > 0)
		{
			_di_info._iop_start[0] = _dim[_di_info._iop_map[0]] - 1;
		}
		if (_di_info._iop_start[1] > 0)
		{
			_di_info._iop_start[1] = _dim[_di_info._iop_map[1]] - 1;
		}
		if (_di_info._iop_start[2] > 0)
		{
			_di_info._iop_start[2] = _dim[_di_info._iop_map[2]] - 1;
		}

		// set up image size variables (work)
		_xy_img_size = _dim_x * _dim_y;
		_src_xy_img_size = _src_dim_x * _src_dim_y;

		// allocate DiFiles for pass-back to the image stack
		_dicom_files = new DiFile[_src_dim_z];
		_is.set_di_files(_dicom_files);

		// notify that loading starts
		_is.set_state(1);
		_is.send_message(ImageStack.M_LOADING_START, this);

		// Initialize voxel cube
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(_dim_x, _dim_y, _dim_z);
		_is.set_grid(vc);
		_vc = vc;
		// The spacing is scaled by the downscale so the world extent stays the same: 0.5 with a
		// downscale of 2 becomes 1.0.
		_di_info._pixel_spacing[_di_info._iop_map[0]] *= _downscale_x;
		_di_info._pixel_spacing[_di_info._iop_map[1]] *= _downscale_y;
		_di_info._pixel_spacing[_di_info._iop_map[2]] *= _downscale_z;
		_vc.set_origin(_di_info._ipp.x, _di_info._ipp.y, _di_info._ipp.z);
		_vc.set_spacing(_di_info._pixel_spacing[_di_info._iop_map[0]],
		_di_info._pixel_spacing[_di_info._iop_map[1]],
		_di_info._pixel_spacing[_di_info._iop_map[2]]);
		_is.send_message(ImageStack.M_VC_SPACING_CHANGED, null);


		// set the progress bar parameters
		String type_str = get_type()._name;
		// Layer count along the grid axis that source z maps to.
		int final_img_num = _dim[_di_info._iop_map[2]];

		// set up the progress monitor
		if (_rst != null)
		{
			_rst.set_progress_attributes("importing "+type_str+" ...",0,final_img_num,0);
		}

		for(int i = 0; i < final_img_num; i++)
		{
			// do whatever is needed to prepare this layer
			prepare_layer(i);
			// load the layer
			if (!load_layer(i))
			{
				// A failed layer has already ended loading with an error; end_load still releases
				// the loader's resources.
				loading_aborted();
				end_load();
				return;
			}

			// Inform user first layer has been loaded and send out another "msg"
			if (i==0)
			{
				_is.send_message(ImageStack.M_LOADING_FIRST_IMAGE, null);
			}
			_is.send_message(ImageStack.M_LOADING_NEW_IMAGE, new Integer(i));

			if (_rst != null)
			{
				if (_rst.will_stop())
				{
					// A stop request still runs end_load and sends M_LOADING_END.
					break;
				}
				_rst.inc_progress_value(1);
			}

		}

		// let the loader do its termination activities
		end_load();

		_is.set_state(2);
		// Ensure garbage collection of temporary spaces at this point, especially the buffers used during import
		System.gc(); System.gc(); System.gc();
		// send the final message
		// permit some loaders to specify a loading info
		// other than the one that brought them into being
		if (_qi != null)
		{
			// The constructor's load info takes precedence over the one from prepare_load.
			qi = _qi;
		}
		_is.send_message(ImageStack.M_LOADING_END, qi);

		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "loading time: " + sw);
	}

	/**
	 * Called in case the loading is aborted, e. g., because of an error.
	 */
	private void loading_aborted()
	{
		_error = true;

		// Ensure garbage collection of temporary spaces not yet collected at this point
		System.gc(); System.gc(); System.gc();
	}

	/**
	 * Called in case of a fatal error.
	 */
	public void fatal_loading_error(String end_user_reason, String developer_reason, Exception ex)
	{
		YDialogs.notify_user(end_user_reason);
		YaDiV.report(YaDiV.ReportType.REPORT_ERROR, developer_reason);
		// Sets state 0 and ends with a null payload. _is must already be set, since the
		// constructor calls this.
		_is.set_state(0);
		_is.send_message(ImageStack.M_LOADING_END, null);
		if(ex != null)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Called in case of a fatal error.
	 */
	public void fatal_loading_error(String end_user_reason, String developer_reason)
	{
		fatal_loading_error(end_user_reason, developer_reason, null);
	}

	/**
	 * Called in case of a fatal error.
	 */
	public void fatal_loading_error(String reason)
	{
		fatal_loading_error(reason, reason, null);
	}

	public void set_monitor(RSThread rst)
	{
		_rst = rst;
	}

	public abstract VolumeDataType get_type();
}
