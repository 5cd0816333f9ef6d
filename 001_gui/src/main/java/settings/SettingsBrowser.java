package settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Browses the options of every registered class and SettingsOwner. The tree lists the classes,
 * each with its registered owners; the selected one's options are shown with a bound editor and
 * their description. An owner option that has its own value can be reset to the class value.
 * "Save Settings" stores the class-level options under the unique id.
 */
public class SettingsBrowser extends JPanel implements SettingsListener
{
  private final String _unique_id;

  private final DefaultMutableTreeNode _root = new DefaultMutableTreeNode("Settings");
  private final DefaultTreeModel _tree_model = new DefaultTreeModel(_root);
  private final JTree _tree = new JTree(_tree_model);

  private final JLabel _jl_title = new JLabel(" ");
  private final JPanel _jp_options = new JPanel(new GridBagLayout());

  // the owner whose options are shown (null for a class), its reset buttons by option name, and
  // the listener that keeps them up to date (Settings holds it weakly)
  private SettingsOwner _shown_owner = null;
  private final Map<String,JButton> _reset_buttons = new HashMap<String,JButton>();
  private final Map<SettingsOwner,Boolean> _listened = new WeakHashMap<SettingsOwner,Boolean>();
  private final SettingsListener _owner_listener = new SettingsListener() {
    public void settings_changed(Object obj, String opt_name, Object opt)
    {
      JButton jb = _reset_buttons.get(opt_name);
      if(obj == _shown_owner && jb != null)
        jb.setEnabled(!Settings.uses_class_option(_shown_owner, opt_name));
    }
  };

  /** A tree entry: a Class or a SettingsOwner. */
  private static class Entry
  {
    final Object _target;

    Entry(Object target)
    {
      _target = target;
    }

    public String toString()
    {
      if(_target instanceof Class)
        return ((Class<?>) _target).getSimpleName();
      return String.valueOf(((SettingsOwner) _target).get_name());
    }
  }

  private static final Comparator<Object> BY_NAME = new Comparator<Object>() {
    public int compare(Object a, Object b)
    {
      return a.toString().compareToIgnoreCase(b.toString());
    }
  };

