/*
 * Builds the Swing control panel for atlas-based segment generation: loading an atlas, registering
 * it to the current image and listing segment files next to the atlas. Every panel talks to the
 * one shared Atlas singleton, reading and replacing its current Transformation, and the manual
 * steps go through setManualTransform. create_gui must run first, since it builds the panels and
 * subscribes this object to the atlas. After that, the M_ATLAS_LOADED message handled in update
 * enables the controls in each panel. The affine and elastic buttons start optimizations with the
 * atlas and its current transformation. Tunable parameters are registered as Settings options and
 * edited through option-bound text fields and checkboxes.
 */
package main.seggen;

import gui.JointHistogramPanel;
import gui.LazyInitComponent;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.media.j3d.Transform3D;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Segment;
import main.ViewFactory;
import main.YaDiV;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.optimization.BestNeighbourOptimization;
import main.seggen.atlas.optimization.NonRigidOptimization;
import main.seggen.atlas.similarity.HistogramPartComputer;
import main.view3d.Viewport3d;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.transform.AffineTransformation;
import misc.transform.NonrigidTransformation;
import misc.transform.Transformation;

import renderer.AtlasRenderer2d;
import renderer.AtlasRenderer3d;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTextfield;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

/**
 * The GUI is built lazily: the constructor only passes the segment to SegGen, and create_gui does
 * the rest. The panel fields stay null until create_gui runs, and gui_created reports whether it
 * has run.
 */
public final class SegGenAtlas extends SegGen implements SettingsOwner, LazyInitComponent
{
	/**
	 * Each register call stores a named option with its description and default under this class.
	 * It returns the key string that the option widgets and Settings.get_*_option calls later use
	 * to read or bind it.
	 */
	public static final String OPT_DEF_ATLAS_PATH = Settings.register_str_opt(SegGenAtlas.class, "Default Atlas", "The default atlas for the atlas file dialog", "");
	public static final String OPT_DEF_AFFINE_TRANSFORM_PATH = Settings.register_str_opt(SegGenAtlas.class, "Default Affine Transform", "The default affine transform (used for testing)", "");

	/**
	 * The thread count and the affine range options below are bound to widgets in the panels but
	 * never read directly in this class.
	 */
	public static final String OPT_THREAD_COUNT = Settings.register_int_opt(SegGenAtlas.class, "Thread Count", "number of threads to use", 8);
	public static final String OPT_ROTATION_MIN = Settings.register_double_opt(SegGenAtlas.class, "rotation min", "Minimum rotation angle for affine registration", 0.05);
	public static final String OPT_ROTATION_MAX = Settings.register_double_opt(SegGenAtlas.class, "rotation max", "Maximum rotation angle for affine registration", 2.0);
	public static final String OPT_TRANS_MIN = Settings.register_double_opt(SegGenAtlas.class, "trans min", "Minimum translate length for affine registration", 0.5);
	public static final String OPT_TRANS_MAX = Settings.register_double_opt(SegGenAtlas.class, "trans max", "Maximum translate length for affine registration", 2.0);
	public static final String OPT_SCALE_MIN = Settings.register_double_opt(SegGenAtlas.class, "scale min factor", "Minimum scale factor for affine registration", 0.005);
	public static final String OPT_SCALE_MAX = Settings.register_double_opt(SegGenAtlas.class, "scale max factor", "Maximum scale factor for affine registration", 0.05);
	public static final String OPT_SCALE_AXIS = Settings.register_bool_opt(SegGenAtlas.class, "scale individual", "Scaling in each axis direction", false);
	public static final String OPT_SCALE_UNIFORM = Settings.register_bool_opt(SegGenAtlas.class, "scale uniform", "Scaling in all three axis directions", true);

	/**
	 * The two similarity options control how many voxels the similarity measure samples. The value
	 * is a percentage, so the default 5 means one voxel in twenty.
	 */
	public static final String OPT_SIM_RANDOM_VOXELS = Settings.register_bool_opt(SegGenAtlas.class, "use random voxels", "Use random voxels for similiary calculation.", true);
	public static final String OPT_SIM_VOXELS = Settings.register_int_opt(SegGenAtlas.class, "considered voxels", "Percentage of voxel used for similiary calculation", 5);

	/**
	 * Sets the control-point counts of the non-rigid grid along each axis, edited in ElasticPanel;
	 * the default is a 5 x 5 x 5 grid.
	 */
	public static final String OPT_GRID_DIM_X = Settings.register_int_opt(SegGenAtlas.class, "Grid Dim X", "Control points in x direction", 5);
	public static final String OPT_GRID_DIM_Y = Settings.register_int_opt(SegGenAtlas.class, "Grid Dim Y", "Control points in Y direction", 5);
	public static final String OPT_GRID_DIM_Z = Settings.register_int_opt(SegGenAtlas.class, "Grid Dim Z", "Control points in z direction", 5);
	public static final String OPT_MUE = Settings.register_double_opt(SegGenAtlas.class, "OPT_MUE", "Follow gradient", 1.0);
	public static final String OPT_DELTA = Settings.register_double_opt(SegGenAtlas.class, "OPT_DELTA", "Finite difference factor", 0.17);

	public static final String OPT_ITERATION_COUNT = Settings.register_int_opt(SegGenAtlas.class, "iteration count", "Number of iterations", 10);

	// ------------------------------------------------------------------------------------------------------

