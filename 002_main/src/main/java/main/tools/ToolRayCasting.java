package main.tools;

import gui.LazyInitComponent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.media.j3d.Transform3D;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;
import main.YaDiV.ReportType;
import main.view3d.Viewport3d;

import misc.StopWatch;
import misc.grid.gradients.GradientCachingMethod;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import raycaster.RayCastingRenderer;
import raycaster.gui.KeyframesTab;
import raycaster.gui.LightingTab;
import raycaster.gui.RayCasterGuiInitializer;
import raycaster.gui.RenderOptionTab;
import raycaster.gui.RenderResultWindow;
import raycaster.gui.SegmentOptionTab;
import raycaster.gui.SequenceTab;
import raycaster.gui.TransferFunctionTab;
import raycaster.settings.RenderInfoFactory;
import raycaster.settings.RenderSettings;
import raycaster.settings.RenderSettingsIO;

import renderer.BGImageRenderer2d;
import renderer.SegmentColorTableMap;

import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

import threads.YThread;

import yplugins.YModuleType;

/**
 * Class responsible for getting the rendering options, building the rendering
 * thread with those settings and executing it. Depending on the settings, this
 * could be a long running calculation.
 */
public final class ToolRayCasting extends ToolBox implements YObserverWantsAWTThread, SettingsOwner, LazyInitComponent {
    /** Message id, when the offline rendering of an image starts. */  
    public static final int M_RENDERING_STARTED = Message.register_message("Offline Rendering Started");
    /** Message id, when the offline rendering of an image ends. */
    public static final int M_RENDERING_ENDED = Message.register_message("Offline Rendering Ended");
    /** {@link String} id, to set the date string used in file naming. */
    public static final String OPT_DATE_FORMAT_STRING = Settings.register_str_opt(ToolRayCasting.class, "date format", "date format used in output file naming (see java.text.SimpleDateFormat)", "yyyy_MM_dd_HHmmss");
    /** {@link Boolean} id, update 2D texture preview with color tables. */
    public static final String OPT_UPDATE_TR2D = Settings.register_bool_opt(ToolRayCasting.class, "2D Texture Preview", "Use the 2D Texture Renderer as Preview", true);
    /** {@link Boolean} id, update 3D texture preview with color tables. */
    public static final String OPT_UPDATE_TR3D = Settings.register_bool_opt(ToolRayCasting.class, "3D Texture Preview", "Use the 3D Texture Renderer as Preview", true);
    /** {@link String} id, to set the path to the directory with resources (lit sphere maps, etc). */
    public static final String OPT_RESOURCES_DIR = Settings.register_str_opt(ToolRayCasting.class, "resources directory", "path of the directory where resources are stored (Lit Sphere Maps, etc)", "resources");
    /** {@link String} id, to set the path where rendered images go. */
    public static final String OPT_RESULT_DIR = Settings.register_str_opt(ToolRayCasting.class, "result directory", "path of the directory where the rendered images will be stored", "results");
    /** {@link Boolean} id, if true saves render results automatically. */
    public static final String OPT_AUTO_SAVE = Settings.register_bool_opt(ToolRayCasting.class, "auto save", "automatic save of image and settings files after rendering", true);
    /** {@link Enum} id, choose the method how to cache gradients during the calculation. */
    public static final String OPT_GRADIENT_CACHING = Settings.register_enum_opt(ToolRayCasting.class, "gradient caching", "Method used to cache the gradients during the calculation", GradientCachingMethod.HASH);
    /** {@link Integer} id, width of the rendered image. */
    public static final String OPT_IMG_WIDTH = Settings.register_int_opt(ToolRayCasting.class, "image width", "width of the resulting image in pixels", 512);
    /** {@link Integer} id, height of the rendered image. */
    public static final String OPT_IMG_HEIGHT = Settings.register_int_opt(ToolRayCasting.class, "image height", "height of the resulting image in pixels", 512);
    /** {@link Double} id, how often a ray is sampled. */
    public static final String OPT_SAMPLING_RATE = Settings.register_double_opt(ToolRayCasting.class, "sampling rate", "Rate at which the ray is sampled along its way through the volume. 1 is the voxel spacing.", 1.0);
    /** {@link Double} id, early ray termination threshold. */
    public static final String OPT_RAY_TERM = Settings.register_double_opt(ToolRayCasting.class, "ray termination", "epsilon used for early ray termination", 0.005);
    /** {@link Integer} id, number of threads for rendering. */
    public static final String OPT_THREAD_COUNT = Settings.register_int_opt(ToolRayCasting.class, "thread_count", "Number of render threads to use", 4);
    /** {@link Boolean} id, use octree for empty space skipping. */
    public static final String OPT_USE_OCTREE = Settings.register_bool_opt(ToolRayCasting.class, "use octree", "If true, uses an binary hierarchy for empty space skipping.", true);
    
