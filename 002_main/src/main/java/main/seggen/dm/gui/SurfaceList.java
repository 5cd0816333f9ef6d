/*
 * Lists loaded deformable surfaces in a panel and offers toolbar actions to load, save, edit,
 * delete and reset them. The actions change the shared SurfaceStorage singleton. The visible list
 * model changes only in update, which adds and removes entries on storage messages and clears the
 * list when the image stack clears or starts loading. Loading and reset both scale a surface by
 * the inverse voxel spacing about its bounding-box centre and may move its centre of mass to the
 * volume centre. Reset then reapplies the stored transform to a fresh copy read from the
 * remembered file path.
 */
package main.seggen.dm.gui;

import gui.MainWindow;
import gui.MyToolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;
import jgridmaker.JGridMaker;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.YDialogs;
import main.seggen.SegGenYDM;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceWriter;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.seggen.dm.surface.loader.DMLoader;

import misc.linkedsurface.LinkedTriaSurface;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import settings.Settings;

/**
 * A single instance is created lazily through getInstance, because the constructor is private.
 */
public class SurfaceList extends GMPanel implements YObserverWantsAWTThread, ListSelectionListener {
	public static String DMSURFACE_SELECTION_CHANGED = "__dmsurface__selector__";
	
	public final JList<SurfaceAndMetadata> _jl_dms_list;
	protected final DefaultListModel<SurfaceAndMetadata> _dms_list_model;
	protected final LinkedList<SurfaceAndMetadata> _selected_dms = new LinkedList<SurfaceAndMetadata>();
	
