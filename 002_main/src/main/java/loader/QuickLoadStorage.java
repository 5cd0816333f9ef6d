package loader;

import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JMenuItem;

import main.ImageStack;
import main.MasterControl;
import main.Project;
import main.YaDiV;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Quick load storage implemented using the Java Preferences API.
 * A LoadInfo object is stored in a subkey "YaDiV\OpenRecent\<index>"
 * where 'index' is an integer.
 * 
 * Instead of moving the quick load items upon load, the <code>_last_loaded</code>
 * index is adjusted and the corresponding pref node is cleared.
 */
public class QuickLoadStorage extends YObservable implements YObserver {

	public final static int M_NEW_ENTRY = Message.register_message("QuickLoadStorage New Entry");
	
	public final static String PREF_SEP = ":";
	/**
	 * Root-node keys become "LastLoaded:Latest" and "LastLoaded:Version", next to the slot child
	 * nodes "0" to "7".
	 */
	public final static String PREF_PREFIX = "LastLoaded"+PREF_SEP;
	public final static String PREF_LATEST = "Latest";
	public final static String PREF_VERSION = "Version";
	
	/**
	 * This version defines the contents of a prefs node in a quick load slot.
	 * It is needed to discard the QLS in case it is read from a different version.
	 */
	public final static int VERSION = 2;
	
	/**
	 * The fixed ring size. The menu must not have more entries than this, because init indexes
	 * _qli_container by menu position.
	 */
	public final static int NUM_OF_ENTRIES = 8;
	private final LoadInfo[] _qli_container = new LoadInfo[NUM_OF_ENTRIES];
	
	/** Menu entries for this instance */
	private JMenuItem[] _menu_entries;

	/** prefs key is: YaDiV\\OpenRecent* */
	private Preferences _prefs_root = Preferences.userRoot().node("YaDiV").node("OpenRecent");
	
	/** Indicates which quick load entry was loaded last.
	 * Over the quick load storage the _last_loaded index
	 * rotates around forward and backward. Using <code>get_circular_idx</code>
	 * provides the correct absolute index for qli_container and prefs */
	private int _last_loaded;
	
	/** Stores the prefs nodes for a given quick load info */
	private final HashMap<LoadInfo, Preferences> _ql_to_pref_map = new HashMap<LoadInfo, Preferences>();
	
	/** The quick load info for the currently loaded project/volume */
	private LoadInfo _current;
	
	/**
	 * MasterControl must already hold the image stack and project when the first instance is
	 * created.
	 */
	private QuickLoadStorage() {
		MasterControl.get_is().addObserver(this, "QuickLoadStorage()");
		MasterControl.get_project().addObserver(this, "QuickLoadStorage()");
	}
	
	private static QuickLoadStorage _instance;
	
	/**
	 * Created lazily and without locking, so call it from one thread.
	 */
	public static QuickLoadStorage get_instance() {
		if ( _instance == null )
			_instance = new QuickLoadStorage();
		
		return _instance;
	}

	/** Set the menu entries for this quick load storage */
	public void set_entries(JMenuItem[] entries) {
		_menu_entries = entries;
	}
	
	/** 
	 * Based on the last loaded index, computes
	 * relative indexes to the actual array indexes.
	 * 
	 * @param i A negative value counts backwards, a positive
	 *          value forward. 0 will return the index of the
	 *          latest loaded entry.
	 * @return An array index for the qli_container.
	 */
	private int get_circular_idx(int i) {
		// Example with _last_loaded 2: i = -3 gives -1, then 7; i = 6 gives 8 % 8 = 0.
		int tmp =  _last_loaded + i;
		while (tmp < 0)
			tmp += NUM_OF_ENTRIES;
		return tmp % NUM_OF_ENTRIES;
	}
	
	/**
	 * Get the preference node for the quick load entry
	 * with the given index
	 * 
	 * @return A prefs node based on the index
	 */
	private Preferences get_prefs_node(int i) {
		
		// Always built from the fixed path rather than _prefs_root, so it still works after init
		// replaces _prefs_root.
		return Preferences.userRoot().node("YaDiV").node("OpenRecent").node(""+i);
		
	}
	
	/**
	 * Load and build the quick load storage information
	 * for each quick load entry (if available).
	 * 
	 * The stored version is checked first and the storage
	 * is deleted if its version does not match the current
	 * version.
	 */
	public void init() {

		try {
			// A missing key reads as 0, which never equals VERSION, so a fresh store is also reset
			// here.
			int stored_version = _prefs_root.getInt(PREF_PREFIX+PREF_VERSION, 0);
			if (stored_version != VERSION) {
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "deleting old recent storage ...");
				// This also drops every slot child node. A removed node cannot be used again, so
				// the root is fetched anew.
				_prefs_root.removeNode();
				_prefs_root = Preferences.userRoot().node("YaDiV").node("OpenRecent");
				_prefs_root.putInt(PREF_PREFIX+PREF_LATEST, 0);
				_prefs_root.putInt(PREF_PREFIX+PREF_VERSION, VERSION);
			}
			_prefs_root.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		// The default 7 applies only when the version matched but the latest key is absent.
		_last_loaded = _prefs_root.getInt(PREF_PREFIX+PREF_LATEST, NUM_OF_ENTRIES - 1);
		
		// set_entries must be called first. Slots past the menu length stay null.
		for (int i = 0; i < _menu_entries.length; i++) {
			Preferences prefs = get_prefs_node(i);
			LoadInfo qli = TypeRegistry.get_qli_instance(prefs);
			_qli_container[i] = qli;
			// An empty slot stores a null qli, which HashMap keeps under the null key.
			_ql_to_pref_map.put(qli, prefs);
		}
		
		update_menu_entries();
	}

