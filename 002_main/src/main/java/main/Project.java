package main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import loader.ProjectLoadInfo;
import loader.QuickLoadStorage;
import loader.TypeRegistry;
import loader.VolumeDataLoader;
import loader.VolumeDataType;
import loader.VolumeLoadInfo;

import main.tools.ToolSegGen;

import misc.helper.SegFilenameCache;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Holds a project's name, description and file path. It is saved and loaded through one
 * Preferences node that is exported to, or imported from, a project file. While loading it
 * observes the histogram and the image stack to learn when each stage is done.
 */
public class Project extends YObservable implements YObserver {

    // preference keys
    public static final String PREF_NAME_PREFIX = "PN";
    public static final String PREF_DESC_PREFIX = "PD";
    public static final String PREF_SEG_FILE_NAME_PREFIX = "SFN";

    // observable properties
    public static final int M_LOADING_START = Message.register_message
	("Project Loading Started");
    public static final int M_LOADING_END = Message.register_message
	("Project Loading Ended");
    public static final int M_SAVED = Message.register_message
	("Project saved");
    
    // project states
    public static final int STATE_EMPTY = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_SAVING = 2;
    // return to this one after load and save
    public static final int STATE_NORMAL = 3;

    /**
     * Shared by every Project. save_project and init clear it before use, so it only holds the
     * project last saved or loaded.
     */
    private static final Preferences _prefs =
	Preferences.userRoot().node("YaDiV").node("TMP_Export");

    private String _name;
    private String _desc;
    private String _file_name;
    private int _state;
    private int _seg_num;

    private VolumeLoadInfo _volume_qli;

    public Project() {
	reset();
    }

    public Project(String name, String descr) {
	reset();
	_name = new String(name);
	_desc = new String(descr);
	_state = STATE_NORMAL;
	_volume_qli = null;
    }

    public void reset() {
	_name = new String("Default Name");
	_desc = new String("Default Descr");
	_file_name = null;
	_state = STATE_EMPTY;
	_seg_num = 0;
	_volume_qli = null;
    }

    public String get_name() { return _name; }
    public void set_name(String name) { _name = new String(name); }

    public String get_descr() { return _desc; }
    public void set_descr(String descr) { _desc = new String(descr); }

    public String get_file_name() { return _file_name; }
    public int get_segment_number() { return _seg_num; }
    public int get_state() { return _state; }