    /** {@link Boolean} id, weight the alpha value of a sample by the gradient length. */
    public static final String OPT_GRADIENT_WEIGHT = Settings.register_bool_opt(ToolRayCasting.class, "x use gradient weight", "weights the alpha value of a sample depending on the gradient length", false);
    /** {@link Integer} id, maximum number of bisec steps. */
    public static final String OPT_BISEC_STEPS = Settings.register_int_opt(ToolRayCasting.class, "x bisec steps", "maximum number of steps to find bisec position", 10);
    
    /** Name of the Tool, required by ToolBox. */
    private final String _name;
    /** Reference to the Tool, to use it in inner classes. */
    private final ToolRayCasting _tool_instance;
    /** Set to true if gui has been created. */
    private boolean _gui_created;
    
    /** Tab with render options, including the filter settings. */
    private RenderOptionTab _render_tab;
    /** Tab with color mapping and transfer function adjustment gui. */
    private TransferFunctionTab _tf_tab;
    /** Tab to edit segment options. */
    private SegmentOptionTab _segment_option_tab;
    /** Tab with lighting settings. */
    private LightingTab _lighting_tab;
    /** Tab to create image and settings sequences. */
    private SequenceTab _sequence_tab;
    /** Tab to create camera animations with keyframes. */
    private KeyframesTab _keyframes_tab;


    /** Button to start rendering. */
    private JButton _jb_render;
    /** Button to load settings for rendering. */
    private JButton _jb_load_settings;

    /** Options to set image width. */
    private JIntegerOptionTextfield _jiotf_width;
    /** Options to set image height. */
    private JIntegerOptionTextfield _jiotf_height;
    /** Options to set number of rendering threads. */
    private JIntegerOptionTextfield _jiotfs_threads;
    
    
    
    
    /** 
     * Sets the name of the Tool. Required as {@link ToolBox} subclass.
     */
    public ToolRayCasting() {
        super();
        _gui_created = false;
        _name = "Offline Render Tool";
        _tool_instance = this;
    }
    
    /**
     * Starts rendering in a new thread. The output file name is built from the
     * result directory and the current date.
     */
    private final void start_rendering() {
        Date date = new Date();
        String path = Settings.get_str_option(this, ToolRayCasting.OPT_RESULT_DIR) + "/";
        String file_name_prefix = "image";
        // SimpleDateFormat throws IllegalArgumentException on an invalid pattern option, and then
        // no render thread is started.
        DateFormat date_format = new SimpleDateFormat(Settings.get_str_option(this, ToolRayCasting.OPT_DATE_FORMAT_STRING));
        // With the default result directory and date format this gives "results/image_" followed
        // by the formatted time. Renders started within the same second get the same name, so a
        // later save overwrites the earlier files.
        String file_name = path + file_name_prefix + "_" + date_format.format(date);
        // The render runs on its own thread so the GUI stays responsive; only collecting the
        // settings and building the name happen on the calling thread.
        OfflineRenderThread render_thread = new OfflineRenderThread(true, file_name);
        render_thread.start();
    }
    
