/*
 * Static holder of application-wide objects: the image stack, the project, the thread manager, a
 * registry of modules per module type, the main window and the 3D viewport. The static initializer
 * builds the image stack, the project and one empty module list per type. init must run before
 * create_interface, because create_interface passes the 3D viewport created by init into the main
 * window; until then get_v3d and get_window return null. Both phases end by broadcasting
 * M_INITIALIZED from the image stack.
 */
package main;

import gui.MainWindow;

import java.util.HashMap;
import java.util.LinkedList;

import main.view2d.Viewport2d;
import main.view3d.V3DCanvas;
import main.view3d.Viewport3d;

import misc.StopWatch;

import yplugins.YModule;
import yplugins.YModuleType;

public final class MasterControl {
    
    public static String
        _name      = "YaDiV",
        _full_name = "Yet Another Dicom Viewer";
    
    private static String
        addon = "1.0 beta6 (2017_03_23)";
    
    private static MainWindow _win;
    private static Viewport3d _v3d;
    
    private static ThreadManager _tm = new ThreadManager();

    private static final HashMap<YModuleType, LinkedList<YModule>> _modules;

    private static final ImageStack _is;
    private static final Project _project;
    
    // === STATIC ===========================================================================
    
    private MasterControl() { /* prevent instantiation */ }
    
    static {
        // Filling every YModuleType with an empty list means register_module and get_modules never
        // meet a missing key for a valid type.
        _modules = new HashMap<> ();
        
        _is = new ImageStack();
        
        for (YModuleType t : YModuleType.values())
            _modules.put( t, new LinkedList<>());

        _project = new Project();
    }
    
    // === INIT CALLS ===
    public static void init() {
        // Times creation of the 3D canvas and reports it as a timing message.
        StopWatch sw = new StopWatch(true);
        _v3d = new V3DCanvas();
        YaDiV.report(YaDiV.ReportType.REPORT_TIME, "View3D creation    : " + sw);

        sw.reset();
        
        _is.send_message( ImageStack.M_INITIALIZED, null);
    }
    
    public static final void create_interface() {
        
        // CREATE 2D VIEWS (transversal, sagittal, frontal)
        StopWatch sw = new StopWatch(true);
        // Indices 0, 1 and 2 give the transversal, sagittal and frontal views, matching the order
        // they are passed to the main window.
        Viewport2d v2d_t = ViewFactory.get_instance().create_view2d( 0);
        Viewport2d v2d_s = ViewFactory.get_instance().create_view2d( 1);
        Viewport2d v2d_f = ViewFactory.get_instance().create_view2d( 2);
        YaDiV.report(YaDiV.ReportType.REPORT_TIME, "View2D creation    : " + sw);

        // CREATE TOOLPANE
        sw.reset();
        ToolPane toolpane = new ToolPane();
        YaDiV.report(YaDiV.ReportType.REPORT_TIME, "ToolPane creation  : " + sw);
        
        // CREATE STATUSBAR
        sw.reset();
        StatusBar status_bar = new StatusBar();
        YaDiV.report(YaDiV.ReportType.REPORT_TIME, "StatusBar creation : " + sw);
        
        // ASSEMBLE MAIN WINDOW
        sw.reset();
        _win = new MainWindow(
                _name + " " + addon,
                v2d_t, v2d_s, v2d_f, _v3d, toolpane, status_bar
        );
        // Dialog helpers get the window as soon as it exists, before it is shown.
        YDialogs._win = _win;
        YaDiV.report(YaDiV.ReportType.REPORT_TIME, "MainWindow creation: " + sw);
        
        // SHOW MAIN WINDOW
        _win.show_all();
        
        // Sent again after the window is visible, so observers that set themselves up during
        // interface creation also get it.
        _is.send_message(ImageStack.M_INITIALIZED, null);
    }
    
    // === STATIC GETTERS ===================================================================
    
    public static final ImageStack get_is() {
        return _is;
    }
    
    public static final Viewport3d get_v3d() {
        return _v3d;
    }
    
    public static final ViewFactory get_view_factory() {
        return ViewFactory.get_instance();
    }
    
    public static final MainWindow get_window() {
        return _win;
    }
    
    public static final Project get_project() {
        return _project;
    }
    
    // === STATIC METHODS ===================================================================

    public static void register_module( YModule module, YModuleType type) {
        // Modules are kept in registration order; a type registered twice appends a second entry.
        LinkedList<YModule> list = _modules.get( type);
        list.add(module);
        
        YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, module.get_module_name() + " registered at MasterControl");
    }
    
    /**
     * Returns the live list, not a copy, so changes by the caller change the registry.
     */
    public static LinkedList<YModule> get_modules( YModuleType type) {
        return _modules.get(type);
    }

    public static ThreadManager get_thread_manager() {
        return _tm;
    }
}
