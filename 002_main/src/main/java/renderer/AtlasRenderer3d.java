/*
 * Renders atlas labels as a 3D texture over the loaded image data, with optional point and line
 * markers that show the atlas transformation. A background RenderThread maps each atlas voxel
 * through the atlas transformation into data voxel space and turns its label into a grey value
 * from an alpha-adjusted colour table. It then copies slices of that volume into the Tex3Cube
 * images, which back a 3D texture. set_visible(true) builds the Tex3Cube and the AtlasRenderer2d
 * that supplies the colour table, and create_scene only starts the thread while visible. Observer
 * messages and settings callbacks drive rebuilds, grid geometry updates and texture-coordinate
 * refreshes after rotation.
 */
package renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.LineArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

import main.ImageStack;
import main.MasterControl;
import main.seggen.atlas.Atlas;
import main.view3d.Viewport3d;

import misc.VoxelColorTable;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube32Pack8;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.transform.NonrigidTransformation;
import misc.transform.Transformation;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/**
 * Displays Additional Labeling informatio provided with the atlas 
 */

public final class AtlasRenderer3d extends TexRenderer3d implements SettingsOwner
{

	/**
	 * The returned option keys are compared with == in settings_changed, so callers must pass
	 * these same String instances.
	 */
	public final static String OPT_TEX_DIM = 				Settings.register_int_opt(AtlasRenderer3d.class, "texture dim", "Maximum dimension for textures (applied to the highest volume dimension). If set to zero, original dimensions will be used.", 256 );
	/**
	 * Also sets the sampling distance in alpha_adjusted_color_table: 2 gives 2/sqrt(3), about
	 * 1.155.
	 */
	public final static String OPT_TEX_STEPS = 				Settings.register_int_opt(AtlasRenderer3d.class, "texture steps", "The maximum number of planes that would be usefull is divided by this number. Larger values for thissettings result in less memory usage and worse rendering quality.", 2 );
	public final static String OPT_BG_TRANS =				Settings.register_double_opt(AtlasRenderer3d.class, "bg transparency", "Transparency valuef for the background rendering.", 0.5 );
	public final static String OPT_RENDER_BG =				Settings.register_bool_opt(AtlasRenderer3d.class, "render background", "Render DICOM data as 3D Texture.", false );
	public final static String OPT_NICEST_FILTERING =		Settings.register_bool_opt(AtlasRenderer3d.class, "nices filtering", "use nicest texture filtering available", false );
	public final static String OPT_RENDER_SHADED = 			Settings.register_bool_opt(AtlasRenderer3d.class, "shaded rendering", "use shading in the 3d texture renderin", false);
	public final static String OPT_DEBUG_VISUALIZE_NORMALS = Settings.register_bool_opt(AtlasRenderer3d.class, "debug: colored normals", "use normal direction as color", false);
	public final static String OPT_DEBUG_SHOW_BORDERS = 	Settings.register_bool_opt(AtlasRenderer3d.class, "debug: show borders", "Shows Plane Borders", false);
	public final static String OPT_RENDER_CTRL_GRIDPOINTS = Settings.register_bool_opt(AtlasRenderer3d.class, "show control grid points", "Shows the points of the control grid", false);
	public final static String OPT_RENDER_GRID_POINTS =		Settings.register_bool_opt(AtlasRenderer3d.class, "show grid", "Shows the points of a deformed grid", true);
	public final static String OPT_RENDER_GRID_LINES = 		Settings.register_bool_opt(AtlasRenderer3d.class, "show grid lines", "Shows the lines of a deformed grid", true);

//	#########################################################################

	private ImageComponent3D _ic3d;

	/**
	 * Holds the background images, the 3D texture and the attributes; the render thread writes its
	 * images while the UI thread reconfigures it in set_visible.
	 */
	private final Tex3Cube _tex3_cube;


	//	#########################################################################
	private final class AtlasTex3RenderThread extends RenderThread
	{
		public AtlasTex3RenderThread(SettingsOwner parent)
		{
			super(parent, false);
		}

