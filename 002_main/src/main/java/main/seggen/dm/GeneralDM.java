/*
 * Builds a control panel that loads, edits and saves a list of deformable-model components, then
 * initializes and runs a DeformableModel on the surface picked in a SurfaceSelector. Component
 * settings load at construction from a default XML file, can be replaced from a file or written to
 * a .set file, and a modal dialog toggles each component's enabled flag in place. Initialize
 * builds a fresh model from the enabled components plus a built-in visualization. Run must come
 * after it: it starts a DMThread that evolves that model with a thread aborter and a progress bar
 * attached. The visualization is itself a notification component: after each step it redraws the
 * mesh in 3d and voxelizes it into a helper segment that a 2d renderer draws.
 */
package main.seggen.dm;

import gui.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;
import jgridmaker.JGridMaker;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.YDialogs;
import main.seggen.SegGenYDM;
import main.seggen.dm.common.abortCriteria.FixedAborter;
import main.seggen.dm.common.abortCriteria.StepAborter;
import main.seggen.dm.common.abortCriteria.YaDiVThreadAborter;
import main.seggen.dm.common.notifications.YaDiVProgressBar;
import main.seggen.dm.gui.SurfaceSelector;
import main.seggen.dm.settings.ComponentData;
import main.seggen.dm.settings.SettingsLoader;
import main.seggen.dm.settings.SettingsSaver;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceToITA;
import main.seggen.dm.surface.userdata.FixedDataHandler;
import main.seggen.dm.surface.userdata.FixedParameter;
import main.tools.ToolSegGen;
import main.view3d.Viewport3d;

import misc.grid.BitCube;
import misc.linkedsurface.LTSTools;
import misc.messages.Message;
import misc.messages.YObservable;

import renderer.Renderer2d;
import renderer.Renderer3d;
import renderer.SegRenderer2d;

import settings.Settings;
import settings.SettingsListener;

public class GeneralDM extends GMPanel {

	/**
	 * Shared by the dialog, the load and save buttons and init. The load button replaces this list
	 * object, so a dialog opens on whichever list is current at the click.
	 */
	private List<ComponentData>			_components = new LinkedList<ComponentData>();
	/**
	 * Null until Initialize succeeds, and run refuses to start while it is null. Each Initialize
	 * replaces it with a new model.
	 */
	private DeformableModel _dm = null;
	private GeneralDMVisualization _gdm_vis;
	
	/**
	 * Model component that mirrors the surface in two ways: as a green Java 3D mesh in the 3d
	 * scene, and as a voxelized copy in a private segment that a 2d renderer draws while it is
	 * visible.
	 */
	private class GeneralDMVisualization extends Renderer3d implements INotification,SettingsListener {
		private Segment _seg;
		
		private 		TransformGroup	_tg_mc;// TG for mesh
		private 	Shape3D			_shape;
		private final 	ColoringAttributes 	_ca_mc = new ColoringAttributes();
		private final 	PolygonAttributes 	_pa_mc = new PolygonAttributes();
		private			Material 	_mat_mc;
		
		/**
		 * Set by setSurface. Geometry rebuilds read this field, while voxelization uses the
		 * surface passed to each callback.
		 */
		private DMSurface surface; 
		
		private static final String HELPER_SEG_NAME = "GeneralDMVisualizationSegment";
		
		private Renderer2d renderer2d;
		
