/*
 * Builds and runs the main Swing window of a triangle-surface label editor: a shared canvas in the
 * centre, vertex/triangle/edge/transform panels on the right, and a menu bar. The editor observes
 * the singleton MyEditorModel: menu actions and label menus call into the model, and the model's
 * messages come back through update, which enables the controls after the first load and rebuilds
 * the label submenus. Canvas, side panels, the plugin menu and the file chooser are static so
 * other classes and plugins can reach them; _win is only set in main after construction finishes.
 * Plugins are loaded from a directory at construction time and add themselves to the Plugins menu
 * through register_plugin.
 */
package main.seggen.dm.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.media.j3d.Shape3D;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import jgridmaker.GMPanel;

import main.SysInfoWindow;
import main.seggen.dm.surface.DMSurface;

import misc.GeometryExport;
import misc.linkedsurface.LTSConverter;
import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.validator.LTSInfo;
import misc.linkedsurface.validator.LTSValidator;
import misc.linkedsurface.validator.LTSValidatorWindow;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.impl.PluginManagerFactory;
import net.xeoh.plugins.base.options.AddPluginsFromOption;

import yplugins.YPlugin;

public class YDMEditor extends JFrame implements YObserver {

   public static final String EDITOR_TITLE = "YDM Editor";

   /**
    * The running editor frame, assigned in main after the constructor returns; dialogs and
    * choosers use it as their parent window.
    */
   public static YDMEditor            _win = null;
   /**
    * One canvas shared by every panel and menu action; being static, it exists before any
    * YDMEditor instance is built.
    */
   public static final DMCanvas       _canvas     = new DMCanvas();
   private final DMPanel              _dm_panel   = new DMPanel();
   public static final VertPanel             _vert_panel = new VertPanel();
   public static final TriaPanel             _tria_panel = new TriaPanel();
   public static final EdgePanel             _edge_panel = new EdgePanel();
   /**
    * The mode panel is built around the static canvas, and the radius panel is taken from it, so
    * _radius_panel must be declared after _mode_panel for instance initialisation to see a
    * non-null panel.
    */
   private final ModePanel            _mode_panel = new ModePanel(YDMEditor._canvas);
   private final GMPanel              _radius_panel = _mode_panel.get_radius_panel();
   private final TransformPanel       _transform_panel = new TransformPanel();
   private final JTabbedPane          _tabs;

   /**
    * These three submenus and the border submenu hold one item per label name; update_menu_items
    * rebuilds them whenever the model loads or a label changes.
    */
   private final JMenu                _jmenu_select_trias_from_label =
         new JMenu("Select all Trias from Label");
   private final JMenu                _jmenu_select_verts_from_label =
         new JMenu("Select all Verts from Label");
   private final JMenu                _jmenu_select_edges_from_label =
         new JMenu("Select all Edges from Label");
   private final JMenu                _jmenu_add_border_edges =
         new JMenu("Select Border of");
   /**
    * Static so register_plugin can reach it without an editor instance; it starts with a disabled
    * "---" placeholder that the first registered plugin removes.
    */
   private static final JMenu         _jmenu_plugins = new JMenu("Plugins");
   /**
    * Created on first request from the Options menu and reused afterwards.
    */
   private SysInfoWindow              _gfx_info_window;
   static {
      // Static initialisers run in textual order, so Nimbus is set after the static canvas and
      // panels above are built but before _chooser below. If Nimbus is not available the exception
      // is ignored and the default look and feel stays.
      try {
         UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
      } catch( Exception e )
      {}
   }
   /**
    * Shared open dialog starting in the test data directory; import_stl sets an STL filter on it,
    * and that filter stays set for later users of get_chooser.
    */
   private static JFileChooser        _chooser = new JFileChooser("resources/testdata/");

