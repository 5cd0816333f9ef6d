package gui.filechooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The FileTree shows the directory tree of the file system. Subdirectories are read when a
 * directory is expanded for the first time.
 */
public class FileTree extends JPanel {
	//-----------------------------
	//  DATA
	//-----------------------------
	/** the tree */
	private final JTree _tree;
	/** its model */
	private final DefaultTreeModel _model;
	/** invisible root holding the file system roots */
	private final DefaultMutableTreeNode _root;

	/** node of one directory */
	private static class DirNode extends DefaultMutableTreeNode {
		/** whether the subdirectories have been read */
		private boolean _loaded = false;

		DirNode(File dir) {
			super(dir);
		}

		File get_file() {
			return (File) getUserObject();
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		/** reads the subdirectories once, sorted by name */
		void load() {
			if (_loaded)
				return;
			_loaded = true;
			File[] dirs = get_file().listFiles(File::isDirectory);
			if (dirs == null)
				return;
			Arrays.sort(dirs, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (File d : dirs)
				add(new DirNode(d));
		}

		@Override
		public String toString() {
			String name = get_file().getName();
			// roots have no name
			return name.isEmpty() ? get_file().getPath() : name;
		}
	}

	//-----------------------------
	//  CONSTRUCTOR
	//-----------------------------
	/** tree of the file system roots, nothing selected */
	public FileTree() {
		_root = new DefaultMutableTreeNode("Computer");
		for (File r : File.listRoots())
			_root.add(new DirNode(r));
		_model = new DefaultTreeModel(_root);
		_tree = new JTree(_model);
		_tree.setRootVisible(false);
		_tree.setShowsRootHandles(true);
		_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		_tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				Object node = e.getPath().getLastPathComponent();
				if (node instanceof DirNode && !((DirNode) node)._loaded) {
					((DirNode) node).load();
					_model.nodeStructureChanged((DirNode) node);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});

		JScrollPane sp = new JScrollPane(_tree);
		sp.setPreferredSize(new Dimension(220, 300));
		setLayout(new BorderLayout());
		add(sp, BorderLayout.CENTER);
	}

	/** tree with the given directory (or the directory of the given file) selected */
	public FileTree(File path) {
		this();
		setPath(path);
	}

	//-----------------------------
	//  PUBLIC METHODS
	//-----------------------------
	/** access to the tree */
	public JTree getTree() {
		return _tree;
	}

	/** the selected directory, null if none */
	public File getSelectedFile() {
		TreePath tp = _tree.getSelectionPath();
		if (tp == null || !(tp.getLastPathComponent() instanceof DirNode))
			return null;
		return ((DirNode) tp.getLastPathComponent()).get_file();
	}

	/**
	 * Opens the tree down to the given directory (for a file: its directory), selects and
	 * expands it; selecting fires the tree selection event. Parts of the path that are not found
	 * are dropped.
	 */
	public void setPath(File path) {
		File dir = new File(path.getAbsoluteFile().toPath().normalize().toString());
		if (!dir.isDirectory() && dir.getParentFile() != null)
			dir = dir.getParentFile();

		LinkedList<File> chain = new LinkedList<File>();
		for (File f = dir; f != null; f = f.getParentFile())
			chain.addFirst(f);

		DefaultMutableTreeNode node = _root;
		for (File f : chain) {
			if (node instanceof DirNode && !((DirNode) node)._loaded) {
				((DirNode) node).load();
				_model.nodeStructureChanged(node);
			}
			DefaultMutableTreeNode next = null;
			for (int i = 0; i < node.getChildCount(); i++) {
				DirNode child = (DirNode) node.getChildAt(i);
				if (child.get_file().equals(f)) {
					next = child;
					break;
				}
			}
			if (next == null)
				break;
			node = next;
		}
		if (node == _root)
			return;

		TreePath tp = new TreePath(node.getPath());
		_tree.setSelectionPath(tp);
		_tree.expandPath(tp);
		_tree.scrollPathToVisible(tp);
	}
}
