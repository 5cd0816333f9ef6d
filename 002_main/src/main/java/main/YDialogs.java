/*
 * Groups the application's Swing dialogs for deleting, creating, saving and loading segments,
 * saving and loading projects, adding lights, browsing settings and plain notices, all as static
 * methods. The static initializer builds two shared file choosers, one filtered to .seg files and
 * one to .ypr projects. It then registers a private singleton as an observer of the image stack.
 * On the stack's clear message the singleton empties the segment filename cache, and on its
 * loading-end message it may point the segment chooser at the data directory. Segment saving runs
 * on a YThread that reports progress per saved slice.
 */
package main;

import gui.LightDialog;
import gui.MainWindow;
import gui.ProjectFileChooser;
import gui.SegDialog;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.view3d.LightModel;

import misc.helper.Helper;
import misc.helper.SegFilenameCache;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsBrowser;

import threads.YThread;

public final class YDialogs implements YObserver {

	/**
	 * Shared by save_seg_dialog and load_seg_dialog, so each sets its own multi-selection mode
	 * before showing it.
	 */
	public  static JFileChooser         _seg_file_chooser;
	public  final static ProjectFileChooser _project_file_chooser;
	private final static YDialogs _instance;
	/**
	 * Parent for most message boxes; this class never assigns it.
	 */
	public  static MainWindow _win;

	static {
		
		//---------------------------------
		// Configure segmentation file chooser
		//---------------------------------
		
		String def_seg_dir_name = Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_SEG_DIR);

		// A configured directory that does not exist falls back to the chooser's own default start
		// directory.
		File f_def_seg_dir = new File(def_seg_dir_name);
		
		if (f_def_seg_dir.exists() == true) {
			_seg_file_chooser  = new JFileChooser(def_seg_dir_name);
		} else {
			_seg_file_chooser  = new JFileChooser();
		}
		
		_seg_file_chooser.setFileFilter (new FileNameExtensionFilter ("Segments", "seg"));

		//---------------------------------
		// Configure project file chooser
		//---------------------------------
		
		_project_file_chooser = new ProjectFileChooser();
		
		_project_file_chooser.setFileFilter (new FileNameExtensionFilter("Projects", "ypr"));

		//---------------------------------
		// init class
		//---------------------------------

		_instance = new YDialogs();
		