   /**
    * Builds the menu bar once in the constructor. Each Options check box passes its new state
    * straight to the canvas, and the initial check states match the defaults given here. Each
    * label submenu starts with a disabled "---" item that update_menu_items replaces after the
    * model loads.
    */
   private JMenuBar build_menu() {
      // Makes popups heavyweight windows, which Swing needs for menus to show above heavyweight
      // AWT components in the same frame.
      JPopupMenu.setDefaultLightWeightPopupEnabled(false);

      JMenuBar menu_bar = new JMenuBar();

      JMenu jmenu = new JMenu("Options");
      menu_bar.add(jmenu);
      JMenuItem jitem = new JCheckBoxMenuItem("Show Vert Labels", true);
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // The event source is the check box itself, so getState already holds the value
               // after the click.
               final JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
               YDMEditor._canvas.show_vert_lables(source.getState());
            }
         });
      jmenu.add(jitem);
      jitem = new JCheckBoxMenuItem("Show Tria Labels", true);
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               final JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
               YDMEditor._canvas.show_tria_lables(source.getState());
            }
         });
      jmenu.add(jitem);
      jitem = new JCheckBoxMenuItem("Show Edge Labels", true);
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               final JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
               YDMEditor._canvas.show_edge_lables(source.getState());
            }
         });
      jmenu.add(jitem);
      jmenu.addSeparator();
      jitem = new JCheckBoxMenuItem("Wireframe", false);
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               final JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
               YDMEditor._canvas.enable_wireframe(source.getState());
            }
         });
      jmenu.add(jitem);
      jitem = new JCheckBoxMenuItem("Show FPS", false);
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               final JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
               YDMEditor._canvas.show_fps(source.getState());
            }
         });
      jmenu.add(jitem);
      jitem = new JCheckBoxMenuItem
         ("Debug: Show Pick Canvas", false);
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               final JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
               YDMEditor._canvas.show_debug_pick_canvas(source.getState());
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("Change Backgorund Color");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               Color col = JColorChooser.showDialog(YDMEditor._win,
                                                    "Choose Background Color",
                                                    YDMEditor._canvas.get_bg_color());
               YDMEditor._canvas.set_bg_color(col);
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem(new String("Show System Info"));
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // Lazily creates the info window for the canvas and only reshows it, so repeated
               // clicks never open a second window.
               if (_gfx_info_window == null) {
                  _gfx_info_window = new SysInfoWindow(_canvas);
               }
               if (!_gfx_info_window.isVisible()) {
                  _gfx_info_window.setVisible(true);
               }
            }
         });
      jmenu.add(jitem);


      jmenu = new JMenu("Select Verts");
      menu_bar.add(jmenu);
      jitem = new JMenuItem("Clear");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // Selection changes go through the model singleton rather than the canvas, so all
               // observers of the model hear about them.
               final MyEditorModel mem = MyEditorModel.get_instance();
               mem.clear_selected_verts();
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("Invert");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               MyEditorModel.get_instance().invert_selected_verts();
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("---");
      jitem.setEnabled(false);
      _jmenu_select_verts_from_label.add(jitem);
      jmenu.add(_jmenu_select_verts_from_label);

      jmenu = new JMenu("Select Trias");
      menu_bar.add(jmenu);
      jitem = new JMenuItem("Clear");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               final MyEditorModel mem = MyEditorModel.get_instance();
               mem.clear_selected_trias();
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("Invert");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               MyEditorModel.get_instance().invert_selected_trias();
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("---");
      jitem.setEnabled(false);
      _jmenu_select_trias_from_label.add(jitem);
      jmenu.add(_jmenu_select_trias_from_label);

      jmenu = new JMenu("Select Edges");
      menu_bar.add(jmenu);
      jitem = new JMenuItem("Clear");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               final MyEditorModel mem = MyEditorModel.get_instance();
               mem.clear_selected_edges();
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("Invert");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               MyEditorModel.get_instance().invert_selected_edges();
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("---");
      jitem.setEnabled(false);
      _jmenu_select_edges_from_label.add(jitem);
      jmenu.add(_jmenu_select_edges_from_label);
      jitem = new JMenuItem("---");
      jitem.setEnabled(false);
      _jmenu_add_border_edges.add(jitem);
      jmenu.add(_jmenu_add_border_edges);

      jmenu = new JMenu("Tools");
      menu_bar.add(jmenu);
      jitem = new JMenuItem("Validate LTS");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // Validates the surface currently held by the model and opens a result window for
               // it; a second run opens another window.
               DMSurface dms = MyEditorModel.get_instance().get_dms();
               LTSInfo info = LTSValidator.validate(dms);
               LTSValidatorWindow win = new LTSValidatorWindow("Validation");
               win.set_model(dms, null, info);
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("Export ASC STL");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // true selects ASCII output, false below selects binary; both export the model's
               // current surface.
               export_stl(true);
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("Export BIN STL");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               export_stl(false);
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("Import STL");
      jitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               import_stl(e);
            }
         });
      jmenu.add(jitem);
      jitem = new JMenuItem("---");
      jitem.setEnabled(false);
      _jmenu_plugins.add(jitem);
      menu_bar.add(_jmenu_plugins);

      return menu_bar;
   }

   public static JFileChooser get_chooser() {
      return _chooser;
   }

   /**
    * Shows the shared chooser restricted to .stl files and hands the chosen file to the model; if
    * the dialog is cancelled or closed, f stays null and nothing is loaded.
    */
   private void import_stl(ActionEvent e) {
      MyEditorModel mem = MyEditorModel.get_instance();
      File f = null;

      _chooser.setFileFilter(new FileNameExtensionFilter("STL Files", "stl"));
      int retval = _chooser.showOpenDialog(_win);
      if (retval == JFileChooser.APPROVE_OPTION) {
         f = _chooser.getSelectedFile();
      }
      if (f != null) {
         mem.load_stl(f);
      }

   }

   /**
    * Asks for a target file, confirms overwriting an existing one, converts the model's surface to
    * an indexed triangle array and writes it as STL. The suggested name is the surface name plus a
    * suffix: a surface named "head" gives "head_asc.stl" for ASCII or "head_bin.stl" for binary. A
    * new chooser is used here, so it starts in the chooser's default directory and not in the test
    * data folder.
    */
   private void export_stl(boolean ascii) {
      DMSurface dms = MyEditorModel.get_instance().get_dms();
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Export to " + (ascii ? "ASCII" : "Binary") + " STL");
      chooser.setSelectedFile(new File(dms._name + (ascii ? "_asc" : "_bin") + ".stl"));

      int retval = chooser.showSaveDialog(_win);
      if (retval == JFileChooser.APPROVE_OPTION) {
         File f = chooser.getSelectedFile();
         if (f.exists()) {
            String file_name = f.getAbsolutePath();
            int n = JOptionPane.showConfirmDialog(_win,
                      file_name + " already exists. Overwrite it (original content will be lost)?",
                      "Overwrite File?",
                      JOptionPane.YES_NO_OPTION);
            // Any answer other than Yes, including closing the dialog, stops the export so the
            // existing file is not touched.
            if (n != JOptionPane.YES_OPTION) {
               return;
            }
         }
         // The exporters take arrays of shapes; the whole surface goes into one Shape3D.
         final Shape3D[] shapes = new Shape3D[1];

         shapes[0] = new Shape3D(LTSConverter.lts_to_ita(dms, null));
         if (ascii) {
            // The ASCII format carries a solid name per shape, so the surface name is passed in a
            // matching one-element array; the binary call takes no names.
            final String[] names = new String[1];

            names[0] = dms._name;
            GeometryExport.write_indexed_tria_to_asc_stl_file(f.getAbsolutePath(),
                                                              names,
                                                              shapes,
                                                              null,
                                                              false,
                                                              null);
         } else {
            GeometryExport.write_indexed_tria_to_bin_stl_file(f.getAbsolutePath(),
                                                              shapes,
                                                              null,
                                                              false,
                                                              null);
         }
         log("exporting STL to " + f.getAbsolutePath());
      }
   }

   /**
    * Shared by every item in the vertex label submenu. A JMenuItem's action command defaults to
    * its text, and the items are created with the label name as text, so the command is the key
    * for the label map.
    */
   private final ActionListener select_vert_label_listener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            final MyEditorModel mem = MyEditorModel.get_instance();
            final DMSurface dm = mem.get_dms();
            final String name = event.getActionCommand();
            final Label<LinkedTriaSurface.LinkedVert> label = dm._vert_labels.get(name);
            mem.select_verts_from_label(label);
         }
      };
   private final ActionListener select_tria_label_listener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            final MyEditorModel mem = MyEditorModel.get_instance();
            final DMSurface dm = mem.get_dms();
            final String name = event.getActionCommand();
            final Label<LinkedTriaSurface.LinkedTria> label = dm._tria_labels.get(name);
            mem.select_trias_from_label(label);
         }
      };
   private final ActionListener select_edge_label_listener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            final MyEditorModel mem = MyEditorModel.get_instance();
            final DMSurface dm = mem.get_dms();
            final String name = event.getActionCommand();
            Label<LinkedTriaSurface.LinkedEdge> label = dm._edge_labels.get(name);
            mem.select_edges_from_label(label);
         }
      };
   /**
    * Uses triangle labels, like the triangle submenu, but asks the model for the border edges of
    * the labelled triangles instead of the triangles themselves.
    */
   private final ActionListener add_border_edges_listener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            final MyEditorModel mem = MyEditorModel.get_instance();
            final DMSurface dm = mem.get_dms();
            final String name = event.getActionCommand();
            final Label<LinkedTriaSurface.LinkedTria> label = dm._tria_labels.get(name);
            mem.select_border_edges_of(label);
         }
      };

   /**
    * Rebuilds all four label submenus from the current surface's label maps, each item named after
    * its key and tied to the matching shared listener. removeAll also drops the "---" placeholder,
    * so a map with no labels leaves its submenu empty. Items follow the keySet iteration order of
    * each map.
    */
   private void update_menu_items() {
      DMSurface dm = MyEditorModel.get_instance().get_dms();

      _jmenu_select_verts_from_label.removeAll();
      for (String label_name : dm._vert_labels.keySet()) {
         JMenuItem jitem = new JMenuItem(label_name);
         jitem.addActionListener(select_vert_label_listener);
         _jmenu_select_verts_from_label.add(jitem);
      }

      _jmenu_select_trias_from_label.removeAll();
      for (String label_name : dm._tria_labels.keySet()) {
         JMenuItem jitem = new JMenuItem(label_name);
         jitem.addActionListener(select_tria_label_listener);
         _jmenu_select_trias_from_label.add(jitem);
      }

      _jmenu_select_edges_from_label.removeAll();
      for (String label_name : dm._edge_labels.keySet()) {
         JMenuItem jitem = new JMenuItem(label_name);
         jitem.addActionListener(select_edge_label_listener);
         _jmenu_select_edges_from_label.add(jitem);
      }

      _jmenu_add_border_edges.removeAll();
      for (String label_name : dm._tria_labels.keySet()) {
         JMenuItem jitem = new JMenuItem(label_name);
         jitem.addActionListener(add_border_edges_listener);
         _jmenu_add_border_edges.add(jitem);
      }
   }

   /**
    * Builds the window in a fixed order: canvas and key bindings, side panels, layout, menu bar,
    * then model registration and plugin loading, then pack. Tabs, mode panel and radius panel
    * start disabled and are only enabled in update when the model reports a load.
    */
   public YDMEditor() {
      super(EDITOR_TITLE);

      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      _canvas.setPreferredSize(new Dimension(600, 600));
      // Key bindings on the canvas: Up and Down change the brush radius by one outside orbit mode,
      // and letter keys switch modes or flip.
      _canvas.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
               if (e.getKeyCode() == KeyEvent.VK_UP && ModePanel._current_mode != ModePanel.ModeEnum.ORBITMODE) {
                  // The radius model is read as an Integer, so it must hold integer values; with
                  // radius 3, Up sets 4 and Down sets 2.
                  int nextValue = (Integer)ModePanel._radius.getValue() + 1;
                  ModePanel._radius.setValue(nextValue);
               } else
               if (e.getKeyCode() == KeyEvent.VK_DOWN && ModePanel._current_mode != ModePanel.ModeEnum.ORBITMODE) {
                  int previousValue = (Integer)ModePanel._radius.getValue() - 1;
                  // Down stops at zero: from 0 the computed -1 is dropped and the value stays 0.
                  if (previousValue >= 0) {
                    ModePanel._radius.setValue(previousValue);
                  }
               }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
               // Each letter only acts when that mode is not already active; the mode is changed
               // by selecting the mode panel's button, so the button's own handling performs the
               // switch.
               if (e.getKeyChar() == 'p' && ModePanel._current_mode != ModePanel.ModeEnum.PAINTMODE) {
                  ModePanel._jb_paint.setSelected(true);
               } else
               if (e.getKeyChar() == 'e' && ModePanel._current_mode != ModePanel.ModeEnum.ERASEMODE) {
                  ModePanel._jb_erase.setSelected(true);
               } else
               if (e.getKeyChar() == 's' && ModePanel._current_mode != ModePanel.ModeEnum.SELECTMODE) {
                  ModePanel._jb_select.setSelected(true);
               } else
               if (e.getKeyChar() == 'd' && ModePanel._current_mode != ModePanel.ModeEnum.DESELECTMODE) {
                  ModePanel._jb_deselect.setSelected(true);
               } else
               if (e.getKeyChar() == 'o' && ModePanel._current_mode != ModePanel.ModeEnum.ORBITMODE) {
                  // Orbit mode has no button selected here: activate is called with null and then
                  // the mode is set directly.
                  ModePanel.activate(null);
                  ModePanel.change_mode_to(ModePanel.ModeEnum.ORBITMODE);
               } else
               if (e.getKeyChar() == 'f') {
                  // 'f' calls flip in every mode, with no check on the current mode.
                  EditorTools.flip();
               }
            }
         });

      _tabs = new JTabbedPane();
      _tabs.addTab("Verts", _vert_panel);
      _tabs.addTab("Trias", _tria_panel);
      _tabs.addTab("Edges", _edge_panel);
      _tabs.addTab("Transform", _transform_panel);
      _tabs.setEnabled(false);
      _tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
               // The selected tab index goes straight to the canvas mode, so the canvas depends on
               // the order tabs are added above: 0 Verts, 1 Trias, 2 Edges, 3 Transform.
               // Reordering or inserting tabs changes what each canvas mode means.
               JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
               int index = sourceTabbedPane.getSelectedIndex();
               _canvas.set_mode(index);
            }
         });
      final JPanel jp_east = new JPanel();
      jp_east.setPreferredSize(new Dimension(400, 600));
      jp_east.setLayout(new BorderLayout());
      jp_east.add(_dm_panel, BorderLayout.NORTH);
      jp_east.add(_tabs, BorderLayout.CENTER);

      // GMPanel lays out its children from the table markup below, where each ::name:: is replaced
      // by the component added under that name; the names passed to add must match those
      // placeholders.
      final GMPanel main = new GMPanel();
      main.add("jp_east", jp_east);
      _mode_panel.setEnabled(false);
      main.add("mode_panel", _mode_panel);
      _radius_panel.setEnabled(false);
      main.add("radius_panel", _radius_panel);
      // The right column gives 99% of its height to the info and tab panel and a thin bottom row
      // split evenly between the mode panel on the left and the radius panel on the right.
      main.set_layout(
          "<table width='100%' height='100%' fill='both'>" +
          "  <tr>" +
          "    <td fill='both'>" +
          "      <table height='100%'>" +
          "        <tr height='99%'>" +
          "          <td colspan='2' fill='both'>::jp_east::</td>" +
          "        </tr>" +
          "        <tr height='1%' width='100%'>" +
          "          <td width='50%' anchor='west'>::mode_panel::</td>" +
          "          <td fill='horizontal' width='50%' anchor='east'>::radius_panel::</td>" +
          "        </tr>" +
          "      </table>" +
          "    </td>" +
          "  </tr>" +
          "</table>");

      setLayout(new BorderLayout());
      add(_canvas, BorderLayout.CENTER);
      add(main, BorderLayout.EAST);

      setJMenuBar(build_menu());

      // Registers for model messages; update then reacts to loads and label changes.
      MyEditorModel.get_instance().addObserver(this, "YDMEditor");

      // Loads plugins from the plugin directory; register_plugin is the static entry that puts
      // them into the Plugins menu. The manager is only held in this local variable.
      final PluginManager pm = PluginManagerFactory.createPluginManager();
      pm.addPluginsFrom(new File(("resources/plugins/ydmeditor")).toURI(), new AddPluginsFromOption[0]);

      // Sizes the frame from the preferred sizes: the 600x600 canvas plus the 400-wide right
      // column.
      pack();
   }

   /**
    * Builds the editor and shows it. _win is set only after the constructor returns, so code that
    * runs during construction sees a null parent window.
    */
   public static void main(String[] args) {
      _win = new YDMEditor();
      _win.setVisible(true);
   }

   @Override
   public void update(YObservable observable, Message message) {
      if (message._type == MyEditorModel.M_LOADED) {
         _tabs.setEnabled(true);
         _mode_panel.setEnabled(true);
         _radius_panel.setEnabled(true);
         update_menu_items();
      } else
      if (message._type == MyEditorModel.M_VERT_LABEL_CREATED ||
          message._type == MyEditorModel.M_VERT_LABEL_DELETED ||
          message._type == MyEditorModel.M_VERT_LABEL_ATTRIBUTES_CHANGED) {
         update_menu_items();
      } else
      if (message._type == MyEditorModel.M_TRIA_LABEL_CREATED ||
                 message._type == MyEditorModel.M_TRIA_LABEL_DELETED ||
                 message._type == MyEditorModel.M_TRIA_LABEL_ATTRIBUTES_CHANGED) {
               update_menu_items();
      } else
      if (message._type == MyEditorModel.M_EDGE_LABEL_CREATED ||
                 message._type == MyEditorModel.M_EDGE_LABEL_DELETED ||
                 message._type == MyEditorModel.M_EDGE_LABEL_ATTRIBUTES_CHANGED) {
               update_menu_items();
      }
   }

   /**
    * Writes a line to standard output; used for export messages.
    */
   public static void log(String text) {
      System.out.println(text);
   }

   /**
    * Shared by all registrations so the "---" placeholder is removed only once, on the first
    * plugin.
    */
   private static boolean _first_plugin = true;

   /**
    * Makes a menu item named after the plugin, with its short description as tooltip, and returns
    * it at once so the caller can attach its own listener. The item is added to the Plugins menu
    * later on the event dispatch thread, so it may not be visible yet when this returns. Plugins
    * show up in the order their invokeLater tasks run.
    */
   public static JMenuItem register_plugin(final YPlugin yp) {
      System.out.println(yp.get_plugin_name() + " registered.");
      final JMenuItem yp_item = new JMenuItem(yp.get_plugin_name());

      yp_item.setToolTipText(yp.get_plugin_short_descr());
      // the first registered plugin replaces the "---" placeholder item
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            // Locks on the model singleton while changing the plugin menu and the first-plugin
            // flag, so any other code holding that lock is excluded during the update.
            synchronized (MyEditorModel.get_instance()) {
               if (_first_plugin) {
                  _jmenu_plugins.removeAll();
                  _first_plugin = false;
               }
               _jmenu_plugins.add(yp_item);
            }
         }
      });
      return yp_item;
   }
}
