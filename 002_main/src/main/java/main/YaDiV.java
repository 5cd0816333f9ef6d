/*
 * Starts the application: the static initializer tries the Nimbus look and feel, registers the
 * global option keys in Settings and creates the report listener list. start then optionally
 * redirects both output streams to a log file, loads settings, and exits on a missing Java3D or a
 * Java version below 1.7. It then loads plugins and initializes MasterControl, and finally builds
 * the interface on the Swing event thread. report routes messages to stdout and to every
 * registered listener; time and debug messages pass only when their options are enabled.
 */
package main;

import gui.MyHTMLPane;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jgridmaker.JGridMaker;

import misc.StopWatch;
import misc.grid.BitCube;

import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.impl.PluginManagerFactory;
import net.xeoh.plugins.base.options.AddPluginsFromOption;

import settings.Settings;
import settings.SettingsOwner;

public class YaDiV implements SettingsOwner {

	/**
	 * Option keys are assigned in the static initializer from the values Settings.register_*
	 * returns, and other classes pass them to Settings getters.
	 */
	final public static String OPT_DEF_DIR;
	
	final public static String OPT_MEASURE_TIMES;
	
	final private static String OPT_DEBUG_MESSAGES;
	
	final public static String OPT_DEF_SEG_DIR;

	final public static String OPT_USE_DATA_DIR_AS_SEG_DIR;
	
	final public static String OPT_DEF_IMPORT_DIR;
	
	//----------------------------------------------
    // Reporting related attributes & functions
    //----------------------------------------------

	public enum ReportType {
		REPORT_TIME,
		REPORT_ERROR,
		REPORT_DEBUG,
	};
	
	private static LinkedList<ReportListener> _report_listeners;

