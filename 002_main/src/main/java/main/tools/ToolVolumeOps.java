/*
 * Builds a tabbed tool box of volume operations (resizing, Gaussian filtering, nonlinear diffusion
 * denoising and mirroring). Its buttons read their parameters from sliders or text fields and call
 * the ImageStack from MasterControl or static VolumeOperations methods. The GUI is built lazily:
 * create_gui constructs the four panels, adds them and the VOLUME_OP plugin tabs to the tabbed
 * pane, registers this object as an observer of the image stack, and only then sets the created
 * flag. From then on, update disables every tab while a segmentation, resize or 3D filter runs and
 * enables them again when it ends.
 */
package main.tools;

import gui.JTFSliderInt;
import gui.LazyInitComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;

import misc.StopWatch;
import misc.helper.VolumeOperations;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import settings.Settings;

import yplugins.YModuleType;

/**
 * Tool box whose panels exist only after create_gui runs, so any use of the tab fields depends on
 * that call having happened first.
 */
public class ToolVolumeOps extends ToolBox implements YObserverWantsAWTThread, LazyInitComponent
{
	/**
	 * Built in create_gui and switched on or off as a group by update.
	 */
	private ResizePanel _resize_tab;
	private GaussPanel _gauss_tab;
	private NLDPanel _nld_tab;
	private GeneralPanel _general_tab;
	/**
	 * Becomes true only as the last step of create_gui, after the panels exist and the observer is
	 * registered.
	 */
	private boolean _gui_created = false;

	/**
	 * Holds one resize percentage per axis, from 0 to 100, and passes it to the image stack as a
	 * fraction when Resize is pressed.
	 */
	private class ResizePanel extends GMPanel
	{
		private final JTFSliderInt _jtf_slider_x;
		private final JTFSliderInt _jtf_slider_y;
		private final JTFSliderInt _jtf_slider_z;
		private int _xp, _yp = 50, _zp = 50;
		public ResizePanel()
		{
			// All three percentages start at 50 to match the sliders' initial value. Pressing
			// Resize without moving any slider therefore passes 0.5 for every axis.
			_xp = _yp = 50;
			_jtf_slider_x = new JTFSliderInt(0, 100, 50);
			_jtf_slider_x.addPropertyChangeListener(new PropertyChangeListener()
			{	public void propertyChange(PropertyChangeEvent e)
				{	String property = e.getPropertyName();
					// The field is updated only for JTF_CHANGE events, and other property changes
					// on the slider are ignored. The cast to Integer relies on that event carrying
					// an Integer value.
					if (JTFSliderInt.JTF_CHANGE.equals(property)) {_xp = (Integer) e.getNewValue();}
				}
			});
			_jtf_slider_y = new JTFSliderInt(0, 100, 50);
			_jtf_slider_y.addPropertyChangeListener(new PropertyChangeListener()
			{	public void propertyChange(PropertyChangeEvent e)
				{	String property = e.getPropertyName();
					if (JTFSliderInt.JTF_CHANGE.equals(property)) {_yp = (Integer) e.getNewValue();}
				}
			});
			_jtf_slider_z = new JTFSliderInt(0, 100, 50);
			_jtf_slider_z.addPropertyChangeListener(new PropertyChangeListener()
			{	public void propertyChange(PropertyChangeEvent e)
				{	String property = e.getPropertyName();
					if (JTFSliderInt.JTF_CHANGE.equals(property)) {_zp = (Integer) e.getNewValue();}
				}
			});
			JButton but_resize = new JButton("Resize");
			// The division uses 100. so the result is a double; a value of 25 becomes 0.25 rather
			// than the integer 0.
			but_resize.addActionListener(new ActionListener()
			{	public void actionPerformed(ActionEvent e)
				{	MasterControl.get_is().resize(_xp/100., _yp/100., _zp/100.);
				}
			});
			this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
			this.add("_jtf_slider_x", _jtf_slider_x);
			this.add("_jtf_slider_y", _jtf_slider_y);
			this.add("_jtf_slider_z", _jtf_slider_z);
			this.add("but_resize", 		but_resize);


			// The table markup places each component by the key it was added under; each ::name::
			// cell has to match one of the add keys above.
			String gmb =  "<table width='100%' cellpadding='2' border='0'>"
				 +"  <tr>"
				 +"    <td colspan='2'>Resize</td>"
				 +"  </tr>"
				 +"<tr>"
				 +"    <td width='1%'>%x: </td>"
				 +"    <td width='99%' fill='horizontal'>::_jtf_slider_x::</td>"
				 +"  </tr>"
				 +"<tr>"
				 +"    <td width='1%'>%y: </td>"
				 +"    <td width='99%' fill='horizontal'>::_jtf_slider_y::</td>"
				 +"  </tr>"
				 +"<tr>"
				 +"    <td width='1%'>%z: </td>"
				 +"    <td width='99%' fill='horizontal'>::_jtf_slider_z::</td>"
				 +"  </tr>"
				 +"<tr>"
				 +"    <td colspan='2'>::but_resize::</td>"
				 +"  </tr>"
				 +"</table>";
			this.set_layout(gmb);
		}
	}