	private void update_menu_entries() {

		for (int i = 0; i < _menu_entries.length; i++) {
			// Start with *latest* element, count backwards
			int idx = get_circular_idx(-i);
			LoadInfo qli = _qli_container[idx];
			if ( qli != null ) {
				// Displayed numbering starts with 1
				_menu_entries[i].setText(""+(i+1)+" "+qli.get_ql_str());
				_menu_entries[i].setEnabled(true);
				_menu_entries[i].setToolTipText(qli.get_ql_descr());
			} else {
				_menu_entries[i].setText(" ---");
				_menu_entries[i].setEnabled(false);
				_menu_entries[i].setToolTipText("---");
			}
		}
	}
	
	/**
	 * Compares all existing quick load entries with 'new_entry'
	 * and returns false if no match could be found.
	 * 
	 * @param new_entry Entry to compare all existing values with
	 * @return True if the given entry was found, false otherwise
	 */
	private boolean entry_exists(LoadInfo new_entry) {
		
		// Check if a quick load entry exists for this volume/project
		for(int i = 0; i < NUM_OF_ENTRIES; i++) {
			
			// Not <code>get_circular_idx</code> because that does 
			// not make sense when iterating over  all entries
			LoadInfo old_entry = _qli_container[i];
			
			// Fast check on the base directory first
			if (old_entry != null && new_entry.get_base_dir().equals(old_entry.get_base_dir())) {
				// Fully compare by refreshing from the prefs
				Preferences prefs = get_prefs_node(i);
				// The in-memory entry is refreshed from its prefs node before the full comparison,
				// overwriting the fields that load restores.
				old_entry.load(prefs);
				if (old_entry.equals(new_entry)) {
					return true;
				} 
			}
		}

		return false;
	}
	
	/**
	 * Records newly loaded or saved data.
	 * 
	 * If the given entry is not yet in the storage, the slot after the
	 * latest loaded one (or the latest slot itself if it is still empty)
	 * is overwritten and its preferences contents replaced.
	 * 
	 * The 'current' entry is set accordingly.
	 * 
	 * @param new_entry The new data that has been loaded
	 */
	public void data_loaded(LoadInfo new_entry) {

		// A null entry leaves _current unchanged.
		if ( new_entry == null ) {
			return;
		}

		// _current is set even when the entry is already stored.
		_current = new_entry;
		
		if (!entry_exists(new_entry)) {

			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, new_entry._quick_load_str+" loaded (new for QLS)");

			// Important to have the most up-to-date quick
			// load description
			new_entry.build_ql_descr();

			// If no quick load item was added yet, overwrite it now
			int oldest_idx;
			// Only the first entry into an empty store reuses the _last_loaded slot. Otherwise the
			// slot after the latest, which is the oldest in the ring, is overwritten.
			if ( _qli_container[_last_loaded] != null ) {
				oldest_idx = get_circular_idx(1);
			} else {
				oldest_idx = _last_loaded;				
			}
	
			try {
				// The slot node is removed and then recreated empty by get_prefs_node.
				get_prefs_node(oldest_idx).removeNode();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}

			Preferences prefs = get_prefs_node(oldest_idx);
			try {
				prefs.clear();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			
			new_entry.save(prefs);
			_ql_to_pref_map.put(new_entry, prefs);
			
			_qli_container[oldest_idx] = new_entry;
			_last_loaded = oldest_idx;
			
			// The latest index is persisted so the next init resumes at the same ring position.
			_prefs_root.putInt(PREF_PREFIX+PREF_LATEST, _last_loaded);
			
			update_menu_entries();
			this.setChanged();
			notifyObservers(new Message(M_NEW_ENTRY));
				
		} else {
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, new_entry._quick_load_str+" loaded (already in QLS)");
		}
	}
	
	public LoadInfo get_current() {
		return _current;
	}
	
	/**
	 * Get quick load info at given index relative to the 'current' position
	 * @param i
	 * @return Quick load info.
	 */
	public LoadInfo get_qli(int i) {
		
		// get_qli(0) is the latest entry; larger i goes back to older ones.
		int idx = get_circular_idx(-i);
		return _qli_container[idx];
	}
	
	/**
	 * Get prefs for a given quick load info
	 */
	public Preferences get_prefs(LoadInfo qli) {
		return _ql_to_pref_map.get(qli);
	}
	
	
	@Override
	public void update(YObservable yo, Message m) {

		if ( m._type == ImageStack.M_LOADING_END ) {
			
			// Volume data is not recorded while the project is loading
			if ( MasterControl.get_project().get_state() == Project.STATE_LOADING ) {
				return;
			}

			data_loaded((VolumeLoadInfo)m._obj);
			
		} else if ( m._type == Project.M_LOADING_END ) {
			data_loaded((LoadInfo)m._obj);
		} else if ( m._type == Project.M_SAVED) {
			if(m._obj != null)
				data_loaded((LoadInfo)m._obj);
		}
	}
}