	public static void check_java3d() {
		// The BitCube only supplies a class loader; probing for a Java3D class shows whether the
		// library can be loaded.
		BitCube bc = new BitCube(10, 10, 10);
		
		ClassLoader classLoader = bc.getClass().getClassLoader();
		
		try {
			classLoader.loadClass("javax.media.j3d.BoundingSphere");
		} catch (ClassNotFoundException e) {
			MyHTMLPane myhtml_no_java3d = new MyHTMLPane();
			myhtml_no_java3d.setText("YaDiV could not start - you need to install Java3D first. You can download the latest version from <a href=\"https://java3d.dev.java.net/\">https://java3d.dev.java.net/</a>");
			JOptionPane.showMessageDialog(null, myhtml_no_java3d, "Critical Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
	
	public static void check_java_version() {
		// The specification version is parsed as a number, e.g. "1.8" gives 1.8 and "11" gives
		// 11.0, both passing the 1.7 check.
		double version = Double.parseDouble(System.getProperty("java.specification.version"));
		
		if(version < 1.7) {
			MyHTMLPane myhtml_old_java = new MyHTMLPane();

			myhtml_old_java.setText("YaDiV requires Java 7 or newer. Please install <a href=\"https://java.com/de/download/manual.jsp\">a new java version</a> prefferedly with 64 bit support.");
			JOptionPane.showMessageDialog(null, myhtml_old_java, "Critical Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

	public static void add_report_listener(ReportListener rl) {
		_report_listeners.add(rl);
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	private static void inform_listeners(ReportType type, String str) {
		for(ReportListener rl: _report_listeners) {
			rl.report(type, str);
		}

	}
	
	public static void report(ReportType type, String str) {
		
		// Time and debug messages are dropped unless their options are on; errors and any other
		// type are always printed and forwarded.
		switch(type) {
		
			case REPORT_TIME:
				if(Settings.get_bool_option(YaDiV.class, OPT_MEASURE_TIMES) == false) {
					return;
				} 
			
				System.out.println(str);
			
				System.out.flush();
			
				inform_listeners(type, str);
			
			break;
			
			case REPORT_DEBUG:
				
				if(Settings.get_bool_option(YaDiV.class, OPT_DEBUG_MESSAGES) == false) {
					return;
				} 
		
				System.out.println(str);
		
				System.out.flush();
		
				inform_listeners(type, str);
		
			break;
			
			default:
		
				System.out.println(str);
		
				System.out.flush();
		
				inform_listeners(type, str);
		
		}
	}
	
    static {
    	
    	// A failure to set Nimbus is swallowed, leaving the default look and feel.
    	try {
    	    UIManager.setLookAndFeel(
    	        "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
    	} catch (Exception e) {
    	}

    	System.setProperty("sun.awt.noerasebackground", "true");
		
    	OPT_DEF_DIR = Settings.register_str_opt(
    			YaDiV.class, 
    			"Default DICOM Directory", 
    			"The default directory that is used for the DICOM file dialog", 
    			System.getProperty("user.home")
    	);
    	
		OPT_MEASURE_TIMES = Settings.register_bool_opt(
				YaDiV.class, 
				"Measure Thread Times", 
				"If enabled, all threads report the time between start_thread() and end_thread()", 
				false
		);
		
		OPT_DEBUG_MESSAGES = Settings.register_bool_opt(
				YaDiV.class, 
				"Print Debug Messages", 
				"If enabled debug messages will be shown", 
				false
		);
		
		OPT_DEF_SEG_DIR = Settings.register_str_opt(
				YaDiV.class, 
				"Default Segment Directory", 
				"The default directory that is used for the segment file dialog", 
				System.getProperty("user.home")
		);

		OPT_USE_DATA_DIR_AS_SEG_DIR = Settings.register_bool_opt(
				YaDiV.class, 
				"Use data dir as segment default", 
				"If enabled, the directory containing the volume data will be the default directory for segments.", 
				false
		);

		OPT_DEF_IMPORT_DIR = Settings.register_str_opt(
    			YaDiV.class, 
    			"Default Import Directory", 
    			"The default directory that is used for the Import file dialog", 
    			System.getProperty("user.home")
    	);
		
		// Created after the option registrations, in the same initializer, so add_report_listener
		// can be used as soon as the class is loaded.
		_report_listeners = new LinkedList<ReportListener>();
	}

    public static void start(boolean use_logfile, boolean create_gui) {

		StopWatch sw_pre_total = new StopWatch(true);
    	StopWatch sw_tmp       = new StopWatch(true);
    	    	
		if(use_logfile == true) {
			
	        try {
	        	
	            // The log is written to ylog.txt in the working directory and replaced on each
	            // start; if it cannot be opened, output stays on the console.
	            FileOutputStream fos = new FileOutputStream("ylog.txt");
	            PrintStream ps = new PrintStream(fos);
	            System.setErr(ps);
	            System.setOut(ps);
	            
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// Settings are loaded before anything calls report, because report reads the time and
		// debug options.
		Settings.load("YaDiV");

		check_java3d();
		
		check_java_version();

		report(
				ReportType.REPORT_TIME, 
				"Log4J + Java3d    : " + sw_tmp
		);
		
		sw_tmp.reset();
		
		// JPEG image readers are listed on stdout unconditionally, into the log file when
		// redirection is on.
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("JPEG");

	    while(readers.hasNext()) {
	    	System.out.println("reader: " + readers.next());
	    }
	    
		PluginManager pm = PluginManagerFactory.createPluginManager();
		
		// Plugin paths resolve against the working directory.
		pm.addPluginsFrom(new File("resources/plugins/").toURI(), new AddPluginsFromOption[0]);

		JGridMaker.REPORT_TOTAL_TIME = false;
		report(
				ReportType.REPORT_TIME, 
				"Plugins           : " + sw_tmp
		);
		
		sw_tmp.reset();

		report(
				ReportType.REPORT_TIME, 
				"Pre-GUI Total Time: " + sw_pre_total
		);

        // Core state is set up before the interface, which is built later by the queued runnable.
        MasterControl.init();        

		if (create_gui) {

			// The interface is created on the Swing event thread; start returns before that
			// happens.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					StopWatch sw = new StopWatch(true);

					MasterControl.create_interface();

					YaDiV.report(
							ReportType.REPORT_TIME,
							"Create Interface Total Time: " + sw
					);

					YaDiV.report(ReportType.REPORT_DEBUG,
							"Stereo: " + MasterControl.get_v3d()
									.get_stereo_available());

				}
			});
		}
    }

    public static void main(String[] args) {
	
    	boolean use_logfile = false;
    	boolean create_gui = true;
    	
		// Only "-use_logfile" is recognised; other arguments are ignored and the GUI is always
		// created.
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-use_logfile")) {
					use_logfile = true;
				}
			}
		}
		
		start(use_logfile, create_gui);
    }

	@Override
	public String get_name() {
		return "YaDiV";
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {}
	
}
