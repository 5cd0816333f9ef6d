/*
 * Builds the main window's menu bar from four builders: File, Segments, Settings and View, added
 * to the bar in that order. Their items mostly forward to dialogs, the master control's image
 * stack and 3D view, the segmentation tool and the settings store. The File menu has one open item
 * per registered volume type and a recent-data submenu. Choosing a recent entry first rereads the
 * entry's full load info from its preferences, then hands it to a project loader or to the image
 * stack's threaded load.
 */
package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import loader.DICOMType;
import loader.LoadInfo;
import loader.ProjectLoadInfo;
import loader.ProjectLoader;
import loader.QuickLoadStorage;
import loader.TypeRegistry;
import loader.VolumeDataType;
import loader.VolumeLoadInfo;
import main.tools.ToolSegGen;
import settings.Settings;

/**
 * The menu bar of the main window.
 */
public final class MenuBar extends JMenuBar
{
	/**
	 * Longer file names are shortened in the menu items of recently opened data.
	 */
	public static int MAX_MENU_FILE_NAME_LENGTH = 40;

	public MenuBar()
	{
		add(build_file_menu());
		add(build_seg_menu());
		add(build_settings_menu());
		add(build_view_menu());
	}

	private JMenu build_view_menu()
	{
		JMenu jm_view = new JMenu("View");

		// Escape leaves the full screen again (MainWindow).
		JMenuItem jmi_full_screen = new JMenuItem("Full Screen 3D");
		jmi_full_screen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				MasterControl.get_v3d().set_full_screen(true);
			}
		});
		jm_view.add(jmi_full_screen);

		JMenuItem jmi_dicom_info = new JMenuItem("DICOM Info");
		jmi_dicom_info.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Each click builds a new DicomInfoWindow instance; no window is kept or reused
				// between clicks.
				new DicomInfoWindow().setVisible(true);
			}
		});
		jm_view.add(jmi_dicom_info);

		return jm_view;
	}

	private JMenu build_file_menu()
	{
		JMenu jm_file = new JMenu("File");
		add_open_items(jm_file);

		JMenuItem jmi_load_project = new JMenuItem("Load Project ...");
		jmi_load_project.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				YDialogs.project_load_dialog();
			}
		});
		jm_file.add(jmi_load_project);

		JMenuItem jmi_save_project = new JMenuItem("Save Project ...");
		jmi_save_project.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				YDialogs.project_save_dialog();
			}
		});
		jm_file.add(jmi_save_project);
		jm_file.addSeparator();

		JMenuItem jmi_exit = new JMenuItem("Exit");
		jmi_exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Ends the JVM at once; nothing in this handler saves settings or the project
				// first.
				System.exit(0);
			}
		});
		jm_file.add(jmi_exit);

		return jm_file;
	}

	/**
	 * One open item per registered volume type (sorted by type name), then the recently opened
	 * data.
	 */
	private void add_open_items(JMenu jm_file)
	{
		ArrayList<String> type_names = new ArrayList<String>();
		// The registry's iteration order is not relied on: names are collected and sorted, so the
		// open items appear alphabetically whatever order the registry yields.
		for (Iterator<String> it = TypeRegistry.get_key_iterator(); it.hasNext();)
			type_names.add(it.next());
		Collections.sort(type_names);
		for (String name : type_names) {
			final VolumeDataType type = TypeRegistry.get_type(name);
			// DICOM series start in the default DICOM directory, the other types are imports
			final String dir_opt = name.equals(DICOMType.TYPE_ID) ? YaDiV.OPT_DEF_DIR : YaDiV.OPT_DEF_IMPORT_DIR;
			JMenuItem jmi_open = new JMenuItem(type.get_descr() + " ...");
			jmi_open.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					String dir = Settings.get_str_option(YaDiV.class, dir_opt);
					type.get_dialog(dir, MasterControl.get_is()).setVisible(true);
				}
			});
			jm_file.add(jmi_open);
		}

		// QuickLoadStorage fills in texts, tooltips and the enabled state
		JMenu jm_recent = new JMenu("Open recent");
		// The recent items start without text; their number is fixed by NUM_OF_ENTRIES. idx is a
		// final copy of i for the listener, so entry i always opens recent index i.
		JMenuItem[] entries = new JMenuItem[QuickLoadStorage.NUM_OF_ENTRIES];
		for (int i = 0; i < entries.length; i++) {
			final int idx = i;
			entries[i] = new JMenuItem();
			entries[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					open_recent(idx);
				}
			});
			jm_recent.add(entries[i]);
		}
		QuickLoadStorage qls = QuickLoadStorage.get_instance();
		// The items are handed to the storage before init is called, so init works on this menu's
		// items.
		qls.set_entries(entries);
		qls.init();
		jm_file.add(jm_recent);
		jm_file.addSeparator();
	}

	/**
	 * Loads the i-th recent entry (0 = latest) again. The entries only hold the menu fields, so
	 * the rest is read from their preferences first.
	 */
	private static void open_recent(int i)
	{
		QuickLoadStorage qls = QuickLoadStorage.get_instance();
		// If the entry is null or neither a project nor a volume load info, neither instanceof
		// test matches and the click does nothing.
		LoadInfo qli = qls.get_qli(i);
		if (qli instanceof ProjectLoadInfo) {
			// The recent entry holds only the menu fields, so its full preferences must be read
			// before the loader sees it; otherwise the loader would get an incomplete info.
			qli.load(qls.get_prefs(qli));
			new ProjectLoader((ProjectLoadInfo) qli).load();
		}
		else if (qli instanceof VolumeLoadInfo) {
			VolumeLoadInfo vli = (VolumeLoadInfo) qli;
			vli.load(qls.get_prefs(vli));
			ImageStack is = MasterControl.get_is();
			// The volume type chooses the loader for this info; ImageStack.load then runs it in a
			// worker thread, so this handler returns at once.
			is.load(vli.get_type().get_loader(is, vli));
		}
	}

	/**
	 * Segments: new, edit, delete, save, load; undo and redo of segment changes. Edit, delete and
	 * save work on the segment chosen in the segmentation tool.
	 */
	private JMenu build_seg_menu()
	{
		JMenu jm_seg = new JMenu("Segments");

		JMenuItem jmi_new = new JMenuItem("New Segment ...");
		jmi_new.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Passing null opens the dialog for a new segment, while the edit item passes the
				// chosen segment to the same dialog.
				YDialogs.new_seg_dialog(null);
			}
		});
		jm_seg.add(jmi_new);

		JMenuItem jmi_edit = new JMenuItem("Edit Segment ...");
		jmi_edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// With no segment chosen in the segmentation tool, get_chosen_segment gives null
				// and the edit, delete and save items do nothing.
				Segment seg = ToolSegGen.get_chosen_segment();
				if (seg != null)
					YDialogs.new_seg_dialog(seg);
			}
		});
		jm_seg.add(jmi_edit);

		JMenuItem jmi_delete = new JMenuItem("Delete Segment");
		jmi_delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				Segment seg = ToolSegGen.get_chosen_segment();
				if (seg != null)
					YDialogs.seg_del_dialog(seg);
			}
		});
		jm_seg.add(jmi_delete);
		jm_seg.addSeparator();

		JMenuItem jmi_save = new JMenuItem("Save Segment ...");
		jmi_save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				Segment seg = ToolSegGen.get_chosen_segment();
				if (seg != null)
					YDialogs.save_seg_dialog(seg);
			}
		});
		jm_seg.add(jmi_save);

		JMenuItem jmi_load = new JMenuItem("Load Segments ...");
		jmi_load.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				YDialogs.load_seg_dialog();
			}
		});
		jm_seg.add(jmi_load);
		jm_seg.addSeparator();

		JMenuItem jmi_undo = new JMenuItem("Undo");
		// Ctrl+Z and Ctrl+Y reach undo and redo through these accelerators without opening the
		// menu; the segmentation tool holds the undo history.
		jmi_undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		jmi_undo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				ToolSegGen.undo();
			}
		});
		jm_seg.add(jmi_undo);

		JMenuItem jmi_redo = new JMenuItem("Redo");
		jmi_redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
		jmi_redo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				ToolSegGen.redo();
			}
		});
		jm_seg.add(jmi_redo);

		return jm_seg;
	}

	private JMenu build_settings_menu()
	{
		JMenu jm_settings = new JMenu("Settings");

		JMenuItem jmi_browser = new JMenuItem("Settings Browser");
		jmi_browser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				YDialogs.show_settings_browser();
			}
		});
		jm_settings.add(jmi_browser);

		// Settings.load("YaDiV") at start puts the saved values in force again.
		JMenuItem jmi_save = new JMenuItem("Save Settings");
		jmi_save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				settings.Settings.save("YaDiV");
			}
		});
		jm_settings.add(jmi_save);

		return jm_settings;
	}
}