		public GeneralDMVisualization(Viewport3d v3d, int scene_id) {
			
			super(v3d, scene_id);
			Settings.register_class_listener(SegGenYDM.class, this);
			
			_tg_mc 				= new TransformGroup();
			// Java 3D allows these changes on a live scene graph only when the capability bits are
			// set before the node goes live, so they are set here before the group joins _bg.
			_tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			_tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			
			_shape	 			= new Shape3D();
			_shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			_shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			_shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
	
			_shape.setAppearance(create_mc_appearance());
			
			_tg_mc.addChild(_shape);
			
			_bg.addChild(_tg_mc);
			
			ImageStack is = MasterControl.get_is();
			// Sized like the image stack so voxelized positions match image voxels; update gives
			// it the size of each new grid.
			_seg = new Segment(HELPER_SEG_NAME, is.get_dim_x(), is.get_dim_y(), is.get_dim_z());
			// Registers for image-stack messages so update can resize the helper segment when a
			// new grid arrives.
			is.addObserver(this, "GeneralDMVisualization");
			renderer2d = new SegRenderer2d(_seg," dms placement preview2d renderer");
		}
		
		public void setSurface(DMSurface surface){
			this.surface = surface;
			// A null surface leaves the previous geometry in place.
			if(surface != null)
				_shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
		}
		
		/**
		 * Builds the mesh appearance once and keeps the coloring and polygon attributes in fields.
		 * The polygon mode starts from the current wireframe option, so settings_changed only has
		 * to switch it later.
		 */
		private final Appearance create_mc_appearance() {
			Color3f seg_color3f = new Color3f(0, 1f, 0);
			Appearance ap = new Appearance();
			
			_ca_mc.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
			_ca_mc.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
			_ca_mc.setColor(seg_color3f);
			ap.setColoringAttributes(_ca_mc);
			
			_pa_mc.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
			_pa_mc.setCullFace(PolygonAttributes.CULL_BACK);
			
			if (Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
				_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_LINE);
			else
				_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_FILL);
			
			ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
			ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
			
			ap.setPolygonAttributes(_pa_mc);
			
			_mat_mc = new Material();
			_mat_mc.setCapability(Material.ALLOW_COMPONENT_WRITE);
			_mat_mc.setShininess(50f);
			_mat_mc.setDiffuseColor(seg_color3f);
			_mat_mc.setSpecularColor(new Color3f(0.8f, 0.8f, 0.8f));
			ap.setMaterial(_mat_mc);
			
			return ap;
		}
		
		/**
		 * Only the wireframe option is handled. The mode is re-read from Settings rather than
		 * taken from opt, then set on the existing attributes, which needs the write capabilities
		 * granted in create_mc_appearance.
		 */
		public void settings_changed(Object obj, String opt_name, Object opt) {
			if (opt_name.equals(SegGenYDM.OPT_SHOW_WIREFRAME)) {
				if (Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
					_shape.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
				else
					_shape.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);
			}
		}
		
		@Override
		public JPanel getConfigGUI() {
			
			return new JPanel();
		}
		@Override
		public String getConfigGUITitle() {
			
			return "display dm";
		}
		
		@Override
		public String getName() {
			return "General dm visualization";
		}
		
		@Override
		public String getLongDescription() {
			return "Displays the deformable model";
		}

		@Override
		public String getHTMLHelp() {
			return "Insert help here";
		}

		/**
		 * No options are read and an empty string is saved, so this component keeps no persisted
		 * state.
		 */
		@Override
		public void initFromString(String options) {
		}

		@Override
		public String saveToString() {
			return "";
		}		
		
		@Override
		public void will_start(DMSurface cs) {
			if(surface != null)
				_shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
		}

		@Override
		public void begin_step(DMSurface cs, int step) {
			
		}

		@Override
		public void end_step(DMSurface cs, int step) {
			
			// After each step the mesh geometry is rebuilt and the 2d helper segment re-voxelized,
			// so both views show the current surface.
			if(surface != null)
				_shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
			
			update_segment(cs);
		}

		@Override
		public void calculated_forces(DMSurface cs, int step,
				Vector3d[] vert_forces, Vector3d[] edge_forces,
				Vector3d[] tria_forces, Vector3d[] combined_forces) {
			
			// The force arrays are ignored; this callback only serves as one more point at which
			// both views are refreshed.
			if(surface != null)
				_shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
		
			update_segment(cs);
			
		}

		@Override
		public void did_end(DMSurface cs, int step) {
		}
		
