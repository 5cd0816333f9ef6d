package main.view2d;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JPanel;

import main.YaDiV;

import misc.StopWatch;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/** Object to display and handle a zoomable BufferedImage.
 * 
 * <p>
 * Exported functions should work in "pixel coordinates", that is
 * the coordinate system of the original image shown. Unless
 * otherwise noted in the doc, the origin is the upper left pixel
 * with the y axis pointing downward and a distance of one
 * for neighbouring pixels.
 * 
 * </p><p>This class does not handle automatic switching to the next
 * slice when the mouse wheel is turned.
 * </p>
 */
public class ImageZoomer extends JPanel implements View2d, YObserver {

    /** Define an empty cursor as NO_CURSOR.
     */
    public static final Cursor NO_CURSOR;
    static {
        // A new ARGB image is fully transparent, so this cursor is invisible.
        BufferedImage no_cursor = new BufferedImage( 16,16,BufferedImage.TYPE_INT_ARGB );
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Point hotspot = new Point(0,0);
        NO_CURSOR = toolkit.createCustomCursor(
                no_cursor, hotspot, "No Cursor");
    }

    /** The zoom factor was changed.
     * old value = Double, new value = Double
     */
    public static final String ZOOM_FACTOR_CHANGE = "zoom_factor";

    /** The zoom center was changed.
     * old value = Point2D.Double, new value = Point2D.Double
     */
    public static final String ZOOM_CENTER_CHANGE = "zoom_center";

    /** Coordinates of the zoomed mouse cursor hotspot. */
    private int _cursor_hot_x, _cursor_hot_y;
    /** The zoomed mouse cursor image. May be empty (NULL).
     */
    private BufferedImage _zoomed_cursor;

    /** The scale function that is used for zooming. */
    private ScaleFuncType _scale_function = ScaleFuncType.SCALE_FAST;

    /** Image width scaling.
     * 
     * For each pixel in the source image _img_w_scaling units along the x axis on screen.
     */
    private double _img_w_scaling;
    /** Image height scaling. See _img_w_scaling. */
    private double _img_h_scaling;


    /** The image that this instance displays. */
    private BufferedImage _image;
    /** An external overlay display. Contains an overlay but nothing more.
     * Should have been set so that _external_overlay.createGraphics()
     * can be applied directly. */
    private BufferedImage _external_overlay;


    /** Robot to center the mouse cursor. */
    private Robot _rob;

    /** Third image instance. Used for double buffering. */
    private BufferedImage _output_buffer;

    /** Cache for the zoomed background used to improve mouse scrolling.
     * Consistency with the _image etc is not currently checked! */
    private BufferedImage _zoomed_background_cache;

    // ======== Transformation / Navigation stuff =========

    /** Current zoom factor. A zoom factor of 1 means the chosen zoom fits the
     * window exactly in the dimension that fits worst. A zoom factor of 2
     * shows only half of the image, etc.
     */
    private double _zoom = 1;

    /** Zoom center coordinates in pixel coordinates. This point of the image
     * is displayed at the window center.
     */
    private double _center_x, _center_y;
    /** Scaling of the pixel_to_screen transformation. */
    private double _transform_x_scale = 1;
    private double _transform_y_scale = 1;
    /** Shift of the pixel_to_screen transformation. This is added to the scaled
     * pixel coordinate to get the screen coordinate. */
    private double _transform_x_shift;
    private double _transform_y_shift;
    // ======================================================


    /** If true, the mouse cursor is currently over the image area. */
    private boolean _mouse_inside;

    /** The coordinates of the last mouse position in pixel coordinates. */
    private double _last_mouse_x, _last_mouse_y;

    /** If true, mouse button 3 was pressed during the last mouse event... */
    private boolean _button_3_down;

    /** if this is set mouse moves will force the mouse cursor to the
     * center of the screen. Works only with _rob != null. */
    private boolean _mouse_centering = false;

    /** The coordinates of the anchor point during panning. Used for
     * mouse scrolling. */
    private double _pan_anchor_x, _pan_anchor_y;

    /** This Thread makes the zoom window fade out when mouse button 3 is released. */
    private Thread _zoom_overlay_fader;
    /** Used to prevent concurrent initialization of two instances of _zoom_overlay_fader. */
    private final Object _syncher = new Object();

    /** Time of panning / zooming. System.currentTimeMillis is
     * used as time source. */
    private volatile long _zoom_overly_request_time;

    /** The viewport2d that created this instance. */
    private Viewport2d _v2d;

    /** Set up an image zoomer window. Currently no image is set.
     * @param v2d Provides access to the model. */
    public ImageZoomer( Viewport2d v2d ) {
        super();
        _v2d = v2d;
        setBackground( Color.black );

        ImageZoomerListener l = new ImageZoomerListener();

        addMouseListener( l );
        addMouseMotionListener( l );
        addMouseWheelListener( l );
        addComponentListener( l );
        addKeyListener( l );

        setFocusable( true );
        setCursor( Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR ) );

