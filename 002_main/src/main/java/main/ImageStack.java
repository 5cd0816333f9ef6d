package main;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import loader.VolumeDataLoader;
import main.tools.ToolSegGen;
import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.dicom.DiFile;
import misc.geomarker.GeoMarker;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.messages.Message;
import misc.messages.YObservable;
import threads.YThread;

/**
 * The volume model: the voxel cube with its DICOM meta data, the segments (among them the
 * temporary segment of the segmentation tool), the seeds, the histogram and the state. Every
 * change is broadcast as a message.
 * <p>
 * States: 0 empty (or error), 1 loading, 2 ready, 3 converting/resizing, 4 volume operation,
 * 5 segmenting.
 */
public final class ImageStack extends YObservable
{
	public static final int M_INITIALIZED = Message.register_message("IS INITIALIZED");
	public static final int M_CLEAR = Message.register_message("IS CLEAR");
	public static final int M_LOADING_START = Message.register_message("IS LOADING START");
	public static final int M_LOADING_FIRST_IMAGE = Message.register_message("IS LOADING FIRST IMAGE");
	public static final int M_LOADING_NEW_IMAGE = Message.register_message("IS LOADING NEW IMAGE");
	public static final int M_LOADING_END = Message.register_message("IS LOADING END");
	public static final int M_VC_SET = Message.register_message("IS VC SET");
	public static final int M_VC_CHANGED = Message.register_message("IS VC CHANGED");
	public static final int M_VC_SPACING_CHANGED = Message.register_message("IS VC SPACING CHANGED");
	public static final int M_RESIZE_START = Message.register_message("IS RESIZE START");
	public static final int M_RESIZE_STEP = Message.register_message("IS RESIZE STEP");
	public static final int M_RESIZE_END = Message.register_message("IS RESIZE END");
	public static final int M_FILTER3D_START = Message.register_message("IS FILTER3D START");
	public static final int M_FILTER3D_STEP = Message.register_message("IS FILTER3D STEP");
	public static final int M_FILTER3D_END = Message.register_message("IS FILTER3D END");
	public static final int M_SEG_START = Message.register_message("IS SEG START");
	public static final int M_SEG_END = Message.register_message("IS SEG END");
	public static final int M_NEW_SEGMENT = Message.register_message("IS NEW SEGMENT");
	public static final int M_DEL_SEGMENT = Message.register_message("IS DEL SEGMENT");
	public static final int M_SELECTXYZ = Message.register_message("IS SELECTXYZ");
	/** A geometric marker was added; the message object is the GeoMarker. */
	public static final int M_MARKER_ADDED = Message.register_message("IS MARKER ADDED");
	/** A geometric marker was removed; the message object is the GeoMarker. */
	public static final int M_MARKER_REMOVED = Message.register_message("IS MARKER REMOVED");

	/**
	 * Colour of the temporary segment of the segmentation tool.
	 */
	private static final int TMP_SEG_COLOR = 0xff0000;

	/**
	 * Meta data of the loaded volume, written by the loaders. The instance stays the same for the
	 * whole program, since loaders keep a reference to it.
	 */
	public static final class DICOMInfo
	{
		public int _slope, _intercept, _max_voxel_value, _w_center, _w_width;
		public String _sop_media_class;
		public boolean _pixel_representation_signed, _is_regular;
		public final Vector3d _iop0 = new Vector3d(), _iop1 = new Vector3d(), _iop2 = new Vector3d();
		public final Point3d _ipp = new Point3d();
		public final double[] _pixel_spacing = new double[3];
		public final int[] _iop_map = new int[3], _iop_inc = new int[3], _iop_start = new int[3];

		DICOMInfo()
		{
			reset();
		}

		void reset()
		{
			_slope = 1;
			_intercept = 0;
			_max_voxel_value = 4096;
			_w_center = 2048;
			_w_width = 4096;
			_sop_media_class = "(not given)";
			_pixel_representation_signed = false;
			_is_regular = true;
			_iop0.set(1, 0, 0);
			_iop1.set(0, 1, 0);
			_iop2.set(0, 0, 1);
			_ipp.set(0, 0, 0);
			for (int i = 0; i < 3; i++) {
				_pixel_spacing[i] = 1.0;
				_iop_map[i] = i;
				_iop_inc[i] = 1;
				_iop_start[i] = 0;
			}
		}
	}

	/**
	 * Payload of M_VC_SET.
	 */
	public static final class MessageDimChangedInfo
	{
		public int _dim_x_old, _dim_y_old, _dim_z_old, _dim_x_new, _dim_y_new, _dim_z_new;
	}

