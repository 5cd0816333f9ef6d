/*
 * Shows slices of an image stack as textured planes in a Java 3D scene, beneath the `_bg` group.
 * It can show three parts: the active 2D-viewport slice, all three orthogonal slices, and a cube
 * of background texture planes held by Tex2Cube. Observer messages go to update() and option
 * changes go to settings_changed(); both switch what is visible and trigger redraws. show_planes()
 * rebuilds plane geometry and images synchronously. Background images are filled by a
 * Tex2RenderThread that create_scene() starts or restarts. calc_dimensions() must fill `_w`/`_h`
 * (via allocate_plane_textures) before enable_bg() passes them to the cube; `_resizing` pauses
 * image rendering between a resize-start message and resize().
 */
package renderer;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.ViewFactory;
import main.YDialogs;
import main.YaDiV;
import main.view2d.Viewport2d;
import main.view2d.Viewport2dModel;
import main.view3d.Viewport3d;

import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/**
 * Renders the active viewport 2d slice, ortho slices or a cube of background texture planes.
 */
public final class Tex2Renderer3d extends TexRenderer3d implements SettingsOwner
{
    /**
     * Read as max_tex_dim by calc_dimensions, which scales texture sizes from it. When it is 0,
     * the unscaled render_alpha_* methods are used instead of the scaled ones.
     */
    public static final String OPT_TEX_DIM =
            Settings.register_int_opt(
                    Tex2Renderer3d.class,
                    "texture dim",
                    "Maximum dimension for textures (applied to the highest volume dimension). If set to zero, original dimensions will be used.",
                    256);
    /**
     * Passed to Tex2Cube.set_size and multiplied with the plane index in update_images to pick the
     * slice; with 4, background plane 3 shows slice 12.
     */
    public static final String OPT_TEX_STEPS = Settings.register_int_opt(
            Tex2Renderer3d.class,
            "texture steps",
            "The maximum number of necessary texture planes in transversal, sagittal and frontal view is divided by this value.",
            4);
    /**
     * The three render flags are read by the render thread, create_scene, resize and
     * settings_changed; create_scene does nothing when all three are false.
     */
    public static final String OPT_RENDER_PLANE = Settings.register_bool_opt(
            Tex2Renderer3d.class,
            "render plane",
            "True if the currently active slice from the viewport 2d " + "shall be shown.",
            false);
    public static final String OPT_RENDER_ORTHO =
            Settings.register_bool_opt(Tex2Renderer3d.class, "render ortho", "Enables or disables the ortho slice rendering.", false);
    public static final String OPT_RENDER_BG =
            Settings.register_bool_opt(Tex2Renderer3d.class, "render background", "Render DICOM data as 2D Texture.", false);
    /**
     * Pushed into the cube's shared ColoringAttributes at construction and again in
     * settings_changed.
     */
    public static final String OPT_BG_COLOR = Settings.register_color_opt(
            Tex2Renderer3d.class,
            "bg color",
            "The color for background rendering if the " + "child image renderer is not set to pseudo color.",
            new Color(255, 255, 255));
    /**
     * Used as the value of a BLENDED TransparencyAttributes shared by the background planes; later
     * changes only call setTransparency.
     */
    public static final String OPT_BG_TRANS = Settings.register_double_opt(
            Tex2Renderer3d.class,
            "bg transparency",
            "The transparency of the planes used for " + "the background rendering.",
            0.85);
    /**
     * Exactly 0 switches the shared plane transparency mode to NONE; any other value selects
     * BLENDED with that value.
     */
    public static final String OPT_PLANE_TRANS = Settings.register_double_opt(
            Tex2Renderer3d.class,
            "plane transparency",
            "The transparency of the plane that shows the currently active slice from the viewport 2d.",
            0.2);
    /**
     * Read for coloring index 1 in the constructor and in settings_changed.
     */
    public static final String OPT_PLANE_T_COLOR = Settings.register_color_opt(
            Tex2Renderer3d.class,
            "plane S color",
            "Color for the transversal plane when ortho slice mode is enabled.",
            new Color(200, 255, 200));
    /**
     * Read for coloring index 0 in the constructor and in settings_changed.
     */
    public static final String OPT_PLANE_S_COLOR = Settings.register_color_opt(
            Tex2Renderer3d.class,
            "plane T color",
            "Color for the sagittal plane when ortho slice mode is enabled.",
            new Color(255, 200, 200));
    /**
     * Read for coloring index 2, the frontal plane.
     */
    public static final String OPT_PLANE_F_COLOR = Settings.register_color_opt(
            Tex2Renderer3d.class,
            "plane F color",
            "Color for the frontal plane when ortho slice mode is enabled.",
            new Color(200, 200, 255));
    /**
     * Copied into `_tex2_cube._show_border` by enable_bg; a change rebuilds the background only
     * while background rendering is on.
     */
    public static final String OPT_DEBUG_SHOW_BORDERS = Settings.register_bool_opt(
            Tex2Renderer3d.class,
            "debug: show borders",
            "Shows plane borders.",
            false);
    /**
     * This and the next two options gate update_images for dims 0, 1 and 2 in the render thread;
     * toggling any of them rebuilds the background.
     */
    public static final String OPT_DEBUG_SHOW_T = Settings.register_bool_opt(
            Tex2Renderer3d.class,
            "debug: show transversal planes",
            "Shows transversal planes.",
            true);
    public static final String OPT_DEBUG_SHOW_S = Settings.register_bool_opt(
            Tex2Renderer3d.class,
            "debug: show sagittal planes",
            "Shows sagittal planes.",
            true);
    public static final String OPT_DEBUG_SHOW_F = Settings.register_bool_opt(
            Tex2Renderer3d.class,
            "debug: show frontal planes",
            "Shows frontal planes.",
            true);
    /**
     * Owns the per-orientation background images `_bg_imgs[dim][i]` and textures
     * `_bg_texs[dim][i]`, plus the shared background transparency and coloring attributes; it is
     * attached to and detached from `_bg`.
     */
    private final Tex2Cube _tex2_cube;
    /**
     * Three orientations with four sub-quads each. show_planes splits each orientation plane at
     * the point where the other two slices cross it, and all four quads share one texture.
     */
    private final Shape3D[][] _ortho_shps; // 0 = transversal, 1 = sagittal,
    // 2 = frontal
    private final Shape3D[] _ortho_border_shps;
    /**
     * A point shape with no geometry and 10-pixel points, added to `_bg` in the constructor.
     */
    private final Shape3D _debug_pts;
    /**
     * ARGB images start at 16x16 and are replaced when allocate_plane_textures computes another
     * size; show_planes renders into them and then copies them into the matching texture.
     */
    private final BufferedImage[] _ortho_imgs; // 0 = transversal, 1 = sagittal,
    // 2 = frontal
    private final Texture2D[] _ortho_texs; // 0 = transversal, 1 = sagittal,
    // 2 = frontal
    private final QuadArray[][] _ortho_quads; // 0 = transversal, 1 = sagittal,
    // 2 = frontal
    private final QuadArray[] _border_quads; // 0 = transversal, 1 = sagittal,
    // 2 = frontal
    private final ColoringAttributes[] _ortho_col_att; // 0 = transversal, 1 =
    // sagittal, 2 =
    // frontal
    private final RenderingAttributes[] _ortho_ra; // 0 = transversal, 1 =
    // sagittal, 2 = frontal
    private final TransparencyAttributes _ortho_trans_att;
    /**
     * Render thread instance for creating the textures
     */
    private Tex2RenderThread _render_thread;
    /**
     * Set only by a successful enable_bg and cleared by disable_bg; the texture-dim handler uses
     * it to decide whether to rebuild the background.
     */
    private boolean _bg_shown;
    /**
     * View mode of the last active Viewport2d model, used as an orientation index (0 to 2); when
     * ortho mode is off, show_planes shows only this orientation.
     */
    private int _mode;

