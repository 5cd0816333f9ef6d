/*
 * Fills a 3D texture from the volume on a background RenderThread and shows it on the view aligned
 * planes of a Tex3Cube in scene 2. set_visible(true) computes the texture size from the settings,
 * initialises the cube and attaches it to _bg; the base class then calls create_scene, which
 * starts a render thread or restarts the running one. Hiding stops the thread, and the base class
 * calls free_ressources. update stops work when a resize starts, rebuilds by hiding and showing
 * when the volume is set or a resize ends, and refreshes texture coordinates on rotation.
 * settings_changed shows or hides the renderer, changes the transparency in place, or rebuilds for
 * every other option.
 */
package renderer;

import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import main.ImageStack;
import main.view3d.Viewport3d;

import misc.VoxelColorTable;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/**
 * Renders the volume as a 3D texture (Tex3Cube) on view aligned planes in scene 2, optionally
 * shaded with the scene lights. The texture is coloured by the own image renderer, with the
 * opacity corrected for the plane distance, and the segments burned in.
 */
public final class Tex3Renderer3d extends TexRenderer3d implements SettingsOwner
{
	/** Zero keeps the volume dimensions (see calc_dimensions). */
	public final static String OPT_TEX_DIM = Settings.register_int_opt(Tex3Renderer3d.class, "texture dim", "Maximum dimension for textures (applied to the highest volume dimension). If set to zero, original dimensions will be used.", 256);
	/**
	 * Passed to the cube as its step size and used as the plane distance in
	 * alpha_adjusted_color_table.
	 */
	public final static String OPT_TEX_STEPS = Settings.register_int_opt(Tex3Renderer3d.class, "texture steps", "The maximum number of planes that would be usefull is divided by this number. Larger values for thissettings result in less memory usage and worse rendering quality.", 2);
	/**
	 * Read when the renderer is constructed; later changes are written into the live attributes by
	 * settings_changed without a rebuild.
	 */
	public final static String OPT_BG_TRANS = Settings.register_double_opt(Tex3Renderer3d.class, "bg transparency", "Transparency valuef for the background rendering.", 0.5);
	public final static String OPT_RENDER_BG = Settings.register_bool_opt(Tex3Renderer3d.class, "render background", "Render DICOM data as 3D Texture.", false);
	public final static String OPT_NICEST_FILTERING = Settings.register_bool_opt(Tex3Renderer3d.class, "nices filtering", "use nicest texture filtering available", false);
	public final static String OPT_RENDER_SHADED = Settings.register_bool_opt(Tex3Renderer3d.class, "shaded rendering", "use shading in the 3d texture renderin", false);
	public final static String OPT_DEBUG_VISUALIZE_NORMALS = Settings.register_bool_opt(Tex3Renderer3d.class, "debug: colored normals", "use normal direction as color", false);
	public final static String OPT_DEBUG_SHOW_BORDERS = Settings.register_bool_opt(Tex3Renderer3d.class, "debug: show borders", "Shows Plane Borders", false);

	private final Tex3Cube _tex3_cube;
	/**
	 * At most one thread fills the images; a new one is created only after the previous one has
	 * terminated.
	 */
	private Tex3RenderThread _render_thread;
	/**
	 * Texture size from calc_dimensions, never below 1 in any axis.
	 */
	private int _tex_dim_x, _tex_dim_y, _tex_dim_z;

	/** Fills the texture slice by slice, then hands the images to the texture. */
	private final class Tex3RenderThread extends RenderThread
	{
		public Tex3RenderThread(SettingsOwner parent)
		{
			super(parent, false);
			_label = "Tex3RenderThread";
		}