		@Override
		public final void my_run() 
		{
			do 
			{
				// Cleared at the start of each pass, so a restart requested during this pass is
				// seen by the loop condition and the phase checks below.
				_restart = false; 

				// First: Tex Rendering for Texture Maps of the background
				final VoxelColorTable vct = alpha_adjusted_color_table(_ar2d.get_voxel_color_table());
				final int[] color_table = vct._colors;
				ImageStack is = MasterControl.get_is();
				Atlas atlas = Atlas.get_instance();
				RegularGrid3i atlas_vc = atlas.get_voxel_cube();
				RegularGrid3i data_vc = is.get_voxel_cube();
				Transformation atlas_trans = atlas.get_trans();
				final int atlas_dim_x = atlas_vc.get_dim_x(), atlas_dim_y = atlas_vc.get_dim_y(), atlas_dim_z = atlas_vc.get_dim_z();
				final int data_dim_x = data_vc.get_dim_x(), data_dim_y = data_vc.get_dim_y(), data_dim_z = data_vc.get_dim_z(); 
				// Sized to the data volume, because the texture is laid out in data space. When
				// several atlas voxels round to the same data voxel, the last one in z, y, x order
				// wins.
				final VoxelCube32Pack8 grey = new VoxelCube32Pack8(data_dim_x, data_dim_y, data_dim_z);

				// Map each atlas voxel into data space and store its label intensity there
				Point3f trans_pos = new Point3f();
				for (int z = 0; z < atlas_dim_z; ++z)
					for (int y = 0; y < atlas_dim_y; ++y)
						for (int x = 0; x < atlas_dim_x; ++x)
						{
							trans_pos.x = x;
							trans_pos.y = y;
							trans_pos.z = z;
							atlas_trans.transform(trans_pos);
							// Flooring after adding 0.5 rounds to the nearest voxel, so -0.7
							// becomes -1 and fails the bounds test below.
							final int ix = (int) Math.floor(trans_pos.x+0.5), iy = (int) Math.floor(trans_pos.y+0.5), iz = (int) Math.floor(trans_pos.z+0.5);
							if (ix >= 0 && ix < data_dim_x && iy >= 0 && iy < data_dim_y && iz >= 0 && iz < data_dim_z )
							{
								final int value = atlas_vc.get(x, y, z);
								// The label is an index into the colour table, so every atlas
								// value must lie within its length. Only the lowest byte of the
								// ARGB entry, the blue component, is stored.
								grey.set(ix, iy, iz, color_table[value] & 0xff);
							}
						}
				// Checked after the costly mapping loop and again between the later phases, so a
				// stop request ends the pass without touching the texture.
				if (_stop_soon)
					return;

				// One data-sized image is reused for every slice; pixels is its backing array, so
				// writes show up in img with no copy.
				final BufferedImage img = new BufferedImage(data_dim_x, data_dim_y, BufferedImage.TYPE_INT_ARGB);
				final int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

				// When a restart was requested during mapping, the upload is skipped and the loop
				// starts over with fresh data.
				if (!_restart)
				{
					for (int i = 0; i < _tex3_cube._bg_imgs.length; ++i)
					{
						// idx walks grey from the start of the data slice that corresponds to
						// texture image i. Only x and y are scaled to the texture size later.
						int idx = (i * data_dim_z / _tex3_cube._bg_imgs.length) * grey.get_img_size();

						// For example, with data_dim_z 100 and 50 texture images, image 3 starts
						// at data slice 6, and pixels.length consecutive values are read from
						// there.
						for (int j = 0; j < pixels.length; ++j)
						{                                        
							final int 
							value = grey.get(idx++);
							// The same value goes into all four channels, so alpha equals
							// intensity and a value of 0 is fully transparent.
							pixels[j] = (value<<24) | (value<<16) | (value<<8) | value;
						}
						BufferedImage target = _tex3_cube._bg_imgs[i];
						Graphics2D g2 = (Graphics2D) target.getGraphics();
						g2.setRenderingHint(
								RenderingHints.KEY_INTERPOLATION, 
								RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
								);

						// Nearest-neighbour scaling to the texture size keeps label borders sharp
						// instead of blending neighbouring labels.
						g2.drawImage(img, 0, 0, target.getWidth(), target.getHeight(), null);
						g2.dispose();
					}
				}

				if (_stop_soon)
					return;

				if (!_restart)
				{
					// By reference, so the texture uses the _bg_imgs arrays directly; a new
					// component is created on each completed pass.
					_ic3d = new ImageComponent3D(ImageComponent3D.FORMAT_RGBA, _tex3_cube._bg_imgs, true, true);
					_tex3_cube._bg_tex.setImage(0, _ic3d);
				}

				if (_stop_soon)
					return;
				
				// render_grid is called here when grid points or grid lines are on.
				if (Settings.get_bool_option(_parent, AtlasRenderer3d.OPT_RENDER_CTRL_GRIDPOINTS))
				{
					// Redrawn on each pass because the transformation may have changed since the
					// last one.
					render_ctrl_grid_points();
				}
				if (Settings.get_bool_option(_parent, AtlasRenderer3d.OPT_RENDER_GRID_POINTS) || Settings.get_bool_option(_parent, AtlasRenderer3d.OPT_RENDER_GRID_LINES))
				{
					render_grid();
				}
				
			} 
			while (_restart && !_stop_soon);
		}
	}
	/**
	 * Null until the first create_scene; replaced only after the previous thread has terminated.
	 */
	private AtlasTex3RenderThread _render_thread;

//	#########################################################################

