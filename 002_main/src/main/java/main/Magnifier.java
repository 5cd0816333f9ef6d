/*
 * A Swing panel that shows an enlarged square of the current 2D view image around a point, plus a
 * four-line text readout of the voxel under that point. The constructor registers it as a settings
 * owner, attaches it to every existing 2D viewport and observes the view factory so that later
 * viewports are attached too. Viewports then call set_image to hand over their background and full
 * images and magnify to move the focus. The "show all" option picks which of the two images is
 * drawn; the "zoom" option sets the half-width of the sampled square.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import main.view2d.Viewport2d;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsOwner;

public class Magnifier extends JPanel implements YObserver, SettingsOwner {
    
    public static final String
        OPT_SHOW_ALL = Settings.register_bool_opt (
            Magnifier.class, "show all",
            "When set to false, only the original (background) data is magnified",
            true),
        
        OPT_ZOOM = Settings.register_int_opt (
            Magnifier.class, "zoom",
            "Zoom level, the lower the value the higher the zoom (2*x+1 pixels are shown in x and y)",
            3)
        ;
    
    /**
     * Three newlines give four empty lines, the same height as the four-line voxel readout, so
     * clearing the text does not resize the panel.
     */
    private static String EMPTY_STRING = "\n\n\n";
    
    private Magnifier _instance;
    
    private Image _img;
    private Image _img_bg;
    private Image _img_all;
    
    private int _x;
    private int _y;
    
    /**
     * For example, the default zoom of 3 samples a 7x7 source square.
     */
    private int _pixel_dim; // number of pixels is 2*_pixel_dim+1 for x and y 
    
    private PicturePanel _pp;
    private JTextArea _jta_info;
    
    /**
     * Fixed 100x100 child that draws the magnified square; preferred, minimum and maximum sizes
     * are all set so BorderLayout keeps it square in NORTH.
     */
    private class PicturePanel extends JPanel {
        public static final int WINDOWDIM = 100;

        public PicturePanel(){
            super();
            
            Dimension dim = new Dimension(WINDOWDIM, WINDOWDIM);
            this.setPreferredSize(dim);
            this.setMinimumSize( dim);
            this.setMaximumSize( dim);
        }
        
        @Override
        public final void paint (Graphics g) {
            // Black fill first so an empty or partly off-image area does not show stale content.
            g.setColor(Color.black);
            g.fillRect(0, 0, WINDOWDIM, WINDOWDIM);
            
            if (_img!=null) {
                // Scales the source square from (_x-_pixel_dim, _y-_pixel_dim) to
                // (_x+_pixel_dim+1, _y+_pixel_dim+1) onto the whole window; with zoom 3 that is
                // 7x7 pixels, each about 14 screen pixels wide. Transparent source pixels are
                // drawn red.
                g.drawImage(_img, 0, 0, WINDOWDIM, WINDOWDIM,
                            _x-_pixel_dim, _y-_pixel_dim, _x+_pixel_dim+1, _y+_pixel_dim+1, Color.red, _instance);
                
                g.setColor(Color.white);
                // Outlines the centre; with _pixel_dim 3 this is drawRect(49, 49, 3, 3).
                g.drawRect( WINDOWDIM/2 - _pixel_dim/2, WINDOWDIM/2 - _pixel_dim/2, _pixel_dim, _pixel_dim);
            }
        }
    }
    // --------------------------------------------------------------------------------------------
    
    public Magnifier() {
        super();
        
        _pp      = new PicturePanel();
        _jta_info = new JTextArea( EMPTY_STRING);
        _jta_info.setEditable(false);
        _jta_info.setOpaque(false);
        _jta_info.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
        
        _img_all = null;
        _img_bg  = null;
        _img     = null;
        
        // Read once here; later changes arrive through settings_changed.
        _pixel_dim = Settings.get_int_option(Magnifier.class, OPT_ZOOM);
        
        this.setLayout(new BorderLayout());
        this.add(_pp, BorderLayout.NORTH);
        this.add(_jta_info, BorderLayout.CENTER);
        
        Settings.register_owner(this);
        
        // Views created before this panel are attached directly, and later ones through update.
        for (Viewport2d v2d : ViewFactory.get_instance().get_views()) {
            v2d.setMagnifier(this);
        }
        ViewFactory.get_instance().addObserver(this, "Magnifier()");
    }
    
    /**
     * x and y locate the point in the image; vc_x, vc_y and vc_z locate the voxel. Out-of-range
     * voxel coordinates only clear the text and leave the previous focus and picture unchanged.
     */
    public void magnify( int x, int y, int vc_x, int vc_y, int vc_z) {
        ImageStack is = MasterControl.get_is();
        
        // no values related to outside voxel cube
        if (vc_x < 0 || vc_y < 0 || vc_z < 0 ||
            vc_x >= is.get_dim_x() || vc_y >= is.get_dim_y() || vc_z >= is.get_dim_z())
        {
            _jta_info.setText( EMPTY_STRING);
            return;
        }
        
        // The stored cube value is turned into raw and scaled values by the image stack, and all
        // three are shown.
        int vc_value = is.get_voxel_cube().get(vc_x, vc_y, vc_z);
        int ov = is.get_raw_value( vc_value);
        int sv = is.get_scaled_value( vc_value);
        
        _jta_info.setText(new StringBuilder(" (").append(vc_x)
                                                  .append(", ")
                                                  .append(vc_y)
                                                  .append(", ")
                                                  .append(vc_z)
                                                  .append(")\n")
        
                                                  .append(" vc = ")
                                                  .append(vc_value)
                                                  .append("\n")
        
                                                  .append(" ov = ")
                                                  .append(ov)
                                                  .append("\n")

                                                  .append(" sv = ")
                                                  .append(sv)
                                                  .toString());
        
        // The focus is stored only after the bounds check, so the magnified square always matches
        // the readout.
        _x = x;
        _y = y;

        _pp.repaint();
    }
    
    private void update_image() {
        // Only chooses the image and does not repaint; callers repaint when needed.
        if ( Settings.get_bool_option(Magnifier.class, OPT_SHOW_ALL)) {
            _img = _img_all;
        } else {
            _img = _img_bg;
        }
    }
    
    /**
     * Keeps both images so switching "show all" needs no new call from the viewport.
     */
    public void set_image( Image img_bg, Image img_all) {
        // ignore calls made before the info area exists
        if ( _jta_info == null)
            return;
        
        Image old_img = _img;
        
        _img_bg  = img_bg;
        _img_all = img_all;
        
        update_image();
        
        // Skips the repaint when the picture was and stays empty; a null background also clears
        // the readout.
        if ( old_img != null || _img != null) {
            if ( img_bg == null)
                _jta_info.setText( EMPTY_STRING);

            _pp.repaint();
        }
    }
    
    // === Interfaces SettingsOwner / YObserver ===

    @Override
    public final String get_name() { return "Magnifier"; }
    
    @Override
    public final void settings_changed(Object obj, String opt_name, Object opt) {
        // Option names are compared by reference against the registered constants. Neither branch
        // repaints, so the change shows on the next repaint, such as the next magnify.
        if ( opt_name == OPT_SHOW_ALL)
            update_image();
        
        if ( opt_name == OPT_ZOOM)
            _pixel_dim = Settings.get_int_option( Magnifier.class, OPT_ZOOM);
    }

    @Override
    public void update(YObservable yo, Message m) {
        // A new viewer message carries the new Viewport2d as its object, which is linked to this
        // magnifier.
        if (m._type == ViewFactory.M_NEW_VIEWER)
            ((Viewport2d)m._obj).setMagnifier(this);
    }
    
    
}