		@Override
		public void my_run()
		{
			do
			{
				// Clearing the flag at the start of each pass means a restart() during the pass
				// triggers exactly one more pass.
				_restart = false;
				// Nothing is filled unless the image stack's state is 2 and no resize is in
				// progress.
				if (_is.get_state() != 2 || _resizing)
					return;
				// With _use_tf_hack the images come from the transfer function set and no table is
				// needed; otherwise the alpha corrected table is built once per pass.
				VoxelColorTable vct = _imr2d._use_tf_hack ? null : alpha_adjusted_color_table(_imr2d.get_voxel_color_table());
				int dim_z = _is.get_dim_z();
				for (int i = 0; i < _tex_dim_z && !_restart && !_stop_soon; i++)
				{
					// Image i shows the volume slice at the same relative depth.
					int z = i * dim_z / _tex_dim_z;
					if (_imr2d._use_tf_hack)
						_imr2d.render_scaled_alpha_bg_image_from_tf_set(_tex3_cube._bg_imgs[i], 0, z);
					else
						_imr2d.render_scaled_alpha_bg_image(_tex3_cube._bg_imgs[i], 0, z, _seg_render_list, vct);
				}
				// A stopped thread leaves the texture's current image untouched.
				if (_stop_soon)
					return;
				// The images are handed to the texture only after a complete pass, so a
				// half-filled set is never shown.
				if (!_restart)
				{
					_tex3_cube._ic3d = new ImageComponent3D(ImageComponent3D.FORMAT_RGBA, _tex3_cube._bg_imgs, true, true);
					_tex3_cube._bg_tex.setImage(0, _tex3_cube._ic3d);
				}
			}
			while (_restart && !_stop_soon);
		}
	}

	public Tex3Renderer3d(ImageStack is, Viewport3d v3d)
	{
		super(is, v3d, 2);
		Settings.register_owner(this);

		// ALLOW_VALUE_WRITE lets settings_changed change the transparency while the attributes are
		// live.
		TransparencyAttributes trans_att = new TransparencyAttributes(TransparencyAttributes.BLENDED, Settings.get_double_option(this, OPT_BG_TRANS).floatValue());
		trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		ColoringAttributes col_att = new ColoringAttributes();
		// A white colour leaves the texture colours unchanged.
		col_att.setColor(new Color3f(1f, 1f, 1f));
		_tex3_cube = new Tex3Cube(is, trans_att, col_att, v3d);

		_imr2d.addObserver(this, "Tex3Renderer3d()");
		v3d._transform_notifier.addObserver(this, "Tex3Renderer3d()");
	}

	/** Scales the texture so that its largest side does not exceed max_tex_dim (if positive). */
	private void calc_dimensions(int max_tex_dim)
	{
		// Before a volume exists, a 5 x 5 x 5 texture keeps the cube buildable.
		if (_is.get_state() == 0)
		{
			_tex_dim_x = _tex_dim_y = _tex_dim_z = 5;
			return;
		}
		int dim_x = _is.get_dim_x();
		int dim_y = _is.get_dim_y();
		int dim_z = _is.get_dim_z();
		int max_dim = Math.max(Math.max(dim_x, dim_y), dim_z);
		double scale = 1.0;
		// For example, 512 x 512 x 300 with a limit of 256 gives scale 0.5 and a texture of 256 x
		// 256 x 150.
		if (max_tex_dim > 0 && max_dim > max_tex_dim)
			scale = ((double) max_tex_dim) / max_dim;
		_tex_dim_x = Math.max(1, (int) (dim_x * scale));
		_tex_dim_y = Math.max(1, (int) (dim_y * scale));
		_tex_dim_z = Math.max(1, (int) (dim_z * scale));
	}

	/** Showing builds planes and texture for the current volume; hiding drops them. */
	@Override
	public void set_visible(boolean visible)
	{
		// The cube must be attached to _bg before super.set_visible adds _bg to the scene and
		// calls create_scene.
		if (!_visible && visible)
		{
			calc_dimensions(Settings.get_int_option(this, OPT_TEX_DIM));
			_tex3_cube._show_debug_border = Settings.get_bool_option(this, OPT_DEBUG_SHOW_BORDERS);
			_tex3_cube._step_size = Settings.get_int_option(this, OPT_TEX_STEPS);
			_tex3_cube._use_shading = Settings.get_bool_option(this, OPT_RENDER_SHADED);
			_tex3_cube._color_from_normals = Settings.get_bool_option(this, OPT_DEBUG_VISUALIZE_NORMALS);
			_tex3_cube._use_nicest_filtering = Settings.get_bool_option(this, OPT_NICEST_FILTERING);
			_tex3_cube.initialize(_tex_dim_x, _tex_dim_y, _tex_dim_z);
			_tex3_cube.attach(_bg);
		}
		else if (_visible && !visible)
		{
			// The thread is only asked to stop; super.set_visible then detaches _bg and frees the
			// cube.
			if (_render_thread != null && _render_thread.getState() != Thread.State.TERMINATED)
				_render_thread.stop_soon();
		}
		super.set_visible(visible);
	}