	private AtlasRenderer2d _ar2d;
	/**
	 * Groups the three marker shapes so set_visible and free_ressources can attach and detach them
	 * from _bg as one unit.
	 */
	private final BranchGroup _bg_spin; 

	private final Shape3D _shp_ctrl_grid_points, _shp_grid_points, _shp_grid_lines;

	/**
	 * Set by calc_dimensions and handed to Tex3Cube.initialize in set_visible.
	 */
	int _tex_dim_x, _tex_dim_y, _tex_dim_z;


//	#########################################################################

	public AtlasRenderer3d(Atlas atlas, Viewport3d v3d)
	{
		super(atlas.get_is(), v3d, 2);
		_visible = false;
		Settings.register_owner(this);

		final float trans = Settings.get_double_option(this, OPT_BG_TRANS).floatValue();
		final TransparencyAttributes bg_trans_att = new TransparencyAttributes(TransparencyAttributes.BLENDED, trans);
		// The write capabilities let settings_changed change transparency and colour after the
		// scene is live.
		bg_trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		final ColoringAttributes bg_col_att = new ColoringAttributes();
		bg_col_att.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

		_tex3_cube = new Tex3Cube(atlas.get_is(), bg_trans_att, bg_col_att, v3d);

		_render_thread = null;
		_bg_spin = new BranchGroup();
		// Needed because _bg_spin is detached and re-added to _bg on every rebuild.
		_bg_spin.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		_bg_spin.setCapability(BranchGroup.ALLOW_DETACH);
		
		//---------------------------------------------------------------------------
		Appearance ap = new Appearance();
		PointAttributes point_att = new PointAttributes();
		// Control grid points are drawn red at 6 pixels and deformed grid points green at 3
		// pixels; grid lines keep the default appearance.
		point_att.setPointSize(6);
		point_att.setPointAntialiasingEnable(true);
		ap.setPointAttributes(point_att);
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(new Color3f(1,0,0));
		ap.setColoringAttributes(ca);
		// Geometry stays null until a render method sets it; ALLOW_GEOMETRY_WRITE lets it be
		// replaced while live.
		_shp_ctrl_grid_points = new Shape3D(null, ap);
		_shp_ctrl_grid_points.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		ap = new Appearance();
		point_att = new PointAttributes();
		point_att.setPointSize(3);
		point_att.setPointAntialiasingEnable(true);
		ap.setPointAttributes(point_att);
		ca = new ColoringAttributes();
		ca.setColor(new Color3f(0,1,0));
		ap.setColoringAttributes(ca);
		_shp_grid_points = new Shape3D(null, ap);
		_shp_grid_points.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		ap = new Appearance();
		_shp_grid_lines = new Shape3D(null, ap);
		_shp_grid_lines.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			
		_bg_spin.addChild(_shp_ctrl_grid_points);
		_bg_spin.addChild(_shp_grid_points);
		_bg_spin.addChild(_shp_grid_lines);
		
		// Registration sends image, atlas and viewport messages to update.
		_imr2d.addObserver(this, "AtlasRenderer3d()");

		Atlas.get_instance().addObserver(this, "AtlasRenderer3d()");
		v3d._transform_notifier.addObserver(this, "AtlasRenderer3d()");
	}



	//	#########################################################################