		/**
		 * A new grid (a volume loaded or resized) empties the helper segment at the new size.
		 */
		@Override
		public void update(YObservable sender, Message arg) {
			// Only a new-volume message matters. The new BitCube is empty, so the model shows in
			// 2d again only after the next step voxelizes it.
			if(arg._type == ImageStack.M_VC_SET) {
				ImageStack is = MasterControl.get_is();
				_seg.set_bc(new BitCube(is.get_dim_x(), is.get_dim_y(), is.get_dim_z()));
				// The views drew this grid before this observer was told; they redraw now.
				_seg.new_data(false);
			}
		}

		@Override
		public void create_scene() {
			if(surface != null)
				_shape.setGeometry(DMSurfaceToITA.getITA(surface,false));
		}
		
		/**
		 * Registers or unregisters the 2d renderer when the visibility changes
		 */
		@Override
		public void set_visible(boolean visible) {
			// Comparing the current state with the requested one means the 2d renderer is added or
			// removed only when visibility actually changes. super is called last so that
			// is_visible still reports the old state here.
			if(is_visible() && !visible)
				MasterControl.get_view_factory().del_renderer2d(renderer2d);
			if(!is_visible() && visible)
				MasterControl.get_view_factory().add_renderer2d(renderer2d);
			super.set_visible(visible);
		}
		
