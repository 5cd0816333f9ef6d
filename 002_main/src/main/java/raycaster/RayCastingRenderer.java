package raycaster;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.YaDiV;
import main.tools.ToolRayCasting;
import main.view3d.LightModel;
import main.view3d.Shader;

import misc.grid.BitCube;
import misc.grid.PaddedRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.filter.CubicFilter;
import misc.grid.filter.FilterFactory;
import misc.grid.filter.FilterOptions;
import misc.grid.filter.FilterType;
import misc.grid.filter.GridAndGradientFilter;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunction;
import misc.grid.gradients.GradientFunctionFactory;
import misc.grid.gradients.GradientFunctionType;

import raycaster.gui.RenderResultWindow;
import raycaster.gui.SegmentService;
import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;

import settings.Settings;

import threads.YThread;

/**
 * Renders the volume as the 3D view's camera sees it by casting one ray per pixel. As in the 3D
 * view, the volume fills the box [0,dim] of data space, so voxel (x,y,z) sits at its centre
 * (x+.5,y+.5,z+.5); the world transform of the settings (rotate and move times scale and move)
 * maps data space to the world, and the view transform places the camera (looking down -z,
 * horizontal field of view 45 degrees as in Java3D) in the world. The lights are the 3D view's
 * (the shader chain of the lighting settings) or, without them, one white light from the
 * lighting settings' direction, both in the coordinates of the light transform.
 * Samples are taken every 1/sampling rate voxels inside the box spanned by the voxel centres,
 * classified by the transfer functions of the segments that contain them, shaded and composited
 * front to back. Rows are shared out among the threads of the settings.
 */
public final class RayCastingRenderer {

	/** Horizontal field of view of the camera, the Java3D default. */
	private static final double FIELD_OF_VIEW = Math.PI / 4;
	/** Edge length in voxels of the smallest blocks of the empty space octree. */
	private static final int BLOCK = 4;

	private final RenderSettings _settings;
	private final RegularGrid3i _volume;
	private volatile boolean _stop_soon = false;

	// --- derived in prepare() ---
	private int _width, _height;
	private int _dx, _dy, _dz;
	private int _table_size;
	private float _step;
	private float _ray_termination;
	private Transform3D _eye_to_data;
	private Transform3D _light_transform;
	private Shader _lights;
	private Matrix3d _data_to_light;
	private Matrix3d _normal_to_light;
	private Matrix3d _data_to_eye;
	private Matrix3d _normal_to_eye;
	private boolean _use_lighting;
	private float _ambient, _diffuse, _specular, _specular_exponent;
	private final Vector3f _to_light = new Vector3f();
	private FilterType _filter_type;
	private FilterOptions _filter_options;
	private PaddedRegularGrid3i _padded_volume;
	private ThreadLocal<GradientFunction> _gradient_function;
	private float _gradient_scale;
	private boolean _gradient_weight;
	private int _bisection_steps;
	private boolean _accurate_surfaces;
	private SegmentTfMerger _merge_mode;
	private final List<Seg> _segs = new ArrayList<Seg>();
	private boolean _any_surface;
	private float _bg_r, _bg_g, _bg_b;
	private boolean _use_transparency;
	private Octree _octree;

	public RayCastingRenderer(RenderSettings settings, RegularGrid3i volume) {
		_settings = settings;
		_volume = volume;
	}

	/** Ends a running render after the rows being cast. */
	public void stop_soon() {
		_stop_soon = true;
	}

	private boolean stopped(YThread monitor) {
		return _stop_soon || (monitor != null && monitor.will_stop());
	}