    // save project to file; volume and segment paths lying below
    // the project directory are stored relative to it
    public void save_project(File file) {
	_state = STATE_SAVING;
	// Set before writing, so the new path is kept even if writing fails.
	_file_name = file.getAbsolutePath();
	ProjectLoadInfo pi = null;
	
	// set volume base_dir relative to project file
	File basedir_file = new File(file.getParent());
	Path basedir_path = Paths.get(basedir_file.getAbsolutePath());

	try (FileOutputStream fos = new FileOutputStream (file, false)) {

	    ImageStack is = MasterControl.get_is();

	    // a volume loaded since the last project load or save replaces the attached one
	    QuickLoadStorage qls = QuickLoadStorage.get_instance();
	    if (_volume_qli == null || qls.get_current() instanceof VolumeLoadInfo) {
		// With no volume attached yet, the currently loaded volume is used and stays attached for
		// later saves.
		_volume_qli = (VolumeLoadInfo)qls.get_current();
	    }
	    String volume_base_dir = _volume_qli.get_base_dir();
	    File volumedir_file = new File (volume_base_dir);
	    
	    // check if volume lies below the project base_dir
	    // so that a relative path can be set
	    boolean relative = false;
	    // Walks up from the volume directory. relative becomes true only if the project directory
	    // is that directory or one of its ancestors.
	    do {
		if (volumedir_file != null && basedir_file.equals(volumedir_file)) {
		    relative = true;
		    break;
		}
		volumedir_file = volumedir_file.getParentFile();
	    } while (volumedir_file != null);

	    // save volume and it's base_dir to project prefs
	    if (relative) {
		Path path_absolute = Paths.get(volume_base_dir);
		// For example, a project file in /data with volume /data/vol/ct stores "vol/ct".
		Path path_relative = basedir_path.relativize(path_absolute);
		String rel_dir = path_relative.toString();
		_volume_qli.set_base_dir(rel_dir);
	    }

	    // Clearing drops segment keys left by an earlier project that had more segments.
	    _prefs.clear();
	    _volume_qli.save(_prefs);
	    // the load info is shared with the recent-files list: it keeps its own base dir
	    _volume_qli.set_base_dir(volume_base_dir);

	    // store project name and description to prefs
	    _prefs.put (PREF_NAME_PREFIX, _name);
	    _prefs.put (PREF_DESC_PREFIX, _desc);
	    
	    // write segment names to preferences
	    _seg_num = 0;
	    LinkedList<Segment> seg_list = is.get_segment_list();

	    // store segment data
	    for (Segment seg : seg_list) {

		// Segments with no cached file name, or with the temporary name, are skipped and not
		// counted.
		String seg_file_name = SegFilenameCache.get(seg);

		// only segments that have been stored to a file
		if (seg_file_name != null &&
		    seg_file_name != ToolSegGen.TMP_SEG_NAME) {

		    // walk up the parent directories of the
		    // segment file to find the project base_dir
		    File seg_file_dir =
			new File (seg_file_name);

		    boolean rel_seg = false;
		    do {
			if (seg_file_dir != null &&
			    basedir_file.equals(seg_file_dir)) {
			    rel_seg = true;
			    break;
			}
			seg_file_dir = seg_file_dir.getParentFile();
		    } while (seg_file_dir != null && ! rel_seg);

		    // segment file lies below project base_dir
		    if (rel_seg) {
			Path path_absolute = Paths.get(seg_file_name);
			Path path_relative = basedir_path.relativize(path_absolute);
			seg_file_name = path_relative.toString();
		    }

		    // Keys are "SFN0", "SFN1", and so on, while the count goes under plain "SFN". Three
		    // saved segments give SFN0 to SFN2 and SFN=3.
		    _prefs.put(PREF_SEG_FILE_NAME_PREFIX + _seg_num,
			       seg_file_name);
		    ++ _seg_num;
		}
	    }
	    
	    // number of segments store to prefs
	    _prefs.putInt(PREF_SEG_FILE_NAME_PREFIX, _seg_num);
	    
	    // write prefs to output stream
	    _prefs.exportNode(fos);
	    fos.close();

	    if (_seg_num != seg_list.size() - 1)
		YDialogs.notify_user("Warning: Some segments were not saved yet");
	    // Only reached without an exception, so a null pi below means writing failed.
	    pi = new ProjectLoadInfo(this, is.get_dim_x(),
				     is.get_dim_y(),
				     is.get_dim_z());
	    
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (BackingStoreException e) {
	    e.printStackTrace();
	}
	// The state returns to normal even after a failed save.
	_state = STATE_NORMAL;

	if (pi == null) {
	    YDialogs.notify_user("There was an error writing the project file.");
	}
	setChanged();
	// Sent on failure as well, then with a null payload.
	notifyObservers (new Message(M_SAVED, pi));
    }

    public void save_project(String file_name) {
	File file = new File (file_name);
	save_project(file);
    }

    // returns false if file was not correct or fatal error
    public boolean init(File file) {

	// Returns true only when the file imports and the volume load info is built. A format or I/O
	// error gives false.
	boolean valid = false;
	// read preferences

	try {
	    
	    try { _prefs.clear(); }
	    catch (BackingStoreException e)  { e.printStackTrace(); }
	    try (FileInputStream fis = new FileInputStream(file)) {
		Preferences.importPreferences(fis);
	    }
	    // determine the volume load info from the prefs
	    _volume_qli = (VolumeLoadInfo)TypeRegistry.get_qli_instance(_prefs);

	    // create volume load attached to this project
	    _volume_qli.quick_init(_prefs);

	    String volume_base_dir_str =
		new String (_volume_qli.get_base_dir());
	    // A stored relative base dir usually does not exist from the working directory. It is then
	    // joined to the project file's directory, e.g. "vol/ct" with a project in /data gives
	    // /data/vol/ct.
	    File base_dir_file = new File (volume_base_dir_str);

	    // try to guess the right base_dir
	    if (base_dir_file != null && base_dir_file.exists()) {
		// base_dir found, nothing to do
	    }
	    else {
		// just the first guess: next to project file
		String new_base_dir =
		    file.getParent() + File.separator +
		    volume_base_dir_str;
		_volume_qli.set_base_dir(new_base_dir);
	    }

	    // init volume load manager
	    _volume_qli.load(_prefs);


	    // read project data from prefs
	    _name = _prefs.get (PREF_NAME_PREFIX, "DefaultName");
	    // The defaults apply when the file lacks these keys.
	    _desc = _prefs.get (PREF_DESC_PREFIX, "DefaultNameDesc");
	    valid = true;
	} catch (IOException|InvalidPreferencesFormatException e) {

	}
    
	return valid;
    }

    /**
     * Asynchronous. It returns once the volume load has started, and M_LOADING_END is sent later
     * from update.
     */
    public void load_project(File file) {
	_state = STATE_LOADING;
	_seg_num = 0;
	setChanged();
	notifyObservers
	    (new Message (M_LOADING_START, null));

	_file_name = file.getAbsolutePath();

	boolean valid = init(file);
	if (valid) {
	    // observe the histogram to know when
	    // the volume data has been loaded
	    ImageStack is = MasterControl.get_is();
	    // Registered before loading starts so the histogram update that ends the volume load is
	    // not missed.
	    is.get_vch().addObserver(this, "volume data loaded");

	    // project file ok, attempt to load volume data
	    VolumeDataType vdt = _volume_qli.get_type();
	    VolumeDataLoader vdl =
		vdt.get_loader (is, _volume_qli);
	    // will notify us when done loading
	    is.load (vdl);
	}
	else {
	    String str = "Error loading project '" + _file_name + "'";
	    YaDiV.report(YaDiV.ReportType.REPORT_ERROR, str);
	    YDialogs.notify_user(str);
	}
    }


    public void load_project(String file_name) {
	File file = new File (file_name);
	load_project(file);
    }


    @Override
    public void update (YObservable yo, Message m) {
	ImageStack is = MasterControl.get_is();
	// volume loaded? ...
	if (m._type == VoxelCubeHistogram.M_VCH_UPDATE) {
	    // Unregistered at once so later histogram updates do not start segment loading again.
	    is.get_vch().deleteObserver(this, "volume data loaded");
    
	    // ... load segments
	    int seg_num =
		_prefs.getInt(PREF_SEG_FILE_NAME_PREFIX, 0);
	    if (seg_num > 0) {
		is.addObserver(this, "segments loaded");
		String[] seg_file_names = new String[seg_num];
		for (int i = 0; i < seg_num; ++i) {	    
		    seg_file_names[i] = _prefs.get
			(PREF_SEG_FILE_NAME_PREFIX + i, "");
		    ++ _seg_num;
		}
		SegLoader loader =
		    new SegLoader (seg_file_names, new File(_file_name).getParent()) {
			// A skipped file adds no segment, so loading also ends with the loader.
			@Override
			public void end_thread() {
			    super.end_thread();
			    if (_state == STATE_LOADING) {
				is.deleteObserver(Project.this, "segments loaded");
				end_loading(is);
			    }
			}
		    };
		loader.start();
	    }
	    else {
		// no segments to wait for: loading ends with the volume
		end_loading(is);
	    }
	}
	// segment completely loaded
	else if (m._type == ImageStack.M_NEW_SEGMENT) {
	    int seg_num =
		_prefs.getInt(PREF_SEG_FILE_NAME_PREFIX, 0);	
	    // Loading ends once the stack holds one more segment than the stored count. For example, 3
	    // stored segments end at a count of 4.
	    if (is.get_segment_number() - 1 == seg_num) {
		is.deleteObserver(this, "segments loaded");
		end_loading(is);
	    }
	}
    }





    private void end_loading(ImageStack is) {
	_state = STATE_NORMAL;
	setChanged();
	notifyObservers
	    (new Message (M_LOADING_END,
			  new ProjectLoadInfo(this, is.get_dim_x(),
					      is.get_dim_y(),
					      is.get_dim_z())));
    }
}