		// Registers at class load, so the image stack must be obtainable from MasterControl when
		// this class is first touched.
		MasterControl.get_is().addObserver(_instance, "YDialogs");
	}

	private YDialogs() {}
	
	/**
	 * Wraps one segment into a list so both overloads share the same dialog and deletion path.
	 */
	public final static void seg_del_dialog(Segment seg) {
		
		LinkedList<Segment> segs = new LinkedList<Segment>(); 
		
		segs.add(seg);
		
		seg_del_dialog(segs);
		
	}
	
	public final static void seg_del_dialog(LinkedList<Segment> segs) {
		
		String title;
		String msg;
		
		// The list must hold at least one segment, since both branches read its first element.
		if(segs.size() != 1) {

			title = "Delete segments";
			
			Iterator<Segment> si = segs.iterator();
		
			String names = si.next().get_name();
			
			int ctr = 1;
			
			while(si.hasNext()) {
				
				ctr++;
				
				// The last name is joined with " and ", all others with ", ": for a, b, c, ctr
				// reaches 2 and appends ", b", then reaches 3, equal to the size, and appends "
				// and c".
				if (ctr == segs.size()) {
					names += " and ";
				} else {
					names += ", ";
				}
				names += si.next().get_name();
			}
		
			msg = "Do you really want to delete the segments " + names + "?";
			
		} else {
			
			title = "Delete segment";

			// Only the single-segment message is HTML, so the name shows in bold.
			msg = "<html>Do you really want to delete the segment <b>" + 
					segs.getFirst().get_name() +
					"</b>?</html>";
			
		}

		int n = JOptionPane.showConfirmDialog(_win,msg,title,JOptionPane.YES_NO_OPTION);
	
		if(n == JOptionPane.YES_OPTION) {
		
			// Iterates a snapshot, so the loop keeps its order even if delete_segment changes the
			// list that was passed in.
			LinkedList<Segment> segs_copy = new LinkedList<Segment>(segs);
			
			Iterator<Segment> si = segs_copy.iterator();
			
			while(si.hasNext()) {
				
				Segment seg = si.next();
				
				MasterControl.get_is().delete_segment(seg);
				
			}
			
		}
		  
	}
	
	public final static void new_seg_dialog(Segment seg) {
		ImageStack is = MasterControl.get_is();
		// states 0 and 1 mean no series is available
		if(is.get_state() == 1 || is.get_state() == 0) {
			
			JOptionPane.showMessageDialog(_win, "Cant create segmentation without a dicom series.", "Inane error", JOptionPane.ERROR_MESSAGE);
		
		} else {
			
			// Refuses exactly at the limit, so the segment count never goes past
			// SegDialog.MAX_SEG_NUM through this dialog.
			if(is.get_segment_number() == SegDialog.MAX_SEG_NUM) {
				
				JOptionPane.showMessageDialog(_win, "Maximum number of segmentations reached.", "Inane error", JOptionPane.ERROR_MESSAGE);
			
			} else {
			
				SegDialog new_seg_dia = new SegDialog(seg);
				
				new_seg_dia.setVisible(true);
				
			}
			
		}
	}

	static public void save_seg_dialog(final Segment seg) {
			
			
		// A path cached from an earlier save of this segment is offered again; otherwise the name
		// is the stack directory's last part, an underscore, the segment name and ".seg".
		String suggested_name = SegFilenameCache.get(seg);
		
		if(suggested_name == null) {
			String last_dir = Helper.get_last_dir(MasterControl.get_is().get_dir_name());
			suggested_name = last_dir + "_" + seg.get_name() + ".seg";
		} 
	
		_seg_file_chooser.setSelectedFile(new File(suggested_name));
		// Single selection for saving, whereas load_seg_dialog turns multi-selection on for the
		// same chooser.
		_seg_file_chooser.setMultiSelectionEnabled(false);
		
		if(_seg_file_chooser.showSaveDialog(MasterControl.get_window()) == JFileChooser.APPROVE_OPTION) {
			
			YThread rst_saving = new YThread(true, false) {

				@Override
				public void my_run() {

					File file = _seg_file_chooser.getSelectedFile();
						
					// calculate the total number of operations in the segment save process
							
					ImageStack is = MasterControl.get_is();
					
					// One progress step per z slice, matching one M_SEG_SAVING_SLICE message per
					// slice handled by update below.
					int total = is.get_voxel_cube().get_dim_z();
					
					set_progress_attributes("saving segment ...", 0, total, 0);
					
					//----------------------
					// Do real saving here
					//----------------------
					
					if(file.exists() == true && file.canWrite() == false) {
						YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "could not write file " + file.getAbsolutePath());
						return;
					}

					// The overwrite question is asked from the worker thread, after the chooser
					// has closed; no extension is appended here, unlike project_save_dialog.
					if(file.exists() == false || overwrite_file_dialog(file.getName()) == true) {
					
						// The thread observes the segment only for the length of save_seg, so its
						// progress counter follows just this save.
						seg.addObserver(this, "observing save status");
						
						seg.save_seg(file);
						
						// Stores the absolute path so the next save of this segment suggests the
						// same file.
						SegFilenameCache.put(seg, file.getAbsolutePath());
						
						seg.deleteObserver(this);


					}
					
				}
			
				@Override
				public void update(YObservable sender, Message m) {
					if(m._type == Segment.M_SEG_SAVING_SLICE) {
						inc_progress_value(1);
					}	
				}

			};
			
			rst_saving.start();

		}

	}

	static public void project_save_dialog() {
		
				
		if(_project_file_chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			
			File file = _project_file_chooser.getSelectedFile();
				
			// The extension is appended when missing, e.g. "scan" becomes "scan.ypr", before the
			// overwrite check, so an existing "scan.ypr" is asked about.
			if(file.getName().endsWith(".ypr") == false) {
				file = new File(file.getAbsolutePath() + ".ypr");
			}
			
			//----------------------
			// Do real saving here
			//----------------------
			
			if(file.exists() == true && file.canWrite() == false) {
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "could not write file " + file.getAbsolutePath());
				return;
			}
			
			if(file.exists() == false || YDialogs.overwrite_file_dialog(file.getName()) == true) {
								
				Project p = MasterControl.get_project();
				
				// Name and description typed into the chooser are copied into the project before
				// writing.
				p.set_name(_project_file_chooser.get_project_name());
				p.set_descr(_project_file_chooser.get_project_descr());
				
				p.save_project(file);

			}

		}

	}
	
	static public void project_load_dialog() {

		if(_project_file_chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	
			File file = _project_file_chooser.getSelectedFile();
	
			Project p = MasterControl.get_project();
			p.load_project(file);
			
		}
	}
	

	/**
	 * Returns true only for the Yes button; No or closing the box gives false.
	 */
	static public boolean overwrite_file_dialog(String file_name) {
		
		int n = JOptionPane.showConfirmDialog(MasterControl.get_window(),file_name + " already exists. Overwrite it (original content will be lost)?", "Overwrite File?",JOptionPane.YES_NO_OPTION);
		
		if(n == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}
	
	static public void load_seg_dialog() {
			
		_seg_file_chooser.setMultiSelectionEnabled(true);
		
		if(_seg_file_chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
		
			// Every selected file goes to one SegLoader, which is started as its own thread.
			SegLoader loader = new SegLoader(_seg_file_chooser.getSelectedFiles());
			loader.start();
			
		}

	}

	static public void show_settings_browser() {
		
		// Each call opens a new, independent frame; earlier browser windows stay open.
		JFrame win = new JFrame("Settings Browser");
		
		win.setIconImage(Global.ICON_IMAGE);

		SettingsBrowser sv = new SettingsBrowser("YaDiV");
		
		win.add(sv);
		
		win.pack();
		
		win.setVisible(true);
		

	}
	
	public static void light_dialog(LightModel template) {
		
		// The light limit lives only in this local value; reaching ten lights blocks the dialog.
		int MAX_LIGHT_NUM = 10;
		
		if(MasterControl.get_view_factory().get_lights().size() >= MAX_LIGHT_NUM) {
			
			JOptionPane.showMessageDialog(_win, "Maximum number of lights reached.", "Inane error", JOptionPane.ERROR_MESSAGE);
		
		} else {
			
			LightDialog new_light_dia = new LightDialog(template);
			
			new_light_dia.setVisible(true);
			
		}
		
	}
	
	public static void notify_user(String message) {
		JOptionPane.showMessageDialog(_win, message, "User Notification", JOptionPane.ERROR_MESSAGE);
	}
	
	@Override
	public void update(YObservable yo, Message m) {
		// Compares the exact class, so messages from a subclass of ImageStack are ignored.
		if(yo.getClass() == ImageStack.class) {
			if(m._type == ImageStack.M_CLEAR) {
				// Clearing the stack drops cached segment paths so they are not suggested for the
				// next data set.
				SegFilenameCache.clear();
			} else if (m._type == ImageStack.M_LOADING_END) {
				// Only when the option is on does the segment chooser move to the loaded data's
				// directory.
				if(Settings.get_bool_option(YaDiV.class, YaDiV.OPT_USE_DATA_DIR_AS_SEG_DIR) == true) {
					File f = new File(MasterControl.get_is().get_dir_name());
					_seg_file_chooser.setCurrentDirectory(f);
				}
			}
		}

		
	}
	
}