    /**
     * Background worker that redraws the active plane, the ortho planes and the background
     * textures in one pass, restarting the pass when asked.
     */
    private final class Tex2RenderThread extends RenderThread
    {
        public Tex2RenderThread(SettingsOwner parent)
        {
            // The false argument is passed on to RenderThread unchanged; `_label` names this
            // thread kind.
            super(parent, false);
            _label = "Tex2RenderThread";
        }

        /**
         * Each block checks `_restart` first and `_stop_soon` second. A restart requested during a
         * pass skips the remaining work and repeats the whole loop; a stop returns at the next
         * check.
         */
        @Override
        public void my_run()
        {
            do {
                // Cleared at the start of each pass so that only a restart requested during this
                // pass causes a repeat.
                _restart = false;
                if (Settings.get_bool_option(_parent, OPT_RENDER_PLANE)) {
                    // The plane and ortho blocks can both run, so show_planes may run twice in one
                    // pass.
                    show_planes();
                }
                if (!_restart) {
                    if (_stop_soon) {
                        return;
                    }
                    if (Settings.get_bool_option(_parent, OPT_RENDER_ORTHO)) {
                        for (int i = 0; i < 3; i++) {
                            // Ortho mode makes all three orientations and their borders visible
                            // before the geometry is refreshed.
                            _ortho_ra[i].setVisible(true);
                            _ortho_border_shps[i].getAppearance().getRenderingAttributes().setVisible(true);
                        }
                        show_planes();
                    }
                    if (!_restart) {
                        if (_stop_soon) {
                            return;
                        }
                        if (Settings.get_bool_option(_parent, OPT_RENDER_BG)) {
                            // Read once per pass, so every orientation in this pass uses the same
                            // slice step.
                            int tex_steps = Settings.get_int_option(_parent, OPT_TEX_STEPS);
                            if (Settings.get_bool_option(_parent, OPT_DEBUG_SHOW_T)) {
                                update_images(0, tex_steps);
                            }
                            if (Settings.get_bool_option(_parent, OPT_DEBUG_SHOW_S)) {
                                update_images(1, tex_steps);
                            }
                            if (Settings.get_bool_option(_parent, OPT_DEBUG_SHOW_F)) {
                                update_images(2, tex_steps);
                            }
                        }
                    }
                }
            } while ((_restart) && (!_stop_soon));
        }