	/**
	 * Renders width x height ARGB pixels, row by row from the top, into pixels. The live view is
	 * repainted while the threads work, and the monitor's progress is set; both may be null.
	 */
	public void render(final int[] pixels, RenderResultWindow live_view, final YThread monitor) {
		prepare();
		if (_dx == 0 || _dy == 0 || _dz == 0) {
			Arrays.fill(pixels, 0, _width * _height, background(0, 0, 0, 0));
			return;
		}
		final AtomicInteger next_row = new AtomicInteger(0);
		final AtomicInteger done_rows = new AtomicInteger(0);
		final Throwable[] failure = new Throwable[1];
		Thread[] threads = new Thread[Math.max(1, _settings.get_thread_count())];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread("raycaster " + i) {
				public void run() {
					try {
						Worker w = new Worker();
						int row;
						while (!stopped(monitor) && (row = next_row.getAndIncrement()) < _height) {
							w.render_row(row, pixels);
							done_rows.incrementAndGet();
						}
					} catch (Throwable t) {
						synchronized (failure) {
							if (failure[0] == null)
								failure[0] = t;
						}
						_stop_soon = true;
					}
				}
			};
			threads[i].start();
		}
		if (monitor != null)
			monitor.set_progress_attributes("offline rendering", 0, _height, 0);
		for (Thread t : threads) {
			while (t.isAlive()) {
				try {
					t.join(250);
				} catch (InterruptedException e) {
					_stop_soon = true;
				}
				if (live_view != null)
					live_view.repaint();
				if (monitor != null)
					monitor.set_progress_val(done_rows.get());
			}
		}
		if (failure[0] != null)
			throw new RuntimeException("ray casting failed", failure[0]);
	}

	// === SETUP ==============================================================================

	private void prepare() {
		_width = _settings.get_width();
		_height = _settings.get_height();
		_dx = _volume.get_dim_x();
		_dy = _volume.get_dim_y();
		_dz = _volume.get_dim_z();

		Color bg = _settings.get_background_color();
		_bg_r = bg.getRed() / 255f;
		_bg_g = bg.getGreen() / 255f;
		_bg_b = bg.getBlue() / 255f;
		_use_transparency = _settings.is_use_transparency();
		if (_dx == 0 || _dy == 0 || _dz == 0)
			return;

		int max_value = _settings.get_render_info() == null ? 0 : _settings.get_render_info().get_max_voxel_value();
		if (max_value <= 0)
			max_value = scan_max_value();
		_table_size = Math.max(1, max_value) + 1;
		_step = _settings.get_sampling_rate() > 0 ? 1f / _settings.get_sampling_rate() : 1f;
		_ray_termination = _settings.get_ray_termination();

		// camera: eye space -> data space, and the matrices for normals
		Transform3D data_to_world = _settings.get_world_transform();
		_eye_to_data = new Transform3D(data_to_world);
		_eye_to_data.invert();
		_eye_to_data.mul(_settings.get_view_transform());
		Transform3D data_to_eye = new Transform3D(_eye_to_data);
		data_to_eye.invert();
		_data_to_eye = new Matrix3d();
		data_to_eye.getRotationScale(_data_to_eye);
		_normal_to_eye = inverse_transpose(_data_to_eye);
		_light_transform = _settings.get_light_transform();
		_data_to_light = new Matrix3d();
		_light_transform.getRotationScale(_data_to_light);
		_normal_to_light = inverse_transpose(_data_to_light);

		// lighting
		LightingSettings ls = _settings.get_lighting_settings();
		if (ls == null)
			ls = new LightingSettings();
		_use_lighting = ls.get_use_lighting();
		_lights = ls.shader_chain();
		_ambient = ls.get_ambient();
		_diffuse = ls.get_diffuse();
		_specular = ls.get_specular();
		_specular_exponent = ls.get_specular_exponent();
		_to_light.set(ls.get_light_direction());
		_to_light.negate();
		if (_to_light.lengthSquared() > 0)
			_to_light.normalize();

		// filter
		_filter_type = FilterType.TRILINEAR;
		_filter_options = null;
		if (_settings.get_filter_settings() != null && _settings.get_filter_settings().get_filter_type() != null) {
			_filter_type = _settings.get_filter_settings().get_filter_type();
			if (_settings.get_filter_settings().get_filter_options() != null)
				_filter_options = _settings.get_filter_settings().get_filter_options().toFilterOptions();
		}
		if (_filter_type == FilterType.CUBIC && _filter_options == null)
			_filter_options = new CubicFilter.CubicFilterOptions(1f / 3, 1f / 3); // Mitchell

		_gradient_weight = Settings.get_bool_option(ToolRayCasting.class, ToolRayCasting.OPT_GRADIENT_WEIGHT);
		_bisection_steps = Settings.get_int_option(ToolRayCasting.class, ToolRayCasting.OPT_BISEC_STEPS);

		// segments
		SegmentSettings ss = _settings.get_segment_settings();
		_segs.clear();
		_any_surface = false;
		_merge_mode = SegmentTfMerger.SUM;
		_accurate_surfaces = false;
		boolean need_gradient = _gradient_weight;
		if (ss != null) {
			_merge_mode = ss.get_segment_tf_merge_mode();
			_accurate_surfaces = ss.get_use_accurate_surface_detection();
			for (SegmentSetting s : ss) {
				Seg seg = create_seg(s);
				if (seg == null)
					continue;
				_segs.add(seg);
				_any_surface |= seg._surface;
				need_gradient |= seg._method == RenderMethod.LSM_DEFAULT || _use_lighting || seg._surface;
			}
		}

		// gradients over a zero padded view, so filters and gradients may read past the border
		GradientFunctionType gt = ls.get_gradient_settings().get_type();
		GradientCachingMethod gc = ls.get_gradient_settings().get_caching_method();
		int pad = _filter_type.get_filter_radius() + gt.get_filter_radius();
		_padded_volume = new PaddedRegularGrid3i(_volume, Math.max(1, pad));
		GradientFunction gf = GradientFunctionFactory.create_gradient_function(_padded_volume, gt, GradientCachingMethod.ON_THE_FLY);
		gf.set_normalized(false);
		_gradient_function = need_gradient ? gc.get_cached_implementation(_padded_volume, gf) : GradientCachingMethod.ON_THE_FLY.get_cached_implementation(_padded_volume, gf);
		// a step of max_value between neighbours has gradient length max_value / 2
		_gradient_scale = 2f / Math.max(1, max_value);

		_octree = _settings.is_use_octree() ? new Octree() : null;
	}

	private int scan_max_value() {
		int max = 0;
		for (int i = 0, n = _volume.get_number_of_voxels(); i < n; i++)
			max = Math.max(max, _volume.get(i));
		return max;
	}

	private static Matrix3d inverse_transpose(Matrix3d m) {
		Matrix3d r = new Matrix3d(m);
		if (r.determinant() == 0) {
			r.setIdentity();
			return r;
		}
		r.invert();
		r.transpose();
		return r;
	}

	/** Render data of one segment setting. */
	private final class Seg {
		SegmentSetting _setting;
		boolean _all;
		BitCube _bc;
		RenderMethod _method;
		SegmentNormalMerger _merger;
		/** r,g,b,a per value; null without transfer function. */
		float[] _table;
		/** Per value the lower of the two control points around it (-1 outside) and the weight of the upper one. */
		int[] _lower;
		float[] _upper_weight;
		/** The control points sorted by intensity, with their lit sphere maps (null if none). */
		ControlPoint[] _lsm_points;
		Sphere[] _spheres;
		boolean _has_spheres;
		boolean _surface;
		PaddedRegularGrid3i _mask;
		GradientFunction _mask_gradient;
		float _contour_threshold;
	}

	private Seg create_seg(SegmentSetting s) {
		if (s.segment() == null)
			return null;
		Seg seg = new Seg();
		seg._setting = s;
		seg._all = SegmentService.ALL_VOXELS_SEGMENT.get_name().equals(s.get_name());
		if (!seg._all) {
			seg._bc = s.segment().get_bc();
			if (seg._bc.get_dim_x() != _dx || seg._bc.get_dim_y() != _dy || seg._bc.get_dim_z() != _dz) {
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Raycaster: segment '" + s.get_name() + "' does not fit the volume, skipped");
				return null;
			}
		}
		seg._merger = s.get_segment_normal_merger();
		seg._surface = !seg._all && s.is_surface_rendering();
		if (!seg._all && (seg._surface || seg._merger != SegmentNormalMerger.GLOBAL_NORMAL)) {
			seg._mask = new PaddedRegularGrid3i(seg._bc, 2);
			seg._mask_gradient = GradientFunctionFactory.create_gradient_function(seg._mask,
					GradientFunctionType.CENTRAL_DIFFERENCES, GradientCachingMethod.ON_THE_FLY);
		}
		seg._contour_threshold = Math.min(1f, 0.1f * s.get_contour_thickness());
		if (s.get_transfer_function() != null) {
			seg._method = s.get_transfer_function().get_render_method();
			build_table(seg, s.get_transfer_function().get_control_points());
		}
		return seg;
	}

	/**
	 * Linear interpolation between the control points, sorted by intensity; values outside
	 * the first and last point are transparent.
	 */
	private void build_table(Seg seg, List<ControlPoint> points) {
		ControlPoint[] cps = points.toArray(new ControlPoint[points.size()]);
		Arrays.sort(cps, new Comparator<ControlPoint>() {
			public int compare(ControlPoint a, ControlPoint b) {
				return Integer.compare(a.get_intensity(), b.get_intensity());
			}
		});
		seg._table = new float[4 * _table_size];
		seg._lower = new int[_table_size];
		seg._upper_weight = new float[_table_size];
		Arrays.fill(seg._lower, -1);
		seg._spheres = new Sphere[cps.length];
		if (seg._method == RenderMethod.LSM_DEFAULT) {
			for (int i = 0; i < cps.length; i++) {
				BufferedImage img = _settings.get_tmp_settings().get_style_image(cps[i].get_style_source());
				if (img != null) {
					seg._spheres[i] = new Sphere(img);
					seg._has_spheres = true;
				}
			}
		}
		seg._lsm_points = cps;
		for (int i = 0; i + 1 < cps.length || (i == 0 && cps.length == 1); i++) {
			ControlPoint a = cps[i];
			ControlPoint b = cps.length == 1 ? a : cps[i + 1];
			int from = Math.max(0, a.get_intensity());
			int to = Math.min(_table_size - 1, b.get_intensity());
			for (int v = from; v <= to; v++) {
				float t = b.get_intensity() == a.get_intensity() ? 0 : (v - a.get_intensity()) / (float) (b.get_intensity() - a.get_intensity());
				float u = 1 - t;
				seg._table[4 * v] = u * a.get_color().x + t * b.get_color().x;
				seg._table[4 * v + 1] = u * a.get_color().y + t * b.get_color().y;
				seg._table[4 * v + 2] = u * a.get_color().z + t * b.get_color().z;
				seg._table[4 * v + 3] = u * a.get_opacity() + t * b.get_opacity();
				seg._lower[v] = i;
				seg._upper_weight[v] = t;
			}
		}
	}

	/** The pixels of a lit sphere map. */
	private static final class Sphere {
		final int _w, _h;
		final int[] _rgb;

		Sphere(BufferedImage img) {
			_w = img.getWidth();
			_h = img.getHeight();
			_rgb = img.getRGB(0, 0, _w, _h, null, 0, _w);
		}

		/** The colour where the sphere's normal is n (eye space, unit length). */
		int lookup(Vector3f n) {
			int u = Math.round((n.x * 0.5f + 0.5f) * (_w - 1));
			int v = Math.round((0.5f - n.y * 0.5f) * (_h - 1));
			u = Math.max(0, Math.min(_w - 1, u));
			v = Math.max(0, Math.min(_h - 1, v));
			return _rgb[v * _w + u];
		}
	}

	private int background(float r, float g, float b, float a) {
		if (_use_transparency) {
			if (a <= 0)
				return 0;
			return argb(a, r / a, g / a, b / a);
		}
		float ia = 1 - a;
		return argb(1, r + ia * _bg_r, g + ia * _bg_g, b + ia * _bg_b);
	}

	private static int argb(float a, float r, float g, float b) {
		return (to_byte(a) << 24) | (to_byte(r) << 16) | (to_byte(g) << 8) | to_byte(b);
	}

	private static int to_byte(float f) {
		int i = Math.round(f * 255);
		return i < 0 ? 0 : (i > 255 ? 255 : i);
	}

	// === EMPTY SPACE SKIPPING ===============================================================

	/**
	 * Min/max pyramid over blocks of the volume: a node is empty if no value between its min and
	 * max is opaque in any transfer function and no segment drawn as surface has a voxel there.
	 * The min/max of a node include its neighbours, which covers the filter's reach.
	 */
	private final class Octree {
		final int _levels;
		final int[][] _n = new int[3][];
		final boolean[][] _empty;

		Octree() {
			int bx = (_dx + BLOCK - 1) / BLOCK, by = (_dy + BLOCK - 1) / BLOCK, bz = (_dz + BLOCK - 1) / BLOCK;
			int levels = 1;
			for (int m = Math.max(bx, Math.max(by, bz)); m > 1; m = (m + 1) / 2)
				levels++;
			_levels = levels;
			_empty = new boolean[levels][];
			for (int a = 0; a < 3; a++)
				_n[a] = new int[levels];

			// exact min/max per block
			int nb = bx * by * bz;
			int[] min = new int[nb], max = new int[nb];
			Arrays.fill(min, Integer.MAX_VALUE);
			Arrays.fill(max, Integer.MIN_VALUE);
			boolean[] surface = new boolean[nb];
			for (int z = 0; z < _dz; z++)
				for (int y = 0; y < _dy; y++)
					for (int x = 0; x < _dx; x++) {
						int b = x / BLOCK + bx * (y / BLOCK + by * (z / BLOCK));
						int v = _volume.get(x, y, z);
						if (v < min[b]) min[b] = v;
						if (v > max[b]) max[b] = v;
						if (_any_surface && !surface[b])
							for (Seg s : _segs)
								if (s._surface && s._bc.getXYZ(x, y, z))
									surface[b] = true;
					}
			// count of opaque values below each value, over all transfer functions
			int[] opaque_below = new int[_table_size + 1];
			for (int v = 0; v < _table_size; v++) {
				boolean opaque = false;
				for (Seg s : _segs)
					opaque |= s._table != null && s._table[4 * v + 3] > 0;
				opaque_below[v + 1] = opaque_below[v] + (opaque ? 1 : 0);
			}
			// level 0: a block with its neighbours (outside the volume counts as 0)
			boolean[] e0 = new boolean[nb];
			for (int z = 0; z < bz; z++)
				for (int y = 0; y < by; y++)
					for (int x = 0; x < bx; x++) {
						int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
						boolean surf = false;
						for (int k = -1; k <= 1; k++)
							for (int j = -1; j <= 1; j++)
								for (int i = -1; i <= 1; i++) {
									int X = x + i, Y = y + j, Z = z + k;
									if (X < 0 || Y < 0 || Z < 0 || X >= bx || Y >= by || Z >= bz) {
										lo = Math.min(lo, 0);
										hi = Math.max(hi, 0);
										continue;
									}
									int b = X + bx * (Y + by * Z);
									lo = Math.min(lo, min[b]);
									hi = Math.max(hi, max[b]);
									surf |= surface[b];
								}
						lo = Math.max(0, Math.min(_table_size - 1, lo));
						hi = Math.max(0, Math.min(_table_size - 1, hi));
						e0[x + bx * (y + by * z)] = !surf && opaque_below[hi + 1] - opaque_below[lo] == 0;
					}
			_empty[0] = e0;
			_n[0][0] = bx;
			_n[1][0] = by;
			_n[2][0] = bz;
			for (int l = 1; l < levels; l++) {
				int px = _n[0][l - 1], py = _n[1][l - 1], pz = _n[2][l - 1];
				int cx = (px + 1) / 2, cy = (py + 1) / 2, cz = (pz + 1) / 2;
				boolean[] e = new boolean[cx * cy * cz];
				Arrays.fill(e, true);
				for (int z = 0; z < pz; z++)
					for (int y = 0; y < py; y++)
						for (int x = 0; x < px; x++)
							if (!_empty[l - 1][x + px * (y + py * z)])
								e[x / 2 + cx * (y / 2 + cy * (z / 2))] = false;
				_empty[l] = e;
				_n[0][l] = cx;
				_n[1][l] = cy;
				_n[2][l] = cz;
			}
		}

		/**
		 * If the point lies in an empty node, the ray parameter where the ray leaves the largest
		 * such node; otherwise -1.
		 */
		double exit_of_empty_node(double px, double py, double pz, Vector3d o, Vector3d d) {
			for (int l = _levels - 1; l >= 0; l--) {
				int size = BLOCK << l;
				int x = (int) (px / size), y = (int) (py / size), z = (int) (pz / size);
				if (x >= _n[0][l] || y >= _n[1][l] || z >= _n[2][l])
					continue;
				if (!_empty[l][x + _n[0][l] * (y + _n[1][l] * z)])
					continue;
				double t = Double.MAX_VALUE;
				t = Math.min(t, slab_exit(o.x, d.x, x * size, (x + 1) * size));
				t = Math.min(t, slab_exit(o.y, d.y, y * size, (y + 1) * size));
				t = Math.min(t, slab_exit(o.z, d.z, z * size, (z + 1) * size));
				return t;
			}
			return -1;
		}

		private double slab_exit(double o, double d, double lo, double hi) {
			if (d > 0)
				return (hi - o) / d;
			if (d < 0)
				return (lo - o) / d;
			return Double.MAX_VALUE;
		}
	}

	// === RAY CASTING ========================================================================

	/** The state of one render thread; filters and gradient caches are not shared. */
	private final class Worker {
		final GridAndGradientFilter _filter;
		final GradientFunction _gradients;
		final GridAndGradientFilter[] _mask_filters = new GridAndGradientFilter[_segs.size()];
		final boolean[] _inside = new boolean[_segs.size()];
		final Vector3d _origin = new Vector3d();
		final Vector3d _dir = new Vector3d();
		final Vector3f _ray = new Vector3f();
		final Vector3f _view_light = new Vector3f();
		final Vector3f _view_eye = new Vector3f();
		final Vector3f _grad = new Vector3f();
		final Vector3f _normal = new Vector3f();
		final Vector3f _n2 = new Vector3f();
		final Vector3f _tmp = new Vector3f();
		final Vector3f _l = new Vector3f();
		final Point3f _pos = new Point3f();
		final float[] _rgb = new float[3];
		final float[] _acc = new float[4];
		float _sx, _sy, _sz;
		boolean _have_gradient;
		float _gradient_length;

		Worker() {
			_gradients = _gradient_function.get();
			_filter = FilterFactory.create_grid_and_gradient_filter(_padded_volume, _gradients, _filter_type, _filter_options);
			for (int i = 0; i < _segs.size(); i++) {
				Seg s = _segs.get(i);
				if (s._mask != null)
					_mask_filters[i] = FilterFactory.create_grid_and_gradient_filter(s._mask, s._mask_gradient, FilterType.TRILINEAR, null);
			}
		}

		void render_row(int row, int[] pixels) {
			for (int col = 0; col < _width; col++)
				pixels[row * _width + col] = cast_ray(col, row);
		}

		/** Sets up the ray through the pixel centre in data space. */
		private void setup_ray(int col, int row) {
			double tan = Math.tan(FIELD_OF_VIEW / 2);
			double ex = (2 * (col + 0.5) / _width - 1) * tan;
			double ey = (1 - 2 * (row + 0.5) / _height) * tan * _height / _width;
			Point3d o = new Point3d(0, 0, 0);
			_eye_to_data.transform(o);
			// data space to voxel coordinates
			_origin.set(o.x - 0.5, o.y - 0.5, o.z - 0.5);
			_dir.set(ex, ey, -1);
			_eye_to_data.transform(_dir);
			_dir.normalize();
			_ray.set(_dir);
			transform(_data_to_light, _ray, _view_light);
			_view_light.negate();
			normalize(_view_light);
			transform(_data_to_eye, _ray, _view_eye);
			_view_eye.negate();
			normalize(_view_eye);
		}

		int cast_ray(int col, int row) {
			setup_ray(col, row);
			_acc[0] = _acc[1] = _acc[2] = _acc[3] = 0;
			Arrays.fill(_inside, false);

			// entry and exit of the box spanned by the voxel centres
			double t0 = 0, t1 = Double.MAX_VALUE;
			double[] o = {_origin.x, _origin.y, _origin.z};
			double[] d = {_dir.x, _dir.y, _dir.z};
			int[] dim = {_dx, _dy, _dz};
			for (int a = 0; a < 3; a++) {
				if (d[a] == 0) {
					if (o[a] < 0 || o[a] > dim[a] - 1)
						return background(0, 0, 0, 0);
					continue;
				}
				double ta = (0 - o[a]) / d[a], tb = (dim[a] - 1 - o[a]) / d[a];
				t0 = Math.max(t0, Math.min(ta, tb));
				t1 = Math.min(t1, Math.max(ta, tb));
			}
			if (t0 > t1)
				return background(0, 0, 0, 0);

			float px = 0, py = 0, pz = 0;
			boolean first = true;
			// samples lie at t0 + k * step, whether or not empty space is skipped
			for (int k = 0; t0 + k * (double) _step <= t1; k++) {
				double t = t0 + k * (double) _step;
				float x = (float) (_origin.x + t * _dir.x), y = (float) (_origin.y + t * _dir.y), z = (float) (_origin.z + t * _dir.z);
				x = clamp(x, _dx - 1);
				y = clamp(y, _dy - 1);
				z = clamp(z, _dz - 1);
				if (_octree != null && !inside_any()) {
					double exit = _octree.exit_of_empty_node(x, y, z, _origin, _dir);
					if (exit >= t) {
						k = Math.max(k, (int) Math.floor((exit - t0) / _step));
						continue;
					}
				}
				_sx = x;
				_sy = y;
				_sz = z;
				_have_gradient = false;
				if (_any_surface)
					surfaces(px, py, pz, first);
				sample();
				px = x;
				py = y;
				pz = z;
				first = false;
				if (1 - _acc[3] < _ray_termination)
					break;
			}
			return background(_acc[0], _acc[1], _acc[2], _acc[3]);
		}

		private float clamp(float f, float max) {
			return f < 0 ? 0 : (f > max ? max : f);
		}

		private boolean inside_any() {
			for (boolean b : _inside)
				if (b)
					return true;
			return false;
		}

		private void composite(float r, float g, float b, float a) {
			float w = (1 - _acc[3]) * a;
			_acc[0] += w * r;
			_acc[1] += w * g;
			_acc[2] += w * b;
			_acc[3] += w;
		}

		/** Volume gradient at the current sample, computed once per sample. */
		private Vector3f gradient() {
			if (!_have_gradient) {
				_filter.sample_gradient_at(_sx, _sy, _sz, _grad);
				_gradient_length = _grad.length();
				_have_gradient = true;
			}
			return _grad;
		}

		/** Classifies, shades and composites the volume sample at the current point. */
		private void sample() {
			float v = _filter.sample_grid_value_at(_sx, _sy, _sz);
			int vi = Math.round(v);
			vi = vi < 0 ? 0 : (vi >= _table_size ? _table_size - 1 : vi);
			int rx = Math.round(_sx), ry = Math.round(_sy), rz = Math.round(_sz);

			float sum_a = 0, sum_r = 0, sum_g = 0, sum_b = 0;
			for (int i = 0; i < _segs.size(); i++) {
				Seg s = _segs.get(i);
				if (s._table == null || !(s._all || s._bc.getXYZ(rx, ry, rz)))
					continue;
				float a = s._table[4 * vi + 3];
				if (a > 0) {
					if (_gradient_weight)
						a *= Math.min(1f, gradient().length() * _gradient_scale);
					a = 1 - (float) Math.pow(1 - Math.min(1f, a), _step);
				}
				if (a > 0)
					shade_sample(s, i, vi);
				if (_merge_mode == SegmentTfMerger.FIRST) {
					sum_a = a;
					sum_r = a * _rgb[0];
					sum_g = a * _rgb[1];
					sum_b = a * _rgb[2];
					break;
				}
				if (a <= 0)
					continue;
				if (_merge_mode == SegmentTfMerger.MAX) {
					if (a > sum_a) {
						sum_a = a;
						sum_r = a * _rgb[0];
						sum_g = a * _rgb[1];
						sum_b = a * _rgb[2];
					}
				} else {
					sum_a += a;
					sum_r += a * _rgb[0];
					sum_g += a * _rgb[1];
					sum_b += a * _rgb[2];
				}
			}
			if (sum_a <= 0)
				return;
			float a = Math.min(1f, sum_a);
			composite(sum_r / sum_a, sum_g / sum_a, sum_b / sum_a, a);
		}

		/** The shaded colour of the segment's transfer function at value vi, into _rgb. */
		private void shade_sample(Seg s, int index, int vi) {
			_rgb[0] = s._table[4 * vi];
			_rgb[1] = s._table[4 * vi + 1];
			_rgb[2] = s._table[4 * vi + 2];
			if (s._method == RenderMethod.LSM_DEFAULT && s._has_spheres) {
				if (!normal(s, index))
					return;
				int lower = s._lower[vi];
				if (lower < 0)
					return;
				int upper = Math.min(lower + 1, s._spheres.length - 1);
				float t = s._upper_weight[vi];
				transform(_normal_to_eye, _normal, _n2);
				normalize(_n2);
				if (_n2.dot(_view_eye) < 0)
					_n2.negate();
				float r = 0, g = 0, b = 0;
				for (int k = 0; k < 2; k++) {
					int i = k == 0 ? lower : upper;
					float w = k == 0 ? 1 - t : t;
					ControlPoint cp = s._lsm_points[i];
					float cr = cp.get_color().x, cg = cp.get_color().y, cb = cp.get_color().z;
					if (s._spheres[i] != null) {
						int c = s._spheres[i].lookup(_n2);
						cr *= ((c >> 16) & 255) / 255f;
						cg *= ((c >> 8) & 255) / 255f;
						cb *= (c & 255) / 255f;
					}
					r += w * cr;
					g += w * cg;
					b += w * cb;
				}
				_rgb[0] = r;
				_rgb[1] = g;
				_rgb[2] = b;
			} else if (_use_lighting) {
				if (normal(s, index))
					phong(_normal);
			}
		}

		/**
		 * The outward normal (against the gradient) of the segment at the current sample in data
		 * space, into _normal; false where the gradient vanishes.
		 */
		private boolean normal(Seg s, int index) {
			boolean global = s._merger == SegmentNormalMerger.GLOBAL_NORMAL || s._mask == null;
			if (global || s._merger == SegmentNormalMerger.AVERAGED_NORMAL) {
				_normal.set(gradient());
				if (!normalize(_normal) && global)
					return false;
			} else
				_normal.set(0, 0, 0);
			if (!global) {
				_mask_filters[index].sample_gradient_at(_sx, _sy, _sz, _tmp);
				normalize(_tmp);
				_normal.add(_tmp);
				if (!normalize(_normal))
					return false;
			}
			_normal.negate();
			return true;
		}

		/** Phong lighting of _rgb with the data space normal n at the current sample. */
		private void phong(Vector3f n) {
			transform(_normal_to_light, n, _n2);
			if (!normalize(_n2))
				return;
			if (_n2.dot(_view_light) < 0)
				_n2.negate();
			float r = _rgb[0], g = _rgb[1], b = _rgb[2];
			if (_lights == null) {
				float f = _ambient + _diffuse * Math.max(0, _n2.dot(_to_light));
				float spec = _specular * specular(_to_light);
				_rgb[0] = r * f + spec;
				_rgb[1] = g * f + spec;
				_rgb[2] = b * f + spec;
			} else {
				_rgb[0] = _rgb[1] = _rgb[2] = 0;
				boolean have_pos = false;
				for (Shader l = _lights; l != null; l = l._next) {
					if (l._type == LightModel.LightType.ambient) {
						_rgb[0] += _ambient * l._color.x * r;
						_rgb[1] += _ambient * l._color.y * g;
						_rgb[2] += _ambient * l._color.z * b;
						continue;
					}
					float f = 1;
					if (l._type == LightModel.LightType.directional) {
						_l.set(l._direction);
						_l.negate();
					} else {
						if (!have_pos) {
							_pos.set(_sx + 0.5f, _sy + 0.5f, _sz + 0.5f);
							_light_transform.transform(_pos);
							have_pos = true;
						}
						_l.sub(l._position, _pos);
						if (!normalize(_l))
							continue;
						if (l._type == LightModel.LightType.spot) {
							float cos = -_l.dot(l._direction);
							if (cos < Math.cos(l._spread_angle))
								continue;
							f = (float) Math.pow(cos, l._concentration);
						}
					}
					float d = f * _diffuse * Math.max(0, _n2.dot(_l));
					float spec = f * _specular * specular(_l);
					_rgb[0] += l._color.x * (d * r + spec);
					_rgb[1] += l._color.y * (d * g + spec);
					_rgb[2] += l._color.z * (d * b + spec);
				}
			}
			for (int i = 0; i < 3; i++)
				_rgb[i] = Math.min(1f, _rgb[i]);
		}

		/** Specular term for the unit vector to the light l and the normal in _n2. */
		private float specular(Vector3f l) {
			float nl = _n2.dot(l);
			if (nl <= 0)
				return 0;
			_tmp.scale(2 * nl, _n2);
			_tmp.sub(l);
			return (float) Math.pow(Math.max(0, _tmp.dot(_view_light)), _specular_exponent);
		}

		/**
		 * Draws the surfaces of segments whose mask the ray enters or leaves between the previous
		 * and the current sample.
		 */
		private void surfaces(float px, float py, float pz, boolean first) {
			for (int i = 0; i < _segs.size(); i++) {
				Seg s = _segs.get(i);
				if (!s._surface)
					continue;
				GridAndGradientFilter mf = _mask_filters[i];
				boolean in = mf.sample_grid_value_at(_sx, _sy, _sz) >= 0.5f;
				if (in == _inside[i])
					continue;
				_inside[i] = in;
				if (!in && !s._setting.is_show_backplane())
					continue;
				float sx = _sx, sy = _sy, sz = _sz;
				if (_accurate_surfaces && !first) {
					// bisection between the previous sample (other side) and this one
					float lx = px, ly = py, lz = pz, hx = sx, hy = sy, hz = sz;
					for (int k = 0; k < _bisection_steps; k++) {
						float mx = (lx + hx) / 2, my = (ly + hy) / 2, mz = (lz + hz) / 2;
						if ((mf.sample_grid_value_at(mx, my, mz) >= 0.5f) == in) {
							hx = mx; hy = my; hz = mz;
						} else {
							lx = mx; ly = my; lz = mz;
						}
					}
					_sx = hx;
					_sy = hy;
					_sz = hz;
					_have_gradient = false;
				}
				SegmentSetting ss = s._setting;
				_rgb[0] = ss.get_color().x;
				_rgb[1] = ss.get_color().y;
				_rgb[2] = ss.get_color().z;
				float a = ss.get_surface_opacity();
				boolean has_normal = normal(s, i);
				if (has_normal && _use_lighting)
					phong(_normal);
				if (has_normal && ss.get_contour_color().w > 0) {
					transform(_normal_to_eye, _normal, _n2);
					normalize(_n2);
					if (Math.abs(_n2.dot(_view_eye)) < s._contour_threshold) {
						_rgb[0] = ss.get_contour_color().x;
						_rgb[1] = ss.get_contour_color().y;
						_rgb[2] = ss.get_contour_color().z;
						a = ss.get_contour_color().w;
					}
				}
				if (a > 0)
					composite(_rgb[0], _rgb[1], _rgb[2], Math.min(1f, a));
				_sx = sx;
				_sy = sy;
				_sz = sz;
				_have_gradient = false;
			}
		}
	}

	private static void transform(Matrix3d m, Vector3f v, Vector3f out) {
		float x = v.x, y = v.y, z = v.z;
		out.x = (float) (m.m00 * x + m.m01 * y + m.m02 * z);
		out.y = (float) (m.m10 * x + m.m11 * y + m.m12 * z);
		out.z = (float) (m.m20 * x + m.m21 * y + m.m22 * z);
	}

	/** Normalizes v in place; false (and v unchanged) if it has no length. */
	private static boolean normalize(Vector3f v) {
		float l = v.length();
		if (l < 1e-12f || Float.isNaN(l))
			return false;
		v.scale(1 / l);
		return true;
	}
}
