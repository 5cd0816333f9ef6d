package gui.filechooser;

import gui.filechooser.tools.FileSelectionModel;
import gui.filechooser.tools.NoDirFilter;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 *  The FileTreeChooser combines a FileTree and a DirView
 * so you can browse the file system and make file selections.
 *
 */

public class FileTreeChooser extends JPanel
		implements TreeSelectionListener {
	//-----------------------------
	//  DATA
	//-----------------------------
	/** the tree view of the directory tree */
	private FileTree _dir_tree;
	/** the list view of the selected directory */
	private DirView _dir_view;
	/** Optional accessory to put in the File Chooser panel */
	private JComponent _accessory;

	//-----------------------------
	//  CONSTRUCTOR
	//-----------------------------

	/** constructor */
	public FileTreeChooser(File path, FileFilter filter) {
		super();

		// make the file tree
		if (path != null)
			_dir_tree = new FileTree(path);
		else
			_dir_tree = new FileTree();
		// valueChanged reads _dir_view, so the tree must not fire a selection event before the
		// view below is created.
		_dir_tree.getTree().addTreeSelectionListener(this);

		// make the filter
		if (filter==null)
			filter= new NoDirFilter();

		// make the directory view
		_dir_view = new DirView(_dir_tree.getSelectedFile(),filter);
		// Every property change of the view is re-fired from this panel with the same name and
		// values, so listeners can register on the chooser instead of the view.
		_dir_view.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				// double click on a directory changes to that directory
				String property = propertyChangeEvent.getPropertyName();
				if (!FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY.equals(property)) {
					// Only a double click on a directory navigates: moving the tree fires
					// valueChanged, which then points the view at that directory. Double-clicked
					// plain files are only forwarded.
					if (FileSelectionModel.FILE_DOUBLE_CLICKED_PROPERTY.equals(property)){
						File f = (File) propertyChangeEvent.getNewValue();
						if (f.isDirectory())
							_dir_tree.setPath(f);
					}
				}
				// propagate the message
				firePropertyChange(propertyChangeEvent.getPropertyName(),
					propertyChangeEvent.getOldValue(), propertyChangeEvent.getNewValue());
			}
		});

		// add stuff
		setLayout(new BorderLayout());
		// West and center hold tree and view; the east region is left for the accessory.
		add(_dir_tree, BorderLayout.WEST);
		add(_dir_view, BorderLayout.CENTER);
	}

	//-----------------------------
	//  PUBLIC METHODS
	//-----------------------------

	/** constructor */
	public FileTreeChooser(String string) {
		// A null filter makes the main constructor fall back to NoDirFilter.
		this(new File(string), null);
	}

	/** constructor */
	public FileTreeChooser(String string, FileFilter filter) {
		this(new File(string), filter);
	}

	/**
	 * TreeSelectionListener interface
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// Keeps the view's directory in step with the tree selection, including selections made by
		// the double-click handler.
		_dir_view.setPath(_dir_tree.getSelectedFile());
	}

	/**
	 * File filter
	 */
	public void setFileFilter (FileFilter filter) {
		_dir_view.setFileFilter(filter);
	}

	/*
	 *  Optional accessory to put in the file chooser panel
	 */
	public void setAccessory (JComponent accessory) {
		// Passing null removes the current accessory; a non-null one goes into the east region.
		if ((accessory==null) && (_accessory!=null))
			remove (_accessory);
		_accessory = accessory;
		if (_accessory!=null)
			add (_accessory,BorderLayout.EAST);
	}

	/** set the multi-selection mode */
	public void setMultiSelectionEnabled(boolean value) {
		_dir_view.setMultiSelectionEnabled(value);
	}

	/** access to the tree */
	public FileTree getFileTree() {
		return _dir_tree;
	}

	/** access to the directory view */
	public DirView getDirView() {
		return _dir_view;
	}

	/**
	 * the files selected.
	 *
	 * @return    File[]
	 */
	public File[] getSelectedFiles() {
		return _dir_view.getSelectedFiles();
	}

}