        /**
         * Fills every background image of one orientation with its slice and pushes it into its
         * texture, so the cube must already have been sized by enable_bg.
         */
        private void update_images(int dim, int tex_steps)
        {
            // Skipped unless the image stack state is 2 and no resize is in progress.
            if ((_is.get_state() != 2) || (_resizing)) {
                return;
            }
            // Polls every 100 ms until the cube has finished setting itself up. An interrupt is
            // only reported, and waiting continues.
            while (_tex2_cube._init_in_progress) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex) {
                    YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "update_images::Unhandled Exception: " + ex);
                }
            }
            // Main loop
            for (int i = 0; ((!_restart) && (!_stop_soon) && (i < _tex2_cube._bg_imgs[dim].length)); i++) {
                // Texture dim 0 selects unscaled rendering. `_use_tf_hack` selects the variant
                // that renders from the transfer-function set, which takes no segment list.
                if (Settings.get_int_option(_parent, OPT_TEX_DIM) == 0) {
                    if (_imr2d._use_tf_hack) {
                        _imr2d.render_alpha_bg_image_from_tf_set(
                                _tex2_cube._bg_imgs[dim][i],
                                dim,
                                i * tex_steps);
                    } else {
                        _imr2d.render_alpha_bg_image(_tex2_cube._bg_imgs[dim][i], dim, i * tex_steps, _seg_render_list, null);
                    }
                } else {
                    if (_imr2d._use_tf_hack) {
                        _imr2d.render_scaled_alpha_bg_image_from_tf_set(
                                _tex2_cube._bg_imgs[dim][i],
                                dim,
                                i * tex_steps);
                    } else {
                        _imr2d.render_scaled_alpha_bg_image(
                                _tex2_cube._bg_imgs[dim][i],
                                dim,
                                i * tex_steps,
                                _seg_render_list,
                                null);
                    }
                }
                // Update background texture
                ImageComponent2D i2d = (ImageComponent2D) (_tex2_cube._bg_texs[dim][i].getImage(0));
                // Copies the redrawn image into the texture's image component so the scene shows
                // the new pixels. The loop condition also checks `_restart` and `_stop_soon` so
                // that a new request cuts the pass short.
                i2d.set(_tex2_cube._bg_imgs[dim][i]);
            }
        }
    };

    /**
     * Applies to one TransparencyAttributes shared by all twelve ortho sub-quads, so a single call
     * changes every plane.
     */
    private void set_plane_transparency(float t)
    {
        if (t == 0.0f) {
            _ortho_trans_att.setTransparencyMode(TransparencyAttributes.NONE);
        } else {
            _ortho_trans_att.setTransparencyMode(TransparencyAttributes.BLENDED);
            _ortho_trans_att.setTransparency(t);
        }
    }

    public Tex2Renderer3d(ImageStack is, Viewport3d v3d)
    {
        // Registering as a settings owner lets settings_changed receive this class's option
        // changes.
        super(is, v3d, 1);
        Settings.register_owner(this);
        // Init object vars
        _render_thread = null;
        // Init node vars
        _ortho_shps = new Shape3D[3][4];
        // Each per-orientation array is indexed 0 to 2 in the same order as `_ortho_shps`.
        _ortho_imgs = new BufferedImage[3];
        _ortho_texs = new Texture2D[3];
        _ortho_ra = new RenderingAttributes[3];
        _ortho_quads = new QuadArray[3][4];
        _ortho_border_shps = new Shape3D[3];
        _border_quads = new QuadArray[3];
        _ortho_col_att = new ColoringAttributes[3];
        // Create debug visualization for positions
        Appearance ap = new Appearance();
        PointAttributes pa = new PointAttributes();
        pa.setPointSize(10.0f);
        ap.setPointAttributes(pa);
        // No geometry is given here; the capability call allows later changes to the live shape.
        _debug_pts = new Shape3D(null, ap);
        _debug_pts.setCapability(13);
        _bg.addChild(_debug_pts);
        // Initialize rendering attributes
        PolygonAttributes pol_att = new PolygonAttributes();
        // Filled polygons without culling keep the planes visible from both sides while the camera
        // orbits.
        pol_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        pol_att.setCullFace(PolygonAttributes.CULL_NONE);
        TextureAttributes tex_att = new TextureAttributes();
        // DECAL mode shows the texture color where the texture alpha is opaque and the plane's
        // ColoringAttributes color where it is transparent.
        tex_att.setTextureMode(TextureAttributes.DECAL);
        float trans;
        trans = Settings.get_double_option(this, OPT_PLANE_TRANS).floatValue();
        _ortho_trans_att = new TransparencyAttributes();
        // Both write capabilities are needed because set_plane_transparency changes the mode and
        // the value after the node is live.
        _ortho_trans_att.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
        _ortho_trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        set_plane_transparency(trans);
        PolygonAttributes pol_border_att = new PolygonAttributes();
        // Line mode draws only the quad outline, which is used for the plane borders.
        pol_border_att.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        pol_border_att.setCullFace(PolygonAttributes.CULL_NONE);
        // Initialize images
        for (int i = 0; i < 3; i++) {
            // Create texture
            _ortho_imgs[i] = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            // Placeholder 16x16 image; allocate_plane_textures replaces it once the voxel cube
            // size is known.
            ImageComponent2D i2d = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, _ortho_imgs[i], true, true);
            i2d.set(_ortho_imgs[i]);
            i2d.setCapability(ImageComponent.ALLOW_IMAGE_READ);
            i2d.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
            _ortho_texs[i] = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, 16, 16);
            // A transparent boundary color keeps texture lookups outside the image transparent.
            _ortho_texs[i].setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);
            _ortho_texs[i].setCapability(7);
            _ortho_texs[i].setImage(0, i2d);
            // Create rendering attributes
            _ortho_ra[i] = new RenderingAttributes();
            _ortho_ra[i].setCapability(5);
            _ortho_ra[i].setCapability(6);
            // Ortho planes start hidden; show_planes, the render thread or the option handlers
            // make them visible.
            _ortho_ra[i].setVisible(false);
            // Create coloring attributes
            _ortho_col_att[i] = new ColoringAttributes();
            // Index 0 reads the S color option, index 1 the T color option and index 2 the F color
            // option; settings_changed uses the same mapping.
            Color col;
            if (i == 0) {
                col = Settings.get_color_option(this, OPT_PLANE_S_COLOR);
            } else if (i == 1) {
                col = Settings.get_color_option(this, OPT_PLANE_T_COLOR);
            } else {
                col = Settings.get_color_option(this, OPT_PLANE_F_COLOR);
            }
            _ortho_col_att[i].setColor(new Color3f(col));
            _ortho_col_att[i].setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
            // Init sub planes
            for (int j = 0; j < 4; j++) {
                // Create shape
                Appearance ortho_ap = new Appearance();
                // Texture write permission lets allocate_plane_textures swap in a resized texture
                // on a live appearance.
                ortho_ap.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
                ortho_ap.setTexture(_ortho_texs[i]);
                ortho_ap.setTextureAttributes(tex_att);
                ortho_ap.setPolygonAttributes(pol_att);
                ortho_ap.setTransparencyAttributes(_ortho_trans_att);
                ortho_ap.setRenderingAttributes(_ortho_ra[i]);
                ortho_ap.setColoringAttributes(_ortho_col_att[i]);
                // Corner coordinates are placeholders until show_planes computes them; the texture
                // coordinates set below are overwritten there as well.
                _ortho_quads[i][j] = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
                _ortho_quads[i][j].setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                _ortho_quads[i][j].setCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);
                _ortho_quads[i][j].setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
                _ortho_quads[i][j].setTextureCoordinate(0, 1, new TexCoord2f(0, 1));
                _ortho_quads[i][j].setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
                _ortho_quads[i][j].setTextureCoordinate(0, 3, new TexCoord2f(1, 0));
                _ortho_shps[i][j] = new Shape3D(_ortho_quads[i][j], ortho_ap);
                _bg.addChild(_ortho_shps[i][j]);
            }
            // Create border shapes
            Appearance border_ap = new Appearance();
            // The border uses the same RenderingAttributes object as the plane's quads, so one
            // visibility change shows or hides both.
            border_ap.setRenderingAttributes(_ortho_ra[i]);
            border_ap.setPolygonAttributes(pol_border_att);
            ColoringAttributes col_border_att = new ColoringAttributes();
            col_border_att.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
            border_ap.setColoringAttributes(col_border_att);
            _border_quads[i] = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
            _border_quads[i].setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
            _border_quads[i].setCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);
            _ortho_border_shps[i] = new Shape3D(_border_quads[i], border_ap);
            _bg.addChild(_ortho_border_shps[i]);
        }
        // Gives the border ColoringAttributes created above their first color, based on the 3D
        // viewport background.
        update_border_color();
        // Initialize background structure
        trans = Settings.get_double_option(this, OPT_BG_TRANS).floatValue();
        // The transparency and coloring attributes are handed to the cube so that later option
        // changes can modify them in place.
        TransparencyAttributes bg_trans_att = new TransparencyAttributes(TransparencyAttributes.BLENDED, trans);
        bg_trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        ColoringAttributes bg_col_att = new ColoringAttributes();
        bg_col_att.setColor(new Color3f(Settings.get_color_option(this, OPT_BG_COLOR)));
        bg_col_att.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        _tex2_cube = new Tex2Cube(bg_trans_att, bg_col_att);
        // Register at ImageRenderer2d, ViewFactory, Viewport2d and Viewport3d
        _imr2d.addObserver(this, "Tex2Renderer3d()");
        ViewFactory vf = ViewFactory.get_instance();
        // Observing the view factory lets update() subscribe to viewers created later; existing
        // viewers are subscribed in the loop below.
        vf.addObserver(this, "Viewport2d");
        for (Viewport2d v2d : ViewFactory.get_instance().get_views()) {
            v2d.get_model().addObserver(this, "Tex2Renderer()");
        }
        // The class listener routes changes of Viewport3d options, such as its background color,
        // to settings_changed.
        Settings.register_class_listener(Viewport3d.class, this);
    }

    /**
     * Texture width and height per orientation (0 to 2), written by calc_dimensions and read by
     * allocate_plane_textures and enable_bg.
     */
    int[] _w = new int[3];
    int[] _h = new int[3];

    /**
     * Orientation 0 is x by y, 1 is y by z, and 2 is x by z. Example: a 512x512x200 volume with
     * max 256 gives scale 0.5, so `_w` is {256,256,256} and `_h` is {256,100,100}. A max of 0
     * keeps scale 1.
     */
    protected final void calc_dimensions(int max_tex_dim)
    {
        // Check for zero-sized dataset
        if (_is.get_state() == 0) {
            // State 0 gets 5x5 placeholder sizes for all orientations instead of reading the
            // volume dimensions.
            _w[0] = 5;
            _w[1] = 5;
            _w[2] = 5;
            _h[0] = 5;
            _h[1] = 5;
            _h[2] = 5;
        } else {
            // Calculate scaling factor
            int dim_x, dim_y, dim_z;
            dim_x = _is.get_dim_x();
            dim_y = _is.get_dim_y();
            dim_z = _is.get_dim_z();
            int max_dim = Math.max(Math.max(dim_x, dim_y), dim_z);
            double scale = 1.0;
            // Scaling only shrinks textures; volumes already within the limit keep their size, and
            // the truncating casts below round down.
            if ((max_tex_dim > 0) && (max_dim > max_tex_dim)) {
                scale = (double) max_tex_dim / max_dim;
            }
            // Calculate dimensions
            _w[0] = (int) (dim_x * scale);
            _w[1] = (int) (dim_y * scale);
            _w[2] = (int) (dim_x * scale);
            _h[0] = (int) (dim_y * scale);
            _h[1] = (int) (dim_z * scale);
            _h[2] = (int) (dim_z * scale);
        }
    }

    /**
     * Create texture planes.
     */
    public final void enable_bg()
    {
        // Catch OOM errors
        try {
            // Uses `_w`/`_h` as last computed, so allocate_plane_textures must run first for new
            // dimensions to apply.
            int tex_steps = Settings.get_int_option(this, OPT_TEX_STEPS);
            _tex2_cube._show_border = Settings.get_bool_option(this, OPT_DEBUG_SHOW_BORDERS);
            _tex2_cube.set_size(tex_steps, _w, _h);
            _tex2_cube.attach(_bg);
            // create_scene starts or restarts the render thread that fills the new background
            // images.
            create_scene();
            // Update background state
            _bg_shown = true;
        }
        catch (OutOfMemoryError oom) {
            // Inform user
            String err_str = "Out of Memory - aborting";
            // If allocation fails, the error is reported and the user is told. The cube is removed
            // again and the background option is switched off, and `_bg_shown` stays unchanged.
            YaDiV.report(YaDiV.ReportType.REPORT_ERROR, err_str);
            YDialogs.notify_user(err_str);
            // Disable background
            _tex2_cube.detach(_bg);
            Settings.set_bool_option(this, OPT_RENDER_BG, false);
        }
    }

    /**
     * Delete the previously created texture planes.
     */
    public final void disable_bg()
    {
        /* Stop active thread */
        if ((_render_thread != null) && (_render_thread.getState() != Thread.State.TERMINATED)) {
            // Only asks a live thread to stop; it does not wait for it, and the plane and ortho
            // work of that pass stops as well.
            _render_thread.stop_soon();
        }
        _tex2_cube.detach(_bg);
        _bg_shown = false;
    }

    /**
     * Current slice index per orientation, indexed by view mode; update_img changes only the entry
     * for the active mode, and the other entries keep their earlier values.
     */
    private int[] _active_ortho_img = new int[3];

    /**
     * Runs on the caller's thread and always recomputes geometry, images and borders for all three
     * orientations; only visibility depends on the options.
     */
    public final void show_planes()
    {
        // Update rendering attributes
        if (!Settings.get_bool_option(this, OPT_RENDER_ORTHO)) {
            for (int i = 0; i < 3; i++) {
                // Without ortho mode, only the orientation of the active view mode is shown with
                // its border.
                _ortho_ra[i].setVisible((_mode == i));
                _ortho_border_shps[i].getAppearance().getRenderingAttributes().setVisible((_mode == i));
            }
        }
        // Update coordinates
        RegularGrid3i vc = _is.get_voxel_cube();
        int xmax = vc.get_dim_x();
        int ymax = vc.get_dim_y();
        int zmax = vc.get_dim_z();
        for (int i = 0; i < 3; i++) {
            // Define plane corners
            Point3f corner_a;
            Point3f corner_b;
            Point3f corner_c;
            Point3f corner_d;
            float fab, fbc;
            // Each plane lies at its own slice index and spans the full extent of the other two
            // axes. fab is the fraction along corner a to b and fbc the fraction along b to c at
            // which the other two slices cross it.
            if (i == 0) { // Transversal
                corner_a = new Point3f(0, 0, _active_ortho_img[0]);
                corner_b = new Point3f(0, ymax, _active_ortho_img[0]);
                corner_c = new Point3f(xmax, ymax, _active_ortho_img[0]);
                corner_d = new Point3f(xmax, 0, _active_ortho_img[0]);
                fab = (float) _active_ortho_img[2] / ymax;
                // Example: xmax 100, ymax 200, sagittal slice 25 and frontal slice 50 give fab
                // 0.25 and fbc 0.25.
                fbc = (float) _active_ortho_img[1] / xmax;
            } else if (i == 1) { // Sagital
                corner_a = new Point3f(_active_ortho_img[1], 0, 0);
                corner_b = new Point3f(_active_ortho_img[1], 0, zmax);
                corner_c = new Point3f(_active_ortho_img[1], ymax, zmax);
                corner_d = new Point3f(_active_ortho_img[1], ymax, 0);
                fab = (float) _active_ortho_img[0] / zmax;
                fbc = (float) _active_ortho_img[2] / ymax;
            } else { // Frontal
                corner_a = new Point3f(0, _active_ortho_img[2], 0);
                corner_b = new Point3f(0, _active_ortho_img[2], zmax);
                corner_c = new Point3f(xmax, _active_ortho_img[2], zmax);
                corner_d = new Point3f(xmax, _active_ortho_img[2], 0);
                fab = (float) _active_ortho_img[0] / zmax;
                fbc = (float) _active_ortho_img[1] / xmax;
            }
            // ---------- Part 1: Update geometry
            // Interpolate
            Vector3f vab = new Vector3f(corner_a);
            // Vector3f.interpolate moves this point the given fraction toward the target. With the
            // example, ab becomes (0,50,z), da (25,0,z) and m (25,50,z).
            vab.interpolate(corner_b, fab);
            Vector3f vbc = new Vector3f(corner_b);
            vbc.interpolate(corner_c, fbc);
            Vector3f vcd = new Vector3f(corner_d);
            // d to c runs parallel to a to b, so the same fab gives the matching point on the
            // opposite edge.
            vcd.interpolate(corner_c, fab);
            Vector3f vda = new Vector3f(corner_a);
            vda.interpolate(corner_d, fbc);
            Vector3f vm = new Vector3f(vab);
            // m, interpolated between ab and cd, is where the two other slices cross this plane
            // and is the shared corner of all four sub-quads.
            vm.interpolate(vcd, fbc);
            // Split points of the four sub planes
            Point3f ab = new Point3f(vab);
            Point3f bc = new Point3f(vbc);
            Point3f cd = new Point3f(vcd);
            Point3f da = new Point3f(vda);
            Point3f m = new Point3f(vm);
            // Set coordinates
            _ortho_quads[i][0].setCoordinate(0, corner_a);
            // Sub-quad 0 covers the a corner up to m; its texture coordinates use the same
            // fractions, so the four quads together map the texture exactly once.
            _ortho_quads[i][0].setCoordinate(1, ab);
            _ortho_quads[i][0].setCoordinate(2, m);
            _ortho_quads[i][0].setCoordinate(3, da);
            _ortho_quads[i][0].setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
            _ortho_quads[i][0].setTextureCoordinate(0, 1, new TexCoord2f(0, fab));
            _ortho_quads[i][0].setTextureCoordinate(0, 2, new TexCoord2f(fbc, fab));
            _ortho_quads[i][0].setTextureCoordinate(0, 3, new TexCoord2f(fbc, 0));
            // Set coordinates
            _ortho_quads[i][1].setCoordinate(0, ab);
            // Sub-quad 1 covers the b corner, from fab up to 1 along the first texture axis.
            _ortho_quads[i][1].setCoordinate(1, corner_b);
            _ortho_quads[i][1].setCoordinate(2, bc);
            _ortho_quads[i][1].setCoordinate(3, m);
            _ortho_quads[i][1].setTextureCoordinate(0, 0, new TexCoord2f(0, fab));
            _ortho_quads[i][1].setTextureCoordinate(0, 1, new TexCoord2f(0, 1));
            _ortho_quads[i][1].setTextureCoordinate(0, 2, new TexCoord2f(fbc, 1));
            _ortho_quads[i][1].setTextureCoordinate(0, 3, new TexCoord2f(fbc, fab));
            // Set coordinates
            _ortho_quads[i][2].setCoordinate(0, da);
            // Sub-quad 2 covers the d corner, from fbc up to 1 along the second texture axis.
            _ortho_quads[i][2].setCoordinate(1, m);
            _ortho_quads[i][2].setCoordinate(2, cd);
            _ortho_quads[i][2].setCoordinate(3, corner_d);
            _ortho_quads[i][2].setTextureCoordinate(0, 0, new TexCoord2f(fbc, 0));
            _ortho_quads[i][2].setTextureCoordinate(0, 1, new TexCoord2f(fbc, fab));
            _ortho_quads[i][2].setTextureCoordinate(0, 2, new TexCoord2f(1, fab));
            _ortho_quads[i][2].setTextureCoordinate(0, 3, new TexCoord2f(1, 0));
            // Set coordinates
            _ortho_quads[i][3].setCoordinate(0, m);
            // Sub-quad 3 covers the c corner, from both split fractions up to 1.
            _ortho_quads[i][3].setCoordinate(1, bc);
            _ortho_quads[i][3].setCoordinate(2, corner_c);
            _ortho_quads[i][3].setCoordinate(3, cd);
            _ortho_quads[i][3].setTextureCoordinate(0, 0, new TexCoord2f(fbc, fab));
            _ortho_quads[i][3].setTextureCoordinate(0, 1, new TexCoord2f(fbc, 1));
            _ortho_quads[i][3].setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
            _ortho_quads[i][3].setTextureCoordinate(0, 3, new TexCoord2f(1, fab));
            // ---------- Part 2: Update image (and texture)
            if (!_resizing) {
                // Image rendering is skipped during a resize, but the existing image is still
                // copied into the texture below. The null arguments leave out the segment list
                // that update_images passes.
                if (Settings.get_int_option(this, OPT_TEX_DIM) == 0) {
                    _imr2d.render_alpha_bg_image(_ortho_imgs[i], i, _active_ortho_img[i], null, null);
                } else {
                    _imr2d.render_scaled_alpha_bg_image(_ortho_imgs[i], i, _active_ortho_img[i], null, null);
                }
            }
            ImageComponent2D i2d = (ImageComponent2D) (_ortho_texs[i].getImage(0));
            i2d.set(_ortho_imgs[i]);
            // ---------- Part 3: Update border
            _border_quads[i].setCoordinate(0, corner_a);
            // The border outlines the whole plane, not the sub-quads.
            _border_quads[i].setCoordinate(1, corner_b);
            _border_quads[i].setCoordinate(2, corner_c);
            _border_quads[i].setCoordinate(3, corner_d);
        }
    }

    /**
     * Clears the resize flag first so that the rebuild and plane updates below can render again.
     */
    public final void resize()
    {
        _resizing = false;
        if (Settings.get_bool_option(this, OPT_RENDER_BG)) { // If BG is activated
            // Delete old textures
            disable_bg();
            // Rebuilds the background for the new volume size after disable_bg has removed and
            // stopped the old one.
            enable_bg();
        }
        if (Settings.get_bool_option(this, OPT_RENDER_PLANE)) {
            show_planes();
        }
        if (Settings.get_bool_option(this, OPT_RENDER_ORTHO)) {
            // Ortho mode makes all orientations visible again, matching what the render thread
            // does.
            for (int i = 0; i < 3; i++) {
                _ortho_ra[i].setVisible(true);
                _ortho_border_shps[i].getAppearance().getRenderingAttributes().setVisible(true);
            }
            show_planes();
        }
    }

    @Override
    public final void create_scene()
    {
        // Nothing starts unless the image stack state is 2, no resize is running and at least one
        // render option is on.
        if ((_is.get_state() != 2)) {
            return;
        }
        if (_resizing) {
            return;
        }
        if (!(Settings.get_bool_option(this, OPT_RENDER_PLANE)
                || Settings.get_bool_option(this, OPT_RENDER_ORTHO)
                || Settings.get_bool_option(this, OPT_RENDER_BG))) {
            return;
        }
        // Check if RenderThread is still running
        if ((_render_thread != null) && (_render_thread.getState() != Thread.State.TERMINATED)) {
            // A running thread is reused and told to restart instead of starting a second one.
            _render_thread.restart();
        } else {
            _render_thread = new Tex2RenderThread(this);
            _render_thread.start();
        }
    }

    /**
     * Sets the border color of the planes to contrast with the 3d viewport background.
     */
    private final void update_border_color()
    {
        // Create best contrast color from background settings
        Color bg_col = Settings.get_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR);
        // Gray backgrounds get black or white; other colors get their RGB inverse. Example:
        // (128,128,128) has spread 0 and mean 128, which gives black; (0,0,0) inverts to white.
        int r, g, b;
        r = bg_col.getRed();
        g = bg_col.getGreen();
        b = bg_col.getBlue();
        // Test for gray
        int max_rgb = Math.max(Math.max(r, g), b);
        int min_rgb = Math.min(Math.min(r, g), b);
        Color border_col;
        // Channels must differ by less than 20 and all lie strictly between 100 and 156.
        // (130,120,110) has spread 20, so it is inverted to (125,135,145).
        if (((max_rgb - min_rgb) < 20) && ((max_rgb > 100) && (max_rgb < 156)) && ((min_rgb > 100) && (min_rgb < 156))) {
            // Integer division truncates the mean before it is compared with 127.
            double mean_rgb = (r + b + g) / 3;
            if (mean_rgb > 127) {
                border_col = new Color(0, 0, 0);
            } else {
                border_col = new Color(255, 255, 255);
            }
        } else {
            // Invert color
            border_col = new Color(bg_col.getRGB() ^ 0xffffff);
        }
        // Apply colors to 3d-shapes
        for (int i = 0; i < 3; i++) {
            // Only the border ColoringAttributes are changed; the plane colors come from the
            // options.
            _ortho_border_shps[i].getAppearance().getColoringAttributes().setColor(new Color3f(border_col));
        }
    }

    /**
     * Initializes the textures used for visualizing the ortho slices. (Without the interpolated texture steps.)
     */
    private final void allocate_plane_textures()
    {
        // Recomputes `_w`/`_h` from the texture-dim option; enable_bg reads the same values later.
        calc_dimensions(Settings.get_int_option(this, OPT_TEX_DIM));
        for (int m = 0; m < 3; m++) {
            BufferedImage ago_img = _ortho_imgs[m];
            // Orientations whose image already has the target size keep their image and texture.
            if ((ago_img.getWidth() == _w[m]) && (ago_img.getHeight() == _h[m])) {
                continue;
            }
            // Create texture
            _ortho_imgs[m] = new BufferedImage(_w[m], _h[m], BufferedImage.TYPE_INT_ARGB);
            ImageComponent2D i2d = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, _ortho_imgs[m], true, true);
            i2d.set(_ortho_imgs[m]);
            i2d.setCapability(ImageComponent.ALLOW_IMAGE_READ);
            i2d.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
            _ortho_texs[m] = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, _w[m], _h[m]);
            _ortho_texs[m].setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);
            _ortho_texs[m].setCapability(7);
            _ortho_texs[m].setImage(0, i2d);
            // Update shapes
            for (int j = 0; j < 4; j++) {
                // All four sub-quads of an orientation share the new texture; the earlier
                // texture-write capability allows this on live shapes.
                _ortho_shps[m][j].getAppearance().setTexture(_ortho_texs[m]);
            }
        }
    }

    @Override
    public final void update(YObservable yo, Message m)
    {
        // The resize flag blocks update_images, create_scene and image rendering in show_planes
        // until resize() clears it; a running thread is also asked to stop.
        if (m._type == ImageStack.M_RESIZE_START) {
            _resizing = true;
            if ((_render_thread != null) && (_render_thread.getState() != Thread.State.TERMINATED)) {
                _render_thread.stop_soon();
            }
        } else if (m._type == ImageStack.M_CLEAR) {
            // Switches the option for the whole class rather than only for this owner.
            Settings.set_class_bool_option(Tex2Renderer3d.class, OPT_RENDER_BG, false);
        } else if (m._type == ImageStack.M_VC_SET) {
            // A new voxel cube can change the dimensions, so the ortho textures are resized.
            allocate_plane_textures();
        } else if (m._type == ViewFactory.M_NEW_VIEWER) {
            if (m._obj instanceof Viewport2d) {
                Viewport2d v2d = (Viewport2d) m._obj;
                // Subscribes to models of viewers created after construction; existing ones were
                // subscribed in the constructor.
                v2d.get_model().addObserver(this, "Tex2Renderer");
            }
        } else if (m._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE) {
            update_img((Viewport2dModel) m._obj);
        } else if (m._type == ViewFactory.M_ACTIVE_VIEW_CHANGED) {
            // A change of active view re-reads the mode and slice from the new active view's
            // model.
            update_img(MasterControl.get_view_factory().get_active_view().get_model());
        }
        // Every message is also passed on to the superclass.
        super.update(yo, m);
    }

    private void update_img(Viewport2dModel model)
    {
        // The slice index is stored under the model's own view mode, so switching views keeps the
        // other orientations' positions.
        _mode = model.get_view_mode();
        _active_ortho_img[_mode] = model.get_active_image(_mode);
        boolean render_plane = Settings.get_bool_option(this, OPT_RENDER_PLANE);
        boolean render_ortho = Settings.get_bool_option(this, OPT_RENDER_ORTHO);
        if (render_plane || render_ortho) {
            // Planes are redrawn only when the active plane or ortho slices are shown.
            show_planes();

        }
    }

    @Override
    public void settings_changed(Object obj, String opt_name, Object opt)
    {
        // All three flags are read after the change, so they already reflect the new value.
        boolean render_plane = Settings.get_bool_option(this, OPT_RENDER_PLANE);
        boolean render_ortho = Settings.get_bool_option(this, OPT_RENDER_ORTHO);
        boolean render_bg = Settings.get_bool_option(this, OPT_RENDER_BG);
        // The mode comes from the active view's model, not from `_mode`, and decides which
        // orientation stays visible.
        int mode = MasterControl.get_view_factory().get_active_view().get_model().get_view_mode();
        // The textures are resized between disable_bg and enable_bg so that the cube is rebuilt
        // with the new `_w`/`_h`.
        if (opt_name == OPT_TEX_DIM) {
            if (_bg_shown) {
                disable_bg();
                allocate_plane_textures();
                enable_bg();
            } else {
                allocate_plane_textures();
            }
        } else if (opt_name == OPT_DEBUG_SHOW_T || opt_name == OPT_DEBUG_SHOW_S || opt_name == OPT_DEBUG_SHOW_F) {
            // Update planes
            if (!render_bg) { return; }
            // Rebuilds the background so that the changed orientation set is redrawn by a new
            // pass.
            disable_bg();
            enable_bg();
            return;
        } else if (opt_name == Viewport3d.OPT_BG_COLOR) {
            update_border_color();
        } else if (opt_name == OPT_BG_COLOR) {
            Color col = Settings.get_color_option(this, OPT_BG_COLOR);
            // Attributes shared with the cube are changed in place, so no rebuild is needed.
            _tex2_cube._bg_col_att.setColor(new Color3f(col));
        } else if (opt_name == OPT_BG_TRANS) {
            Double trans = Settings.get_double_option(this, OPT_BG_TRANS);
            _tex2_cube._bg_trans_att.setTransparency(trans.floatValue());
        } else if (opt_name == OPT_RENDER_PLANE) {
            if (render_plane) {
                show_planes();
            } else {
                // If ortho show is not active...
                if (!render_ortho) {
                    // Turning off the active-plane option hides only the active orientation and
                    // only when ortho mode is off.
                    _ortho_ra[mode].setVisible(false);
                    _ortho_border_shps[mode].getAppearance().getRenderingAttributes().setVisible(false);
                }
            }
        } else if (opt_name == OPT_RENDER_ORTHO) {
            if (render_ortho) {
                for (int i = 0; i < 3; i++) {
                    _ortho_ra[i].setVisible(true);
                    _ortho_border_shps[i].getAppearance().getRenderingAttributes().setVisible(true);
                }
                show_planes();
            } else {
                for (int i = 0; i < 3; i++) {
                    // Keep the active slice if render_plane is active
                    if (render_plane) {
                        // Leaving ortho mode keeps the active orientation visible when the
                        // active-plane option is on.
                        if (mode == i) {
                            continue;
                        }
                    }
                    // Hide slice
                    _ortho_ra[i].setVisible(false);
                    _ortho_border_shps[i].getAppearance().getRenderingAttributes().setVisible(false);
                }
            }
        } else if (opt_name == OPT_RENDER_BG) {
            if (render_bg) {
                // Turning the background on allocates and attaches the cube and starts rendering;
                // turning it off stops the thread and detaches.
                enable_bg();
            } else {
                disable_bg();
            }
        } else if (opt_name == OPT_TEX_STEPS) {
            if (render_bg) {
                // A new step count changes the number of background planes, so the cube is
                // rebuilt.
                disable_bg();
                enable_bg();
            }
        } else if (opt_name == OPT_PLANE_S_COLOR) {
            Color col = Settings.get_color_option(this, OPT_PLANE_S_COLOR);
            // Only the coloring attributes of that orientation are changed; the images and
            // textures stay as they are.
            _ortho_col_att[0].setColor(new Color3f(col));
        } else if (opt_name.equals(OPT_PLANE_T_COLOR)) {
            Color col = Settings.get_color_option(this, OPT_PLANE_T_COLOR);
            _ortho_col_att[1].setColor(new Color3f(col));
        } else if (opt_name.equals(OPT_PLANE_F_COLOR)) {
            Color col = Settings.get_color_option(this, OPT_PLANE_F_COLOR);
            _ortho_col_att[2].setColor(new Color3f(col));
        } else if (opt_name == OPT_PLANE_TRANS) {
            float trans = Settings.get_double_option(this, OPT_PLANE_TRANS).floatValue();
            // Updates the transparency shared by all ortho sub-quads.
            set_plane_transparency(trans);
        } else if (opt_name == OPT_DEBUG_SHOW_BORDERS) {
            if (!render_bg) { return; }
            // The border flag is copied into the cube only in enable_bg, so a rebuild is needed to
            // apply it.
            disable_bg();
            enable_bg();
        }
    }

    @Override
    public final String get_name()
    {
        // Uses the object's toString() result as the renderer name.
        return toString();
    }
}