	private class GaussPanel extends GMPanel
	{
		/**
		 * Sigma and n start at "1" and "3" and are parsed only when a button is pressed, not as
		 * they are typed.
		 */
		private final JTextField _text_sigma;
		private final JTextField _text_n;
		public GaussPanel()
		{
			JButton 	but_gauss2D 	= new JButton("Gauss 2D");
			JButton 	but_gauss3D 	= new JButton("Gauss 3D");
			_text_sigma = new JTextField("1", 3);
			_text_n 		= new JTextField("3", 3);
			but_gauss2D.addActionListener(new ActionListener()
			{	public void actionPerformed(ActionEvent e)
				{
					// check if user pressed SHIFT
					if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0)
						{VolumeOperations.compute_clown();}
				}
			});
			but_gauss3D.addActionListener(new ActionListener()
			{	public void actionPerformed(ActionEvent e)
				{
					// n is parsed as an int and sigma as a double. Text that does not parse throws
					// NumberFormatException before compute_gaussian3D is called, so nothing is
					// filtered.
					VolumeOperations.compute_gaussian3D(Integer.parseInt(	_text_n.getText()),
																							Double.parseDouble(_text_sigma.getText()));
				}
			});
			this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

			this.add("_text_sigma",	_text_sigma);
			this.add("_text_n",			_text_n);
			this.add("but_gauss2D", but_gauss2D);
			this.add("but_gauss3D", but_gauss3D);