	/** Hands the current lights of the view to the shaded rendering. */
	public void update_lights()
	{
		if (_visible)
			_tex3_cube.update_lights();
	}

	@Override
	public void free_ressources()
	{
		_tex3_cube.free_ressources(_bg);
	}

	@Override
	public void create_scene()
	{
		if (!_visible || _is.get_state() != 2 || _resizing)
			return;
		// Restarting the running thread avoids a second thread writing the same images.
		if (_render_thread != null && _render_thread.getState() != Thread.State.TERMINATED)
			_render_thread.restart();
		else
		{
			_render_thread = new Tex3RenderThread(this);
			_render_thread.start();
		}
	}

	/** Opacity correction for the plane distance: a' = 1 - (1 - a)^(steps / sqrt(3)). */
	private VoxelColorTable alpha_adjusted_color_table(VoxelColorTable source_table)
	{
		// For example, steps = 2 gives a sample distance of 2 / sqrt(3) ≈ 1.155, and alpha 128
		// becomes 255 * (1 - (127/255)^1.155) + 0.5 ≈ 141.
		final int steps = Settings.get_int_option(this, OPT_TEX_STEPS);
		final double sample_dist = steps / Math.sqrt(3.0);
		final int size = source_table._colors.length;
		final VoxelColorTable vct = new VoxelColorTable(size);
		for (int i = 0; i < size; ++i)
		{
			int argb = source_table._colors[i];
			int a_old = (argb >> 24) & 0xff;
			int a_new = (int) (0.5 + 255 * (1 - Math.pow(1 - a_old / 255.0, sample_dist)));
			a_new = Math.max(0, Math.min(255, a_new));
			// The RGB bits are kept and only the top byte is replaced.
			vct._colors[i] = (a_new << 24) | (argb & 0xffffff);
		}
		return vct;
	}

	/** Rebuilds planes and texture if shown. */
	private void rebuild()
	{
		if (_visible)
		{
			// Hiding and then showing recomputes the dimensions and rereads every option before
			// the texture is filled again.
			set_visible(false);
			set_visible(true);
		}
	}

	@Override
	public void update(YObservable yo, Message m)
	{
		if (m._type == ImageStack.M_CLEAR)
		{
			// Clearing the image stack turns the render background option off.
			Settings.set_class_bool_option(Tex3Renderer3d.class, OPT_RENDER_BG, false);
		}
		else if (m._type == ImageStack.M_RESIZE_START)
		{
			_resizing = true;
			if (_render_thread != null && _render_thread.getState() != Thread.State.TERMINATED)
				_render_thread.stop_soon();
		}
		else if (m._type == ImageStack.M_VC_SET || m._type == ImageStack.M_RESIZE_END)
		{
			_resizing = false;
			rebuild();
			// Returning here skips the base class handling for these messages, because the rebuild
			// already refills the texture.
			return;
		}
		else if (m._type == Viewport3d.M_ROTATION_CHANGED)
		{
			if (_visible)
				_tex3_cube.update_tex_coords();
		}
		super.update(yo, m);
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		if (opt_name == OPT_RENDER_BG)
		{
			set_visible((Boolean) opt);
		}
		else if (opt_name == OPT_BG_TRANS)
		{
			_tex3_cube._bg_trans_att.setTransparency(Settings.get_double_option(this, OPT_BG_TRANS).floatValue());
		}
		else if (opt_name == OPT_TEX_DIM || opt_name == OPT_TEX_STEPS || opt_name == OPT_NICEST_FILTERING
				|| opt_name == OPT_RENDER_SHADED || opt_name == OPT_DEBUG_VISUALIZE_NORMALS || opt_name == OPT_DEBUG_SHOW_BORDERS)
		{
			rebuild();
		}
	}

	@Override
	public String get_name()
	{
		return toString();
	}
}