        try {
            _rob = new Robot();
        } catch (AWTException e) {
            // A null robot disables mouse centering; keyPressed checks it before enabling.
            _rob = null;
            YaDiV.report( YaDiV.ReportType.REPORT_ERROR,
                    "Could not construct robot. Centering of Viewport2D won't work" );
        }
    }

    /** Accessor method to _scale_function.
     * @return _scale_function */
    public ScaleFuncType get_scale_function() {
        return _scale_function;
    }

    /** Set the value of _scale_function. This variable controls how much
     * resources are used for rescaling the image.
     * @param _scale_function the value to set */
    public void set_scale_function(ScaleFuncType _scale_function) {
        this._scale_function = _scale_function;
        // The cached background was scaled with the previous function.
        _zoomed_background_cache = null;
        repaint();
    }

    public double get_mouse_pos_x() {
        return _last_mouse_x;
    }

    public double get_mouse_pos_y() {
        return _last_mouse_y;
    }

    /** This is invoked just after <code>_mouse_centering</code> turned true
     *  or a mouse moved occured while true.
     * 
     * It also causes the mouse to move to the center of this component.
     */
    void center_mouse() {
        _pan_anchor_x = _last_mouse_x;
        _pan_anchor_y = _last_mouse_y;
        // Panning to the panel middle puts the last mouse pixel at the center. adjust_view may
        // clamp that, so the mouse is moved to wherever the pixel ended up.
        do_pan( getWidth()/2, getHeight()/2 );
        adjust_view();
        move_mouse( (int)pixel_to_screen_x(_last_mouse_x), (int)pixel_to_screen_y(_last_mouse_y) );
        repaint();
    }

    /** Move the mouse on screen.
     * 
     * @param x x coordinate in pixels. 0,0 is top left
     * @param y y coordinate in pixels. 0,0 is top left
     */
    void move_mouse(int x, int y) {
        /* Convert component coordinates to screen coordinates. */
        Point pos = getLocationOnScreen();
        _rob.mouseMove(pos.x + x, pos.y + y);
    }

    /** Set an image as cursor replacement. The image is used to show the
     * mouse cursor. <em>Please set the cursor of the widget to
     * some invisible cursors
     * using a call like</em>
     * 
     * <p>
     * <code>widget.setCursor( NO_CURSOR )</code>.
     * </p>
     *  
     * @param cursor Image to show as mouse cursor.
     * @param hot_x x coordinate of the hot spot
     * @param hot_y y coordinate of the hot spot
     */
    public void set_zoomed_cursor(BufferedImage cursor, int hot_x, int hot_y) {
        _zoomed_cursor = cursor;
        _cursor_hot_x = hot_x;
        _cursor_hot_y = hot_y;
        /* Make image suitable for mouse cursors */
        if( cursor != null ) cursor.setRGB( hot_x, hot_y, cursor.getRGB( hot_x, hot_y ) - 0xDB000000 );
        if( _mouse_inside ) repaint();
    }

    /** Convert x pixel value to screen x value. */
    public double pixel_to_screen_x( double pixel_x ) {
        return pixel_x * _transform_x_scale + _transform_x_shift;
    }

    /** Convert y pixel value to screen y value. */
    public double pixel_to_screen_y( double pixel_y ) {
        return pixel_y * _transform_y_scale + _transform_y_shift;
    }

    /** Convert x screen value to pixel value. */
    public double screen_to_pixel_x( double screen_x ) {
        return ( screen_x - _transform_x_shift ) / _transform_x_scale;
    }

    /** Convert y screen value to pixel value. */
    public double screen_to_pixel_y( double screen_y ) {
        return ( screen_y - _transform_y_shift ) / _transform_y_scale;
    }

    /** Check is mouse is inside this window.
     * @return true of the mouse is inside this window. */
    public boolean is_mouse_inside() {
        return _mouse_inside;
    }

    /** Set a new image.
     * 
     * @param bg The new image. This is expected to be constant, and no
     * deep copy is created.
     * @param x_scaling x scaling of the image. One pixel in the source image will
     * have width _img_w_scaling.
     * @param y_scaling y scaling of the background image.
     * @param center_x x value of the zoom center
     * @param center_y y value of the zoom center
     * @param zoom zoom value
     */
    public void set_image( BufferedImage bg, 
	    double x_scaling, double y_scaling,
	    double center_x, double center_y, double zoom ) {
	_image = bg;
	_img_w_scaling = x_scaling;
	_img_h_scaling = y_scaling;
	set_zoom_center_no_adjust( center_x, center_y );
	set_zoom_factor( zoom );
    }

    /** Set x and y scaling of the image.
     * @param x_scaling
     * @param y_scaling */
    public void set_scaling( double x_scaling, double y_scaling ) {
	_img_w_scaling = x_scaling;
	_img_h_scaling = y_scaling;
	calc_scaling();
	adjust_view();
    }

    /** Set zoom factor.  */
    public void set_zoom_factor( double zoom ) {
	// Zoom has a lower bound of 1 and no upper bound; an unchanged value fires no event.
	if( zoom < 1 ) zoom = 1;
	if( zoom == _zoom ) return;
	double old_zoom = _zoom;
	// The mouse screen position is captured before the transform changes, so _last_mouse ends up
	// as the pixel now under the unmoved cursor.
	double mouse_x = pixel_to_screen_x( _last_mouse_x );
	double mouse_y = pixel_to_screen_y( _last_mouse_y );
	_zoom = zoom;
	calc_scaling();
	adjust_view();
	rememberMousePosition( mouse_x, mouse_y );
	firePropertyChange( ZOOM_FACTOR_CHANGE, new Double( old_zoom ), new Double( zoom ) );
	repaint();
    }

    /** Set zoom center. This is the point in pixel coordinates that
     * is displayed at the center of the window. 
     * If the current zoom factor does not allow to center
     * this point, the point shown will be the nearest point to
     * the desired center so that the entire screen is filled with
     * the zoomed source image.*/
    public void set_zoom_center( double center_x_new, double center_y_new ) {
	if( center_x_new == _center_x && center_y_new == _center_y ) return;
	Point2D old = new Point2D.Double( _center_x, _center_y );
	double mouse_x = pixel_to_screen_x( _last_mouse_x );
	double mouse_y = pixel_to_screen_y( _last_mouse_y );
	_center_x = center_x_new;
	_center_y = center_y_new;
	calc_scaling();
	adjust_view();
	rememberMousePosition( mouse_x, mouse_y );
	Point2D neu = new Point2D.Double( _center_x, _center_y );
	// The event carries the center after adjust_view, which may differ from the requested one.
	firePropertyChange( ZOOM_CENTER_CHANGE, old, neu );
	repaint();
    }

    /** Same as set_zoom_center without calling adjust_view() and repaint().  */
    private void set_zoom_center_no_adjust( double center_x_new, double center_y_new ) {
	if( center_x_new == _center_x && center_y_new == _center_y ) return;
	Point2D old = new Point2D.Double( _center_x, _center_y );
	double mouse_x = pixel_to_screen_x( _last_mouse_x );
	double mouse_y = pixel_to_screen_y( _last_mouse_y );
	_center_x = center_x_new;
	_center_y = center_y_new;
	calc_scaling();
	rememberMousePosition( mouse_x, mouse_y );
	Point2D neu = new Point2D.Double( _center_x, _center_y );
	firePropertyChange( ZOOM_CENTER_CHANGE, old, neu );
    }


    /** Get current zoom factor. */
    public double get_zoom_factor() {
	return _zoom;
    }

    /** Get x value of the center of the displayed image in the source
     * image coordinate system. */
    public double get_zoom_center_x() {
	return _center_x;
    }

    /** Get y value of the center of the displayed image in the source
     * image coordinate system. */
    public double get_zoom_center_y() {
	return _center_y;
    }


    /** Redisplay the image. Drops the cached zoomed background and
     * repaints.
     */
    public void imageChanged() {
	_zoomed_background_cache = null;
	repaint(); 
    }

    /** Performs the painting of the image, the zoom overview overlay
     * and the external overlay. Do avoid overriding this function.
     */
    @Override
    public final void paint(Graphics g) {
	BufferedImage buffer = 
	    paintZoomedParts( (Graphics2D)g );
	Graphics2D g2;
	// Without a buffer the overlay is drawn straight onto the component context, otherwise into
	// the buffer, which is copied to the screen afterwards.
	if( buffer == null ) g2 = (Graphics2D)g;
	else                 g2 = buffer.createGraphics();

	// Draw the zoom overview overlay
	double zoom_overlay_alpha = -( System.currentTimeMillis() - _zoom_overly_request_time ) * 0.003 + 2;
	// The alpha falls linearly with time since the last pan or zoom request. It is 2 at that
	// moment and is clamped to 1 until 333 ms, then reaches 0 at about 667 ms; holding button 3
	// pins it at 1.
	if( _button_3_down ) zoom_overlay_alpha = 1;
	if( zoom_overlay_alpha > 1 ) zoom_overlay_alpha = 1;
	if( zoom_overlay_alpha > 0 ) {
	    // Let alpha change smoothly.
	    zoom_overlay_alpha = 0.5 - 0.5 * Math.cos(
		    zoom_overlay_alpha * Math.PI );
	    double img_w = _image.getWidth( null );
	    double img_h = _image.getHeight( null );
	    double spare = 0.4;
	    double r = _img_h_scaling * img_h / 
		(_img_w_scaling * img_w);
	    // The preview width w is the smaller root of (W - w)(H - r*w) = spare*W*H, so the strip
	    // right of and below the preview keeps 40% of the panel area. For a 100x100 panel and r =
	    // 1, p = -200 and q = 6000, giving w = 100 - 63.25 = 36.75.
	    double p = -( getWidth() * r + getHeight() )
		/ r;
	    double q = getWidth() * getHeight() * ( 1 - spare ) /
		r;
	    double prev_width = -0.5 * p - Math.sqrt( 0.25 * p * p - q );
	    double prev_height = prev_width * r;
	    // A translucent box fills the upper left area.
	    g2.setColor( new Color( 0,0,0.5f,
		    (float)(zoom_overlay_alpha*0.3) ) );
	    g2.fillRect( 0,0, (int)prev_width, (int)prev_height );
	    // The preview image of the entire image is drawn translucently.
	    Composite comp_save = g2.getComposite();
	    g2.setComposite( AlphaComposite.getInstance( 
		    AlphaComposite.SRC_OVER, (float)(zoom_overlay_alpha*0.7) ) ); 
	    g2.drawImage( _image, 0,0,(int)prev_width, (int)prev_height, null );
	    g2.setComposite( comp_save );
	    // We draw a blue frame around that preview image.
	    g2.setColor( new Color( 0,0,1,
		    (float)zoom_overlay_alpha) );
	    g2.drawRect( 0,0, (int)prev_width, (int)prev_height );

	    // A red cross marks the mouse position.
	    g2.setColor( new Color( 1,0,0,
		    (float)zoom_overlay_alpha) );
	    // The mouse position in image pixels is scaled by preview size over image size to land
	    // inside the preview.
	    double cursor_x = _last_mouse_x * prev_width / img_w;
	    double cursor_y = _last_mouse_y * prev_height / img_h;
	    if( 0.0 <= cursor_y && cursor_y <= prev_height )
		g2.drawLine( 0, (int)cursor_y, (int)prev_width, (int)cursor_y );
	    if( 0.0 <= cursor_x && cursor_x <= prev_width )
		g2.drawLine( (int)cursor_x, 0, (int)cursor_x, (int)prev_height );
	    // The panel edges are mapped back to image pixels, as screen_to_pixel does, and then
	    // scaled into the preview. This rectangle is the visible part of the image.
	    double up_y = (  0.0 - _transform_y_shift)/_transform_y_scale 
		* prev_height/img_h;
	    double dim_y = (getHeight() - _transform_y_shift)/_transform_y_scale 
		* prev_height/img_h - up_y;
	    double left_x = (  0.0 - _transform_x_shift)/_transform_x_scale
		* prev_width/img_w;
	    double dim_x = (getWidth() - _transform_x_shift)/_transform_x_scale
		* prev_width/img_w - left_x;
	    g2.setColor( new Color( 0,1,0,
		    (float)( zoom_overlay_alpha*0.3 ) ) );
	    g2.fillRect( (int)left_x, (int)up_y, (int)dim_x, (int)dim_y );
	    g2.setColor( new Color( 0,1,0,
		    (float)zoom_overlay_alpha ) );
	    g2.drawRect( (int)left_x, (int)up_y, (int)dim_x, (int)dim_y );
	}
	if( buffer != null ) { g2.dispose(); g.drawImage( buffer, 0,0,null ); }
	
	// Render external overlay using the local copy as if it contained copied data
	if( _external_overlay != null ) {
	    // Clear external overlay
	    int[] po_data = ( (DataBufferInt) _external_overlay.getRaster().getDataBuffer() ).getData();
	    // The overlay is reset to fully transparent before the renderers draw. The DataBufferInt
	    // cast relies on the TYPE_INT_ARGB image created in componentResized.
	    for( int i = 0; i < po_data.length; i++ ) po_data[i] = 0;
	    // Draw overlay
	    for( OverlayRenderer or : _v2d.get_overlay_renderer() )
		or.render_image( _v2d.get_model().get_view_mode(), _external_overlay, this );
	}
	g.drawImage( _external_overlay, 0,0, null);
    }

    /** Given a graphics context derived from a component or image, paint the given image such
     * that the mapping from image pixel coordinates to device coordinates is given by
     * these transforms, and draw the cursor if there is one and it is within view.
     * 
     * 
     * @param alternative Use this context (if it is not NULL) instead of producing a new one.
     * Only used for the scale functions Graphics2D can interpolate directly.
     * @return If necessary, creates extra buffer to draw on.
     */
    public final BufferedImage paintZoomedParts( Graphics2D alternative )  {
	// The labeled block lets the default case break to the ScaleStrategy path below.
	direct: if( alternative != null ) {
	    Graphics2D g2 = alternative;
	    switch( _scale_function ) {
	    case SCALE_FAST:
		g2.setRenderingHint( 
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
		break;
	    case SCALE_QUALITY_MEDIUM:
		g2.setRenderingHint( 
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		break;
	    case SCALE_QUALITY_BEST:
		g2.setRenderingHint( 
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BICUBIC );
		break;
	    default:
		// Other scale functions are painted by their ScaleStrategy below.
		break direct;
	    }
	    g2.setColor( Color.black );
	    g2.fillRect( 0, 0, getWidth(), getHeight() );
	    AffineTransform saved_transform = g2.getTransform();
	    g2.translate( _transform_x_shift, _transform_y_shift );
	    g2.scale( _transform_x_scale, _transform_y_scale );
	    g2.drawImage( _image, 0,0, null );
	    if( _mouse_inside && _zoomed_cursor != null ) {
		Image brush = _zoomed_cursor;
		// The cursor is drawn under the image transform, so hotspot offsets are in image pixels.
		// The int cast snaps the cursor to the pixel grid.
		g2.drawImage( brush, (int)_last_mouse_x - _cursor_hot_x,
			(int)_last_mouse_y - _cursor_hot_y, null );
	    }
	    // The transform is restored so the overlays drawn later on the same context use screen
	    // coordinates.
	    g2.setTransform( saved_transform );
	    return null;
	}

	/*
	* Both operations can be very expensive:
	*
	* 1) Rescaling the background (actually we
	*   do not cache the background itself but a rescaled
	*   version).
	* 2) Scaling an image for zoomed mouse cursors.
	*/
	ScaleStrategy strat = _scale_function.createStrategy();

	// The cache is reused only at the current panel size; calc_scaling, set_scale_function and
	// imageChanged drop it.
	if( _zoomed_background_cache != null &&
		_zoomed_background_cache.getWidth() == getWidth() &&
		_zoomed_background_cache.getHeight() == getHeight() ) {
	    _output_buffer.getGraphics().drawImage( _zoomed_background_cache, 0,0,null );
	} else {
	    // The cache is used only when a zoomed cursor exists and scaling is expensive. The
	    // background is then scaled once, and later mouse moves just copy it and repaint the
	    // cursor.
	    boolean useCache = ( _zoomed_cursor != null && _scale_function.isExpensive() );
	    BufferedImage buffer = _output_buffer;

	    // Check size of output buffer
	    if( buffer == null || 
		    buffer.getWidth() != getWidth() || 
		    buffer.getHeight() != getHeight() )
		buffer = _output_buffer = new BufferedImage( getWidth(),
			getHeight(), BufferedImage.TYPE_INT_RGB );

	    // When caching, the strategy paints into the cache instead of the output buffer, and the
	    // result is copied across afterwards.
	    if( useCache )
		buffer = _zoomed_background_cache = new BufferedImage( getWidth(),
			getHeight(), BufferedImage.TYPE_INT_RGB );
	    // Fill the output buffer
	    Graphics g = buffer.createGraphics();
	    // The strategy path paints white where the image does not reach, while the direct path
	    // fills black.
	    g.setColor( Color.white );
	    g.fillRect( 0, 0, getWidth(), getHeight() );
	    g.dispose();
	    // Perform rezoom operation
	    StopWatch sw = new StopWatch();
	    sw.start();
	    strat.paintScaled( buffer, _image,
		    (float)_transform_x_scale, (float)_transform_y_scale,
		    (float)_transform_x_shift, (float)_transform_y_shift,
		    false );
	    sw.stop();
            YaDiV.report(YaDiV.ReportType.REPORT_TIME, "ImageZoomer: paintScaled = "+sw);
	    // The background was scaled into the cache; copy it to the output buffer.
	    if( useCache ) _output_buffer.getGraphics().drawImage( _zoomed_background_cache, 0,0,null );
	}
	// Draw mouse cursor
	// Always draw the zoomed mouse cursor on top of the background,
	// which may be smoothened down, so that transparency looks nice.
	if( _mouse_inside && _zoomed_cursor != null ) {
	    BufferedImage brush = _zoomed_cursor;

	    // This is the screen position of the cursor image's top-left corner, the same mapping as
	    // pixel_to_screen applied to the truncated mouse pixel minus the hotspot.
	    double tx = _transform_x_shift + 
	    ( (int)_last_mouse_x - _cursor_hot_x )*_transform_x_scale;
	    double ty = _transform_y_shift +
	    ( (int)_last_mouse_y - _cursor_hot_y )*_transform_y_scale;
	    strat.paintScaled( _output_buffer, brush, 
		    (float)_transform_x_scale, (float)_transform_y_scale,
		    (float)tx, (float)ty,
		    true );
	}
	return _output_buffer;
    }


    /** Calculates and stores _transform_x_scale, ...
     *  based on: _img_w_scaling, _img_h_scaling, image size, window width, window height,
     *  zoom factor, center */
    private void calc_scaling() {
	int panel_w = getWidth();
	int panel_h = getHeight();
	// On a zero-sized panel the previous transform is kept, which avoids a zero shape factor and
	// division by it.
	if( panel_w == 0 || panel_h == 0 ) return;
	double img_w = _image.getWidth( null );
	double img_h = _image.getHeight( null );
	double zoom = _zoom;
	double center_x = _center_x;
	double center_y = _center_y;

	// Factor that makes the scaled image fit into the panel
	double shape_factor = Math.min( panel_w / ( _img_w_scaling*img_w ),
		panel_h / ( _img_h_scaling*img_h ) );
	_transform_x_scale = _img_w_scaling * zoom * shape_factor;
	_transform_y_scale = _img_h_scaling * zoom * shape_factor;
	// The shift places the center pixel at the panel middle: pixel_to_screen_x(center_x) equals
	// panel_w/2.
	_transform_x_shift = panel_w * 0.5 - center_x*zoom*
	shape_factor * _img_w_scaling;
	_transform_y_shift = panel_h * 0.5 - center_y*zoom*
	shape_factor * _img_h_scaling;
	// Any transform change invalidates the scaled background.
	_zoomed_background_cache = null;
    }

    /** Start the _zoom_overlay_fader. */
    private void fade_out_pan_overlay() {
	// Only one fader thread exists at a time. Later calls just refresh the request time, which the
	// running thread sees because wait releases _syncher.
	synchronized( _syncher ) {
	    _zoom_overly_request_time = System.currentTimeMillis();
	    if( _zoom_overlay_fader != null ) return;
	    _zoom_overlay_fader = new Thread() {
	        /** Slowly fades out the areas behind the mouse while
	         * button 3 was pressed / mouse was moved. */
		public void run() {
		    synchronized( _syncher ) {
			// The thread repaints about every 30 ms for 2 s after the last request, longer than
			// the overlay stays visible.
			while( System.currentTimeMillis()-_zoom_overly_request_time < 2000 ) {
			    try { 
				_syncher.wait( 30 );
			    } catch (InterruptedException e) {
				e.printStackTrace();
			    }
			    repaint();
			}
			// This is cleared under the lock so the next request starts a fresh thread.
			_zoom_overlay_fader = null;
		    }
		}
	    };
	    _zoom_overlay_fader.start();
	}
    }

    /** Get _last_mouse_x and _last_mouse_y from an event.
     * @param x The x screen coordinate of the mouse.
     * @param y The y screen coordinate of the mouse. */
    private void rememberMousePosition( double x, double y ) {
	_last_mouse_x = ( x - _transform_x_shift ) / _transform_x_scale;
	_last_mouse_y = ( y - _transform_y_shift ) / _transform_y_scale;
    }

    /** Performs a pan operation. The view is adapted so that the position of
     * the mouse is at the old anchor position given by the pan_anchor fields.
     */
    private void do_pan(int mouse_x, int mouse_y) {
	// move is the pixel now under the mouse minus the anchor pixel. Adding move*scale to the shift
	// puts the anchor pixel back under the mouse. _center is not touched here; adjust_view
	// recomputes it afterwards.
	double move_x = ( mouse_x - _transform_x_shift ) / _transform_x_scale -
	_pan_anchor_x;
	double move_y = ( mouse_y - _transform_y_shift ) / _transform_y_scale -
	_pan_anchor_y;
	_transform_x_shift += move_x * _transform_x_scale;
	_transform_y_shift += move_y * _transform_y_scale;
    }

    /** Perform click to zoom operation with a given zoom_factor
     * change. The transformation tries to keep the image pixel
     * behind a given device coordinate at the same device 
     * coordinate.
     * @param zoom_change The zoom factor is multiplied with this value.
     * @param fix_x x coordinate of the location that is kept stable on display.
     * @param fix_y y coordinate of the location that is kept stable on display. */
    private void do_zoom( double zoom_change, double fix_x, double fix_y ) {
	// This zooms about a fixed screen point: the pixel under fix stays there. With shift 0, fix
	// 100 and change 2 the new shift is -100, and screen 100 still maps to pixel 100/scale.
	_transform_x_shift = fix_x - (fix_x - _transform_x_shift) *zoom_change;
	_transform_y_shift = fix_y - (fix_y - _transform_y_shift) *zoom_change;
	_transform_y_scale *= zoom_change;
	_transform_x_scale *= zoom_change;
	double zoom = _zoom;
	zoom *= zoom_change; 
	double panel_w = getWidth();
	double panel_h = getHeight();
	double center_x_new = ( panel_w*0.5 - _transform_x_shift )
	/ _transform_x_scale;
	double center_y_new = ( panel_h*0.5 - _transform_y_shift ) 
	/ _transform_y_scale;
	// The center must be set before the zoom, because calc_scaling rebuilds the transform from
	// _center and _zoom. The center is read from the multiplied transform, so rebuilding with the
	// new zoom reproduces it.
	set_zoom_center_no_adjust( center_x_new, center_y_new );
	set_zoom_factor( zoom );
    }

    /** Adjust view so that the image always fills the entire screen if
     * it would fit exactly. If the image is not magnified enough to fill the
     * view on screen, it will be centered.
     * After adjusting, the _center_x / _center_y will be updated to match the view.
     */
    private void adjust_view() {
	double img_w_scaled = _img_w_scaling * _image.getWidth( null );
	double img_h_scaled = _img_h_scaling * _image.getHeight( null );  
	double shape_factor = Math.min( getWidth()/img_w_scaled,
		getHeight()/img_h_scaled );
	// Work in y direction
	int panel_h = getHeight();
	// y positions of image border on screen
	double up = _transform_y_shift;
	double down = up + _image.getHeight( null ) * _transform_y_scale;
	double y_shift = 0; 
	// An image larger than the panel may not leave a gap at either edge. A smaller one is first
	// pulled inside the panel and then held at the position a centered, fitted image would have.
	if( down - up > panel_h ) {
	    // Image to large
	    if( up > 0 ) y_shift = -up;
	    else if( down < panel_h )
		y_shift = panel_h - down;
	} else {
	    if( up < 0 ) y_shift = -up;
	    else if( down > panel_h ) y_shift = panel_h - down;
	    up += y_shift;
	    down += y_shift;
	    // Image smaller than panel => keep it centered
	    double max_up = ( panel_h - shape_factor*img_h_scaled ) * 0.5;
	    double min_down = ( panel_h + shape_factor*img_h_scaled ) * 0.5;
	    if( up > max_up ) y_shift += max_up - up;
	    else if( down < min_down ) y_shift += min_down - down;
	}
	_transform_y_shift += y_shift;
	double center_y_new = (panel_h*0.5 - _transform_y_shift ) / _transform_y_scale;

	// Work in x direction
	int panel_w = getWidth();
	// x positions of image border on screen
	double left = _transform_x_shift;
	double right = left + _image.getWidth( null ) * _transform_x_scale;
	double x_shift = 0;
	if( right - left > panel_w ) {
	    // Image to large
	    if( left > 0 ) x_shift = -left;
	    else if( right < panel_w )
		x_shift = panel_w - right;
	} else {
	    if( left < 0 ) x_shift = -left;
	    else if( right > panel_w ) x_shift = panel_w - right;
	    left += x_shift;
	    right += x_shift;
	    // Image smaller than panel => keep it centered
	    double max_left = ( panel_w - shape_factor*img_w_scaled ) * 0.5;
	    double min_right = ( panel_w + shape_factor*img_w_scaled ) * 0.5;
	    if( left > max_left ) x_shift += max_left - left;
	    else if( right < min_right ) x_shift += min_right - right;
	}
	_transform_x_shift += x_shift;
	double center_x_new = (panel_w*0.5 - _transform_x_shift ) / _transform_x_scale;
	// The center is derived from the clamped transform; calc_scaling inside this call rebuilds the
	// same transform from it.
	set_zoom_center_no_adjust( center_x_new, center_y_new );	
    }

    /** Implements YObserver interface.
     */
    public void update(YObservable yo, Message m) {
	// Only redraw requests from overlay renderers trigger a repaint.
	if( m._type != OverlayRenderer.M_REQUEST_REDRAW ) return;
	repaint();
    }


    /** Listens for some events. Used to start
     * panning and track the mouse. */
    class ImageZoomerListener implements MouseListener, MouseWheelListener, 
    ComponentListener, MouseMotionListener, KeyListener {
        // For keyboard navigation. Number of screen pixels one arrow key press pans.
        public static final int SHIFT_MAGIC = 40;

        /** Test for control keys. Space starts mouse centering, arrow keys pan. */
	public void keyPressed(KeyEvent e) {
	    if( e.getKeyCode() == KeyEvent.VK_SPACE 
		    && !_mouse_centering && _rob != null )  {
		_mouse_centering = true;
		// While button 3 is held, centering waits for the release.
		if( !_button_3_down ) center_mouse();
	    } else if ( !_mouse_centering ) {
		// Check to work with keyboard input
		switch( e.getKeyCode() ) {
		case KeyEvent.VK_LEFT:
		    // The left arrow moves the image right, showing more of its left side.
		    kb_pan( 1,0 );
		    break;
		case KeyEvent.VK_RIGHT:
		    kb_pan( -1,0 );
		    break;
		case KeyEvent.VK_UP:
		    kb_pan( 0,1 );
		    break;
		case KeyEvent.VK_DOWN:
		    kb_pan( 0,-1 );
		    break;
		}
	    }
	}

	/** 
	 * @param dx Shift in x direction in screen coordinates.
	 * @param dy Shift in y direction in screen coordinates. Normal: up is +1.
	 */
	private void kb_pan(int dx, int dy) {
	    double old_transform_x_shift = _transform_x_shift;
	    double old_transform_y_shift = _transform_y_shift;
	    // Shift number of pixels on screen
	    int x_shift_image_pixels = (int)( SHIFT_MAGIC/_transform_x_scale );
	    int y_shift_image_pixels = (int)( SHIFT_MAGIC/_transform_y_scale );
	    if( x_shift_image_pixels == 0 ) x_shift_image_pixels = 1;
	    if( y_shift_image_pixels == 0 ) y_shift_image_pixels = 1;
	    // Now change view
	    _transform_x_shift += x_shift_image_pixels * _transform_x_scale * dx;
	    _transform_y_shift += y_shift_image_pixels * _transform_y_scale * dy;
	    adjust_view();
	    // Adjust _last_mouse_* to match mouse position (in image pixel
	    // coordinates) change.
	    _last_mouse_x -= (_transform_x_shift - old_transform_x_shift ) / _transform_x_scale;
	    _last_mouse_y -= (_transform_y_shift - old_transform_y_shift ) / _transform_y_scale;
	    repaint();
	}

	/** Test for control keys. Releasing space ends mouse centering. */
	public void keyReleased( KeyEvent e ){
	    if( e.getKeyCode() == KeyEvent.VK_SPACE ) 
		_mouse_centering = false;
	}

	/** Not used. */
	public void keyTyped(KeyEvent e){}

	/** Grab focus on click. */
	public void mousePressed(MouseEvent me) {
	    requestFocusInWindow();
	    rememberMousePosition( me.getX(), me.getY() );
	    int modifiers = me.getModifiersEx();
	    _button_3_down = ( modifiers & MouseEvent.BUTTON3_DOWN_MASK ) != 0;
	    if( ( modifiers & MouseEvent.BUTTON3_DOWN_MASK ) != 0 ) {
		_pan_anchor_x = _last_mouse_x;
		_pan_anchor_y = _last_mouse_y;		        
	    }
	}

	public final void mouseReleased(MouseEvent me) {
	    int modifiers = me.getModifiersEx();
	    // On release the extended modifiers no longer include the released button.
	    _button_3_down = ( modifiers & MouseEvent.BUTTON3_DOWN_MASK ) != 0;
	    if( me.getButton() == MouseEvent.BUTTON3 ) {
		fade_out_pan_overlay();
		if( _mouse_centering ) center_mouse();
	    }
	}

	public final void mouseEntered(MouseEvent me) {
	    requestFocusInWindow();
	    rememberMousePosition( me.getX(), me.getY() );
	    _mouse_inside = true;
	    if( _zoomed_cursor != null ) repaint();
	}

	public final void mouseExited(MouseEvent me) {
	    _mouse_inside = false;
	    if( _zoomed_cursor != null ) repaint();
	}

	public void mouseClicked(MouseEvent me) {
	}

	public final void mouseDragged(MouseEvent me) {
	    rememberMousePosition( me.getX(), me.getY() );
	    int modifiers = me.getModifiersEx();
	    // With centering on and button 3 up, a drag only recenters.
	    if( _mouse_centering &&
		( modifiers & MouseEvent.BUTTON3_DOWN_MASK ) == 0  ) {
		center_mouse();
		return;
	    }

	    if( ( modifiers & MouseEvent.BUTTON3_DOWN_MASK ) != 0 ) {
		int mouse_x = me.getX();
		int mouse_y = me.getY();
		do_pan( mouse_x, mouse_y );
		adjust_view();
		// The mouse pixel equals the anchor again unless adjust_view clamped the pan.
		rememberMousePosition( me.getX(), me.getY() );
		repaint();
	    }

	}
	public void mouseMoved(MouseEvent me) {
	    rememberMousePosition( me.getX(), me.getY() );
	    if( _mouse_centering ) {
		center_mouse();
		return;
	    }
	    if( _zoomed_cursor != null ) repaint();
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
	    rememberMousePosition( e.getX(), e.getY() );
	    // One wheel notch scales by 0.5^(1/6), about 0.891, so six notches halve or double the
	    // zoom. A positive rotation zooms out.
	    double zoom_per_rotation = Math.pow( 0.5, 1./6 );
	    double zoom_change = Math.pow( zoom_per_rotation, e.getWheelRotation() );

            double fix_x = e.getX();
            double fix_y = e.getY();
	    double zoom = _zoom;
	    // The change is clamped so the zoom never drops below 1; 1/zoom lands the product exactly
	    // on 1.
	    if( zoom * zoom_change < 1 ) zoom_change = 1 / zoom;
	    do_zoom( zoom_change, fix_x, fix_y );

	    if( ( e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK ) != 0 ) {
		// Holding button 3 keeps the pan anchor under the mouse while zooming.
		do_pan( e.getX(), e.getY() );
	    }
	    rememberMousePosition( e.getX(), e.getY() );
	    repaint();
	}

	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentResized(ComponentEvent e) {
	    // Just adapt the view size so that the entire area is
	    // filled and keep the center and zoom values stable
	    int w = getWidth();
	    int h = getHeight();
	    // BufferedImage rejects zero or negative sizes, so a 10x10 minimum is used.
	    if( w <= 0 ) w = 10;
	    if( h <= 0 ) h = 10;

	    if( _external_overlay == null ||
		    w != _external_overlay.getWidth() ||
		    h != _external_overlay.getHeight() )
		_external_overlay = new BufferedImage( w, h, 
			BufferedImage.TYPE_INT_ARGB );

	    // The transform is rebuilt from the stored center and zoom, then clamped to the new size.
	    calc_scaling();
	    adjust_view();
	    repaint();
	}
	public void componentShown(ComponentEvent e) {}

    }
}