		/**
		 * Update the segment which holds the dm
		 */
		private void update_segment(DMSurface surface){
			// Clearing first keeps voxels from earlier steps out of the cube; new_data(true) then
			// tells observers that the segment changed.
			_seg.get_bc().clear();
			LTSTools.voxelize(surface, _seg.get_bc());
			_seg.new_data(true);
		}
	}
	
	/**
	 * Modal dialog that lists every component with an enable checkbox and its own config panel,
	 * grouped into four titled columns.
	 */
	private class GeneralDMConfigurationPanel extends JDialog {
		
		private class EnableAndComponent {
			private ComponentData _data;
			
			public EnableAndComponent(ComponentData data) {
				_data = data;
			}
			
			public GMPanel getEnableAndConfigPanel() {
				GMPanel panel = new GMPanel();
				final JCheckBox jcb_enable = new JCheckBox(_data.getComponent().getConfigGUITitle(),_data.getEnabled());
				jcb_enable.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// The checkbox writes straight into the shared ComponentData, so a change
						// applies at once and the next Initialize picks it up.
						_data.setEnabled(jcb_enable.isSelected());
					}
				});
				
				panel.add("jcb_enable", jcb_enable);
				panel.add("config_gui",_data.getComponent().getConfigGUI());
				panel.set_layout(
				"<table fill='both'>" +
					"<tr><td anchor='west'>::jcb_enable::</td></tr>" +
					"<tr><td>::config_gui::</td></tr>" +
				"</table>");
				return panel;
			}
		}
		
		private List<EnableAndComponent> _eacs;
		
		private GMPanel _gui;
		
		public GeneralDMConfigurationPanel(List<ComponentData> componentDatas) {
			super(MasterControl.get_window(), true);
			
			final MainWindow win = MasterControl.get_window();
			
			setTitle("Edit dm config");
			_gui = new GMPanel();
			this._eacs = new LinkedList<EnableAndComponent>();
			
			GMPanel gm_aborter = new GMPanel();
			String gm_aborter_layout = "<table>";
			GMPanel gm_notifier = new GMPanel();
			String gm_notifier_layout = "<table>";
			GMPanel gm_adjuster = new GMPanel();
			String gm_adjuster_layout = "<table>";
			GMPanel gm_forces = new GMPanel();
			String gm_forces_layout = "<table>";
			for (ComponentData componentData : componentDatas) {
				String className = componentData.getComponent().getClass().getName();
				EnableAndComponent eac = new EnableAndComponent(componentData);
				_eacs.add(eac);
				// The order of these checks decides the column: a component that implements IForce
				// goes under Forces even if it is also a notification, and anything matching none
				// of the three lands in Abort Criteria. The class name serves as both the add key
				// and the ::name:: placeholder in the row.
				if (componentData.getComponent() instanceof IForce) {
					gm_forces.add(className,eac.getEnableAndConfigPanel());
					gm_forces_layout += "<tr><td>::"+className+"::</td></tr>";
				} else if (componentData.getComponent() instanceof ISurfaceAdjuster) {
					gm_adjuster.add(className,eac.getEnableAndConfigPanel());
					gm_adjuster_layout += "<tr><td>::"+className+"::</td></tr>";
				} else if (componentData.getComponent() instanceof INotification) {
					gm_notifier.add(className,eac.getEnableAndConfigPanel());
					gm_notifier_layout += "<tr><td>::"+className+"::</td></tr>";
				} else {
					gm_aborter.add(className,eac.getEnableAndConfigPanel());
					gm_aborter_layout += "<tr><td>::"+className+"::</td></tr>";
				}
			}
			// Each layout string was opened with <table> and is closed only here, after all rows
			// were appended.
			gm_forces_layout += "</table>";
			gm_forces.set_layout(gm_forces_layout);
			gm_forces.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Forces",TitledBorder.CENTER,TitledBorder.TOP));
			
			gm_aborter_layout += "</table>";
			gm_aborter.set_layout(gm_aborter_layout);
			gm_aborter.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Abort Criteria",TitledBorder.CENTER,TitledBorder.TOP));
			
			gm_notifier_layout += "</table>";
			gm_notifier.set_layout(gm_notifier_layout);
			gm_notifier.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Notifications",TitledBorder.CENTER,TitledBorder.TOP));
			
			gm_adjuster_layout += "</table>";
			gm_adjuster.set_layout(gm_adjuster_layout);
			gm_adjuster.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Surface Adjuster",TitledBorder.CENTER,TitledBorder.TOP));
			
			
			JButton ok = new JButton("Ok");
			ok.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					// Closing only hides the dialog, because the edits were already applied
					// through the checkboxes.
					close();
				}});
			
			_gui.add("ok",ok);
			_gui.add("gm_aborter",gm_aborter);
			_gui.add("gm_notifier",gm_notifier);
			_gui.add("gm_adjuster",gm_adjuster);
			_gui.add("gm_forces",gm_forces);
			
			_gui.set_layout(
				"<table  fill='both'>" +
					"<tr fill='both'>" +
						"<td fill='both'>::gm_aborter::</td>" +
						"<td fill='both'>::gm_notifier::</td>" +
						"<td fill='both'>::gm_forces::</td>" +
						"<td fill='both'>::gm_adjuster::</td>" +
					"</tr>" +
					"<tr><td colspan='4'><table fill='both' width='100%'><tr><td width='99%'></td><td width='1%'>::ok::</td></tr></table></td></tr>" +
				"</table>");
			
			HashMap<String,JComponent> obj_map = new HashMap<String,JComponent>();
			obj_map.put("gui",_gui);
			JGridMaker.make_grid(this, "<table><tr><td>::gui::</td></tr></table>", obj_map);
			pack();
			// center the dialog over the main window
			int pw = win.getWidth();
			int ph = win.getHeight();
			int px = win.getLocation().x;
			int py = win.getLocation().y;
			int w = this.getWidth();
			int h = this.getHeight();
			// Centers the dialog over the window: a window at (100,50) sized 800x600 with a
			// 400x300 dialog gives (100+400-200, 50+300-150) = (300,200).
			setLocation(px + pw/2 - w/2,py + ph/2 - h/2);
			
		}
		
		public void close() {
			setVisible(false);
		}
	}
	
	private final		SurfaceSelector _model_sel;
	
	protected static final JFileChooser _model_file_chooser = new JFileChooser();
	
	public GeneralDM() {
		
		try{
			// The path resolves against the working directory. On any failure the stack trace is
			// printed and the panel starts with an empty component list.
			ComponentData[] loaded_comps = SettingsLoader.loadSettings(new FileInputStream("resources/generic_dm_default_settings.xml"));
			for (ComponentData comp : loaded_comps) {
				_components.add(comp);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		JButton edit = new JButton("Force Editor");
		edit.setToolTipText("Allows to enable / disable and configure the model forces");
		edit.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// A new dialog is built on each click from the current list. Because it is modal,
				// setVisible blocks until Ok hides it.
				GeneralDMConfigurationPanel gdmcp = new GeneralDMConfigurationPanel(_components);
				gdmcp.setVisible(true);
			}
		});
		
		JButton load = new JButton("Load Forces");
		load.setToolTipText("Loads the configuration of forces");
		load.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent arg0) {
				
				if(_model_file_chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					try{
						FileInputStream is = new FileInputStream(_model_file_chooser.getSelectedFile());
						// The list is replaced before parsing, so if reading throws, the list
						// stays empty.
						_components = new LinkedList<ComponentData>();
						ComponentData[] loaded_comps = SettingsLoader.loadSettings(is);
						for (ComponentData comp : loaded_comps) {
							_components.add(comp);
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			
		});

		JButton save = new JButton("Save Forces");
		save.setToolTipText("Saves the configuration of forces");
		save.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent arg0) {
				if(_model_file_chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
					try {
						File target = _model_file_chooser.getSelectedFile();
						String path = target.getPath();
						// .set is appended when it is missing: "forces" becomes "forces.set",
						// while "forces.set" is kept as is.
						if(!path.endsWith(".set"))
							path += ".set";
						target = new File(path);
						FileOutputStream os = new FileOutputStream(target);
						SettingsSaver.saveSettings(_components.toArray(new ComponentData[1]),os);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
		});
		
		_model_sel = new SurfaceSelector();
		
		JButton init = new JButton("Initialize DM");
		init.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				init();
			}
		});
		
		JButton run = new JButton("Run DM");
		run.setToolTipText("Starts model evolution");
		run.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				run();
			}
		});
		
		final JCheckBox jcb_fill = new JCheckBox("fill",true);
		
		JButton voxelize = new JButton("Voxelize");
		voxelize.setToolTipText("Creates a voxelized representation of the DM in the selction");
		voxelize.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				// Writes the selected surface into the image stack's shared temporary segment,
				// with the fill flag taken from the checkbox.
				DMSurface surface = _model_sel.getSelectedSurface();
				if(surface != null){
					Segment seg = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME);
					LTSTools.voxelize(surface, seg.get_bc(),jcb_fill.isSelected());
					seg.new_data(true);
				}
				else
					YDialogs.notify_user("Please select model first");
			}
		});
		
		final JCheckBox jcb_show = new JCheckBox("Show model",false);
		jcb_show.setToolTipText("Shows or hides the DM in View2d/View3d");
		jcb_show.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// _gdm_vis is assigned further down in this constructor; the listener runs only
				// when the user toggles the box, by which time the field is set.
				_gdm_vis.set_visible(jcb_show.isSelected());
				if(jcb_show.isSelected())
					_model_sel.hide();
			}
		});
	
		_gdm_vis = new GeneralDMVisualization(MasterControl.get_v3d(),1);
		
		add("init",init);
		add("run",run);
		add("jcb_show",jcb_show);
		add("model_sel",_model_sel);
		add("edit",edit);
		add("load",load);
		add("save",save);
		add("fill",jcb_fill);
		add("voxelize",voxelize);
		set_layout("<table border='0'>" +
				"  <tr>" +
				"    <td>Select model</td>" +
				"    <td>::init::</td>" +
				"    <td>::edit::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td>::model_sel::</td>" +
				"    <td>::run::</td>" +
				"    <td>::load::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td></td>" +
				"    <td>::jcb_show::</td>" +
				"    <td>::save::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td></td>" +
				"    <td>::fill::</td>" +
				"    <td>::voxelize::</td>" +
				"  </tr>" +
				"</table>");
	}

	/**
	 * The steps run in this order. First the visualization gets the surface. Then the surface's
	 * user data handlers are reset, and a fixed handler is added if an enabled FixedAborter
	 * exists. didLoad follows, and only after it is a new model built from the enabled components.
	 * The visualization is added whatever the enable flags say, and the model starts at step 0.
	 */
	private void init(){
		if(!_model_sel.isSelectionAvailable()){
			YDialogs.notify_user("Select a model first");
			return;
		}
		
		_model_sel.hide();
		DMSurface surface = _model_sel.getSelectedSurface();
		_gdm_vis.setSurface(surface);
		
		surface.clearUserDataHandler();
		if(fixedEnabled())
			surface.addUserDataHandler(new FixedDataHandler(fixedParameter()));
		
		surface.didLoad();
		
		_dm = new DeformableModel();
		for (ComponentData comp : _components) {
			if(comp.getEnabled())
				_dm.addComponent(comp.getComponent());
		}
		_dm.addComponent(_gdm_vis);
		_dm.init(surface,0);
	}
	
	private void run(){
		if(_dm == null){
			YDialogs.notify_user("You need to intialize first");
			return;
		}

		// Called on the existing model before the new thread's aborter and progress bar are
		// attached, since the same model is reused across runs.
		_dm.removeThreadReferences();

		// The run writes its results into the image stack's temporary segment.
		DMThread dm_thread = new DMThread(MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME),true,true,_dm);
		_dm.add_abort_criterion(new YaDiVThreadAborter(dm_thread));
		// With an enabled StepAborter, the progress bar's range is that aborter's max step and the
		// aborter's start is the model's current step. Without one, the bar is given 0.
		if(getMaximumNumberOfStepsEnabled()){
			_dm.add_notification(new YaDiVProgressBar(dm_thread,getMaximumNumberOfSteps(),"General dm"));
			StepAborter sa = getStepAborter();
			sa.setInitialStep(_dm.get_step());
		}else
			_dm.add_notification(new YaDiVProgressBar(dm_thread, 0 ,"General dm"));
		
		dm_thread.start();
		
	}
	
	/**
	 * These lookups each scan the list in order and use the first enabled match. fixedParameter is
	 * called only after fixedEnabled has returned true, so init never reaches its null fallback.
	 */
	private boolean fixedEnabled(){
		for(ComponentData cd : _components){
			if(cd.getComponent() instanceof FixedAborter && cd.getEnabled()){
				return true;
			}
		}
		return false;
	}
	
	private FixedParameter fixedParameter(){
		for(ComponentData cd : _components){
			if(cd.getComponent() instanceof FixedAborter && cd.getEnabled()){
				FixedAborter fa = (FixedAborter)cd.getComponent();
				return fa.getFixedParameter();
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 when no enabled StepAborter exists. run calls getStepAborter only after
	 * getMaximumNumberOfStepsEnabled, so that lookup finds one there.
	 */
	private int getMaximumNumberOfSteps(){
		for(ComponentData cd : _components){
			if(cd.getComponent() instanceof StepAborter && cd.getEnabled()){
				StepAborter sa = (StepAborter)cd.getComponent();
				return sa.getMaxStep();
			}
		}
		return 0;
	}
	
	private boolean getMaximumNumberOfStepsEnabled(){
		for(ComponentData cd : _components){
			if(cd.getComponent() instanceof StepAborter && cd.getEnabled()){
				return true;
			}
		}
		return false;
	}
	
	private StepAborter getStepAborter(){
		for(ComponentData cd : _components){
			if(cd.getComponent() instanceof StepAborter && cd.getEnabled()){
				StepAborter sa = (StepAborter)cd.getComponent();
				return sa;
			}
		}
		return null;
	}
}