	protected JLabel _label;
	/**
	 * One static chooser is shared by load and save, so a save dialog opens in the folder last
	 * used by either.
	 */
	protected final static JFileChooser _surface_file_chooser = 
			new JFileChooser(Settings.get_str_option(SegGenYDM.class, SegGenYDM.OPT_DEF_SURFACE_PATH));
	
	
	private static SurfaceList _instance;
	public static SurfaceList getInstance() {
		if (_instance == null)
			_instance = new SurfaceList();
		return _instance;
	}
	private SurfaceList() {
		// Runs each time the singleton is built, adding a filter to the shared static chooser.
		_surface_file_chooser.setFileFilter(new FileNameExtensionFilter("YDM Files", new String[] {"ydm"}));
		
		_dms_list_model = new DefaultListModel<SurfaceAndMetadata>();
		_jl_dms_list = new JList<SurfaceAndMetadata>(_dms_list_model);
		// Single selection keeps getSelectedValue the one model that save, edit, delete and reset
		// act on.
		_jl_dms_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_jl_dms_list.addListSelectionListener(this);
		
		JScrollPane jsp_list_scroller = new JScrollPane(_jl_dms_list);
		jsp_list_scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jsp_list_scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// register
		MasterControl.get_is().addObserver(this, "SurfaceList()");
		SurfaceStorage.getInstance().addObserver(this, "SurfaceList()");
		
		
		add("list", jsp_list_scroller);
		
		
		// add the buttons for creation & co
		final MyToolbar tool_bar = new MyToolbar();
		tool_bar.setOrientation(MyToolbar.HORIZONTAL);
		
		AbstractAction dms_load = new AbstractAction("Load", new ImageIcon("resources/gfx/seg_load.png")) {
			public void actionPerformed(ActionEvent e) {
				if (_surface_file_chooser.showOpenDialog(null) ==  JFileChooser.APPROVE_OPTION) {
					try {
						final DMSurface dms = new DMSurface();
						final DMLoader dm_loader = new DMLoader();
						// A failed load that returns false and a load that throws both end in the
						// same user message.
						final boolean success = dm_loader.load(dms, new FileInputStream(_surface_file_chooser.getSelectedFile()));
						if (success) {
							boolean center = Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_CENTER_LOADED_MODELS);
							
							final ImageStack is = MasterControl.get_is();
							// The centering moves the centre of mass to the volume centre, as Reset does.
							Point3d translate = new Point3d();
							Point3d bb_min = new Point3d(), bb_max = new Point3d();
							
							// Scale factors are inverse spacings: a spacing of 0.5 gives a factor
							// of 2, doubling the model's extent about its box centre.
							double sx = 1.0 / is.get_spacing_x();
							double sy = 1.0 / is.get_spacing_y();
							double sz = 1.0 / is.get_spacing_z();
							System.out.println("scale = " + sx + ", " + sy + ", " + sz);

							scale_about_box_centre(dms, sx, sy, sz);

							// translate stays at zero when centering is off, so the vertex loop
							// below leaves the positions unchanged.
							if (center) {
								System.out.println("centering ydm");
								CoordinateConverter cc = CoordinateConverter.get_converter(is);
								final Point3d com = dms.calc_center_of_mass_of_vertices();
								final Point3d cov = cc.grid_to_world_p3d(new Point3d(is.get_dim_x() / 2.0, 
										is.get_dim_y() / 2.0, is.get_dim_z() / 2.0));
								// translate = volume centre in world coordinates minus centre of
								// mass. Example: a volume centre of (50,50,50) and a centre of
								// mass of (10,20,30) shift every vertex by (40,30,20).
								translate.add(cov);
								translate.sub(com);
								
							} else System.out.println("nocenter");
							System.out.println("trans = " + translate);
							for (LinkedTriaSurface.LinkedVert lv : dms._vlist)
								lv.add(translate);

							// The box is recomputed only for the printed output; it is not used
							// afterwards.
							dms.calc_bb(bb_min, bb_max);
							System.out.println("bb_min = " + bb_min);
							System.out.println("bb_max = " + bb_max);
							
							// didLoad and calc_normals run after all vertex moves, so normals
							// match the final positions.
							dms.didLoad();
							dms.calc_normals();
							
							// store 
							final SurfaceStorage surface_store = SurfaceStorage.getInstance();
							// The path and centering flag are kept with the surface because Reset
							// reloads from that path and repeats the centering. The list entry
							// itself is added later in update on an M_ADD_SURFACE message.
							surface_store.addSurface(new SurfaceAndMetadata(dms, _surface_file_chooser.getSelectedFile().getPath(), center));
						} else
							YDialogs.notify_user("Failed to load DMSurface.");
					} catch (Exception e1) {
						YDialogs.notify_user("Failed to load DMSurface.");
						e1.printStackTrace();
					}
				}
			}
		};
		AbstractAction dms_save = new AbstractAction("Save", new ImageIcon("resources/gfx/seg_save.png")) {
			public void actionPerformed(ActionEvent e) {
				// Save, edit, delete and reset all refuse to run with no row selected.
				if (_jl_dms_list.getSelectedIndex() == -1) {
					YDialogs.notify_user("Select a model first");
					return;
				}
				if (_surface_file_chooser.showSaveDialog(null) ==  JFileChooser.APPROVE_OPTION) {
					final DMSurface dms = _jl_dms_list.getSelectedValue().surface;
					File target = _surface_file_chooser.getSelectedFile();
					String path = target.getPath();
					// Appends the extension when it is missing, so "heart" becomes "heart.ydm".
					// The check is case-sensitive, so "heart.YDM" becomes "heart.YDM.ydm".
					if (!path.endsWith(".ydm"))
						path += ".ydm";
					target = new File(path);
					final DMSurfaceWriter dmsw = new DMSurfaceWriter(dms, target);
					try {
						dmsw.write_data();
					} catch (IOException e1) {
						YDialogs.notify_user("Failed to save model");
						e1.printStackTrace();
					}
				}
			}
		};
		AbstractAction dms_edit = new AbstractAction("Edit", new ImageIcon("resources/gfx/seg_edit.png")) {
			public void actionPerformed(ActionEvent e) {
				if (_jl_dms_list.getSelectedIndex() == -1) {
					YDialogs.notify_user("Select a model first");
					return;
				}
				final SurfaceAndMetadata samd = _jl_dms_list.getSelectedValue();
				final SurfaceEditDialog sed = new SurfaceEditDialog(samd.surface);
				// The dialog is modal, so this call blocks until it is hidden, and repaint then
				// shows any name or type change.
				sed.setVisible(true);
				repaint();
			}
		};
		AbstractAction dms_delete = new AbstractAction("Delete", new ImageIcon("resources/gfx/seg_delete.png")) {
			public void actionPerformed(ActionEvent e) {
				if (_jl_dms_list.getSelectedIndex() == -1) {
					YDialogs.notify_user("Select a model first");
					return;
				}
				final SurfaceAndMetadata samd = _jl_dms_list.getSelectedValue();
				// The row is not removed here; update removes it on an M_DEL_SURFACE message.
				SurfaceStorage.getInstance().removeSurface(samd);
			}
		};
		AbstractAction dms_reset = new AbstractAction("Reset", new ImageIcon("resources/gfx/model_reset.png")) {
			public void actionPerformed(ActionEvent e) {
				if (_jl_dms_list.getSelectedIndex() == -1) {
					YDialogs.notify_user("Select a model first");
					return;
				}
				final SurfaceAndMetadata samd = _jl_dms_list.getSelectedValue();
				try {
					final DMSurface dms = new DMSurface();
					final DMLoader dm_loader = new DMLoader();
					// Reset rebuilds from the file recorded at load time, not from the current
					// in-memory surface.
					if (!dm_loader.load(dms, new FileInputStream(new File(samd.filename)))) {
						YDialogs.notify_user("Failed to load DMSurface.");
						return;
					}

					// scale by the inverse voxel spacing about the same pivot as on load
					final ImageStack img_stack = MasterControl.get_is();
					// Scaling and centering repeat the load steps in the same order, so
					// samd.transform is applied to the same starting geometry as after the first
					// load.
					scale_about_box_centre(dms, 1.0 / img_stack.get_spacing_x(), 1.0 / img_stack.get_spacing_y(), 1.0 / img_stack.get_spacing_z());

					// if needed, center
					if (samd.center) {
						final ImageStack is = MasterControl.get_is();
						CoordinateConverter cc = CoordinateConverter.get_converter(is);
						final Point3d com = dms.calc_center_of_mass_of_vertices();
						final Point3d cov = cc.grid_to_world_p3d(new Point3d(is.get_dim_x() / 2.0, 
								is.get_dim_y() / 2.0, is.get_dim_z() / 2.0));
						// The centre of mass is taken from the freshly scaled copy, matching the
						// load path.
						final Point3d translate = new Point3d(cov);
						translate.sub(com);
						for (LinkedTriaSurface.LinkedVert lv : dms._vlist) 
							lv.add(translate);
					}

					// rotate, translate and scale to match the stored transform
					for (LinkedTriaSurface.LinkedVert lv : dms._vlist) 
						lv.transform(samd.transform);
					
					// Normals are computed after samd.transform is applied to the vertices.
					dms.didLoad();
					dms.calc_normals();
					
					// eventually store
					samd.surface = dms;
					// The same SurfaceAndMetadata object is kept and only its surface is replaced,
					// so the list entry stays valid.
					SurfaceStorage.getInstance().resetSurface(samd);
				} catch (FileNotFoundException e1) {
					YDialogs.notify_user("Unable to find original file");
					e1.printStackTrace();
				}
				
			}
		};