	/** Scales the texture dimensions so that the largest one does not exceed max_tex_dim (if positive). */
	protected final void calc_dimensions(int max_tex_dim)
	{
		// State 0 gets a 5x5x5 placeholder in place of the data dimensions.
		if (_is.get_state() == 0 )
		{
			_tex_dim_x = _tex_dim_y = _tex_dim_z = 5;	
		}
		else
		{
			final int dim_x = _is.get_dim_x();
			final int dim_y = _is.get_dim_y();
			final int dim_z = _is.get_dim_z();

			final int max_dim = Math.max(Math.max(dim_x, dim_y), dim_z);

			double scale = 1.0;
			// For example, 512x512x100 with max_tex_dim 256 gives scale 0.5 and 256x256x50; a
			// max_tex_dim of 0 or less keeps the original size.
			if (max_tex_dim > 0 && max_dim > max_tex_dim)
				scale = ((double) max_tex_dim ) / max_dim;

			_tex_dim_x = (int) (dim_x * scale);
			_tex_dim_y = (int) (dim_y * scale);
			_tex_dim_z = (int) (dim_z * scale);
		}
	}

	@Override
	public final void set_visible(boolean visible)
	{
		// The rebuild runs only on a hidden-to-visible transition; settings_changed forces one by
		// calling false and then true.
		if (!_visible && visible)
		{

			calc_dimensions(Settings.get_int_option(this, OPT_TEX_DIM));

			_tex3_cube._show_debug_border = Settings.get_bool_option(this, OPT_DEBUG_SHOW_BORDERS);
			_tex3_cube._step_size = Settings.get_int_option(this, OPT_TEX_STEPS);
			_tex3_cube._use_shading = Settings.get_bool_option(this, OPT_RENDER_SHADED);
			_tex3_cube._color_from_normals = Settings.get_bool_option(this, OPT_DEBUG_VISUALIZE_NORMALS);
			_tex3_cube._use_nicest_filtering = Settings.get_bool_option(this, OPT_NICEST_FILTERING);


			// renew planes and textures.
			_tex3_cube.initialize(_tex_dim_x, _tex_dim_y, _tex_dim_z);
			_tex3_cube.attach(_bg);
			// A BranchGroup can have only one parent, so it is detached before being added again.
			_bg_spin.detach();
			_bg.addChild(_bg_spin);

			// The old 2D renderer is cleaned up before it is replaced, so each rebuild leaves one
			// live instance.
			if (_ar2d != null)
				_ar2d.cleanup();
			_ar2d = new AtlasRenderer2d("T3D AtlasRenderer2d", Atlas.get_instance());
			_tex3_cube._bg_col_att.setColor(new Color3f(Settings.get_color_option(_ar2d, AtlasRenderer2d.OPT_COLOR)));
		}

		// The superclass is updated only after the rebuild, so _visible is still false during it.
		super.set_visible(visible);
	}

	@Override
	public final void free_ressources()
	{
		// Drops the texture and 2D renderer references and then asks for garbage collection to
		// free texture memory.
		_tex3_cube.free_ressources(_bg);
		_bg_spin.detach();
		_ic3d = null;
		if (_ar2d != null)
			_ar2d.cleanup();
		_ar2d = null;
		System.gc();
		System.gc();

	}

	@Override
	public final void create_scene()
	{
		if (_visible)
		{
			final ImageStack is = MasterControl.get_is();
			
			// The thread starts only when the image stack state is neither 1 nor 3.
			if (is.get_state() != 1 && is.get_state() != 3)
			{
				// A live thread is reused through restart rather than a second thread being
				// started.
				if (_render_thread != null && _render_thread.getState() != Thread.State.TERMINATED)
					_render_thread.restart();
				else
				{
					_render_thread = new AtlasTex3RenderThread(this);
					_render_thread.start();
				}
			}
		}
	}

	public final void update_rotation()
	{
		// Refreshes texture coordinates for the current view direction; skipped while hidden.
		if (_visible) 
			_tex3_cube.update_tex_coords();
	}



	//	#########################################################################