	private static Atlas _atlas = Atlas.get_instance();

	/**
	 * Placed as the small left cell of the main layout in create_gui.
	 */
	private JointHistogramPanel _jp_joint_hist = new JointHistogramPanel();

	/**
	 * Created on the first time "Show 2D Atlas" is turned on and reused after that, so the atlas
	 * is registered with the ViewFactory only once.
	 */
	private AtlasRenderer2d _atlas_renderer2d = null;
	
	private AtlasPanel _gm_atlas;
	private ManualRegPanel _gm_manual_reg;
	private AffinePanel _gm_affine_reg;
	private ElasticPanel _gm_elastic_reg;
	private SegmentPanel _gm_segments;

	/**
	 * Created lazily on the first toggle of "Show 3D Atlas" and shared by later toggles.
	 */
	private AtlasRenderer3d _atlas_renderer = null;

	public SegGenAtlas(Segment seg)
	{
		super (seg);

	}

	// ==================================================================================================================================


	private final class AtlasPanel extends GMPanel
	{
		/**
		 * Starts out showing the configured default atlas path. The Load button hands whatever
		 * text it holds to Atlas.init_from_dir.
		 */
		private final JTextField _jtf_atlas_path = new JTextField(Settings.get_str_option(SegGenAtlas.class, SegGenAtlas.OPT_DEF_ATLAS_PATH));
		private final JButton _jb_atlas_select = new JButton("...");
		private final JButton _jb_atlas_load = new JButton("Load");
		private final JLabel _jl_atlas_loaded = new JLabel();

		private final JCheckBox _jcb_show_atlas2d = new JCheckBox("Show 2D Atlas");
		private final JCheckBox _jcb_show_atlas3d = new JCheckBox("Show 3D Atlas");