		tool_bar.add_button(dms_load, "Load a Deformable Model");
		tool_bar.add_button(dms_save, "Saves a Deformable Model");
		tool_bar.add_button(dms_edit, "Edit a Deformable Model");
		tool_bar.add_button(dms_delete, "Deletes a Deformable Model");
		tool_bar.add_button(dms_reset, "Resets the Deformable Model (to the state after load)");
		add("tool_bar", tool_bar);
		
		
		// glue everything together
		String layout = "<table>" + 
				"  <tr>" +
				"    <td>Select a Model</td>" + 
				"  </tr>" + 
				"<tr>" + 
				"    <td>::list::</td>" + 
				"  </tr>" + 
				"<tr>" + 
				"    <td>::tool_bar::</td>" + 
				"  </tr>" + 
				"</table>";
		set_layout(layout);
	}


	@Override
	public void update(YObservable sender, Message m) {
		// if the IS changed clear the list
		if (m._type == ImageStack.M_CLEAR ||
				m._type == ImageStack.M_LOADING_START) 
		{
			// A new or cleared image stack empties the visible list; SurfaceStorage itself is not
			// changed here.
			_dms_list_model.clear();

		} else 	if (m._type == SurfaceStorage.M_ADD_SURFACE) { // the SurfaceStorage was updated: check for new surfaces to add
			final SurfaceAndMetadata surface = (SurfaceAndMetadata)m._obj;
			_dms_list_model.addElement(surface);
		} else 	if (m._type == SurfaceStorage.M_DEL_SURFACE) {
			final SurfaceAndMetadata surface = (SurfaceAndMetadata)m._obj;
			// removeElement removes the first entry that is equal to the message object.
			_dms_list_model.removeElement(surface);
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
	}
	
	/**
	 * Returns null when no row is selected.
	 */
	public SurfaceAndMetadata getSelection() {
		if (_jl_dms_list.getSelectedIndex() == -1)
			return null;
		return _jl_dms_list.getSelectedValue();
	}

	/**
	 * Modal dialog that edits the name and type of one surface. Abort only hides the dialog, and
	 * Save writes the fields back and announces the change.
	 */
	@SuppressWarnings("serial")
	public class SurfaceEditDialog extends JDialog {
		private GMPanel _gui;
		private JTextField _jtf_name, _jtf_type;
		private DMSurface _dms;
		
		public SurfaceEditDialog(final DMSurface surface) {
			// Owned by the main window and modal, so input to the window is blocked while it is
			// shown.
			super(MasterControl.get_window(), true);
			final MainWindow win = MasterControl.get_window();
			_dms = surface;
			_gui = new GMPanel();
			_jtf_name = new JTextField(surface._name, 50);
			_jtf_type = new JTextField(surface._type, 50);
			JButton abort = new JButton("Abort");
			abort.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {setVisible(false);}});
			JButton save = new JButton("Save");
			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The surface is changed in place before observers are notified, so they read
					// the new values from the message's surface.
					_dms._name = _jtf_name.getText();
					_dms._type = _jtf_type.getText();
					// setChanged is called before notifyObservers so that the M_EDIT_SURFACE
					// message carries a marked change.
					SurfaceStorage.getInstance().setChanged();
					SurfaceStorage.getInstance().notifyObservers(new Message(SurfaceStorage.M_EDIT_SURFACE, surface), "SurfaceEditDialog save()");
					setVisible(false);
				}
			});
			_gui.add("tf_name", _jtf_name);
			_gui.add("tf_type", _jtf_type);
			_gui.add("abort", abort);
			_gui.add("save", save);
			String layout = "<table width='100%'>" + 
					"  <tr>" + 
					"    <td anchor='west' width='1%'>Name:</td>" + 
					"    <td fill='horizontal' width='99%'>::tf_name::</td>" + 
					"  </tr>" + 
					"<tr>" + 
					"    <td anchor='west' width='1%'>Type:</td>" + 
					"    <td fill='horizontal' width='99%'>::tf_type::</td>" + 
					"  </tr>" + 
					"  <tr>" + 
					"    <td colspan='2'>" + 
					"      <table><tr>" + 
					"        <td width='98%'></td>" + 
					"        <td anchor='east' width='1%'>::abort::</td>" + 
					"        <td anchor='east' width='1%'>::save::</td>" + 
					"      </tr></table>" + 
					"    </td>" + 
					"  </tr>" + 
					"</table>";
			_gui.set_layout(layout);
			HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
			obj_map.put("gui", _gui);
			JGridMaker.make_grid(this, 
					"<table width='100%' cellpadding='2' margin='10' border='0'>" + 
					"  <tr>" + 
					"    <td>::gui::</td>" + 
					"  </tr>" + 
					"</table>", 
					obj_map);
			
			// pack runs first so getWidth and getHeight give the dialog's real size for centering.
			pack();
			int pw = win.getWidth();
			int ph = win.getHeight();
			int px = win.getLocation().x;
			int py = win.getLocation().y;
			int w = this.getWidth();
			int h = this.getHeight();
			// Centres the dialog over the window. Example: a window at x 100 with width 800 and a
			// dialog width of 200 give x = 100 + 400 - 100 = 400.
			setLocation(px + pw / 2 - w / 2, py + ph / 2 - h / 2);
		}
	}

	/**
	 * Scales the vertices about t1, the bounding-box centre. Example: x in [10,30] with sx = 2
	 * gives t1 = 20, so 30 maps to (30-20)*2+20 = 40 and 10 to 0.
	 */
	private static void scale_about_box_centre(DMSurface dms, double sx, double sy, double sz) {
		Point3d bb_min = new Point3d(), bb_max = new Point3d();
		// calc_bb fills bb_min and bb_max in place.
		dms.calc_bb(bb_min, bb_max);
		// The pivot is computed once before the loop, so moving vertices does not shift the centre
		// used for later ones.
		Point3d t1 = new Point3d(bb_max);
		t1.add(bb_min);
		t1.scale(0.5);
		for (LinkedTriaSurface.LinkedVert lv : dms._vlist) {
			lv.sub(t1);
			lv.scale(sx, sy, sz);
			lv.add(t1);
		}
	}
}
