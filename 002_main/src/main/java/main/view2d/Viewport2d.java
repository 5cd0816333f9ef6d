/*
 * Shows one 2D slice view (transversal, sagittal or frontal) of the shared image stack, with a
 * title bar and toolbar, a zoomable image panel and a slice slider. Layer renderers are kept in a
 * depth-sorted list shared by all viewports; each viewport caches one rendered image per layer and
 * blends the visible ones into a single ARGB buffer, then draws seed voxels on top. Changes reach
 * it through update(), from the image stack, its own model and the layer and overlay renderers it
 * observes; each change decides whether to reallocate the buffer, re-render every layer or only
 * reblend the cached ones. One interaction listener at a time is hooked to the zoom panel, and the
 * last mode listener is remembered so it can be restored.
 */
package main.view2d;

import gui.JTFSliderInt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import main.ImageStack;
import main.Magnifier;
import main.MasterControl;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.BGImageRenderer2d;
import renderer.CrossHairRenderer;
import renderer.Renderer2d;

import settings.Settings;
import settings.SettingsOwner;

/**
 * This class represents a viewport of the 2d view. It contains
 * - title panel with toolbar
 * - image panel containing ImageZoomer
 * - image selection at east side
 */
public final
class Viewport2d extends JPanel implements
        YObserverWantsAWTThread,
        SettingsOwner
{
    /**
     * Option name returned by the settings registry; settings_changed compares option names to
     * this field by reference, so only this exact String instance is recognised.
     */
    public static final String OPT_SCALE_FUNC =
            Settings.register_enum_opt
                ( Viewport2d.class,
                  "scale function", "Sets the quality of the scaling",
                  ScaleFuncType.SCALE_FAST );

    /**
     * Zoom option, kept in step with the zoom panel: PanelListener writes the panel's factor here,
     * and settings_changed pushes changes back to the panel and the toolbar spinner.
     */
    public static final String OPT_ZOOM =
            Settings.register_double_opt
                ( Viewport2d.class,
                  "zoom", "Zoom level",
                  1.0 );

    /* There are three possible view modes:
     * Transversal view */
    public static final int VIEWMODE_T = 0;
    /* Sagittal view */
    public static final int VIEWMODE_S = 1;
    /* Frontal view */
    public static final int VIEWMODE_F = 2;

    /**
     * Indexed by the VIEWMODE_ constants, so its order must match their values 0, 1 and 2.
     */
    public static final String[] VIEWMODE_STR =
    { "Transversal", "Sagittal", "Frontal" };

    /* Tools */

    /* Set/unset segmentation seed points */
    public static final int MODE_XYZ = 0;
    /* Draw segment */
    public static final int MODE_DRAW = 1;
    /* Erase segment */
    public static final int MODE_ERASE = 2;
    /* Translate segment */
    public static final int MODE_TRANS = 3;

    /* zooming */
    private final ImageZoomer _izoom;

    private final ImageSelector _img_sel;
    /**
     * Holds the view mode, the active slice of each mode, and the active and previous interaction
     * listeners that this class reads and swaps.
     */
    private final Viewport2dModel _v2d_model;

    private final Viewport2dToolbar _view2d_toolbar;

    /* Reference to control the magnification of image */
    private Magnifier _magnifier = null;

    /* IMPLEMENTATION */

    /* Map used to determine in what order the renderers are to be drawn,
     * hash maps from renderer to depth, list is low depth -> high depth */
    private static final Hashtable<Renderer2d,Integer> _layer_depths =
        new Hashtable<Renderer2d, Integer>();
    /**
     * Static, so the depth order and the depth table are shared by every viewport, while the
     * rendered images in _layer_imgs are per instance.
     */
    private static final LinkedList<Renderer2d> _layers =
        new LinkedList<Renderer2d>();

    /* renderer of the volume data */
    private static final BGImageRenderer2d _bg_img_renderer =
        new BGImageRenderer2d("BGIR View2d");
    /**
     * rendered cached images of each layer
     */
    private final Hashtable<Renderer2d,Image> _layer_imgs;

    /* mouse and zoom listener of the image panel */
    private final PanelListener _pl;

    /** center of zoom, updated when the user moves around */
    private double _zoom_center_x;
    /**
     * Each volume axis keeps its own centre, so switching view mode reuses the centre of the two
     * axes the new mode shows.
     */
    private double _zoom_center_y;
    private double _zoom_center_z;

    /** renderer cache. Result of merging layers and drawing seeds */
    private BufferedImage _bimg;

    /* INTERACTION LISTENERS */
    public static final SeedInteractionListener _seed_listener =
            new SeedInteractionListener();
    /**
     * The listeners are static and therefore shared by every viewport; set_interaction_listener
     * only hooks the active one to this viewport's zoom panel.
     */
    public static final TranslateSegInteractionListener _translate_seg_listener =
            new TranslateSegInteractionListener();
    public static final SegDrawInteractionListener _draw_seg_listener =
            new SegDrawInteractionListener(true);
    public static final SegDrawInteractionListener _erase_seg_listener =
            new SegDrawInteractionListener(false);
    public static final BBoxInteractionListener _bbox_listener =
            new BBoxInteractionListener();
    
    /**
     * Used at construction and by remove_interaction_listener when no previous mode listener has
     * been remembered.
     */
    public static final V2dInteractionListener DEFAULT_LISTENER =
            _seed_listener;


    /* MOUSE ACTION LISTENER */
    public class PanelListener
        extends YObservable
        implements MouseListener,
            MouseMotionListener,
            PropertyChangeListener
    {
        @Override
        public void mouseClicked(MouseEvent me) {
        }

        /**
         * Hands the magnifier the cached volume-only layer and the blended buffer while the mouse
         * is over this viewport; mouseExited clears them again.
         */
        @Override
        public void mouseEntered(MouseEvent me) {
            if (_magnifier != null) {
                _magnifier.set_image
                    ( _layer_imgs.get(_bg_img_renderer),
                      _bimg );
            }
        }
        @Override
        public void mouseReleased(MouseEvent me) {
        }
        @Override
        public void mouseDragged(MouseEvent me) {
            Viewport2d.this.repaint();
        }
        /**
         * A plain move only refreshes the magnifier; a drag instead repaints the whole viewport.
         */
        @Override
        public void mouseMoved(MouseEvent me) {
            setChanged();
            update_magnifier_position();
        }
        @Override
        public void mouseExited(MouseEvent me) {
            if (_magnifier != null) {
                _magnifier.set_image(null, null);
            }
        }

        @Override
        public void mousePressed(MouseEvent me) {
            Viewport2d.this.update_magnifier_position();
        }

        /**
         * Fired by the zoom panel when its zoom or centre changes: the factor goes into the
         * settings and the 2D centre is mapped back onto the volume axes.
         */
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            Settings.set_double_option
                ( Viewport2d.this,
                  Viewport2d.OPT_ZOOM, Viewport2d.this._izoom.get_zoom_factor() );
            set_zoom_center_2d( Viewport2d.this._izoom.get_zoom_center_x(),
                                Viewport2d.this._izoom.get_zoom_center_y() );
            update_magnifier_position();
        }

        /**
         * Maps the panel's horizontal and vertical centre onto the two axes the current mode shows
         * (T: x,y; S: y,z; F: x,z), leaving the axis across slices unchanged.
         */
        private void set_zoom_center_2d( double center_x_new,
                                         double center_y_new ) {
            int viewmode = _v2d_model.get_view_mode();
            if (viewmode == VIEWMODE_T) {
                _zoom_center_x = center_x_new;
                _zoom_center_y = center_y_new;
            } else if (viewmode == VIEWMODE_S) {
                _zoom_center_y = center_x_new;
                _zoom_center_z = center_y_new;
            } else {
                _zoom_center_x = center_x_new;
                _zoom_center_z = center_y_new;
            }
        }
    }

    public ImageZoomer getImageZoomer() {
        return _izoom;
    }

    /**
     * Builds the model and the zoom panel first because reallocate and set_interaction_listener
     * both use them, and creates _layer_imgs before add_renderer, which reads and fills it.
     */
    public Viewport2d(int mode) {
        Settings.register_owner(this);

        _v2d_model = new Viewport2dModel(this);

        _pl = new PanelListener();

        // The panel listener is added before any interaction listener, so zoom, centre and
        // magnifier tracking work whatever the active tool is.
        _izoom = new ImageZoomer(this);
        _izoom.addMouseListener(_pl);
        _izoom.addMouseMotionListener(_pl);
        _izoom.addPropertyChangeListener(_pl);
        _izoom.set_scale_function
            ( (ScaleFuncType) Settings.get_enum_option
                ( Viewport2d.class, OPT_SCALE_FUNC ) );
        // Sizes the buffer from the current stack; with an empty stack this gives a 10x10
        // placeholder.
        this.reallocate();

        set_interaction_listener(DEFAULT_LISTENER);

        /* Selection of image in stack */
        _img_sel = new ImageSelector(_v2d_model);
        // Only a number typed into the selector's text field is handled here; negative values are
        // ignored, so the active slice is never set below zero this way.
        _img_sel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                String property = evt.getPropertyName();
                /* Number entered in text field */
                if (JTFSliderInt.JTF_CHANGE.equals(property)) {
                    int slice_index = _img_sel.getValue();
                    if (slice_index >= 0) {
                        _v2d_model.set_active_image(slice_index);
                    }
                }
            }
        });
        // Stays disabled until the first image of a load arrives (M_LOADING_FIRST_IMAGE) and is
        // disabled again on M_CLEAR.
        _img_sel.setEnabled(false);

        _layer_imgs = new Hashtable<Renderer2d, Image>();
        JCheckBox jbc = new JCheckBox("Show Selection", true);
        jbc.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean show = (e.getStateChange() == ItemEvent.SELECTED);
                MasterControl.get_view_factory().get_seg_renderer
                    ( MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME) ).
                        set_visible(show);
            }
        });

        /* setup panel and its sub panels */
        _view2d_toolbar = new Viewport2dToolbar(this, _img_sel.get_ftf(), mode);

        // Sets the model's mode before this viewport subscribes to the model at the end of the
        // constructor.
        _v2d_model.set_view_mode(mode);



        javax.swing.JLabel jl_title = new JLabel();
        if (mode == Viewport2d.VIEWMODE_T) {
            jl_title.setText(" Transversal");
        } else if (mode == Viewport2d.VIEWMODE_S) {
            jl_title.setText(" Sagittal");
        } else {
            jl_title.setText(" Frontal");
        }

        JPanel title_panel = new JPanel();
        title_panel.setLayout(new BorderLayout());
        title_panel.add(jl_title, BorderLayout.CENTER);
        title_panel.add(_view2d_toolbar, BorderLayout.EAST);

        setLayout(new BorderLayout());
        add(title_panel, BorderLayout.NORTH);
        add(_izoom, BorderLayout.CENTER);

        add(_img_sel.get_slider(), BorderLayout.EAST);

        // The volume renderer is a static shared instance, so only the first viewport allocates
        // and inserts it; later viewports just cache their own image of it.
        add_renderer(_bg_img_renderer);

        /* add cross hair */
        add_overlay_renderer
                (CrossHairRenderer.class.getName(),
                 new CrossHairRenderer(this));

        // Subscribing last means no model or stack message reaches update() before the panels and
        // layers exist.
        _v2d_model.addObserver(this, "Viewport2d()");
        MasterControl.get_is().addObserver(this, this.getClass().getName() );
    }

    /**
     * With volume_data_only the cached background layer is returned, which is null until that
     * layer has been rendered for this viewport.
     */
    public Image get_image(boolean volume_data_only) {
        return volume_data_only ? _layer_imgs.get(_bg_img_renderer) : _bimg;
    }

    /**
     * rendered layered image into provided image
     * @param bimg target image
     * @param view_mode view mode
     * @param slice slice index
     * @param volume_data_only if true only volume data is drawn, else all layers
     */
    public void render_into_image
        (
            BufferedImage bimg,
            int view_mode,
            int slice,
            boolean volume_data_only)
    {
        // The cast needs an image backed by int pixels, such as TYPE_INT_ARGB; other image types
        // throw ClassCastException here. Filling with 0xFF000000 clears to opaque black before the
        // layers are drawn.
        int[] bimg_alpha_pixels =
                ((DataBufferInt) bimg.getRaster().getDataBuffer()).getData();
        Arrays.fill(bimg_alpha_pixels, 0xFF000000);

        int w = bimg.getWidth();
        int h = bimg.getHeight();
        Graphics2D g2 = (Graphics2D)bimg.getGraphics();

        BufferedImage layer_image = new BufferedImage(w, h, bimg.getType());

        // Every visible layer is drawn in depth order, scaled to the target size, without the
        // contains_data check that render_all applies and without seeds.
        if (!volume_data_only) {
            Iterator<Renderer2d> lri = _layers.iterator();
            while ( lri.hasNext() ) {
                Renderer2d lr = lri.next();
                if ( lr.is_visible() ) {
                    layer_image =
                            (BufferedImage)lr.render_image(view_mode, slice);
                    g2.drawImage(layer_image, 0, 0, w, h, null);
                }
            }
        }
        else {
            // Volume-only mode renders just the shared background renderer for the given mode and
            // slice, leaving the viewport's own cache untouched.
            layer_image =
                    (BufferedImage)_bg_img_renderer.render_image(view_mode,
                            slice);
            g2.drawImage(layer_image, 0, 0, w, h, null);
        }
        g2.dispose();
    }

    /**
     * Renders all visible layers into the buffer image.
     * If update_everything is true, every layer is rendered anew,
     * else the cached layer images are used.
     */
    public void render_all(boolean update_everything)
    {
        // Clears the shared buffer to opaque black so that layers with transparent pixels blend
        // onto a fixed background rather than onto the previous frame.
        int[] bimg_alpha_pixels =
                ((DataBufferInt) _bimg.getRaster().getDataBuffer()).getData();
        Arrays.fill(bimg_alpha_pixels, 0xFF000000);
        Graphics2D g2 = (Graphics2D) _bimg.getGraphics();

        int viewmode = _v2d_model.get_view_mode();
        int active_image_index = _v2d_model.get_active_image();

        Iterator<Renderer2d> lri = _layers.iterator();
        while ( lri.hasNext() )
        {
            Renderer2d lr = lri.next();
            // Layers are visited from low to high depth, so a deeper layer is painted over a
            // shallower one; invisible or empty layers are skipped.
            if ( lr.is_visible() && lr.contains_data() )
            {
                if (update_everything) {
                    /* render image */
                    _layer_imgs.put
                            ( lr,lr.render_image(viewmode, active_image_index) );
                }
                // With update_everything false this draws the cached image, so a caller changing
                // one layer re-renders only that layer into _layer_imgs first, as update() does.
                g2.drawImage(_layer_imgs.get(lr), 0, 0, null);
            }
        }
        g2.dispose();

        /* renderers don't draw seeds, draw seeds here */
        int seed_color = 0xffff00ff;
        // Each seed is written as one pixel only when it lies on the active slice; e.g. in
        // sagittal mode with slice 40, seed (40,12,7) is set at pixel (12,7) and seed (41,12,7) is
        // skipped.
        for ( Voxel seed : MasterControl.get_is().get_seeds() ) {
            if (viewmode == Viewport2d.VIEWMODE_T &&
                  active_image_index == seed._z) {
                _bimg.setRGB(seed._x, seed._y, seed_color);
            } else if (viewmode == Viewport2d.VIEWMODE_S &&
                  active_image_index == seed._x) {
                _bimg.setRGB(seed._y, seed._z, seed_color);
            } else if (viewmode == Viewport2d.VIEWMODE_F &&
                  active_image_index == seed._y) {
                _bimg.setRGB(seed._x, seed._z, seed_color);
            }
        }

        // Tells the zoom panel the buffer contents changed, after all layers and seeds are in
        // place.
        _izoom.imageChanged();

        // A load replaces both images; a magnifier entered before would keep showing the old ones.
        if ( _magnifier != null && _izoom.is_mouse_inside() )
            _magnifier.set_image( _layer_imgs.get(_bg_img_renderer), _bimg );

        /* If active_image has changed, need to update magnifier as well */
        update_magnifier_position();
    }

    /**
     * Size of bimg depends on view mode, size of the is.
     * This resets the scaling of _izoom accordingly.
     */
    private void reallocate()
    {
        // The buffer size and the pixel stretch both depend on the view mode and on the stack's
        // dimensions and spacing.
        ImageStack is = MasterControl.get_is();
        double x_spacing = is.get_spacing_x();
        double y_spacing = is.get_spacing_y();
        double z_spacing = is.get_spacing_z();

        double zoom = Settings.get_double_option(this, Viewport2d.OPT_ZOOM);

        /* must not allocate empty images */
        if ( is.get_dim_x() == 0 ) {
            double img_w_scaling = 1.0;
            double img_h_scaling = 1.0;
            // Placeholder image with its zoom centre at its middle (5,5), because an empty stack
            // has no size to allocate from.
            _bimg = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            _izoom.set_image(_bimg, img_w_scaling, img_h_scaling, 5.0, 5.0, zoom);
        }
        else {
            int view_mode = _v2d_model.get_view_mode();
            // Buffer sizes follow the axes shown, matching render_all and
            // convert_panel_pos_to_voxel; e.g. a 256x256x100 stack gives 256x256 in T, 256x100 in
            // S and 256x100 in F.
            switch( view_mode ) {
            case Viewport2d.VIEWMODE_T:
                _bimg = new BufferedImage(is.get_dim_x(), is.get_dim_y(),
                        BufferedImage.TYPE_INT_ARGB);
                /* taking stretch into account */
                double img_w_scaling = x_spacing;
                double img_h_scaling = y_spacing;
                _izoom.set_image(_bimg, img_w_scaling, img_h_scaling,
                        _zoom_center_x, _zoom_center_y, zoom);
                break;
            case Viewport2d.VIEWMODE_S:
                _bimg = new BufferedImage( is.get_dim_y(),
                                           is.get_dim_z(),
                                           BufferedImage.TYPE_INT_ARGB);
                img_w_scaling = y_spacing;
                img_h_scaling = z_spacing;
                _izoom.set_image(_bimg, img_w_scaling, img_h_scaling,
                        _zoom_center_y, _zoom_center_z, zoom);
                break;
            default:
                assert(view_mode == Viewport2d.VIEWMODE_F);
                _bimg = new BufferedImage( is.get_dim_x(),
                                           is.get_dim_z(),
                                           BufferedImage.TYPE_INT_ARGB);
                // holding true for Viewport2d.VIEWMODE_F only
                img_w_scaling = x_spacing;
                img_h_scaling = z_spacing;
                _izoom.set_image(_bimg, img_w_scaling, img_h_scaling,
                        _zoom_center_x, _zoom_center_z, zoom);
                break;
            }
            // The same mouse position may map to another voxel after the resize, so the magnifier
            // is refreshed.
            update_magnifier_position();
        }
    }
    /**
     * Does nothing without a magnifier, with the mouse outside the panel, or while the stack's
     * state is 0 or 1.
     */
    public void update_magnifier_position() {
        if ( _magnifier != null ) {
            if ( _izoom.is_mouse_inside() == false )
            { return; /* mouse outside panel */ }
            /* getting image coordinates of mouse */
            ImageStack is = MasterControl.get_is();
            int x = (int)_izoom.get_mouse_pos_x();
            int y = (int)_izoom.get_mouse_pos_y();
            if ( is.get_state() == 0 ||
                  is.get_state() == 1 )
            { return; }
            /* converting image position into volume coordinates */
            int viewmode = _v2d_model.get_view_mode();
            int active_image_index = _v2d_model.get_active_image();
            // The last three arguments mirror the voxel mapping of convert_panel_pos_to_voxel,
            // with the active slice on the axis across the view.
            if ( viewmode == VIEWMODE_T ) {
                _magnifier.magnify( x, y, x, y, active_image_index );
            }
            else if ( viewmode == VIEWMODE_S ) {
                _magnifier.magnify( x, y, active_image_index, x, y );
            }
            else {
                _magnifier.magnify( x, y, x, active_image_index, y );
            }
        }
    }
    /**
     * Returns true if position was inside drawing area,
     * false otherwise. v is set to voxel position.
     * View position is relative to zoom and translation.
     */
    public boolean convert_panel_pos_to_voxel( int x, int y, Voxel v ) {
        // Screen coordinates are turned into buffer pixel coordinates by the zoom panel, which
        // accounts for zoom, translation and spacing.
        double tx = _izoom.screen_to_pixel_x(x);
        double ty = _izoom.screen_to_pixel_y(y);
        int viewmode = _v2d_model.get_view_mode();
        int active_image_index = _v2d_model.get_active_image();
        ImageStack is = MasterControl.get_is();

        if ( viewmode == Viewport2d.VIEWMODE_T ) {
            // Bounds are tested on the fractional values before truncating, so -0.3 is rejected
            // rather than cast to 0; on false v is left unchanged.
            if ( tx < 0 || tx >= is.get_dim_x() ||
                  ty < 0 || ty >= is.get_dim_y() )
            { return false; }
            v._x = (int)tx;
            v._y = (int)ty;
            v._z = active_image_index;
        }
        else if ( viewmode == Viewport2d.VIEWMODE_S ) {
            if ( tx < 0 || tx >= is.get_dim_y() ||
                  ty < 0 || ty >= is.get_dim_z() )
            { return false; }
            v._x = active_image_index;
            v._y = (int)tx;
            v._z = (int)ty;
        }
        else {
            if ( tx < 0 || tx >= is.get_dim_x() ||
                  ty < 0 || ty >= is.get_dim_z() )
            { return false; }
            v._x = (int)tx;
            v._y = active_image_index;
            v._z = (int)ty;
        }
        return true;
    }

    /**
     * Adds a layer renderer to the renderer of this view port.
     * If the layers already exists, the method is a noop and returns false,
     * else the layer is added and true is returned.
     */
    public boolean add_renderer( Renderer2d lr ) {

        // A renderer already cached by this viewport is refused; one added while invisible has no
        // cached image, so adding it again runs the steps below again.
        if (_layer_imgs.containsKey(lr)) {
            return false;
        }

        /* If the layer renderer isn't in the hashtable, insert
         * into 'sorted' linked list */
        if (!_layer_depths.containsKey(lr)) {
            /* new class, need to allocate resources */
            lr.allocate();
            // The depth is read once and stored, so later changes to the renderer's depth do not
            // move it in the list.
            int depth = lr.get_depth();
            _layer_depths.put(lr, depth);

            /* insert into linked list in order of layer depth */
            ListIterator<Renderer2d> ilr = _layers.listIterator();
            // Stops at the first layer deeper than the new one and steps back so add inserts
            // before it; e.g. with depths 0, 5, 10, a new depth 5 goes after the existing 5 and
            // before 10.
            while ( ilr.hasNext() ) {
                Renderer2d l = ilr.next();
                if (_layer_depths.get(l) > depth) {
                    ilr.previous();
                    break;
                }
            }
            ilr.add(lr);
        }

        /* We are now interested in getting update messages about layer */
        lr.addObserver(this, "Viewport2d::add_renderer()");

        // A visible layer is rendered into the cache at once and reblended, so it shows without
        // waiting for a redraw request.
        if (lr.is_visible()) {
            _layer_imgs.put
                    ( lr,
                      lr.render_image( _v2d_model.get_view_mode(),
                                       _v2d_model.get_active_image() ) );
            this.render_all(false);
        }

        return true;
    }

    /**
     * Removes the renderer from the shared depth order, so other viewports stop drawing it as
     * well, then reblends this viewport from its cache.
     */
    public void del_renderer( Renderer2d lr ) {
        _layer_depths.remove(lr);
        _layers.remove(lr);
        _layer_imgs.remove(lr);
        lr.deleteObserver(this);
        this.render_all(false);
    }

    public static BGImageRenderer2d get_bg_image_renderer() {
        return _bg_img_renderer;
    }

    /* RECEIVE INFORMATION ABOUT CHANGES THAT NECESSITATE PAINTING
     * AND RANGE INVALIDATION */
    @Override
    public void update(YObservable o, Message m)
    {
        // Image stack messages are recognised by exact class; everything else is dispatched on the
        // message type alone.
        ImageStack is = MasterControl.get_is();
        int viewmode = _v2d_model.get_view_mode();
        int active_image_index = _v2d_model.get_active_image();
        if ( o.getClass() == ImageStack.class )
        {
            // Clearing resets the active slice of all three modes to 0 and disables slice
            // selection until a new load starts.
            if (m._type == ImageStack.M_CLEAR) {
                _v2d_model.set_active_image(VIEWMODE_T, 0);
                _v2d_model.set_active_image(VIEWMODE_S, 0);
                _v2d_model.set_active_image(VIEWMODE_F, 0);
                _img_sel.setEnabled(false);
            }
            else if ( m._type == ImageStack.M_LOADING_START ) {
                _view2d_toolbar.setEnabled(false);
            }
            else if ( m._type == ImageStack.M_LOADING_FIRST_IMAGE ) {
                _img_sel.setEnabled(true);
                _view2d_toolbar.setEnabled(true);
                /* set active image to be the middle slice of the
                 * current view mode */
                int mode = _v2d_model.get_view_mode();
                // The middle slice along the axis across the view; e.g. dim_z 101 gives
                // transversal slice 50.
                if ( mode == VIEWMODE_T ) {
                    _v2d_model.set_active_image(
                        mode, MasterControl.get_is().get_dim_z() / 2);
                }
                else if ( mode == VIEWMODE_S ) {
                    _v2d_model.set_active_image(
                        mode, MasterControl.get_is().get_dim_x() / 2);
                }
                else {
                    _v2d_model.set_active_image(
                        mode, MasterControl.get_is().get_dim_y() / 2);
                }
            }
            else if ( m._type == ImageStack.M_VC_SET )
            {
                ImageStack.MessageDimChangedInfo info =
                        (ImageStack.MessageDimChangedInfo)m._obj;

                // A new volume size resets zoom to 1 and centres on the middle of the volume
                // before reallocate, which reads both to set up the zoom panel.
                Settings.set_double_option
                    ( this, Viewport2d.OPT_ZOOM, 1.0 );

                _zoom_center_x = is.get_dim_x() * 0.5;
                _zoom_center_y = is.get_dim_y() * 0.5;
                _zoom_center_z = is.get_dim_z() * 0.5;
                reallocate();
                _bg_img_renderer.init_roi_func();

                // Ratios of new to old size for each axis, used to keep each mode's slice at the
                // same relative depth; an old size of zero gives an infinite or undefined ratio
                // here.
                double x_fact =
                    (double)info._dim_x_new / info._dim_x_old;
                double y_fact =
                    (double)info._dim_y_new / info._dim_y_old;
                double z_fact =
                    (double)info._dim_z_new / info._dim_z_old;

                /* scale the slider positions */
                int new_active_image_t = (int)(_v2d_model.get_active_image(0)*z_fact + 0.5);
                int new_active_image_s = (int)(_v2d_model.get_active_image(1)*x_fact + 0.5);
                int new_active_image_f = (int)(_v2d_model.get_active_image(2)*y_fact + 0.5);

                // Rounding can reach the new size itself, so each slice is clamped to the last
                // valid index; e.g. old z 100, new z 50, slice 99 gives 50, clamped to 49.
                if (new_active_image_t > info._dim_z_new - 1)
                {
                    new_active_image_t = info._dim_z_new - 1;
                }
                if (new_active_image_s > info._dim_x_new - 1)
                {
                    new_active_image_s = info._dim_x_new - 1;
                }
                if (new_active_image_f > info._dim_y_new - 1)
                {
                    new_active_image_f = info._dim_y_new - 1;
                }

                // Indices 0, 1 and 2 are the VIEWMODE_T, _S and _F slices, which run along z, x
                // and y.
                _v2d_model.set_active_image(0, new_active_image_t);
                _v2d_model.set_active_image(1, new_active_image_s);
                _v2d_model.set_active_image(2, new_active_image_f);

                this.render_all(true);
            }
            else if ( m._type == ImageStack.M_VC_SPACING_CHANGED )
            {
                double x_spacing = is.get_spacing_x();
                double y_spacing = is.get_spacing_y();
                double z_spacing = is.get_spacing_z();
                int view_mode = _v2d_model.get_view_mode();
                // Only the stretch changes here; the buffer size stays the same, so no
                // reallocation is needed before re-rendering.
                switch (view_mode) {
                case Viewport2d.VIEWMODE_T:
                    _izoom.set_scaling(x_spacing, y_spacing);
                    break;
                case Viewport2d.VIEWMODE_S:
                    _izoom.set_scaling(y_spacing, z_spacing);
                    break;
                default:
                    assert(view_mode == VIEWMODE_F);
                    _izoom.set_scaling(x_spacing, z_spacing);
                    break;
                }
                this.render_all(true);
            }
            else if ( m._type == ImageStack.M_LOADING_NEW_IMAGE )
            {
                /* reset grey window settings to the values of the image stack */
                Settings.set_class_int_option(
                    BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH,
                    is.get_grey_window_width());
                // Each loaded image pushes the stack's grey window into the background renderer's
                // class options.
                Settings.set_class_int_option(
                    BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER,
                    is.get_grey_window_center());
            }
            else if ( m._type == ImageStack.M_LOADING_END )
            {
                // Once loading ends the z centre is reset to the middle of the final depth, which
                // may differ from the size known when loading began.
                _zoom_center_z = is.get_dim_z() * 0.5;
                /* need to update position of magnifier because changing the image
                 * may result in that the same mouse position has to be
                 * interpreted in a different way! */
                this.update_magnifier_position();
            }
            else if ( m._type == ImageStack.M_SELECTXYZ ) {
                // Selection changes only reblend the cached layers and redraw seeds, and only
                // while the stack is in state 2.
                if ( is.get_state() == 2 ) {
                    this.render_all(false);
                }
            }
            else if ( m._type == ImageStack.M_RESIZE_END) {
                this.render_all(true);
            }
        }
        else if ( m._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE ) {
            // A new slice invalidates every cached layer image, so all are re-rendered.
            this.render_all(true);
        }
        else if ( m._type == Viewport2dModel.M_NEW_VIEW_MODE ) {
            this.reallocate();
            this.render_all(true);
        }
        /* Layer changed */
        else if ( m._type == Renderer2d.M_REQUEST_REDRAW ) {
            // Only the layer that asked for a redraw is re-rendered; the others are reblended from
            // the cache.
            Renderer2d lr = (Renderer2d)o;
            _layer_imgs.put(lr, lr.render_image(viewmode, active_image_index) );
            this.render_all(false);
        }
        /* Overlay changed */
        else if (m._type == OverlayRenderer.M_REQUEST_REDRAW)
        {
            // Overlays are not blended into the buffer, so a repaint of the zoom panel is enough
            // to show their change.
            _izoom.repaint();
        }
    }

    @Override
    public final String get_name() {
        return "Viewport 2d";
    }

    @Override
    public final void settings_changed(Object obj, String opt_name, Object opt)
    {
        // Option names are compared by reference against the registered constants, not with
        // equals.
        if ( opt_name == OPT_SCALE_FUNC )
        { _izoom.set_scale_function( (ScaleFuncType)opt ); }
        if ( opt_name == OPT_ZOOM )
        { _izoom.set_zoom_factor( (Double)opt );
          _view2d_toolbar._zoom_spinner.setValue(opt);
        }
    }

    public Viewport2dModel get_model() {
        return _v2d_model;
    }

    /**
     * Changes the user interaction with the viewport between different
     * modi. To do this, the old interaction listener needs to be removed and
     * the new listener has to be installed.
     */
    public void set_interaction_listener( V2dInteractionListener ml ) {
        // Setting the already active listener is a no-op, so willBegin and didEnd are not called
        // twice.
        if ( ml == _v2d_model.getActiveInteractionListener() ) { return; }

        if ( _v2d_model.getActiveInteractionListener() != null ) {
            _v2d_model.getActiveInteractionListener().didEnd();
            if ( _v2d_model.getActiveInteractionListener().needsMouse() ) {
                _izoom.removeMouseListener
                    (_v2d_model.getActiveInteractionListener());
            }
            if ( _v2d_model.getActiveInteractionListener().needsMouseMotion() ) {
                _izoom.removeMouseMotionListener
                    (_v2d_model.getActiveInteractionListener());
            }
            if ( _v2d_model.getActiveInteractionListener().needsKeyboard() ) {
                _izoom.removeKeyListener
                    (_v2d_model.getActiveInteractionListener());
            }
            // Only the four mode listeners are remembered as previous; e.g. going from seeds to
            // the bounding-box listener remembers seeds, and going back from the bounding-box
            // listener clears it.
            if ( _v2d_model.getActiveInteractionListener() == _seed_listener ||
                  _v2d_model.getActiveInteractionListener() == _translate_seg_listener ||
                  _v2d_model.getActiveInteractionListener() == _draw_seg_listener ||
                  _v2d_model.getActiveInteractionListener() == _erase_seg_listener ) {
                _v2d_model._previous_listener = _v2d_model.getActiveInteractionListener();
            }
            else {
                _v2d_model._previous_listener = null;
            }
        }
        // Passing null leaves no interaction listener hooked to the zoom panel.
        _v2d_model.setActiveInteractionListener(ml);
        if ( ml == null ) { return; }
        _v2d_model.getActiveInteractionListener().willBegin();
        if ( _v2d_model.getActiveInteractionListener().needsMouse() ) {
            _izoom.addMouseListener
                (_v2d_model.getActiveInteractionListener());
        }
        if ( _v2d_model.getActiveInteractionListener().needsMouseMotion() ) {
            _izoom.addMouseMotionListener
                (_v2d_model.getActiveInteractionListener());
        }
        if ( _v2d_model.getActiveInteractionListener().needsKeyboard() ) {
            _izoom.addKeyListener
                (_v2d_model.getActiveInteractionListener());
        }
    }

    /**
     * Removes an interaction listener if it is the currently active one
     * and restores the previous mode.
     */
    public void remove_interaction_listener( V2dInteractionListener ml ) {
        // Removing a listener that is not active does nothing; otherwise the remembered mode
        // listener, or the default one, takes its place.
        if ( ml == _v2d_model.getActiveInteractionListener() ) {
            if ( _v2d_model._previous_listener == null ) {
                this.set_interaction_listener(DEFAULT_LISTENER);
            }
            else {
                this.set_interaction_listener(_v2d_model._previous_listener);
            }
        }
    }

    /** CURSOR MANAGEMENT */

    public void set_cursor( Cursor cursor,
                            BufferedImage cursor_img,
                            int hot_x, int hot_y ) {
        // The standard cursor is set on the panel, and the image with its hot spot is handed to
        // the zoom panel separately; reset_cursor passes a null image.
        this._izoom.setCursor(cursor);
        this._izoom.set_zoomed_cursor(cursor_img, hot_x, hot_y);
    }

    public void reset_cursor() {
        this.set_cursor( Cursor.getPredefinedCursor
                ( Cursor.CROSSHAIR_CURSOR ), null, 0, 0 );
    }

    /**
     * Overlays are looked up by id in the map, and the list keeps the order in which they were
     * added.
     */
    private HashMap<String,OverlayRenderer> _or_hash =
        new HashMap<String,OverlayRenderer>();
    private LinkedList<OverlayRenderer> _or_list =
        new LinkedList<OverlayRenderer>();

    /**
     * A duplicate id is refused without replacing the existing overlay; a new one is observed so
     * its redraw requests reach update().
     */
    public boolean add_overlay_renderer( String id, OverlayRenderer or ) {
        boolean success;

        if (_or_hash.containsKey(id)) {
            success = false;
        }
        else {
            _or_hash.put(id, or);
            _or_list.add(or);
            or.addObserver(this, "Viewport2d");
            success = true;

            /* redraw, new overlay was added */
            _izoom.repaint();
        }

        return success;
    }

    public LinkedList<OverlayRenderer> get_overlay_renderer() {
        return _or_list;
    }

    /**
     * An unknown id is ignored; a known overlay stops being observed before it is dropped from
     * both collections.
     */
    public void rem_overlay_renderer( String id ) {
        OverlayRenderer or = _or_hash.get(id);
        if (or != null) {
            or.deleteObserver(this);
            _or_hash.remove(id);
            _or_list.remove(or);
            /* redraw, overlay was removed */
            _izoom.repaint();
        }
    }

    /** magnifier */

    public void setMagnifier(Magnifier magnifier) {
        _magnifier = magnifier;
    }

    /**
     * Color scheme uses default panel color for inactive mode.
     * For active mode, the panel gets a highlighted color.
     */
    private Color _normal_color, _active_color;
    /**
     * The normal colour is captured on the first call, so a background changed before that becomes
     * the normal colour; the active colour is that colour brightened twice.
     */
    public void set_active( boolean active ) {
        if ( _normal_color == null ) {
            _normal_color = this.getBackground();
            _active_color = new Color(this.getBackground().getRGB());
            _active_color = _active_color.brighter();
            _active_color = _active_color.brighter();
        }
        if ( active ) {
            this.setBackground(_active_color);
        }
        else {
            this.setBackground(_normal_color);
        }
    }


    /**
     * The zoom panel serves as the view object handed out to callers.
     */
    public View2d get_view() {
        return _izoom;
    }

}
