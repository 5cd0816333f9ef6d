package renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.SegChangeInfo;
import main.Segment;
import main.view3d.Viewport3d;

import misc.GeometryExport;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Shows every segment as a marching cubes surface in the segment's colour (scene 1, voxel
 * coordinates). A surface is rebuilt by a McRenderThread whenever its segment changes; new and
 * deleted segments add and remove surfaces. The surfaces can be exported (export_dialog).
 */
public final class SegRenderer3d extends Renderer3d implements SettingsOwner
{
	public static final String OPT_MC_OLD_LUT = Settings.register_bool_opt(SegRenderer3d.class, "mc old lut", "Use the standard marching cubes table instead of the extended one.", false);
	public static final String OPT_MC_DIST = Settings.register_int_opt(SegRenderer3d.class, "mc cube size", "Edge length of the marching cubes in voxels (first pass when refining).", 4);
	public static final String OPT_MC_SUB_MAX = Settings.register_int_opt(SegRenderer3d.class, "mc sub shape triangles", "Number of triangles after which a surface is split into a new sub shape.", 100000);
	public static final String OPT_MC_MAX_TRIAS = Settings.register_int_opt(SegRenderer3d.class, "mc max triangles", "A surface with more triangles is not shown.", 4000000);
	public static final String OPT_MC_REFINE = Settings.register_bool_opt(SegRenderer3d.class, "mc refine", "Render again with half the cube size until the cube size is 1.", true);
	public static final String OPT_MC_REFINE_MIN_BB_DIAG = Settings.register_int_opt(SegRenderer3d.class, "mc refine min bb", "Segments whose bounding box holds fewer voxels are rendered at cube size 1 at once.", 262144);
	public static final String OPT_MC_SMOOTH = Settings.register_int_opt(SegRenderer3d.class, "mc smooth cycles", "Number of smoothing cycles applied to the surface.", 2);
	public static final String OPT_MC_SMOOTH_SP = Settings.register_bool_opt(SegRenderer3d.class, "mc smooth spacing", "Take the voxel spacing into account when smoothing.", true);
	public static final String OPT_STRIPIFY = Settings.register_bool_opt(SegRenderer3d.class, "stripify", "Convert the surfaces to triangle strips.", false);

	/** Scene graph part and builder of one segment's surface. */
	private final class Surface
	{
		final Segment _seg;
		final BranchGroup _sbg = new BranchGroup();
		final TransformGroup _tg = new TransformGroup();
		final Shape3D _shp = new Shape3D();
		final Material _mat = new Material();
		McRenderThread _thread;
		Future<?> _build;

		Surface(Segment seg)
		{
			_seg = seg;
			_sbg.setCapability(BranchGroup.ALLOW_DETACH);
			_tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			_tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			_shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

			Appearance ap = new Appearance();
			ColoringAttributes ca = new ColoringAttributes();
			ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
			ap.setColoringAttributes(ca);
			PolygonAttributes pa = new PolygonAttributes();
			// The winding of the surface is not relied on: both sides are drawn and lit.
			pa.setCullFace(PolygonAttributes.CULL_NONE);
			pa.setBackFaceNormalFlip(true);
			ap.setPolygonAttributes(pa);
			_mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
			_mat.setShininess(50.0f);
			_mat.setSpecularColor(new Color3f(0.5f, 0.5f, 0.5f));
			ap.setMaterial(_mat);
			_shp.setAppearance(ap);
			set_color();

			_tg.addChild(_shp);
			_sbg.addChild(_tg);
		}

		void set_color()
		{
			Color3f c = new Color3f(new Color(_seg.get_color()));
			_mat.setDiffuseColor(c);
			_mat.setAmbientColor(c);
		}

		/**
		 * Queues a new builder for the current voxels; a running one is told to stop. The
		 * builders share the shape, so they run one after the other (and never while surfaces
		 * are attached or detached), and a queued one that a newer one replaced is skipped.
		 */
		void rebuild()
		{
			McRenderThread old = _thread;
			if (old != null)
				old.stop_soon();
			_seg.get_bc().calc_bb();
			final McRenderThread t = new McRenderThread(SegRenderer3d.this, _seg, _shp, _tg, old);
			_thread = t;
			_build = _builder.submit(new Runnable() {
				public void run()
				{
					synchronized (SegRenderer3d.this)
					{
						if (_thread == t)
							t.run();
					}
				}
			});
		}
	}

	private final ImageStack _is;
	private final HashMap<Segment, Surface> _surfaces = new HashMap<Segment, Surface>();