			String gmb = "<table cellpadding='2' border='0'>"
									 + "  <colgroup>"
									 + "    <col width='1%' />"
									 + "    <col width='49%' />"
									 + "    <col width='1%' />"
									 + "    <col width='49%' />"
									 + "  </colgroup>"
									 + "  <tr>"
									 + "    <td colspan='4'>Gaussian Filtering</td>"
									 + "  </tr>"
									 + "<tr>"
									 + "    <td>Sigma:</td>"
									 + "    <td>::_text_sigma::</td>"
									 + "    <td>n:</td>"
									 + "    <td>::_text_n::</td>"
									 + "  </tr>"
				 					 + "<tr>"
				 					 + "    <td colspan='4'>::but_gauss2D::</td>"
				 					 + "  </tr>"
				 					 + "<tr>"
				 					 + "    <td colspan='4'>::but_gauss3D::</td>"
				 					 + "  </tr>"
				 					 + "</table>";
			this.set_layout(gmb);
		}
	}

	private class NLDPanel extends GMPanel
	{
		/**
		 * All five values are kept as text and parsed only in the Start handler.
		 */
		private final JTextField _text_dt, _text_n, _text_es, _text_eds, _text_ced;
		public NLDPanel()
		{
			JButton 	but_start = new JButton("Start");
			_text_n 	= new JTextField("1", 3);
			_text_dt 	= new JTextField(".25", 3);
			_text_es 	= new JTextField(".0001", 3);
			_text_eds = new JTextField(".99", 3);
			_text_ced = new JTextField("0", 3);
			_text_n.setToolTipText("Number of iterations of the filter");
			_text_dt.setToolTipText("<html>time step (amount of change per iteration) <p>reduce if algorithm is unstable");
			_text_es.setToolTipText("sensitivity coeffictient of the edge detector");
			_text_eds.setToolTipText("strength of filter suppression at a detected edge");
			_text_ced.setToolTipText("<html>diffusivity along the gradient <p> (relative to diffusivity perpendicular to the gradient)");
			// The arguments are passed in the order iterations, time step, edge sensitivity, edge
			// preservation and edge blurring. With the defaults this gives (1, 0.25, 0.0001, 0.99,
			// 0). If any field fails to parse, the exception stops the call before any diffusion
			// runs.
			but_start.addActionListener(
				new ActionListener()
				{	public void actionPerformed(ActionEvent e)
					{VolumeOperations.compute_nonlinear_diffusion(	Integer.parseInt(	_text_n.getText()),
																									Double.parseDouble(	_text_dt.getText()),
																									Double.parseDouble(	_text_es.getText()),
																									Double.parseDouble(	_text_eds.getText()),
																									Double.parseDouble(	_text_ced.getText()));
					}
				}
			);
			this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

			// The add order here differs from the row order below. This does not matter because
			// the layout string positions each field by its key.
			this.add("_text_dt",	_text_dt);
			this.add("_text_n",		_text_n);
			this.add("_text_ced",	_text_ced);
			this.add("_text_es",	_text_es);
			this.add("_text_eds",	_text_eds);
			this.add("but_start", 	but_start);
			String gmb = "<table cellpadding='2' border='0'>"
									 + "  <colgroup>"
									 + "    <col width='1%' />"
									 + "    <col width='49%' />"
									 + "    <col width='1%' />"
									 + "    <col width='49%' />"
									 + "  </colgroup>"
									 + "  <tr>"
									 + "    <td colspan='2'>Nonlinear anisotropic diffusion filtering</td>"
									 + "  </tr>"
									 + "<tr><td colspan='2'></td></tr>"
									 + "<tr><td colspan='2'>     Smoothen the data by means of anisotropic diffusion perpendicular to the gradient.</td></tr>"
    							 + "<tr><td colspan='2'>     Diffusion can be suppressed at edges to retain sharpness.</td>"
    							 + "  </tr>"
				 					 + "<tr>"
				 					 + "    <td>stepsize:</td>"
				 					 + "    <td>::_text_dt::</td>"
				 					 + "  </tr>"
				 					 + "<tr>"
				 					 + "    <td>iterations:</td>"
				 					 + "    <td>::_text_n::</td>"
				 					 + "  </tr>"
									 + "<tr>"
									 + "    <td>edge sensitivity:</td>"
									 + "    <td>::_text_es::</td>"
									 + "  </tr>"
									 + "<tr>"
									 + "    <td>edge preservation:</td>"
									 + "    <td>::_text_eds::</td>"
									 + "  </tr>"
									 + "<tr>"
									 + "    <td>edge blurring:</td>"
									 + "    <td>::_text_ced::</td>"
									 + "  </tr>"
				 					 + "<tr>"
				 					 + "    <td colspan='2'>::but_start::</td>"
				 					 + "  </tr>"
				 					 + "</table>";
			this.set_layout(gmb);
		}
	}

	/**
	 * Groups the three mirror buttons inside a titled, etched sub-panel, which is itself placed as
	 * the only cell of this panel.
	 */
	private class GeneralPanel extends GMPanel
	{
		public GeneralPanel()
		{
			JButton jb_mirror_x = new JButton("mirror x");
			jb_mirror_x.addActionListener(new ActionListener()
			{	public void actionPerformed(ActionEvent e)
				{	StopWatch sw = new StopWatch(true);
					VolumeOperations.mirror(0);
					// The stopwatch starts before the mirror so that the reported time covers only
					// the operation. The time is reported only when the measure-times option is
					// set for YaDiV.
					if(Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES)) YaDiV.report(YaDiV.ReportType.REPORT_TIME, "volume mirror_x = " +sw);
				}
			});
			JButton jb_mirror_y = new JButton("mirror y");
			jb_mirror_y.addActionListener(new ActionListener()
			{	public void actionPerformed(ActionEvent e)
				{	StopWatch sw = new StopWatch(true);
					// Axis index 1 corresponds to y, following the 0, 1, 2 order used for x, y and
					// z by the three buttons.
					VolumeOperations.mirror(1);
					if(Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES)) YaDiV.report(YaDiV.ReportType.REPORT_TIME, "volume mirror_y = " +sw);
				}
			});
			JButton jb_mirror_z = new JButton("mirror z");
			jb_mirror_z.addActionListener(new ActionListener()
			{	public void actionPerformed(ActionEvent e)
				{	StopWatch sw = new StopWatch(true);
					VolumeOperations.mirror(2);
					if(Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES)) YaDiV.report(YaDiV.ReportType.REPORT_TIME, "volume mirror_z = " +sw);
				}
			});
			GMPanel gmp_mirror = new GMPanel();
			gmp_mirror.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Mirror", TitledBorder.CENTER, TitledBorder.TOP));
			gmp_mirror.add("jb_mirror_x",	jb_mirror_x);
			gmp_mirror.add("jb_mirror_y",	jb_mirror_y);
			gmp_mirror.add("jb_mirror_z",	jb_mirror_z);
			gmp_mirror.set_layout("<table cellpadding='2' border='0'> "
								+ " <tr> "
								+ "   <td>::jb_mirror_x::</td> "
								+ "   <td>::jb_mirror_y::</td> "
								+ "   <td>::jb_mirror_z::</td> "
								+ " </tr>"
								+ "</table>");
			this.add("gmp_mirror",gmp_mirror);
			this.set_layout("<table cellpadding='2' border='0'> "
					+ " <tr> "
					+ "   <td>::gmp_mirror::</td> "
					+ " </tr>"
					+ "</table>");
		}

	}

	@Override
	public void update(YObservable o, Message m)
	{
		// Any of the three start messages disables all four tabs so that no new operation can
		// begin while one runs. The tab fields are non-null here because create_gui builds them
		// before registering this observer.
		if (m._type == ImageStack.M_SEG_START ||m._type == ImageStack.M_RESIZE_START || m._type == ImageStack.M_FILTER3D_START)
		{
			_resize_tab.setEnabled(false);	_gauss_tab.setEnabled(false);
			_nld_tab.setEnabled(false); 	_general_tab.setEnabled(false);
		}
		else if (m._type == ImageStack.M_SEG_END || m._type == ImageStack.M_RESIZE_END || m._type == ImageStack.M_FILTER3D_END)
		{
			// Any of the matching end messages re-enables all four tabs. Message types other than
			// these six leave the tabs unchanged.
			_resize_tab.setEnabled(true);
			_gauss_tab.setEnabled(true);
			_nld_tab.setEnabled(true);
			_general_tab.setEnabled(true);
		}
	}

	public void create_gui()
	{
		// The panels are created before anything is added to _jtp, and all of this happens before
		// the observer is registered, so update never sees null tabs.
		_resize_tab 	= new ResizePanel();
		_gauss_tab 	= new GaussPanel();


		_nld_tab 			=	new NLDPanel();
		_general_tab 	=	new GeneralPanel();

		// The tabs appear in this order, ahead of any plugin tabs added after them.
		_jtp.addTab("Resize",	 				null, 			_resize_tab,		"Resize VoxelCube + Semgentations");
		_jtp.addTab("Gauss", 				null, 			_gauss_tab, 		"Filter Operations");
		_jtp.addTab("Denoise",				null, 			_nld_tab, 			"Nonlinear Diffusion denoising filter");
		_jtp.addTab("General",				null, 			_general_tab,		"General Methods (mirror, ...)");

		// add plugin-specific tabs
		add_plugin_tabs(YModuleType.VOLUME_OP);

		// The tabbed pane is placed in the centre of a BorderLayout so that it fills the whole
		// tool box.
		this.setLayout(new BorderLayout());
		this.add(_jtp,	BorderLayout.CENTER);

		// register for events
		MasterControl.get_is().addObserver(this, "ToolDataOps");
		// Setting the flag last means gui_created reports true only once the panels, tabs and
		// observer registration are all in place.
		_gui_created = true;
	}

	/**
	 * Tells the caller whether create_gui has finished, which lets the GUI be built on first use
	 * rather than at construction.
	 */
	public boolean gui_created() { return _gui_created; }
}