	/** Modifies the alpha values to be linear for the sampling distance */
	private VoxelColorTable alpha_adjusted_color_table(VoxelColorTable source_table)
	{                 
		final int steps = Settings.get_int_option(this, OPT_TEX_STEPS);
		// The alpha correction is 1 - (1 - a)^d. With steps 2, d is about 1.155, so alpha 128
		// becomes 141; 0 stays 0 and 255 stays 255. With steps 0, d is 0 and every alpha becomes
		// 0.
		final double sample_dist = steps / Math.sqrt(3.0);

		final int size = source_table._colors.length;

		final VoxelColorTable vct = new VoxelColorTable(size);

		for (int i = 0; i < size; ++i)
		{
			int argb = source_table._colors[i];

			final int rgb = 0xffffff & argb;
			// The mask after the shift removes the sign extension of the top byte.
			final int a_old = (0xff000000 & argb) >> 24 & 0xff;
			int a_new = (int) (0.5 + 255 * (1 - Math.pow(1 - a_old / 255.0, sample_dist)));
			a_new = Math.max(0, Math.min(255, a_new));

			vct._colors[i] = (a_new << 24) | rgb;
		}
		return vct;
	}
	//	##############################

	void render_ctrl_grid_points()
	{

		Atlas atlas = Atlas.get_instance();
		Transformation atlas_trans = atlas.get_trans();
		// The exact class comparison means a subclass of NonrigidTransformation clears the points.
		if (atlas_trans.getClass() == NonrigidTransformation.class)
		{
			NonrigidTransformation nrt = (NonrigidTransformation) atlas_trans;
			Point3i grid_dim = nrt.get_grid_dim();
			// One point per control grid node, with x varying fastest.
			PointArray points = new PointArray(grid_dim.x * grid_dim.y * grid_dim.z, PointArray.COORDINATES);
			int idx = 0;
			for (int z = 0; z < grid_dim.z; ++z)
				for(int y = 0; y < grid_dim.y; ++y)
					for(int x = 0; x < grid_dim.x; ++x)
						points.setCoordinate(idx++, nrt.get_grid_point(x, y, z));
			_shp_ctrl_grid_points.setGeometry(points);
		}
		else
			_shp_ctrl_grid_points.setGeometry(null);
	}	
	
	void render_grid()
	{
		
		Atlas atlas = Atlas.get_instance();
		RegularGrid3i atlas_vc = atlas.get_voxel_cube();
		Transformation atlas_trans = atlas.get_trans();
		final int grid_step = 8;
		// This is ceiling division: a dimension of 100 with step 8 gives 13 samples, at 0 through
		// 96.
		int max_z = atlas_vc.get_dim_z() % grid_step == 0 ? atlas_vc.get_dim_z() / grid_step : (atlas_vc.get_dim_z() / grid_step + 1);
		int max_y = atlas_vc.get_dim_y() % grid_step == 0 ? atlas_vc.get_dim_y() / grid_step : (atlas_vc.get_dim_y() / grid_step + 1);
		int max_x = atlas_vc.get_dim_x() % grid_step == 0 ? atlas_vc.get_dim_x() / grid_step : (atlas_vc.get_dim_x() / grid_step + 1);
		if (Settings.get_bool_option(this, OPT_RENDER_GRID_POINTS))
		{
			PointArray points = new PointArray(max_z * max_y * max_x, PointArray.COORDINATES);
			int idx = 0;
			for (int z = 0; z < max_z; ++z)
				for(int y = 0; y < max_y; ++y)
					for(int x = 0; x < max_x; ++x)
					{
						// Grid positions are in atlas voxel space and are moved by the atlas
						// transformation like the texture voxels.
						Point3f trans_grid = new Point3f(x * grid_step, y * grid_step, z * grid_step);
						atlas_trans.transform(trans_grid);
						points.setCoordinate(idx++, trans_grid);
					}
			_shp_grid_points.setGeometry(points);
		}
		else 
			_shp_grid_points.setGeometry(null);
		if (Settings.get_bool_option(this, OPT_RENDER_GRID_LINES))
		{
			boolean show_x = true;
			boolean show_y = true;
			LineArray lines = new LineArray(max_z * max_y * max_x * 6, PointArray.COORDINATES);
			int idx = 0;
					for(int y = 0; y < max_y; ++y)
						for(int x = 0; x < max_x; ++x)
						{
							Point3f trans_grid = null;
							// Each node except those in the last column adds an edge toward x+1,
							// and each node except those in the last row adds an edge toward y+1,
							// with two vertices per edge.
							if (x != max_x - 1)
							{
								trans_grid = new Point3f(x * grid_step, y * grid_step, 0.5f * grid_step);
								atlas_trans.transform(trans_grid);
								lines.setCoordinate(idx++, trans_grid);
								trans_grid = new Point3f((x + 1) * grid_step, y * grid_step, 0.5f * grid_step + 1);
								atlas_trans.transform(trans_grid);
								lines.setCoordinate(idx++, trans_grid);
							}
							if (y != max_y - 1)
							{
								trans_grid = new Point3f(x * grid_step, y * grid_step, 0.5f * grid_step  + 1);
								atlas_trans.transform(trans_grid);
								lines.setCoordinate(idx++, trans_grid);
								trans_grid = new Point3f(x * grid_step, (y + 1) * grid_step, 0.5f * grid_step  + 1);
								atlas_trans.transform(trans_grid);
								lines.setCoordinate(idx++, trans_grid);	
							}
						}
			_shp_grid_lines.setGeometry(lines);
		}
		else
			_shp_grid_lines.setGeometry(null);
	}
	