    /**
     * Collects all settings together and saves them to a RenderSettings object.
     * 
     * @return RenderSettings for rendering.
     */
    public final RenderSettings get_render_settings() {
        RenderSettings render_settings = new RenderSettings();

        // Info
        render_settings.set_render_info(RenderInfoFactory.create_render_info());
        
        // Segment
        render_settings.set_segment_settings(_tf_tab.get_segment_settings());
        
        // Lighting
        render_settings.set_lighting_settings(_lighting_tab.get_lighting_settings());
        
        // View Transform
        Transform3D view_transform = new Transform3D();
        // The getters fill the Transform3D passed in, so each needs a fresh instance.
        MasterControl.get_v3d().get_view_transform(view_transform);
        render_settings.set_view_transform(view_transform);
        
        // World Transform
        Transform3D world_transform = new Transform3D();
        MasterControl.get_v3d().get_world_transform(world_transform);
        
        Transform3D zoom_transform = new Transform3D();
        MasterControl.get_v3d().get_zoom_transform(zoom_transform);
        
        Transform3D mouse_rotate_transform = new Transform3D();
        MasterControl.get_v3d().get_mouse_rotate().getTransform(mouse_rotate_transform);
        
        Transform3D rotate_and_move_transform = new Transform3D();
        // Transform3D.mul(a, b) stores a*b, so points are rotated by the mouse first and then
        // zoomed. Swapping the arguments changes the result.
        rotate_and_move_transform.mul(zoom_transform, mouse_rotate_transform);
        render_settings.set_rotate_and_move_transform(rotate_and_move_transform);

        Transform3D scale_and_move_1 = new Transform3D();
        MasterControl.get_v3d().get_scale_and_move_1_transform(scale_and_move_1);
        render_settings.set_scale_and_move_transform(scale_and_move_1);
        
        //Compositor/Post Processing
        render_settings.set_filter_settings(_render_tab.get_filter_settings());
        
        //Transform between world and light
        render_settings.set_light_transform(MasterControl.get_v3d().get_data_to_light_transform(null));
        
        //RayCasting
        render_settings.set_width(Settings.get_int_option(this, OPT_IMG_WIDTH));
        render_settings.set_height(Settings.get_int_option(this, OPT_IMG_HEIGHT));
        // The options are doubles, while the settings store floats.
        render_settings.set_sampling_rate(Settings.get_double_option(this, OPT_SAMPLING_RATE).floatValue());
        render_settings.set_ray_termination(Settings.get_double_option(this, OPT_RAY_TERM).floatValue());
        render_settings.set_thread_count(Settings.get_int_option(this, OPT_THREAD_COUNT));
        render_settings.set_use_octree(Settings.get_bool_option(this, OPT_USE_OCTREE));

        // Transparency and background color are options of other classes, so restore_settings
        // writes them back with the class-level setters.
        render_settings.set_use_transparency(Settings.get_bool_option(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY));
        render_settings.set_background_color(Settings.get_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR));
       