	/** Runs the surface builders one at a time. */
	private final ExecutorService _builder = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "segment surface builder");
			t.setDaemon(true);
			return t;
		}
	});

	public SegRenderer3d(ImageStack is, Viewport3d v3d)
	{
		super(v3d, 1);
		_is = is;
		Settings.register_owner(this);
		for (Segment seg : is.get_segment_list())
			add_surface(seg);
		is.addObserver(this, "SegRenderer3d()");
	}

	private void add_surface(Segment seg)
	{
		Surface s = new Surface(seg);
		synchronized (_surfaces)
		{
			_surfaces.put(seg, s);
		}
		synchronized (this)
		{
			_bg.addChild(s._sbg);
		}
		seg.addObserver(this, "SegRenderer3d()");
		s.rebuild();
	}

	private void rem_surface(Segment seg)
	{
		Surface s;
		synchronized (_surfaces)
		{
			s = _surfaces.remove(seg);
		}
		if (s == null)
			return;
		seg.deleteObserver(this);
		if (s._thread != null)
			s._thread.stop_soon();
		synchronized (this)
		{
			s._sbg.detach();
		}
	}

	/**
	 * The builders change the shapes of live surfaces, so surfaces are attached and detached
	 * only while no builder runs.
	 */
	@Override
	public synchronized void set_visible(boolean visible)
	{
		super.set_visible(visible);
	}

	private Surface get(Segment seg)
	{
		synchronized (_surfaces)
		{
			return _surfaces.get(seg);
		}
	}

	/** The surface shape of a segment (its geometries are IndexedTriangleArrays in voxel coordinates), or null. */
	public Shape3D get_surface(Segment seg)
	{
		Surface s = get(seg);
		return s != null ? s._shp : null;
	}

	/** Whether the surface of seg is being built. */
	public boolean is_building(Segment seg)
	{
		Surface s = get(seg);
		return s != null && s._build != null && !s._build.isDone();
	}

	/** Builds all surfaces again, e.g. after a change of the marching cubes options. */
	@Override
	public void create_scene()
	{
		List<Surface> all;
		synchronized (_surfaces)
		{
			all = new LinkedList<Surface>(_surfaces.values());
		}
		for (Surface s : all)
			s.rebuild();
	}

	@Override
	public void update(YObservable o, Message m)
	{
		if (m._type == ImageStack.M_NEW_SEGMENT)
		{
			add_surface((Segment) m._obj);
		}
		else if (m._type == ImageStack.M_DEL_SEGMENT)
		{
			rem_surface((Segment) m._obj);
		}
		else if (o instanceof Segment)
		{
			Surface s = get((Segment) o);
			if (s == null)
				return;
			if (m._type == Segment.M_SEG_COL_CHANGED)
			{
				s.set_color();
			}
			else if (m._type == Segment.M_SEG_CHANGED || m._type == Segment.M_SEG_SIZE_CHANGED)
			{
				// A translation moves the old surface at once; the builder resets the transform
				// when the new surface is in place.
				if (m._obj instanceof SegChangeInfo && ((SegChangeInfo) m._obj)._change_type == SegChangeInfo.TRANSLATION)
				{
					int[] d = (int[]) ((SegChangeInfo) m._obj)._data;
					Transform3D t = new Transform3D();
					s._tg.getTransform(t);
					Transform3D move = new Transform3D();
					move.setTranslation(new Vector3f(d[0], d[1], d[2]));
					t.mul(move, t);
					s._tg.setTransform(t);
				}
				s.rebuild();
			}
		}
	}

	/**
	 * Asks for segments, format and file and writes the surfaces of the chosen segments in
	 * world coordinates (mm). YDM Surface holds one segment per file.
	 */
	public void export_dialog(Component parent)
	{
		LinkedList<Segment> segs = _is.get_segment_list();
		if (segs.isEmpty())
		{
			JOptionPane.showMessageDialog(parent, "There are no segments.", "Export Surfaces", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JList<Segment> jl_segs = new JList<Segment>(segs.toArray(new Segment[segs.size()]));
		// Segments with a surface are chosen at first.
		for (int i = 0; i < segs.size(); i++)
			if (GeometryExport.count_triangles(get_surface(segs.get(i))) > 0)
				jl_segs.addSelectionInterval(i, i);
		JComboBox<String> jcb_format = new JComboBox<String>(GeometryExport.TYPES);
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel("Segments:"), BorderLayout.NORTH);
		p.add(new JScrollPane(jl_segs), BorderLayout.CENTER);
		p.add(jcb_format, BorderLayout.SOUTH);
		if (JOptionPane.showConfirmDialog(parent, p, "Export Surfaces", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		List<Segment> chosen = jl_segs.getSelectedValuesList();
		String format = (String) jcb_format.getSelectedItem();
		if (chosen.isEmpty() || (format.equals(GeometryExport.TYPE_YDM_SURFACE) && chosen.size() != 1))
		{
			JOptionPane.showMessageDialog(parent, format.equals(GeometryExport.TYPE_YDM_SURFACE)
					? "A YDM surface holds exactly one segment." : "No segment chosen.",
					"Export Surfaces", JOptionPane.ERROR_MESSAGE);
			return;
		}
		for (Segment seg : chosen)
			if (is_building(seg) || GeometryExport.count_triangles(get_surface(seg)) == 0)
			{
				JOptionPane.showMessageDialog(parent, "The surface of " + seg.get_name()
						+ (is_building(seg) ? " is still being built." : " is empty."),
						"Export Surfaces", JOptionPane.ERROR_MESSAGE);
				return;
			}
		JFileChooser fc = new JFileChooser(_is.get_dir_name());
		if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		File file = fc.getSelectedFile();
		if (file.exists() && JOptionPane.showConfirmDialog(parent, file.getName() + " already exists. Overwrite it?",
				"Export Surfaces", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		export(chosen.toArray(new Segment[chosen.size()]), file.getPath(), format);
	}

	/** Writes the surfaces of segs to file_name in the given format (GeometryExport.TYPES), in mm. */
	public void export(Segment[] segs, String file_name, String format)
	{
		Shape3D[] shps = new Shape3D[segs.length];
		for (int i = 0; i < segs.length; i++)
			shps[i] = get_surface(segs[i]);
		Transform3D to_mm = new Transform3D();
		to_mm.setScale(new Vector3d(spacing(_is.get_spacing_x()), spacing(_is.get_spacing_y()), spacing(_is.get_spacing_z())));
		GeometryExport.export_indexed_tria_data(segs, file_name, format, shps, to_mm, true);
	}

	/** A spacing that is not set yet counts as 1 mm. */
	private static double spacing(double s)
	{
		return s > 0 ? s : 1.0;
	}

	@Override
	public String get_name()
	{
		return "SegRenderer3d";
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		create_scene();
	}
}