	//	#########################################################################

	public void cleanup()
	{
		// _ar2d exists only after set_visible(true) and until free_ressources.
		if (_ar2d != null)
			_ar2d.cleanup();
		_ar2d = null;
		// Stops settings callbacks to this renderer.
		Settings.unregister_owner(this);
	}

	@Override
	public void update(YObservable yo, Message m)
	{
		// A new atlas transformation re-renders texture and grid through create_scene.
		if (m._type == Atlas.M_ATLAS_TRANSFORMATION_SET)
		{
			create_scene();
		}
		else if (yo.getClass() == ImageStack.class)
		{
			// Clearing the image stack turns off the background option for the whole class.
			if (m._type == ImageStack.M_CLEAR)
				Settings.set_class_bool_option(AtlasRenderer3d.class, OPT_RENDER_BG, false);
			else if (m._type == ImageStack.M_RESIZE_START)
			{
				// Stops a running thread so it does not read voxel cubes that are being resized.
				_resizing = true;
				if (_render_thread != null && _render_thread.getState() != Thread.State.TERMINATED)
					_render_thread.stop_soon();
			}
		}
		// zum Update der Tex_coordinaten:
		else if (yo.getClass() == Viewport3d.TransformNotifier.class)
		{
			if (m._type == Viewport3d.M_ROTATION_CHANGED)
			{
				if (_visible)
				{
					_tex3_cube.update_tex_coords();  
				}
			}
		}
		// The superclass sees every message, including those handled above.
		super.update(yo, m);
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		// These options change plane count or geometry, so a visible renderer is rebuilt by a hide
		// and show cycle.
		if (opt_name == OPT_TEX_STEPS || opt_name == OPT_TEX_DIM || opt_name == OPT_DEBUG_SHOW_BORDERS)
		{
			if (_visible)
			{
				set_visible(false);
				set_visible(true);
			}
		}
		else if (opt_name == OPT_BG_TRANS)
		{
			final Double trans = Settings.get_double_option(this, OPT_BG_TRANS);
			_tex3_cube._bg_trans_att.setTransparency(trans.floatValue());
		}
		else if (opt_name == AtlasRenderer2d.OPT_COLOR)
		{
			final Color col = Settings.get_color_option(obj, AtlasRenderer2d.OPT_COLOR);
			_tex3_cube._bg_col_att.setColor(new Color3f(col));
		}
		else if (opt_name == OPT_RENDER_BG)
		{
			// The unboxing requires opt to be a non-null Boolean.
			set_visible((Boolean) opt);
		}
		else if (opt_name == OPT_RENDER_CTRL_GRIDPOINTS)
		{
			if (Settings.get_bool_option(this, OPT_RENDER_CTRL_GRIDPOINTS))
				render_ctrl_grid_points();
			else
				_shp_ctrl_grid_points.setGeometry(null);
		}
		else if (opt_name == OPT_RENDER_GRID_POINTS)
		{
			// Switching grid points off clears the grid lines as well.
			if (Settings.get_bool_option(this, OPT_RENDER_GRID_POINTS))
				render_grid();
			else
			{
				_shp_grid_points.setGeometry(null);
				_shp_grid_lines.setGeometry(null);
			}
		}
		else if (opt_name == OPT_RENDER_GRID_LINES)
		{
			if (Settings.get_bool_option(this, OPT_RENDER_GRID_LINES))
				render_grid();
			else
				_shp_grid_lines.setGeometry(null);
		}
	}

	@Override
	public String get_name()
	{
		return toString();
	}	

}