  public SettingsBrowser(String unique_id)
  {
    _unique_id = unique_id;

    build_tree();
    _tree.setRootVisible(false);
    _tree.setShowsRootHandles(true);
    _tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e)
      {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) _tree.getLastSelectedPathComponent();
        if(node != null && node.getUserObject() instanceof Entry)
          show_options(((Entry) node.getUserObject())._target);
        else
          show_options(null);
      }
    });

    JPanel jp_right = new JPanel(new BorderLayout());
    _jl_title.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    jp_right.add(_jl_title, BorderLayout.NORTH);
    JPanel jp_top = new JPanel(new BorderLayout());
    jp_top.add(_jp_options, BorderLayout.NORTH);
    jp_right.add(new JScrollPane(jp_top), BorderLayout.CENTER);

    JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(_tree), jp_right);
    jsp.setDividerLocation(220);

    JButton jb_save = new JButton("Save Settings");
    jb_save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        Settings.save(_unique_id);
      }
    });
    JPanel jp_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    jp_buttons.add(jb_save);

    setLayout(new BorderLayout());
    add(jsp, BorderLayout.CENTER);
    add(jp_buttons, BorderLayout.SOUTH);
    setPreferredSize(new Dimension(800, 500));

    // NEW_OBJ / DEL_OBJ of owners
    Settings.register_class_listener(Settings.class, this);
  }

  private void build_tree()
  {
    ArrayList<Entry> classes = new ArrayList<Entry>();
    for(Class<?> c : Settings._class_map.keySet())
      classes.add(new Entry(c));
    Collections.sort(classes, BY_NAME);
    for(Entry e : classes)
      _root.add(new DefaultMutableTreeNode(e));

    ArrayList<SettingsOwner> owners = new ArrayList<SettingsOwner>(Settings._obj_map.keySet());
    for(SettingsOwner o : owners)
      add_owner(o);
    _tree_model.reload();
  }

  /** The node of opt_class or of owner under parent, null if there is none. */
  private static DefaultMutableTreeNode find(DefaultMutableTreeNode parent, Object target)
  {
    for(int i = 0; i < parent.getChildCount(); i++) {
      DefaultMutableTreeNode n = (DefaultMutableTreeNode) parent.getChildAt(i);
      if(((Entry) n.getUserObject())._target == target)
        return n;
    }
    return null;
  }

  /** Inserts a node for target under parent in name order. */
  private DefaultMutableTreeNode insert(DefaultMutableTreeNode parent, Object target)
  {
    Entry e = new Entry(target);
    int i = 0;
    while(i < parent.getChildCount() &&
          BY_NAME.compare(((DefaultMutableTreeNode) parent.getChildAt(i)).getUserObject(), e) <= 0)
      i++;
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(e);
    _tree_model.insertNodeInto(node, parent, i);
    return node;
  }

  private void add_owner(SettingsOwner owner)
  {
    // Options are kept by the exact runtime class of the owner.
    if(find(_root, owner.getClass()) == null)
      insert(_root, owner.getClass());
    DefaultMutableTreeNode class_node = find(_root, owner.getClass());
    if(find(class_node, owner) == null)
      insert(class_node, owner);
  }

  private void remove_owner(SettingsOwner owner)
  {
    DefaultMutableTreeNode class_node = find(_root, owner.getClass());
    DefaultMutableTreeNode node = class_node == null ? null : find(class_node, owner);
    if(node != null)
      _tree_model.removeNodeFromParent(node);
    if(_shown_owner == owner)
      show_options(null);
  }

  public void settings_changed(Object obj, String opt_name, final Object opt)
  {
    // Settings.class listeners get all class-level changes too; the editors follow those
    // themselves. Owner events are handled later on the event thread: DEL_OBJ comes before the
    // owner is removed, NEW_OBJ may come from a constructor that is not done yet.
    if(obj != Settings.class)
      return;
    if(Settings.NEW_OBJ.equals(opt_name)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          add_owner((SettingsOwner) opt);
        }
      });
    } else if(Settings.DEL_OBJ.equals(opt_name)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          remove_owner((SettingsOwner) opt);
        }
      });
    }
  }

  /**
   * Shows the options of a Class or a SettingsOwner, nothing for null.
   */
  private void show_options(Object target)
  {
    _jp_options.removeAll();
    _reset_buttons.clear();
    _shown_owner = null;

    if(target == null) {
      _jl_title.setText(" ");
    } else {
      Class<?> opt_class;
      ArrayList<String> names;
      if(target instanceof Class) {
        opt_class = (Class<?>) target;
        names = new ArrayList<String>(Settings._class_map.get(opt_class).keySet());
        _jl_title.setText("Options of class " + opt_class.getName());
      } else {
        _shown_owner = (SettingsOwner) target;
        opt_class = target.getClass();
        names = new ArrayList<String>(Settings._obj_map.get(_shown_owner).keySet());
        _jl_title.setText("Options of " + _shown_owner.get_name() + " (" + opt_class.getName() + ")");
        if(_listened.put(_shown_owner, Boolean.TRUE) == null)
          Settings.register_obj_listener(_shown_owner, _owner_listener);
      }
      Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(2, 4, 2, 4);
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridy = 0;
      for(String name : names) {
        String descr = Settings.get_descr(opt_class, name);
        JComponent editor;
        if(_shown_owner == null)
          editor = SettingsComponentFactory.create_component(opt_class, name);
        else
          editor = SettingsComponentFactory.create_component(_shown_owner, name);
        // the name stands in the first column
        if(editor instanceof JCheckBox)
          ((JCheckBox) editor).setText("");

        JLabel jl_name = new JLabel(name);
        jl_name.setToolTipText(descr);
        gbc.gridx = 0;
        gbc.weightx = 0;
        _jp_options.add(jl_name, gbc);
        gbc.gridx = 1;
        _jp_options.add(editor, gbc);
        if(_shown_owner != null) {
          JButton jb_reset = reset_button(name);
          gbc.gridx = 2;
          _jp_options.add(jb_reset, gbc);
        }
        gbc.gridx = 3;
        gbc.weightx = 1;
        _jp_options.add(new JLabel(descr == null ? "" : descr), gbc);
        gbc.gridy++;
      }
    }
    _jp_options.revalidate();
    _jp_options.repaint();
  }

  /** Button that makes the shown owner follow the class value of opt_name again. */
  private JButton reset_button(final String opt_name)
  {
    final SettingsOwner owner = _shown_owner;
    final JButton jb = new JButton("Class Value");
    jb.setToolTipText("Use the class-level value of this option again");
    jb.setEnabled(!Settings.uses_class_option(owner, opt_name));
    jb.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        Settings.unset_option(owner, opt_name);
        jb.setEnabled(false);
      }
    });
    _reset_buttons.put(opt_name, jb);
    return jb;
  }

  /** Selects the node of a Class or a SettingsOwner, which shows its options. */
  void select(Object target)
  {
    DefaultMutableTreeNode node = find(_root, target);
    if(node == null && target instanceof SettingsOwner) {
      DefaultMutableTreeNode class_node = find(_root, target.getClass());
      node = class_node == null ? null : find(class_node, target);
    }
    if(node != null)
      _tree.setSelectionPath(new TreePath(node.getPath()));
  }
}