        return render_settings;
    }
    
    /**
     * Lets the user choose a render settings file and restores the settings from it.
     */
    private void load_render_settings() {
        String start_dir = Settings.get_str_option(this, OPT_RESULT_DIR);
        JFileChooser chooser = new JFileChooser(start_dir);
        chooser.setFileFilter( new FileFilter() {
            public boolean accept(File f) {
                // Directories stay visible so the user can navigate. endsWith is case-sensitive,
                // so a file ending in ".XML" is hidden.
                if (!f.isDirectory() && !f.getName().endsWith(".xml"))
                    return false;
                return true;
            }
            public String getDescription() { return "Render settings file (*.xml)"; }
        });
        
        int dialog_return = chooser.showOpenDialog(null);
        if (dialog_return == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            RenderSettings render_settings = null;
            // Any exception while opening or parsing aborts before restore_settings, so a bad file
            // leaves all current settings untouched.
            try {
                FileReader fileReader = new FileReader(file);
                render_settings = RenderSettingsIO.read(fileReader);
            } catch (Exception e) {
                YaDiV.report(ReportType.REPORT_ERROR, "ToolOfflineRenderer: Problems while parsing '"+file.getAbsolutePath()+"'");
                e.printStackTrace();
                return;
            }

            // Only reached with fully parsed settings.
            restore_settings(render_settings);

            YaDiV.report(ReportType.REPORT_DEBUG, "ToolOfflineRenderer: Settings imported from '"+file.getName()+"'");
        }
    }
    
    /**
     * Applies the given render settings to the options, tabs and the 3D view.
     */
    public void restore_settings(RenderSettings render_settings) {
        // RayCasting
        Settings.set_int_option(this, OPT_IMG_WIDTH, render_settings.get_width());
        Settings.set_int_option(this, OPT_IMG_HEIGHT, render_settings.get_height());
        Settings.set_double_option(this, OPT_SAMPLING_RATE, (double) render_settings.get_sampling_rate());
        Settings.set_double_option(this, OPT_RAY_TERM, (double) render_settings.get_ray_termination());
        Settings.set_bool_option(this, OPT_USE_OCTREE, render_settings.is_use_octree());
        
        //Background Color
        Color bgcolor = render_settings.get_background_color();
        // The restored background color is written to the option that get_render_settings reads.
        Settings.set_class_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR, bgcolor);
        Settings.set_class_bool_option(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY, render_settings.is_use_transparency());
        Settings.set_class_enum_option(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_TF_MERGE_MODE, render_settings.get_segment_settings().get_segment_tf_merge_mode());       
        
        //Compositor/Post Processing
        _render_tab.set_filter_settings(render_settings.get_filter_settings());
        // Lighting
        _lighting_tab.set_lighting_settings(render_settings.get_lighting_settings());
        // Segment
        _tf_tab.set_segment_settings(render_settings.get_segment_settings());
        // View Transform
        MasterControl.get_v3d().set_view_transform(render_settings.get_view_transform());
        // World Transform
        MasterControl.get_v3d().set_world_transform(render_settings.get_world_transform());
    }
    
    
    
    
    /**
     * Writes the image as png file, creating the parent directory if needed.
     */
    public static final void write_image(BufferedImage bimg, String image_file_name) {
        // The suffix check is case-sensitive, so "a.PNG" becomes "a.PNG.png".
        if ( !image_file_name.endsWith(".png") ) image_file_name += ".png";
        
        File image_file = new File(image_file_name);
        
        // A bare file name has no parent and is written relative to the working directory.
        File parent_dir = image_file.getParentFile();
        if (parent_dir != null) {
            if (!parent_dir.isDirectory()) {
                // mkdirs creates all missing ancestors. If that fails, an error is reported and no
                // image is written.
                if (!parent_dir.mkdirs()) {
                    YaDiV.report(ReportType.REPORT_ERROR, "ToolOfflineRenderer: Failed to create directory '"+parent_dir.getPath()+"'.\nImage is not saved.");
                    return;
                } else {
                    YaDiV.report(ReportType.REPORT_DEBUG, "ToolOfflineRenderer: Created directory '"+parent_dir.getPath()+"'.");
                }
            }
        }
        
        try {
            ImageIO.write(bimg, "png", image_file);
        }
        catch (IOException e1) {
            e1.printStackTrace();
            YaDiV.report(ReportType.REPORT_ERROR, "ToolOfflineRenderer: Image not written to file '"+image_file_name+"'");
            return;
        }
        YaDiV.report(ReportType.REPORT_DEBUG, "ToolOfflineRenderer: Image written to file '"+image_file_name+"'");
    }
    
    /**
     * Writes the render settings and the render time to an xml file.
     */
    public static final void write_settings(RenderSettings render_settings, long time_ms, String settings_file_name) {
        // A name already ending in ".xml" is used as is; any other name gets "_settings.xml", not
        // just ".xml".
        if ( !settings_file_name.endsWith(".xml") ) settings_file_name += "_settings.xml";
        
        try {
            RenderSettingsIO.write(new FileWriter(new File(settings_file_name)), render_settings, time_ms);
            YaDiV.report(ReportType.REPORT_DEBUG, "ToolOfflineRenderer: Settings written to file '"+settings_file_name+"'");
        }
        catch (Exception e) {
            // A failed settings write is reported as an error and is not rethrown, so the
            // caller cannot tell it failed.
            YaDiV.report(ReportType.REPORT_ERROR, "ToolOfflineRenderer: Could not write Settings to file " + settings_file_name);
            e.printStackTrace();
        }
    }
    
    /**
     * This class handles the rendering process for the OfflineRenderer.
     */
    public final class OfflineRenderThread extends YThread {
        /** The path where the image gets stored. */
        private final String _file_name;
        /** The rendering parameters which are used. */
        private final RenderSettings _render_settings;
        /** Ray casting manager. */
        private RayCastingRenderer _renderer;
        
        /**
         * Constructor, fills in all parameters.
         * 
         * @param  monitor    passed on to {@link YThread}.
         * @param  file_name  The path, where the image file is stored.
         */
        public OfflineRenderThread(boolean monitor, String file_name) {
            super(monitor, true);
            _file_name = file_name;
            // The settings are captured here, on the thread that builds this object, before
            // start(). GUI changes made while rendering do not affect the running render or the
            // settings file saved with it.
            _render_settings = get_render_settings();
            _renderer = null;
        }
        
        /**
         * This method renders the volume in the background of the GUI into a
         * result window. After it is finished, it writes the result to disk if
         * auto save is enabled.
         */
        public final void my_run() {
            // image variables
            BufferedImage bimg = new BufferedImage(_render_settings.get_width(), _render_settings.get_height(), BufferedImage.TYPE_INT_ARGB);
            
            // create view
            RenderResultWindow live_view = new RenderResultWindow(_tool_instance, bimg, _file_name, _render_settings);

            // send message, rendering started
            ImageStack is = MasterControl.get_is();
            // The same image stack sends the start and end messages.
            is.send_message(new Message(ToolRayCasting.M_RENDERING_STARTED, null));

                        // create renderer
            _renderer = new RayCastingRenderer(_render_settings, MasterControl.get_is().get_voxel_cube());
                        // This is the image's own backing array, not a copy, so pixels the
                        // renderer writes show up directly in bimg and in the live view holding
                        // it. The cast relies on TYPE_INT_ARGB, which is backed by a
                        // DataBufferInt.
                        int[] img_data = ((DataBufferInt) bimg.getRaster().getDataBuffer()).getData();
                        // render image
            StopWatch sw = new StopWatch(true);
            // The stop watch brackets only this call, so the reported and saved time excludes
            // window and renderer setup. This thread is passed along with the live view.
            _renderer.render(img_data, live_view, this);
            sw.stop();
                        // A stopped render reports no time and saves nothing, but execution still
                        // falls through to the end message, so every started message gets a
                        // matching ended message.
                        if (!_stop_soon) {
                            // write timer output to console
                            YaDiV.report(ReportType.REPORT_DEBUG, "ToolOfflineRenderer: Image rendered in " + sw);
                            // show image
                            live_view.repaint();
                            // write out image
                if (Settings.get_bool_option(_tool_instance, OPT_AUTO_SAVE)) {
                                ToolRayCasting.write_image(bimg, _file_name);
                                // This uses the same base name as the image. Because _file_name
                                // has no ".xml" suffix, "results/image_X" becomes
                                // "results/image_X.png" and "results/image_X_settings.xml". The
                                // directory created by write_image is needed here, since
                                // write_settings creates none.
                                ToolRayCasting.write_settings(_render_settings, sw.get_ms(), _file_name);
                            }
                        }
            
            // send message, rendering finished
            is.send_message(new Message(ToolRayCasting.M_RENDERING_ENDED, null));
        }
        
        public final void stop_soon() {
            // The renderer exists only after my_run has created it; a stop before that only sets
            // the thread's own flag, which my_run checks after rendering.
            if ( _renderer != null ) _renderer.stop_soon();
            super.stop_soon();
        }
    
  }

    /**
     * Listens to changes of color tables and updates the texture previews.
     * 
     * @param  o  reference on the sending object. Unused.
     * @param  m  {@link Message} send. We are only interested in
     *             {@link SegmentColorTableMap} objects.
     */
    public final void update(YObservable o, Message m) {
        // Only color table maps are handled; all other messages are ignored. Each preview is
        // updated only when its own option is on.
        if ( m._obj instanceof SegmentColorTableMap ) {
            if (Settings.get_bool_option(this, OPT_UPDATE_TR2D)) {
                BGImageRenderer2d bgir = MasterControl.get_v3d().get_tex2_renderer().get_image_renderer();
                bgir.set_color_table_map((SegmentColorTableMap)m._obj);
            }
            if (Settings.get_bool_option(this, OPT_UPDATE_TR3D)) {
                BGImageRenderer2d bgir = MasterControl.get_v3d().get_tex3_renderer().get_image_renderer();
                bgir.set_color_table_map((SegmentColorTableMap)m._obj);
            }
        }
    }
    
    
    /**
     * @return _name, which must be set for ToolBox.
     */
    public final String get_name() { return _name; }
    
    /**
     * Nothing needs to happen here: get_render_settings reads the options afresh each time a
     * render starts.
     */
    public final void settings_changed(Object obj, String opt_name, Object opt) {
        
    }
    
    /**
     * Inits the panel containing the rendering settings.
     */
    public void create_gui() {

        // The owner is registered before the option text fields below, which are bound to this
        // owner's options.
        Settings.register_owner(this);
        
      //Init Fields and Buttons
        //Button
        _jb_render = new JButton("render :)");
        _jb_render.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                start_rendering();
            }
        });
        _jb_load_settings = new JButton("load settings");
        _jb_load_settings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                load_render_settings();
            }
        });
        
        //Textfields
        _jiotf_width    = new JIntegerOptionTextfield(this, OPT_IMG_WIDTH, 5);
      _jiotf_height   = new JIntegerOptionTextfield(this, OPT_IMG_HEIGHT, 5);
      _jiotfs_threads = new JIntegerOptionTextfield(this, OPT_THREAD_COUNT, 2);
      
          //Init further Tabs
        _lighting_tab = new LightingTab();
        _sequence_tab = new SequenceTab(this);
        _keyframes_tab = new KeyframesTab(this);
    
    RayCasterGuiInitializer initializer = new RayCasterGuiInitializer(this);
        
        _render_tab = initializer.get_render_options_tab();
        _tf_tab = initializer.get_transfer_function_tab();
        // This registration is what routes color table messages to update().
        _tf_tab.add_transfer_function_observer(this);
        
        _segment_option_tab = initializer.get_segment_options_tab();

        //Add To and put JTabbedComponent
        _jtp.addTab("Control", null, _render_tab, "Render settings");
        _jtp.addTab("Transfer Function", null, _tf_tab, "Edit the transfer function");
        _jtp.addTab("Segment Options", null, _segment_option_tab, "Edit segment options");
        _jtp.addTab("Lighting",  null, _lighting_tab, "Control Lighting Settings");
        _jtp.addTab("Sequence", null, _sequence_tab, "Record and render a sequence of images");
        _jtp.addTab("Keyframes", null, _keyframes_tab, "Edit keyframes for rendering sequence of images");
        
        // Plugin tabs are added after the six built-in tabs, so they appear after them.
        this.add_plugin_tabs(YModuleType.RAYCASTING);
        
        //Set Borders
        _jtp.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.gray));
        
        GMPanel yp_settings = new GMPanel();
        yp_settings.setBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.gray));
        {
            yp_settings.add("_jiotf_width", _jiotf_width);
            yp_settings.add("_jiotf_height", _jiotf_height);
            yp_settings.add("_jiotfs_threads", _jiotfs_threads);
            yp_settings.add("_jb_render", _jb_render);
            yp_settings.add("_jb_load_settings", _jb_load_settings);
            yp_settings.set_layout(
                "<table>"
                    +"  <tr>"
                    +"    <td fill='horizontal'>::_jb_render::</td>"
                    +"    <td fill='horizontal'>::_jb_load_settings::</td>"
                    
                    +"    <td anchor='east'>threads:</td>"
                    +"    <td anchor='west'>::_jiotfs_threads::</td>"
                    +"    <td anchor='east'>width:</td>"
                    +"    <td anchor='west'>::_jiotf_width::</td>"
                    +"    <td anchor='east'>height:</td>"
                    +"    <td anchor='west'>::_jiotf_height::</td>"
                                        +"  </tr>"
                +"</table>"
            );
        }
        add("_jtp", _jtp);
        add("yp_settings", yp_settings);
        
        this.set_layout(
            "<table width='100%' height='100%'>"
                +"  <tr anchor='north'>"
                +"    <td height='99%' fill='both'>::_jtp::</td>"
                +"  </tr><tr>"
                +"    <td height='1%' fill='both'>::yp_settings::</td>"
                +"  </tr>"
                +"</table>"
        );
        
      //we are finished, so remember this :)
        _gui_created = true;
    }

    public boolean gui_created() { return _gui_created; }
}