	private volatile int _state = 0;
	private RegularGrid3i _vc;
	private final DICOMInfo _di_info = new DICOMInfo();
	private DiFile[] _di_files = new DiFile[0];
	private String _dir_name = null;
	private final VoxelCubeHistogram _vch;

	private final Map<String, Segment> _seg_map = new LinkedHashMap<String, Segment>();
	private final LinkedList<Voxel> _seeds = new LinkedList<Voxel>();
	private final LinkedList<GeoMarker> _markers = new LinkedList<GeoMarker>();
	private final AxisAlignedBoundingBox _bb = new AxisAlignedBoundingBox();

	public ImageStack()
	{
		_vc = create_voxel_cube_instance(1, 1, 1);
		_vch = new VoxelCubeHistogram(this);
		// the generators of the segmentation tool keep this segment for the whole program
		create_segment(ToolSegGen.TMP_SEG_NAME, TMP_SEG_COLOR);
	}

	// === MESSAGES ===========================================================================

	public void send_message(Message m)
	{
		setChanged();
		notifyObservers(m);
	}

	public void send_message(int type, Object obj)
	{
		send_message(new Message(type, obj));
	}

	// === STATE ==============================================================================

	public int get_state()
	{
		return _state;
	}

	public void set_state(int state)
	{
		_state = state;
	}

	// === LOADING ============================================================================

	/**
	 * Loads the volume in a worker thread; the loader reports its progress through the thread.
	 */
	public void load(final VolumeDataLoader vdl)
	{
		YThread t = new YThread(true, true) {
			@Override
			public void my_run()
			{
				vdl.set_monitor(this);
				vdl.load();
			}
		};
		t.set_progress_label("loading ...");
		t.start();
	}

	/**
	 * Drops the volume, its segments, seeds and markers; the temporary segment stays, emptied.
	 * The DICOM info is reset in place.
	 */
	public void clear()
	{
		for (Segment seg : get_segment_list()) {
			if (seg.get_name().equals(ToolSegGen.TMP_SEG_NAME))
				seg.get_bc().clear();
			else
				delete_segment(seg);
		}
		_seeds.clear();
		for (GeoMarker gm : get_markers())
			remove_marker(gm);
		_di_info.reset();
		_di_files = new DiFile[0];
		_state = 0;
		send_message(M_CLEAR, null);
	}