		private final JIntegerOptionTextfield _jiotf_threads = new JIntegerOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_THREAD_COUNT, 4);
		private final JIntegerOptionTextfield _jiotf_voxels = new JIntegerOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_SIM_VOXELS, 4);
		private final JBoolOptionCheckbox _jbocb_use_random_voxels = new JBoolOptionCheckbox(SegGenAtlas.class, SegGenAtlas.OPT_SIM_RANDOM_VOXELS); 

		/** constructor: basic setup **/
		public AtlasPanel()
		{
			_jtf_atlas_path.setColumns(15); 

			_jb_atlas_select.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// If this fixed start directory exists, the chooser opens there; otherwise it
					// opens in the user's default directory. Cancelling the dialog leaves the path
					// field unchanged.
					File f = new File("D:\\medic_data\\public\\web_examples");

					JFileChooser fc;
					if (f.exists())
						fc = new JFileChooser(f);
					else
						fc = new JFileChooser();
					
					int state = fc.showOpenDialog( null );
					if (state == JFileChooser.APPROVE_OPTION)
						_jtf_atlas_path.setText(fc.getSelectedFile().getAbsolutePath());
				}
			});

			_jb_atlas_load.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The load controls are disabled before loading starts, and nothing in this
					// class enables them again, so an atlas can be loaded only once per panel. The
					// rest of the panel waits for M_ATLAS_LOADED through update.
					_jb_atlas_load.setEnabled(false);
					_jb_atlas_select.setEnabled(false);
					_jtf_atlas_path.setEnabled(false);
					_atlas.init_from_dir(_jtf_atlas_path.getText());
				}
			});

			_jcb_show_atlas2d.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					boolean show = _jcb_show_atlas2d.isSelected();

					// The renderer is created and registered only when the box is ticked for the
					// first time. Later toggles only switch its visibility.
					if (show && (_atlas_renderer2d == null))
					{
						_atlas_renderer2d = new AtlasRenderer2d("AtlasRenderer2d", _atlas);
						ViewFactory.get_instance().add_renderer2d(_atlas_renderer2d);
					}

					_atlas_renderer2d.set_visible(show);
				}
			});

			_jcb_show_atlas3d.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// The 3D renderer attaches to the main 3D viewport on first use. Its
					// visibility is then driven through its own OPT_RENDER_BG setting rather than
					// a direct call.
					if (_atlas_renderer == null)
					{
						// create renderer
						Viewport3d v3d = MasterControl.get_v3d();
						_atlas_renderer = new AtlasRenderer3d(_atlas, v3d);
					}

					Settings.set_bool_option(_atlas_renderer, AtlasRenderer3d.OPT_RENDER_BG, _jcb_show_atlas3d.isSelected());
				}
			});

			// Starts in the "no atlas loaded" state, with both show boxes disabled until update
			// reports a loaded atlas.
			atlas_loaded(false); // reset all components

			// The ::name:: placeholders in each set_layout string must match the names passed to
			// add, not the field names. For example, the load button is added as _jb_load.
			GMPanel gm_misc = new GMPanel();
			gm_misc.add("_jiotf_threads", _jiotf_threads);
			gm_misc.add("_jiotf_voxels", _jiotf_voxels);
			gm_misc.add("_jbocb_use_random_voxels", _jbocb_use_random_voxels);

			gm_misc.set_layout
			(
              "<table width='100%' height='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td anchor='east'>Threads</td>" +
				"    <td anchor='west'>::_jiotf_threads::</td>" +
				"	   <td anchor='east'>Voxel %</td>" +
				"    <td anchor='west'>::_jiotf_voxels::</td>" +
				"    <td>::_jbocb_use_random_voxels::</td>" +
				"  </tr>" +
              "</table>"
			);
			gm_misc.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Optimization", TitledBorder.CENTER, TitledBorder.TOP));


			GMPanel gm_atlas = new GMPanel();
			gm_atlas.add("_jtf_atlas_path", _jtf_atlas_path);
			gm_atlas.add("_jb_file_select", _jb_atlas_select);
			gm_atlas.add("_jb_load", _jb_atlas_load);
			gm_atlas.add("_jl_loaded", _jl_atlas_loaded);
			gm_atlas.add("_jcb_show_atlas2d", _jcb_show_atlas2d);
			gm_atlas.add("_jcb_show_atlas3d", _jcb_show_atlas3d);

			gm_atlas.set_layout
	      (
            "<table width='100%' height='100%' cellpadding='2' border='0'>" +
            	"  <tr>" +
            	"	   <td>::_jtf_atlas_path::</td>" +
            	"    <td>::_jb_file_select::</td>" +
            	"    <td>::_jb_load::</td>" +
            	"    <td>::_jl_loaded::</td>" +
            	"  </tr>" +
              "<tr>" +
              "    <td colspan='4'>" +
              "      <table width='100%' cellpadding='2' border='0'>" +
              "        <tr>" +
              "      	 <td>::_jcb_show_atlas2d::</td>" +
              "          <td>::_jcb_show_atlas3d::</td>" +
              "        </tr>" +
              "      </table>" +
              "    </td>" +
              "  </tr>" +
            "</table>"
         );

			gm_atlas.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Atlas", TitledBorder.CENTER, TitledBorder.TOP));

			// add everything to this GMPanel

			add("gm_atlas", gm_atlas);
			add("gm_misc", gm_misc);

			set_layout
			(
                "<table width='100%' height='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td fill='both'>::gm_atlas::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td fill='both'>::gm_misc::</td>" +
				"  </tr>" +
			  "</table>"
			);
		}

		/** allows or disallows some components **/
		public void atlas_loaded(boolean loaded)
		{
			if (loaded)
				_jl_atlas_loaded.setText("atlas loaded");
			else
				_jl_atlas_loaded.setText("no atlas loaded");

			_jcb_show_atlas2d.setEnabled(loaded);
			_jcb_show_atlas3d.setEnabled(loaded);
		}
	}

	// ==================================================================================================================================

	private final class ManualRegPanel extends GMPanel
	{
		private final JTextField _jtf_factor = new JTextField("1.0");
		private final JButton _jb_scale = new JButton("scale");
		
		private final JRadioButton _jrb_scale_x = new JRadioButton("x");
		private final JRadioButton _jrb_scale_y = new JRadioButton("y");
		private final JRadioButton _jrb_scale_z = new JRadioButton("z");
		private final JCheckBox _jcb_scale_all = new JCheckBox("all");

		private final JTextField _jt_trans_x = new JTextField("0.0");
		private final JTextField _jt_trans_y = new JTextField("0.0");
		private final JTextField _jt_trans_z = new JTextField("0.0");
		private final JButton _jb_translate = new JButton("translate");

		private final JRadioButton _jrb_rot_x = new JRadioButton("x");
		private final JRadioButton _jrb_rot_y = new JRadioButton("y");
		private final JRadioButton _jrb_rot_z = new JRadioButton("z");
		private final JTextField _jtf_angle = new JTextField("0.0");
		private final JButton _jb_rotate = new JButton("rotate");

		private final JTextField _jtf_transform_path = new JTextField(Settings.get_str_option(SegGenAtlas.class, OPT_DEF_AFFINE_TRANSFORM_PATH));

		private final JButton _jb_trans_reset = new JButton("reset");
		private final JButton _jb_trans_load = new JButton("load");
		private final JButton _jb_trans_save = new JButton("save");
		

		/** constructor: basic setup **/
		public ManualRegPanel()
		{
			// The scale and rotation axis buttons are each in a ButtonGroup with z selected at
			// start. So exactly one axis is selected, and the axis branches in the listeners never
			// apply more than one axis.
			_jrb_scale_z.setSelected(true);
			ButtonGroup bg_scale_group = new ButtonGroup();
			bg_scale_group.add(_jrb_scale_x);
			bg_scale_group.add(_jrb_scale_y);
			bg_scale_group.add(_jrb_scale_z);
			
			// When "all" is ticked the axis buttons are greyed out, because the scale listener
			// then ignores them and scales uniformly.
			_jcb_scale_all.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// enable or disable scale directions
					_jrb_scale_x.setEnabled(!_jcb_scale_all.isSelected());
					_jrb_scale_y.setEnabled(!_jcb_scale_all.isSelected());
					_jrb_scale_z.setEnabled(!_jcb_scale_all.isSelected());
				}
			});
			
			
			_jb_scale.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// compute scale factor
					double fac = 1.0;
					try
					{
						fac = Double.parseDouble(_jtf_factor.getText());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					// scale around the volume center
					Point3f center = new Point3f(MasterControl.get_is().get_dim_x() / 2.0F, MasterControl.get_is().get_dim_y() / 2.0F, MasterControl.get_is().get_dim_z() / 2.0F);

					Transform3D translateCenterToOrigin = new Transform3D();
					translateCenterToOrigin.setTranslation(new Vector3f(-center.x, -center.y, -center.z));

					Transform3D translateBack = new Transform3D();
					translateBack.setTranslation(new Vector3f(center));

					Transform3D scaling = new Transform3D();

					// Uniform scaling multiplies all three axes by fac. Otherwise only the
					// selected axis is scaled and the other two keep factor 1.0.
					if (_jcb_scale_all.isSelected())
					{
						scaling.setScale(fac);
					}
					else
					{
						if (_jrb_scale_x.isSelected())
							scaling.setScale(new Vector3d(fac, 1.0, 1.0));
						if (_jrb_scale_y.isSelected())
							scaling.setScale(new Vector3d(1.0, fac, 1.0));
						else
						if (_jrb_scale_z.isSelected())
							scaling.setScale(new Vector3d(1.0, 1.0, fac));
					}

					// Forms T(c) * S * T(-c), so the center stays fixed. With center (50, 40, 20)
					// and a z factor of 2, the point (50, 40, 25) moves to (50, 40, 30), and the
					// center itself does not move.
					scaling.mul(translateCenterToOrigin);
					translateBack.mul(scaling);

					SegGenAtlas.this.setManualTransform(translateBack);
				}
			});

			_jb_translate.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Transform3D translate = new Transform3D();
					
					double x = 0.0;
					double y = 0.0;
					double z = 0.0;
					
					// A parse failure in any of the three fields resets all of them to 0. That
					// yields the identity translation rather than a partial shift.
					try
					{
						x = Double.parseDouble(_jt_trans_x.getText());
						y = Double.parseDouble(_jt_trans_y.getText());
						z = Double.parseDouble(_jt_trans_z.getText());					
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						
						x = 0.0;
						y = 0.0;
						z = 0.0;
					}
					
					// The translation is applied as given, not about the center, because a shift
					// does not depend on a fixed point.
					translate.setTranslation(new Vector3d(x, y, z));
							
					SegGenAtlas.this.setManualTransform(translate);
				}
			});

			_jrb_rot_z.setSelected(true);
			ButtonGroup group = new ButtonGroup();
			group.add(_jrb_rot_x);
			group.add(_jrb_rot_y);
			group.add(_jrb_rot_z);
			_jb_rotate.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					double ang = 0.0; 
					
					// rotate around the volume center
					Point3f center = new Point3f(MasterControl.get_is().get_dim_x() / 2.0F, MasterControl.get_is().get_dim_y() / 2.0F, MasterControl.get_is().get_dim_z() / 2.0F);

					Transform3D translateCenterToOrigin = new Transform3D();
					translateCenterToOrigin.setTranslation(new Vector3f(-center.x, -center.y, -center.z));

					Transform3D translateBack = new Transform3D();
					translateBack.setTranslation(new Vector3f(center));
					
					try
					{
						// The field is in degrees; for example, 90 becomes π/2 ≈ 1.5708 rad. If
						// the text does not parse, ang stays 0 and the rotation is the identity.
						ang = Math.PI / 180.0 * Double.parseDouble(_jtf_angle.getText()); // degrees to radians
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

					Transform3D rotation = new Transform3D();

					// rotZ, rotY and rotX each overwrite the whole matrix. Because the button
					// group allows only one selected axis, exactly one of these calls takes
					// effect.
					if (_jrb_rot_z.isSelected())
						rotation.rotZ(ang);

					if (_jrb_rot_y.isSelected())
						rotation.rotY(ang);
					
					if (_jrb_rot_x.isSelected())
						rotation.rotX(ang);

					// As with scaling, this forms T(c) * R * T(-c), so the rotation turns around
					// the volume center and not around the origin.
					rotation.mul(translateCenterToOrigin);
					translateBack.mul(rotation);
							
					SegGenAtlas.this.setManualTransform(translateBack);
				}
			});

			///////////////////////////////////////

			_jb_trans_load.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Try-with-resources closes both streams however the read ends. Errors are
					// only reported as debug messages and do not change the atlas transformation.
					try (FileInputStream fis = new FileInputStream(_jtf_transform_path.getText());
						ObjectInputStream in = new ObjectInputStream(fis))
					{
						try 
						{
							Object obj = in.readObject();
							
							// Matches the two formats the save button writes. A float[] is read as
							// the 16 entries of a 4 x 4 matrix and wrapped as an affine
							// transformation, and a serialized NonrigidTransformation is used as
							// it is. Any other object is only reported.
							if (obj instanceof float[])
							{
								float[] arr = (float[])obj;
								_atlas.set_trans(new AffineTransformation(new Transform3D(arr)));
							}
							else
							if (obj instanceof NonrigidTransformation)
							{
								_atlas.set_trans((NonrigidTransformation) obj);
							}
							else
							{
								YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "UNKNOWN TYPE OF LOADED TRANSFORMATION");
							}
						} 
						catch (ClassNotFoundException ex) 
						{
							YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "COULD NOT LOAD TRANSFORM");
						}
						
					} 
					catch (FileNotFoundException ex) 
					{
						YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "FILE DOES NOT EXIST: " + ex);
					} 
					catch (IOException ex)
					{
						YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "STH IS WRONG WITH THAT: " + ex);
					}
				}
			});
			
			_jb_trans_save.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Opening the output stream creates or overwrites the file at the path in the
					// text field before anything is written.
					try (FileOutputStream fos = new FileOutputStream(_jtf_transform_path.getText());
						ObjectOutputStream out = new ObjectOutputStream(fos))
					{
						Transformation trans = Atlas.get_instance().get_trans();

						// Affine transformations are written as a plain float[16] of the matrix,
						// not as the Transformation object. All other transformation types are
						// serialized whole, which gives the two formats the load button accepts.
						if (trans instanceof AffineTransformation)
						{
							float[] arr = new float[16];
							((AffineTransformation) trans).getTrans().get(arr);
							out.writeObject(arr);
						}
						else
						{
							out.writeObject(Atlas.get_instance().get_trans());
						}
						
					} 
					catch (FileNotFoundException ex) 
					{
						YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "FILE DOES NOT EXIST: " + ex);
					} 
					catch (IOException ex)
					{
						YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "STH IS WRONG WITH THAT: " + ex);
					}
				}
			});

			_jb_trans_reset.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Restores the atlas transformation to whatever reset_trans defines as its
					// start state; the manual text fields keep their values.
					_atlas.reset_trans();
				}
			});


			/////////////////////////////////////////

			GMPanel gm_scale = new GMPanel();
			gm_scale.add("jtf_factor", _jtf_factor);
			gm_scale.add("jb_scale", _jb_scale);
			gm_scale.add("_jrb_scale_x", _jrb_scale_x);
			gm_scale.add("_jrb_scale_y", _jrb_scale_y);
			gm_scale.add("_jrb_scale_z", _jrb_scale_z);
			gm_scale.add("_jcb_scale_all", _jcb_scale_all);

			gm_scale.set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td anchor='east'>factor</td>" +
				"	   <td anchor='west'>::jtf_factor::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='2'>" +
				"	     <table width='100%' cellpadding='2' border='0'>" +
				"	       <tr>" +
				"	         <td>axis</td>" +
				"	         <td>::_jrb_scale_x::</td>" +
				"	     	 <td>::_jrb_scale_y::</td>" +
				"	     	 <td>::_jrb_scale_z::</td>" +
				"	  	     <td>::_jcb_scale_all::</td>" +
				"	       </tr>" +
				"	     </table>" +
				"    </td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='2'>::jb_scale::</td>" +
				"  </tr>" +
			  "</table>"
			);
			gm_scale.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Scale", TitledBorder.CENTER, TitledBorder.TOP));

			/////////////////////////////////////////
	
			GMPanel gm_translate = new GMPanel();	
			gm_translate.add("jt_trans_x", _jt_trans_x);
			gm_translate.add("jt_trans_y", _jt_trans_y);
			gm_translate.add("jt_trans_z", _jt_trans_z);
			gm_translate.add("jb_translate", _jb_translate);

			gm_translate.set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td anchor='east'>x</td>" +
				"	   <td anchor='west'>::jt_trans_x::</td>" +
				"	   <td anchor='east'>y</td>" +
				"	   <td anchor='west'>::jt_trans_y::</td>" +
				"	   <td anchor='east'>z</td>" +
				"	   <td anchor='west'>::jt_trans_z::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='6'>::jb_translate::</td>" +
				"  </tr>" +
			  "</table>"
			);
			gm_translate.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Translate", TitledBorder.CENTER, TitledBorder.TOP));

			/////////////////////////////////////////

			GMPanel gm_rot = new GMPanel();
			gm_rot.add("_jrb_rot_x", _jrb_rot_x);
			gm_rot.add("_jrb_rot_y", _jrb_rot_y);
			gm_rot.add("_jrb_rot_z", _jrb_rot_z);
			gm_rot.add("_jtf_angle", _jtf_angle);
			gm_rot.add("_jb_rotate", _jb_rotate);

			gm_rot.set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td width='49%' anchor='east'>angle</td>" +
				"	   <td width='1%' anchor='west'>::_jtf_angle::</td>" +
				"	   <td width='50%' anchor='west'>\u00b0</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='3'>" +
				"	     <table width='100%' cellpadding='2' border='0'>" +
				"	       <tr>" +
				"	         <td>axis</td>" +
				"	         <td>::_jrb_rot_x::</td>" +
				"	     	 <td>::_jrb_rot_y::</td>" +
				"	     	 <td>::_jrb_rot_z::</td>" +
				"	       </tr>" +
				"	     </table>" +
				"    </td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='3'>::_jb_rotate::</td>" +
				"  </tr>" +
			  "</table>"
			);
			gm_rot.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rotate", TitledBorder.CENTER, TitledBorder.TOP));

			/////////////////////////////////////////

			GMPanel gm_transform_load = new GMPanel();
			gm_transform_load.add("_jtf_transform_path", _jtf_transform_path);
			gm_transform_load.add("_jb_trans_load_button", _jb_trans_load);
			gm_transform_load.add("_jb_trans_save_button", _jb_trans_save);
			gm_transform_load.add("_jb_trans_reset", _jb_trans_reset);

			gm_transform_load.set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td width='97%' fill='horizontal'>::_jtf_transform_path::</td>" +
				"    <td width='1%' >::_jb_trans_load_button::</td>" +
				"    <td width='1%' >::_jb_trans_save_button::</td>" +
				"    <td width='1%' >::_jb_trans_reset::</td>" +
				"  </tr>" +
			  "</table>"
			);


			gm_transform_load.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transformation", TitledBorder.CENTER, TitledBorder.TOP));

			/////////////////////////////////////////

			// add everything to this GMPanel

			add("gm_scale", gm_scale);
			add("gm_translate", gm_translate);
			add("gm_rotate", gm_rot);
			add("gm_transform_load", gm_transform_load);

			set_layout
			(
				"<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td fill='both'>::gm_scale::</td>" +
				"    <td fill='both'>::gm_translate::</td>" +
				"    <td fill='both'>::gm_rotate::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='3' fill='both'>::gm_transform_load::</td>" +
				"  </tr>" +
			  "</table>"
			);
		}

		/** allows or disallows some components **/
		public void atlas_loaded(boolean loaded)
		{
			_jb_scale.setEnabled(loaded);
			_jb_translate.setEnabled(loaded);
			_jb_rotate.setEnabled(loaded);
			_jb_trans_reset.setEnabled(loaded);
			_jb_trans_load.setEnabled(loaded);
			_jb_trans_save.setEnabled(loaded);
			_jtf_transform_path.setEnabled(loaded);
		}
	}

	/**
	 * Starts an affine registration with the range options shown here. The min/max fields and the
	 * scale mode checkboxes write to Settings through their option bindings, so the panel itself
	 * keeps no values.
	 */
	private final class AffinePanel extends GMPanel
	{
		private final JButton _jb_affine_reg = new JButton("Affine Registration");

		private final JDoubleOptionTextfield _jdotf_min_angle = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MIN, 4);
		private final JDoubleOptionTextfield _jdotf_max_angle = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MAX, 4);
		private final JDoubleOptionTextfield _jdotf_min_scale = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MIN, 4);
		private final JDoubleOptionTextfield _jdotf_max_scale = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MAX, 4);
		private final JDoubleOptionTextfield _jdotf_min_trans = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MIN, 4);
		private final JDoubleOptionTextfield _jdotf_max_trans = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MAX, 4);

		private final JBoolOptionCheckbox _jbocb_scale_individual = new JBoolOptionCheckbox(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_AXIS);
		private final JBoolOptionCheckbox _jbocb_scale_uniform = new JBoolOptionCheckbox(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_UNIFORM);

		public AffinePanel()
		{
			// Disables the registration button until update reports a loaded atlas.
			atlas_loaded(false);

			_jb_affine_reg.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// continue from the current affine transformation, if there is one
					if (_atlas.get_trans() != null && _atlas.get_trans() instanceof AffineTransformation)
					{
						AffineTransformation transform = (AffineTransformation) _atlas.get_trans();
						// start() runs the optimization apart from this handler, and its result
						// reaches the atlas through the optimization itself, not through this
						// panel.
						new BestNeighbourOptimization(_atlas, null, true, transform).start();
					}
					else
					{
						new BestNeighbourOptimization(_atlas, null, true).start();
					}
				}
			});
			
			_jbocb_scale_individual.setText("individual");
			_jbocb_scale_uniform.setText("uniform");


			GMPanel gm_scale = new GMPanel();
			gm_scale.add("_jdotf_min_scale", _jdotf_min_scale);
			gm_scale.add("_jdotf_max_scale", _jdotf_max_scale);
			gm_scale.add("_jbocb_scale_individual", _jbocb_scale_individual);
			gm_scale.add("_jbocb_scale_uniform", _jbocb_scale_uniform);

			gm_scale.set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td anchor='east'>min</td>" +
				"    <td anchor='west'>::_jdotf_min_scale::</td>" +
				"	   <td anchor='east'>::_jbocb_scale_individual::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td anchor='east'>max</td>" +
				"    <td anchor='west'>::_jdotf_max_scale::</td>" +
				"    <td anchor='east'>::_jbocb_scale_uniform::</td>" +
				"  </tr>" +
				"<tr>" +
				"  </tr>" +
			  "</table>"
			);
			gm_scale.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Scale", TitledBorder.CENTER, TitledBorder.TOP));

			/////////////////////////////////////////

			GMPanel gm_trans = new GMPanel();
			gm_trans.add("_jdotf_min_trans", _jdotf_min_trans);
			gm_trans.add("_jdotf_max_trans", _jdotf_max_trans);

			gm_trans.set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td anchor='east'>min</td>" +
				"    <td anchor='west'>::_jdotf_min_trans::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td anchor='east'>max</td>" +
				"    <td anchor='west'>::_jdotf_max_trans::</td>" +
				"  </tr>" +
			  "</table>"
			);
			gm_trans.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Translate", TitledBorder.CENTER, TitledBorder.TOP));

			/////////////////////////////////////////

			GMPanel gm_rot = new GMPanel();
			gm_rot.add("_jdotf_min_angle", _jdotf_min_angle);
			gm_rot.add("_jdotf_max_angle", _jdotf_max_angle);

			gm_rot.set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td anchor='east'>min</td>" +
				"    <td anchor='west'>::_jdotf_min_angle::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td anchor='east'>max</td>" +
				"    <td anchor='west'>::_jdotf_max_angle::</td>" +
				"  </tr>" +
			  "</table>"
			);
			gm_rot.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rotate", TitledBorder.CENTER, TitledBorder.TOP));

			/////////////////////////////////////////

			// add everything to this GMPanel

			add("gm_scale", gm_scale);
			add("gm_trans", gm_trans);
			add("gm_rot", gm_rot);

			add("_jb_affine_reg", _jb_affine_reg);

			set_layout
			(
            "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td>::gm_scale::</td>" +
				"	   <td>::gm_trans::</td>" +
				"	   <td>::gm_rot::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='3'>::_jb_affine_reg::</td>" +
				"  </tr>" +
			  "</table>"
			);
		}
		
		/** allows or disallows some components **/
		public void atlas_loaded(boolean loaded)
		{
			_jb_affine_reg.setEnabled(loaded); 
		}
	}

	/**
	 * Controls the non-rigid registration: the grid size, the iteration count, the sampled voxel
	 * percentage and the two step parameters. All of them are option-bound.
	 */
	private final class ElasticPanel extends GMPanel
	{
		private final JIntegerOptionTextfield _jiotf_grid_x = new JIntegerOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_GRID_DIM_X, 4);
		private final JIntegerOptionTextfield _jiotf_grid_y = new JIntegerOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_GRID_DIM_Y, 4);
		private final JIntegerOptionTextfield _jiotf_grid_z = new JIntegerOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_GRID_DIM_Z, 4);
		
		private final JIntegerOptionTextfield _jiotf_iterations = new JIntegerOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_ITERATION_COUNT, 4);
		/**
		 * Bound to the same OPT_SIM_VOXELS option as the field in AtlasPanel, so editing one
		 * changes the setting read by both.
		 */
		private final JIntegerOptionTextfield _jiotf_sim_voxels = new JIntegerOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_SIM_VOXELS, 4);
		private final JDoubleOptionTextfield _jdotf_mu = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_MUE, 4);
		private final JDoubleOptionTextfield _jdotf_delta = new JDoubleOptionTextfield(SegGenAtlas.class, SegGenAtlas.OPT_DELTA, 4);

		private final JButton _jb_elastic_reg = new JButton("Elastic Registration");
		private final JButton _jb_inc_res = new JButton("Increase Resolution");

		public ElasticPanel()
		{
			atlas_loaded(false);

			_jb_elastic_reg.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The current atlas transformation, of whatever type or null, is passed as the
					// starting point of the non-rigid optimization.
					new NonRigidOptimization(_atlas, _atlas.get_trans(), true).start();
				}
			});

			_jb_inc_res.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{	
					// Only a non-rigid transformation can be refined. With an affine
					// transformation or none, the click does nothing.
					if (_atlas.get_trans() instanceof NonrigidTransformation)
					{
						NonrigidTransformation trans = (NonrigidTransformation) _atlas.get_trans();
						// inc_resolution changes the object in place. Passing it back through
						// set_trans hands the refined grid to the atlas as its current
						// transformation.
						trans.inc_resolution();
						_atlas.set_trans(trans);
					}
				}
			});

			
			add("_jiotf_grid_x", _jiotf_grid_x);
			add("_jiotf_grid_y", _jiotf_grid_y);
			add("_jiotf_grid_z", _jiotf_grid_z);

			add("_jiotf_iterations", _jiotf_iterations);
			add("_jiotf_sim_voxels", _jiotf_sim_voxels);

			add("_jdotf_mu", _jdotf_mu);
			add("_jdotf_delta", _jdotf_delta);
			
			add("_jb_nonrigid_reg", _jb_elastic_reg);
			add("_jb_inc_res", _jb_inc_res);

			
			set_layout
			(
              "<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"	   <td anchor='east'>Grid Dim X</td>" +
				"	   <td anchor='west'>::_jiotf_grid_x::</td>" +
				"	   <td anchor='east'>Iterations</td>" +
				"	   <td anchor='west'>::_jiotf_iterations::</td>" +
				"	   <td anchor='east'>mu</td>" +
				"	   <td anchor='west'>::_jdotf_mu::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td anchor='east'>Grid Dim Y</td>" +
				"	   <td anchor='west'>::_jiotf_grid_y::</td>" +
				"	   <td anchor='east'>Voxel %</td>" +
				"	   <td anchor='west'>::_jiotf_sim_voxels::</td>" +
				"	   <td anchor='east'>delta</td>" +
				"	   <td anchor='west'>::_jdotf_delta::</td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td anchor='east'>Grid Dim Z</td>" +
				"	   <td anchor='west'>::_jiotf_grid_z::</td>" +
				"	   <td anchor='east'> </td>" +
				"	   <td anchor='west'> </td>" +
				"	   <td anchor='east'> </td>" +
				"	   <td anchor='west'> </td>" +
				"  </tr>" +
				"<tr>" +
				"	   <td colspan='3'>::_jb_inc_res::</td>" +
				"	   <td colspan='3'>::_jb_nonrigid_reg::</td>" +
				"  </tr>" +
			  "</table>"
			);
		}

		/** allows or disallows some components **/
		public void atlas_loaded(boolean loaded)
		{
			_jb_elastic_reg.setEnabled(loaded);
			_jb_inc_res.setEnabled(loaded);
		}
	}

	// ----------------------------------------------------------------------

	private final class SegmentPanel extends GMPanel
	{
		private final JList<File> _segs_list = new JList<>();
		private final JButton _jb_seg_load = new JButton("Load Segments");
		private final JButton _jb_seg_transform = new JButton("Transform Segments");

		public SegmentPanel() 
		{
			atlas_loaded(false);

			_segs_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			_segs_list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// With HORIZONTAL_WRAP and a visible row count of -1, the list fills each row to the
			// available width before wrapping. The 200 x 80 scroll pane then limits how much is
			// shown at once.
			_segs_list.setVisibleRowCount(-1);

			JScrollPane _jsp_list_scroller = new JScrollPane(_segs_list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			_jsp_list_scroller.setPreferredSize(new Dimension(200, 80));

			_jb_seg_load.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "Loading Segments ...");

					FilenameFilter filter = new FilenameFilter() 
					{
						@Override
						public boolean accept(File dir, String name) 
						{
							// The match is case-sensitive, so only names ending exactly in ".seg"
							// are listed.
							return name.endsWith(".seg");
						}
					};
					
					// list the segment files in the directory that holds the atlas
					String path = _atlas.get_dir();
					// Keeps everything up to and including the last separator of the atlas path,
					// that is, its parent directory. For example, "/data/atlas/head" becomes
					// "/data/atlas/".
					path = path.substring(0, path.lastIndexOf(File.separator) + 1);
					
					File f = new File(path);
					File[] list = f.listFiles(filter);

					// Replaces the previous contents of the list, so pressing the button again
					// re-scans the directory.
					_segs_list.setListData(list);
				}
			});

			_jb_seg_transform.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "not implemented yet");
				}
			});

			add("_jsp_list_scroller", _jsp_list_scroller);
			add("_jb_seg_load", _jb_seg_load);
			add("_jb_seg_transform", _jb_seg_transform);

			set_layout
			(
			 "<table width='100%' cellpadding='2' border='0'>" +
			 "  <tr>" +
			 "	   <td rowspan='2'>::_jsp_list_scroller::</td>" +
			 "	   <td>::_jb_seg_load::</td>" +
			 "  </tr>" +
			 "<tr>" +
			 "	   <td>::_jb_seg_transform::</td>" +
			 "  </tr>" +
			 "</table>"
			);
		}
		
		/** allows or disallows some components **/
		public void atlas_loaded(boolean loaded)
		{
			_jb_seg_load.setEnabled(loaded);
		}
	}

	
	/** combines a manual transformation with the current affine transformation **/
	private void setManualTransform(Transform3D scaling)
	{
		Transformation t = _atlas.get_trans();

		if (t instanceof AffineTransformation)
		{
			Transform3D trans = ((AffineTransformation) t).getTrans();
			// mul modifies the passed-in Transform3D in place. The combined matrix becomes the new
			// affine transformation, and the matrix taken from the old one is left as it was.
			scaling.mul(trans);
			_atlas.set_trans(new AffineTransformation(scaling));
		}
		else
		{
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "SORRY, CANNOT MANIPULATE NONRIGID REGISTRATIONS YET!");
		}
	}
	
	// ==================================================================================================================================

	@Override
	public void update(YObservable o, Message m)
	{
		super.update(o, m);

		if (m._type == Atlas.M_ATLAS_LOADED)
		{
			// The voxel color tables are initialized before any control is enabled, so a
			// registration cannot be started before the tables exist.
			HistogramPartComputer.init_voxel_color_tables();
			_gm_atlas.atlas_loaded(true);
			_gm_manual_reg.atlas_loaded(true);
			_gm_affine_reg.atlas_loaded(true);
			_gm_elastic_reg.atlas_loaded(true);
			_gm_segments.atlas_loaded(true);
		}
	}
	
	// ==================================================================================================================================

	@Override
	public String get_name()
	{
		// Prefixes the component's own name, so several instances can be told apart by the names
		// they set.
		return "SegGenAtlas " + getName();
	}
	
	// ==================================================================================================================================

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) 
	{

	}

	
	// ==================================================================================================================================

	@Override
	public void create_gui()
	{
		// register as an observer to catch atlas messages
		_atlas.addObserver(this, "SegGenAtlas()");

		// create gui components
		_gm_atlas = new AtlasPanel();
		_gm_manual_reg = new ManualRegPanel();
		_gm_affine_reg = new AffinePanel();
		_gm_elastic_reg = new ElasticPanel();
		_gm_segments = new SegmentPanel();
		// The atlas panel sits above the tabs and is always visible, while the four registration
		// and segment panels share the tabbed area below.
		JTabbedPane tabs = new JTabbedPane(JTabbedPane. TOP);
		tabs.add("manual reg", _gm_manual_reg);
		tabs.add("affine reg", _gm_affine_reg);
		tabs.add("elastic reg", _gm_elastic_reg);
		tabs.add("segments", _gm_segments);

		MasterControl.get_v3d();

		// add gui components to a new GMPanel
		add("hist2D", _jp_joint_hist);
		add("gm_atlas", _gm_atlas);
		
		add("tabs", tabs);

		// set layout via an html string
		set_layout
		(
            "<table width='100%' cellpadding='2' border='0'>" +
            "  <tr>" +
            "    <td width='1%'>::hist2D::</td>" +
            "    <td width='99%' fill='both'>::gm_atlas::</td>" +
            "  </tr>" +
            "<tr>" +
            "    <td colspan='2' fill='both'>::tabs::</td>" +
            "  </tr>" +
            "</table>"
              
         );
	}

	@Override
	public boolean gui_created()
	{
		// True once create_gui has assigned the atlas panel, and false before that.
		if (_gm_atlas != null)
			return true;

		return false;
	}


}
