package gui.filechooser;

import gui.filechooser.tools.FileSelectionModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * The DirView lists the files of one directory that pass the filter, sorted by the comparator
 * (by name if none is set). It fires the FileSelectionModel properties.
 */
public class DirView extends JPanel {
	//-----------------------------
	//  DATA
	//-----------------------------
	/** the shown directory */
	private File _dir;
	/** the file filter */
	private FileFilter _filter;
	/** the sort order, null for by name */
	private Comparator<File> _comparator = null;
	/** the listed files */
	private final DefaultListModel<File> _files = new DefaultListModel<File>();
	/** the list */
	private final JList<File> _list;

	//-----------------------------
	//  CONSTRUCTOR
	//-----------------------------
	/** constructor */
	public DirView(File dir, FileFilter filter) {
		_filter = filter;
		_list = new JList<File>(_files);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, ((File) value).getName(), index,
					selected, focus);
			}
		});
		_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					firePropertyChange(FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY, null,
						_list.getSelectedValue());
			}
		});
		_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2)
					return;
				int idx = _list.locationToIndex(e.getPoint());
				if (idx >= 0 && _list.getCellBounds(idx, idx).contains(e.getPoint()))
					firePropertyChange(FileSelectionModel.FILE_DOUBLE_CLICKED_PROPERTY, null,
						_files.get(idx));
			}
		});

		JScrollPane sp = new JScrollPane(_list);
		sp.setPreferredSize(new Dimension(300, 300));
		setLayout(new BorderLayout());
		add(sp, BorderLayout.CENTER);

		setPath(dir);
	}

	//-----------------------------
	//  PUBLIC METHODS
	//-----------------------------
	/** shows the given directory */
	public void setPath(File dir) {
		File old = _dir;
		_dir = dir;
		refresh();
		if (dir != null)
			firePropertyChange(FileSelectionModel.DIRECTORY_CHANGED_PROPERTY, old, dir);
	}

	/** the file filter */
	public void setFileFilter(FileFilter filter) {
		_filter = filter;
		refresh();
	}

	/** the sort order of the files */
	public void setComparator(Comparator<File> comparator) {
		_comparator = comparator;
		refresh();
	}

	/** set the multi-selection mode */
	public void setMultiSelectionEnabled(boolean value) {
		_list.setSelectionMode(value ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
			: ListSelectionModel.SINGLE_SELECTION);
	}

	/** the selected files in list order; empty if none */
	public File[] getSelectedFiles() {
		return _list.getSelectedValuesList().toArray(new File[0]);
	}

	//-----------------------------
	//  PRIVATE METHODS
	//-----------------------------
	/** reads the directory again */
	private void refresh() {
		_files.clear();
		if (_dir == null)
			return;
		File[] files = _filter == null ? _dir.listFiles() : _dir.listFiles(_filter::accept);
		if (files == null)
			return;
		if (_comparator != null)
			Arrays.sort(files, _comparator);
		else
			Arrays.sort(files);
		for (File f : files)
			_files.addElement(f);
	}
}