	/**
	 * Sets a new voxel cube. Segments of other dimensions get an empty bit cube of the new size;
	 * the temporary segment is created if there is none.
	 */
	public void set_grid(final RegularGrid3i vc)
	{
		// The views draw on the event dispatch thread, so the grid and the segments' bit cubes
		// are swapped there too: no view then draws a segment of the old size in the new grid.
		if (!EventQueue.isDispatchThread()) {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run()
					{
						set_grid(vc);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			return;
		}

		MessageDimChangedInfo info = new MessageDimChangedInfo();
		info._dim_x_old = _vc.get_dim_x();
		info._dim_y_old = _vc.get_dim_y();
		info._dim_z_old = _vc.get_dim_z();
		_vc = vc;
		info._dim_x_new = vc.get_dim_x();
		info._dim_y_new = vc.get_dim_y();
		info._dim_z_new = vc.get_dim_z();

		for (Segment seg : get_segment_list()) {
			BitCube bc = seg.get_bc();
			if (bc.get_dim_x() != info._dim_x_new || bc.get_dim_y() != info._dim_y_new
					|| bc.get_dim_z() != info._dim_z_new)
				seg.set_bc(new BitCube(info._dim_x_new, info._dim_y_new, info._dim_z_new));
		}
		_bb.set_box(0, 0, 0, info._dim_x_new - 1, info._dim_y_new - 1, info._dim_z_new - 1);
		send_message(M_VC_SET, info);

		if (get_segment(ToolSegGen.TMP_SEG_NAME) == null)
			create_segment(ToolSegGen.TMP_SEG_NAME, TMP_SEG_COLOR);
	}

	public static RegularGrid3i create_voxel_cube_instance(int dim_x, int dim_y, int dim_z)
	{
		return new VoxelCube(dim_x, dim_y, dim_z);
	}

	public void set_di_files(DiFile[] di_files)
	{
		_di_files = di_files;
	}

	public DiFile get_dicom_file(int i)
	{
		return _di_files[i];
	}

	public int get_dicom_file_number()
	{
		return _di_files.length;
	}

	public void set_dir_name(String dir_name)
	{
		_dir_name = dir_name;
	}

	public String get_dir_name()
	{
		return _dir_name;
	}

	public DICOMInfo get_dicom_info()
	{
		return _di_info;
	}

	// === VOLUME DATA ========================================================================

	public RegularGrid3i get_voxel_cube()
	{
		return _vc;
	}

	public int get_dim_x()
	{
		return _vc.get_dim_x();
	}

	public int get_dim_y()
	{
		return _vc.get_dim_y();
	}

	public int get_dim_z()
	{
		return _vc.get_dim_z();
	}

	public double get_spacing_x()
	{
		return _di_info._pixel_spacing[0];
	}

	public double get_spacing_y()
	{
		return _di_info._pixel_spacing[1];
	}

	public double get_spacing_z()
	{
		return _di_info._pixel_spacing[2];
	}

	public double get_min_spacing()
	{
		return Math.min(get_spacing_x(), Math.min(get_spacing_y(), get_spacing_z()));
	}

	/**
	 * Voxel values lie in [0, get_voxel_value_range()).
	 */
	public int get_voxel_value_range()
	{
		return _di_info._max_voxel_value;
	}

	public VoxelCubeHistogram get_vch()
	{
		return _vch;
	}

	/**
	 * Resamples the volume and its segments (nearest neighbour) to the given fractions of their
	 * size, in a worker thread. The spacing grows so that the world extent stays the same.
	 */
	public void resize(final double fx, final double fy, final double fz)
	{
		YThread t = new YThread(true, false) {
			@Override
			public void my_run()
			{
				RegularGrid3i old_vc = _vc;
				int nx = Math.max(1, (int) Math.round(old_vc.get_dim_x() * fx));
				int ny = Math.max(1, (int) Math.round(old_vc.get_dim_y() * fy));
				int nz = Math.max(1, (int) Math.round(old_vc.get_dim_z() * fz));

				set_state(3);
				send_message(M_RESIZE_START, null);
				set_progress_attributes("resizing ...", 0, nz, 0);

				double sx = (double) old_vc.get_dim_x() / nx;
				double sy = (double) old_vc.get_dim_y() / ny;
				double sz = (double) old_vc.get_dim_z() / nz;

				LinkedList<Segment> segs = get_segment_list();
				BitCube[] new_bcs = new BitCube[segs.size()];
				for (int i = 0; i < new_bcs.length; i++)
					new_bcs[i] = new BitCube(nx, ny, nz);

				RegularGrid3i vc = create_voxel_cube_instance(nx, ny, nz);
				for (int z = 0; z < nz; z++) {
					int oz = (int) (z * sz);
					for (int y = 0; y < ny; y++) {
						int oy = (int) (y * sy);
						for (int x = 0; x < nx; x++) {
							int ox = (int) (x * sx);
							vc.set(x, y, z, old_vc.get(ox, oy, oz));
							for (int i = 0; i < new_bcs.length; i++) {
								if (segs.get(i).get_bc().getXYZ(ox, oy, oz))
									new_bcs[i].setXYZ(x, y, z, true);
							}
						}
					}
					set_progress_val(z + 1);
					send_message(M_RESIZE_STEP, null);
				}

				_di_info._pixel_spacing[0] *= sx;
				_di_info._pixel_spacing[1] *= sy;
				_di_info._pixel_spacing[2] *= sz;
				vc.set_spacing(get_spacing_x(), get_spacing_y(), get_spacing_z());

				set_grid(vc);
				for (int i = 0; i < new_bcs.length; i++)
					segs.get(i).set_bc(new_bcs[i]);
				send_message(M_VC_SPACING_CHANGED, null);

				set_state(2);
				send_message(M_RESIZE_END, null);
			}
		};
		t.start();
	}

	// === VALUE MAPPING ======================================================================

	/**
	 * Signed data is stored lifted by half the value range plus one; this is that lift.
	 */
	private int get_signed_correction()
	{
		return _di_info._pixel_representation_signed ? _di_info._max_voxel_value / 2 + 1 : 0;
	}

	/**
	 * The stored pixel value of a voxel cube value.
	 */
	public int get_raw_value(int vc_value)
	{
		return vc_value - get_signed_correction();
	}

	/**
	 * The voxel cube value of a stored pixel value (inverse of get_raw_value).
	 */
	public int get_voxel_value(int raw_value)
	{
		return raw_value + get_signed_correction();
	}

	/**
	 * The rescaled (e.g. Hounsfield) value of a voxel cube value: raw * slope + intercept.
	 */
	public int get_scaled_value(int vc_value)
	{
		return get_raw_value(vc_value) * _di_info._slope + _di_info._intercept;
	}

	/**
	 * The stored pixel value of a rescaled value (inverse of the DICOM rescale).
	 */
	public int calc_undo_dicom_rescale(int scaled_value)
	{
		return (scaled_value - _di_info._intercept) / _di_info._slope;
	}

	public int get_slope()
	{
		return _di_info._slope;
	}

	public int get_intercept()
	{
		return _di_info._intercept;
	}

	public int get_grey_window_center()
	{
		return _di_info._w_center;
	}

	public int get_grey_window_width()
	{
		return _di_info._w_width;
	}

	// === GEOMETRY ===========================================================================

	public boolean is_regular()
	{
		return _di_info._is_regular;
	}

	public Vector3d get_iop0()
	{
		return _di_info._iop0;
	}

	public Vector3d get_iop1()
	{
		return _di_info._iop1;
	}

	public Vector3d get_iop2()
	{
		return _di_info._iop2;
	}

	public Point3d get_ipp()
	{
		return _di_info._ipp;
	}

	public int[] get_iop_map()
	{
		return _di_info._iop_map;
	}

	public AxisAlignedBoundingBox get_bb()
	{
		return _bb;
	}

	// === SEGMENTS ===========================================================================

	/**
	 * Creates and registers an empty segment of the volume's size; rgb is 0xRRGGBB.
	 */
	public Segment create_segment(String name, int rgb)
	{
		Segment seg = new Segment(name, this);
		seg.set_color(rgb);
		synchronized (_seg_map) {
			_seg_map.put(name, seg);
		}
		send_message(M_NEW_SEGMENT, seg);
		return seg;
	}

	public void delete_segment(Segment seg)
	{
		Segment removed;
		synchronized (_seg_map) {
			removed = _seg_map.remove(seg.get_name());
		}
		if (removed != null)
			send_message(M_DEL_SEGMENT, removed);
	}

	/**
	 * Called by Segment.set_name, so the map stays keyed by the current names.
	 */
	void rename_segment(Segment seg, String old_name)
	{
		synchronized (_seg_map) {
			if (_seg_map.get(old_name) == seg) {
				_seg_map.remove(old_name);
				_seg_map.put(seg.get_name(), seg);
			}
		}
	}

	public Segment get_segment(String name)
	{
		synchronized (_seg_map) {
			return _seg_map.get(name);
		}
	}

	/**
	 * The segments by name, the temporary one included.
	 */
	public Map<String, Segment> get_seg_map()
	{
		synchronized (_seg_map) {
			return new HashMap<String, Segment>(_seg_map);
		}
	}

	public LinkedList<Segment> get_segment_list()
	{
		synchronized (_seg_map) {
			return new LinkedList<Segment>(_seg_map.values());
		}
	}

	/**
	 * The number of segments, the temporary one included.
	 */
	public int get_segment_number()
	{
		synchronized (_seg_map) {
			return _seg_map.size();
		}
	}

	// === SEEDS ==============================================================================

	public LinkedList<Voxel> get_seeds()
	{
		return _seeds;
	}

	/**
	 * Makes v the only seed.
	 */
	public void set_seed(Voxel v)
	{
		_seeds.clear();
		_seeds.add(new Voxel(v));
		send_message(M_SELECTXYZ, v);
	}

	/**
	 * Adds v as a seed, or removes it if it is one already.
	 */
	public void add_or_remove_seed(Voxel v)
	{
		if (!_seeds.remove(v))
			_seeds.add(new Voxel(v));
		send_message(M_SELECTXYZ, v);
	}

	// === MARKERS ============================================================================

	/**
	 * Adds a geometric marker (in grid coordinates) to the volume.
	 */
	public void add_marker(GeoMarker gm)
	{
		synchronized (_markers) {
			_markers.add(gm);
		}
		send_message(M_MARKER_ADDED, gm);
	}

	public void remove_marker(GeoMarker gm)
	{
		boolean removed;
		synchronized (_markers) {
			removed = _markers.remove(gm);
		}
		if (removed)
			send_message(M_MARKER_REMOVED, gm);
	}

	/**
	 * The markers in the order they were added (a copy).
	 */
	public LinkedList<GeoMarker> get_markers()
	{
		synchronized (_markers) {
			return new LinkedList<GeoMarker>(_markers);
		}
	}
}
