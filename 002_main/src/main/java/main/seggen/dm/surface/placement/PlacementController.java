/*
 * Lets the user place a stored triangle-surface model inside the current image volume by moving,
 * rotating and resizing a voxelized preview of it. start takes the selected SurfaceAndMetadata,
 * voxelizes its surface into a fresh Segment, and installs a 2D interaction listener plus 2D and
 * 3D preview renderers. Every move is gathered into the grid-space matrix _trans as a step applied
 * after the earlier ones. stop folds _trans into the stored transform, applies it to the surface
 * vertices and hands the result to SurfaceStorage. getGUI must build the panels before start or
 * stop run, since both enable and disable them without null checks, and stop only acts once update
 * has marked the listener active.
 */
package main.seggen.dm.surface.placement;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.SegChangeInfo;
import main.Segment;
import main.ViewFactory;
import main.YDialogs;
import main.seggen.dm.gui.SurfaceList;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;

import misc.linkedsurface.LTSTools;
import misc.linkedsurface.LinkedTriaSurface;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.SegRenderer2d;

/**
 * Observes the ViewFactory and the preview segment through update, and is itself observed for the
 * placement start and end messages.
 */
public class PlacementController extends YObservable implements YObserverWantsAWTThread{
	// segments
	private boolean			_active = false;
	private PlacementInteractionListener _ml;
	private SegRenderer2d _placement_preview2d;
	private PreviewRenderer3d _renderer3d;
	// model
	public DMSurface 		_dms; //the model to be placed
	/**
	 * Selection taken in start; in stop its transform is replaced by _trans composed after the old
	 * transform.
	 */
	private SurfaceAndMetadata _samd; // what's loaded from storage
	private Segment			_seg; //volumentric preview of the model
		// message
	public static final int M_DMPLACEMENT_START = Message.register_message("DMS Placement started");
	public static final int M_DMPLACEMENT_END = Message.register_message("DMS Placement ended");
	// gui
	private GMPanel			_gui;
	// gui compoments
	private GMPanel _gmp_startstop;
	private GMPanel _gmp_translate;
	private GMPanel _gmp_rotate;
	private GMPanel _gmp_resize;
	private JTextField _jtf_angle; //rotate
	private JTextField _jtf_stepsize; //translate
	private JTextField _jtf_resize; 
	private JButton _jb_start;
	private JButton _jb_stop; 
	/**
	 * Grid-space transform gathered since start. Each move premultiplies it, so for a point the
	 * newest move is applied last. start resets it to identity and stop writes it into the
	 * vertices.
	 */
	private Matrix4d _trans;


	public void start(){
		// Without a selection nothing is installed and _active stays false, so a later stop
		// returns at once.
		if (SurfaceList.getInstance().getSelection()==null){
			YDialogs.notify_user("Select a model first");
			return;
		}
		_samd = SurfaceList.getInstance().getSelection();
		_dms = _samd.surface;
		_seg = new Segment("",MasterControl.get_is());
		
		
		// This first voxelization uses the surface as stored; the later ones in resize and rotate
		// pass _trans.
		LTSTools.voxelize(_dms, _seg.get_bc());

		//add observers and listeners
		MasterControl.get_view_factory().addObserver(this, "PlacementController() IL changed");
		_seg.addObserver(this,"PlacementController() segment");
		_ml = new PlacementInteractionListener(_seg, this);
		_placement_preview2d = new SegRenderer2d(_seg," dms placement preview2d renderer");
		_renderer3d = new PreviewRenderer3d(MasterControl.get_v3d(),_dms,_seg);
		MasterControl.get_v3d().add_renderer(_renderer3d);
		// _active is not set here; update sets it when the ViewFactory reports that _ml became the
		// interaction listener.
		MasterControl.get_view_factory().set_interaction_listener2d(_ml);
		MasterControl.get_view_factory().add_renderer2d(_placement_preview2d);
		
		_trans = new Matrix4d();
		_trans.setIdentity();
		//link the gui
		_gmp_translate.setEnabled(true);
		_gmp_rotate.setEnabled(true);
		_gmp_resize.setEnabled(true);
		_jb_start.setEnabled(false);
		_jb_stop.setEnabled(true);
		setChanged();
		notifyObservers(new Message(M_DMPLACEMENT_START));
	}
	
	public void stop(){
		// _active is cleared before the listener is removed, so if the removal produces a
		// listener-changed message, update finds _active false and does not call stop again.
		if (_active){
			_active = false;
			MasterControl.get_view_factory().remove_interaction_listener2d(_ml);
			shutdown();
		} else {
			return; //already shut down
		}
		
		// The new matrix is _trans times the old transform, so the stored transform applies the
		// old placement first and this session's moves after it.
		Matrix4d samdtrans = new Matrix4d(_trans);
		samdtrans.mul(_samd.transform);
		_samd.transform = samdtrans;
		
		CoordinateConverter cc =  CoordinateConverter.get_converter(MasterControl.get_is());
		
		// Each vertex goes from world to grid, through _trans, and back to world, because _trans
		// was built in grid units.
		for (LinkedTriaSurface.LinkedVert lv: _dms._vlist){
			Point3d p = cc.world_to_grid_p3d(lv._p);
			_trans.transform(p);
			lv.set_point(cc.grid_to_world_p3d(p));
		}
		//placed on seg
		setChanged();
		notifyObservers(new Message(M_DMPLACEMENT_END));
		//unlink the gui
		
		_gmp_translate.setEnabled(false);
		_gmp_rotate.setEnabled(false);
		_gmp_resize.setEnabled(false);
		// Only the segment observer is removed; the ViewFactory observer added in start stays, so
		// later listener changes still reach update.
		_seg.deleteObserver(this,"PlacementController() segment");
		SurfaceStorage.getInstance().transformedSurface(_samd);
		_jb_start.setEnabled(true);
		_jb_stop.setEnabled(false);
	}
	
	public GMPanel getGUI(){
		// Built once and cached; later calls return the same panel and do not rebuild the fields.
		if (_gui != null){
			return _gui;
		}
		//Start | Stop
		_jb_start = new JButton("Start");
		_jb_start.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				start();
			}
		});
		_jb_stop = new JButton("Stop");
		_jb_stop.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				stop();
			}
		});
		_gmp_startstop = new GMPanel();
		_gmp_startstop.add("jb_start", _jb_start);
		_gmp_startstop.add("jb_stop",_jb_stop);
		_gmp_startstop.set_layout("<table><tr><td>::jb_start::</td><td>::jb_stop::</td></tr></table>");

		
		//Translate
		_jtf_stepsize = new JTextField(2);
		_jtf_stepsize.setText("1");

		_gmp_translate = new GMPanel();
		_gmp_translate.add("jtf_stepsize",_jtf_stepsize);
		_gmp_translate.add("jb_down",getTranslateButton(Direction.DOWN));
		_gmp_translate.add("jb_downleft",getTranslateButton(Direction.DOWNLEFT));
		_gmp_translate.add("jb_downright",getTranslateButton(Direction.DOWNRIGHT));
		_gmp_translate.add("jb_up",getTranslateButton(Direction.UP));
		_gmp_translate.add("jb_upleft",getTranslateButton(Direction.UPLEFT));
		_gmp_translate.add("jb_upright",getTranslateButton(Direction.UPRIGHT));
		_gmp_translate.add("jb_left",getTranslateButton(Direction.LEFT));
		_gmp_translate.add("jb_right",getTranslateButton(Direction.RIGHT));
		
		_gmp_translate.set_layout("<table margin='0'>" 
				+ "<tr margin='0'><td width='48%'></td><td>::jb_upleft::</td><td>::jb_up::</td><td>::jb_upright::</td><td width='49%'></td></tr>"
				+ "<tr><td width='48%'></td><td>::jb_left::</td><td></td><td>::jb_right::</td><td width='49%'></td></tr>"
				+ "<tr><td width='48%'></td><td>::jb_downleft::</td><td>::jb_down::</td><td>::jb_downright::</td><td width='49%'></td></tr>"
				+ "<tr><td width='48%'></td><td colspan='2' align='left'>step size: </td><td align='center'>::jtf_stepsize::</td><td width='49%'></td></tr>"
				+ "</table>");
		_gmp_translate.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
																  "Translate",
																  TitledBorder.CENTER,
																  TitledBorder.TOP));

		//Resize
		JButton jb_larger = new JButton(new ImageIcon("resources/gfx/arrow_resize_larger.png"));
		jb_larger.setText(null); // text is default, delete it for pure graphical interface
		jb_larger.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resize(1);
			}
		});
		JButton jb_smaller = new JButton(new ImageIcon("resources/gfx/arrow_resize_smaller.png"));
		jb_smaller.setText(null); // text is default, delete it for pure graphical interface
		jb_smaller.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resize(0);
			}
		});
		_jtf_resize = new JTextField(3);
		// Percent read by resize: 10.0 grows the model to 110% or shrinks it to 90%.
		_jtf_resize.setText("10.0");
		_gmp_resize = new GMPanel();
		_gmp_resize.add("jb_larger",jb_larger);
		_gmp_resize.add("jb_smaller",jb_smaller);
		_gmp_resize.add("jtf_resize",_jtf_resize);
		_gmp_resize.set_layout("<table>" 
				+ "  <tr>" 
				+ "    <td>::jb_smaller::</td>" 
				+ "    <td>::jb_larger::</td>"
				+ "  </tr>" 		
				+ "<tr>" 
				+ "    <td>percent:</td>"
				+ "    <td>::jtf_resize::</td>"
				+ "  </tr>"
				+ "</table>");
		_gmp_resize.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				  													"Resize",
				  													TitledBorder.CENTER,
				  													TitledBorder.TOP));
		//rotate
		JButton jb_clockwise = new JButton(new ImageIcon("resources/gfx/arrow_rotate_clockwise.png"));
		jb_clockwise.setText(null); // text is default, delete it for pure graphical interface
		jb_clockwise.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rotate(PlacementController.CLOCK);
			}
		});
		JButton jb_counterclockwise = new JButton(new ImageIcon("resources/gfx/arrow_rotate_counterclockwise.png"));
		jb_counterclockwise.setText(null); // text is default, delete it for pure graphical interface
		jb_counterclockwise.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rotate(PlacementController.COUNTERCLOCK);
			}
		});

		_jtf_angle = new JTextField(3);
		// Degrees, converted to radians in rotate.
		_jtf_angle.setText("10.0");
		_gmp_rotate = new GMPanel();
		_gmp_rotate.add("jtf_angle",_jtf_angle);
		_gmp_rotate.add("jb_clockwise",jb_clockwise);
		_gmp_rotate.add("jb_counterclockwise",jb_counterclockwise);
		_gmp_rotate.set_layout("<table>" 
				+ "  <tr>" 
				+ "    <td>::jb_counterclockwise::</td>"
				+ "    <td>::jb_clockwise::</td>"
				+ "  </tr>" 	
				+ "<tr>" 
				+ "    <td>angle:</td>"
				+ "    <td>::jtf_angle::</td>"
				+ "  </tr>"
				+ "</table>");
		_gmp_rotate.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				  													"Rotate",
				  													TitledBorder.CENTER,
				  													TitledBorder.TOP));
		//entire group
		_gui = new GMPanel();
		_gui.add("gmp_startstop",_gmp_startstop);
		_gui.add("gmp_translate",_gmp_translate);
		_gui.add("gmp_rotate",_gmp_rotate);
		_gui.add("gmp_resize",_gmp_resize);
		_gui.set_layout("<table width='100%'>" 
				+ "  <tr>"
				+ "    <td fill='both'>::gmp_translate::</td>"
				+ "    <td fill='both'>::gmp_rotate::</td>"
				+ "    <td fill='both'>::gmp_resize::</td>"
				+ "  </tr>"
				+ "<tr>" 
				+ "    <td colspan='3' anchor='center'>::gmp_startstop::</td>"
				+ "  </tr>" 	
				+ "</table>");
		// The move panels and Stop stay disabled until start enables them.
		_gmp_translate.setEnabled(false);
		_gmp_rotate.setEnabled(false);
		_gmp_resize.setEnabled(false);
		_jb_stop.setEnabled(false);
		_jb_start.setEnabled(true);
		return _gui;
	}

	public void update(YObservable yo, Message m) {
		// Compares the class, not the instance, so a listener change from any ViewFactory object
		// is handled.
		if (yo.getClass() == ViewFactory.class){
			if (m._type==ViewFactory.M_V2D_INTERACTIONLISTENER_CHANGED){
				// Our listener became active; any other listener replacing it while placement is
				// active ends placement through stop.
				if (m._obj==_ml){
					_active=true;
				} else {
					if (_active==true) stop();
				}
			}
		} else if (yo==_seg && m._type==Segment.M_SEG_CHANGED){
			if (m._obj==null) return;
			SegChangeInfo sci = (SegChangeInfo) m._obj;
			// Only translations are added to _trans; translate moves the segment itself, and
			// _trans changes here only when the segment reports a TRANSLATION. The int[] holds
			// grid steps in x, y and z.
			if (sci._change_type==SegChangeInfo.TRANSLATION){
				int [] translation = (int[]) sci._data;
				Matrix4d translation_matrix = new Matrix4d();
					translation_matrix.setIdentity();
				translation_matrix.setTranslation( new Vector3d(translation[0],translation[1],translation[2]) );

				// Premultiplied like in resize and rotate, so the shift applies after earlier
				// moves; e.g. with _trans a 2x scale about the origin, a shift (1,0,0) sends grid
				// point (3,0,0) to (6,0,0) and then to (7,0,0).
				_trans.mul(translation_matrix, _trans);
			}
		}
	}
	
	/**
	 * Removes only the renderers; stop removes the interaction listener itself before calling
	 * this.
	 */
	private void shutdown(){
		_active = false;
		MasterControl.get_view_factory().del_renderer2d(_placement_preview2d);
		MasterControl.get_v3d().rem_renderer(_renderer3d);
	}
	
	public void resize(int dir){
		// Falls back to 10 percent when the field is missing or can't be parsed; a bad entry also
		// resets the field text to 10.0.
		double factor = 10;
		if (_seg==null) return; //no stuff yet
		// first check the factor JTextField
		if(_jtf_resize != null){
			try{
				factor = Double.parseDouble(_jtf_resize.getText());
			} catch (NumberFormatException e){
				_jtf_resize.setText(Double.toString(10));
			}
		}
		resize(dir,factor);
	}
	
	/**
	 * Rotation directions for rotate; any value other than COUNTERCLOCK rotates as CLOCK.
	 */
	public static final int CLOCK = 0;
	public static final int COUNTERCLOCK = 1;
	 
	/**
	 * dir 0 shrinks and any other value grows: factor 10 gives 100-10 = 90, i.e. scale 0.9, or
	 * 110, i.e. 1.1. Shrinking by 100 percent or more gives a scale of zero or less and returns
	 * with nothing changed.
	 */
	public void resize(int dir, double factor){
		 ImageStack is = MasterControl.get_is();
		 double scale_factor = 100;
		 
		 //resize the model
		 if (dir == 0){
			 scale_factor -= factor;
		 } else {
			 scale_factor += factor;
		 }
		 if (scale_factor <= 0) return; // a scale of zero or less has no valid inverse
		 scale_factor *= 0.01; // percentage to factor
		 Matrix4d scale = new Matrix4d();
		 	scale.setIdentity();
		 	scale.setScale(scale_factor);
		 Matrix4d inv_scale = new Matrix4d();
		 	inv_scale.setIdentity();
		 	inv_scale.setScale(1/scale_factor);
		 	
		CoordinateConverter cc =  CoordinateConverter.get_converter(MasterControl.get_is());
		 // The pivot is the vertices' centre of mass, taken in grid units and carried through
		 // _trans, so it is the model's current centre.
		 Point3d center = cc.world_to_grid_p3d(_dms.calc_center_of_mass_of_vertices());
		 _trans.transform(center);
		 Vector3d com = new Vector3d(center);
		 Vector3d negcom = new Vector3d(com);
		 	negcom.scale(-1);
		
		 //move center of mass to origin
		 Matrix4d andback = new Matrix4d();
		 	andback.setIdentity();
		 	andback.setTranslation(com);
		 Matrix4d move_com_to_origin = new Matrix4d();
		 	move_com_to_origin.setIdentity();
		 	move_com_to_origin.setTranslation(negcom);
	 		
		 //grid to world coordinates (scale to spacing_x, permutate to spacing_y, and permutate to spacing_z
		Matrix4d grid_to_world = new Matrix4d();
			grid_to_world.setIdentity();
			grid_to_world.setM00(is.get_spacing_x());
			grid_to_world.setM11(is.get_spacing_y());
			grid_to_world.setM22(is.get_spacing_z());
		Matrix4d world_to_grid = new Matrix4d();
			world_to_grid.setIdentity();
			world_to_grid.setM00(1/is.get_spacing_x());
			world_to_grid.setM11(1/is.get_spacing_y());
			world_to_grid.setM22(1/is.get_spacing_z());

		
		Matrix4d combined = new Matrix4d();
			combined.setIdentity();
		Matrix4d inv_combined = new Matrix4d();
			inv_combined.setIdentity();


		// Read right to left for a point: move the centre to the origin, grid to world, scale,
		// world to grid, move back. With a uniform scale the diagonal spacing matrices cancel, so
		// this is a plain scale about the centre.
		combined.mul(andback);
		combined.mul(world_to_grid);
		combined.mul(scale);
		combined.mul(grid_to_world);
		combined.mul(move_com_to_origin);
	
		// Same chain with 1/scale_factor, which exactly inverts combined because the pivot is the
		// same.
		inv_combined.mul(andback);
		inv_combined.mul(world_to_grid);
		inv_combined.mul(inv_scale);
		inv_combined.mul(grid_to_world);
		inv_combined.mul(move_com_to_origin);
		
		_trans.mul(combined,_trans); //do the transform
		
		// The move is tried on _trans and undone if any transformed vertex leaves the volume; in
		// that case nothing is re-voxelized or redrawn.
		if (!still_inside()){//if it doesn't still_inside the volume, we've got to correct it (move back towards the volume)
			//inverse transform
			_trans.mul(inv_combined,_trans);
			return;
		}
		//re-voxelize
		_seg.get_bc().clear();
		// The voxel grid is rebuilt from the surface and the whole _trans, while the 3D renderer
		// below only receives this step's change.
		LTSTools.voxelize(_dms, _seg.get_bc(),true,_trans);
		//re-ray trace
		_renderer3d.apply_transform(combined);
		//draw to screen
		_seg.new_data(true);
	}
	
	/**
	 * Axis-aligned box, in grid units, of all vertices after _trans; index 0 holds the minima and
	 * index 1 the maxima.
	 */
	Vector3d[] bounding_box(){
		CoordinateConverter cc =  CoordinateConverter.get_converter(MasterControl.get_is());
		Vector3d min = new Vector3d(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
		// Double.MIN_VALUE is the smallest positive double, so each maximum starts just above
		// zero.
		Vector3d max = new Vector3d(Double.MIN_VALUE,Double.MIN_VALUE,Double.MIN_VALUE);
		//find and extents of _dms
		for (LinkedTriaSurface.LinkedVert lv: _dms._vlist){
			Point3d p = cc.world_to_grid_p3d(lv._p);
			_trans.transform(p);
			if (p.x < min.x) min.x = p.x;
			if (p.y < min.y) min.y = p.y;
			if (p.z < min.z) min.z = p.z;
			if (p.x > max.x) max.x = p.x;
			if (p.y > max.y) max.y = p.y;
			if (p.z > max.z) max.z = p.z;
		}
		//construct boundingbox
		Vector3d [] ret = {min,max};
		return ret;
	}
	
	private boolean still_inside() {
		ImageStack is = MasterControl.get_is();
		final Vector3d [] minmax = bounding_box();
		Vector3d min = minmax[0];
		Vector3d max = minmax[1];
		// check if coordinates are within volume
		if (	min.x>0 && min.y>0 && min.z>0 
				&& max.x<is.get_dim_x() && max.y<is.get_dim_y()&& max.z<is.get_dim_z() 
		){
			return true;
		} else { 
			return false;
		}
	}
	public enum Direction {DOWN,LEFT, UP,RIGHT,DOWNLEFT,DOWNRIGHT,UPLEFT,UPRIGHT}
	
	public void rotate(int dir){
		// Same fallback as resize: 10 degrees, and bad text in the field is reset to 10.0.
		double angle = 10;
		if (_seg==null) return; //no stuff yet
		// first check the angle JTextField
		if(_jtf_angle != null){
			try{
				angle = Double.parseDouble(_jtf_angle.getText());
			} catch (NumberFormatException e){
				_jtf_angle.setText(Double.toString(10));
			}
		}
		rotate(dir, angle);
	}
	
	public void rotate(int dir, double angle){
		if (_seg==null) return; //no stuff yet

		ImageStack is = MasterControl.get_is();
		// Counterclockwise negates the angle, then degrees become radians, e.g. 10 gives about
		// 0.1745.
		if (dir==COUNTERCLOCK) angle *= -1;
		angle *= Math.PI;
		angle /= 180;
		// The active 2D view decides the axis: the one normal to the plane it shows.
		int view_mode = MasterControl.get_view_factory().get_active_view().get_model().get_view_mode();
		Matrix4d rot;
		Matrix4d inv;

		// view mode 0: xy plane, 1: yz plane, otherwise xz plane
		if (view_mode == 0){
			 rot = new Matrix4d(); rot.setIdentity(); rot.rotZ(angle);
			 inv = new Matrix4d(); inv.setIdentity(); inv.rotZ(-1*angle);
		} else if (view_mode == 1){
			 rot = new Matrix4d(); rot.setIdentity(); rot.rotX(angle);
			 inv = new Matrix4d(); inv.setIdentity(); inv.rotX(-1*angle);
		} else {
			 rot = new Matrix4d(); rot.setIdentity(); rot.rotY(angle);
			 inv = new Matrix4d(); inv.setIdentity(); inv.rotY(-1*angle);
		}
		
		Matrix4d rotf = new Matrix4d(); rotf.setIdentity();
		Matrix4d invf = new Matrix4d(); invf.setIdentity();
		
		Matrix4d grid_to_world = new Matrix4d();
			grid_to_world.setIdentity();
			grid_to_world.setM00(is.get_spacing_x());
			grid_to_world.setM11(is.get_spacing_y());
			grid_to_world.setM22(is.get_spacing_z());
		Matrix4d world_to_grid = new Matrix4d();
			world_to_grid.setIdentity();
			world_to_grid.setM00(1/is.get_spacing_x());
			world_to_grid.setM11(1/is.get_spacing_y());
			world_to_grid.setM22(1/is.get_spacing_z());
		
		CoordinateConverter cc =  CoordinateConverter.get_converter(MasterControl.get_is());
		//move the center of gravity to the origin
		Point3d center = cc.world_to_grid_p3d(_dms.calc_center_of_mass_of_vertices());
		_trans.transform(center);
		Vector3d com = new Vector3d(center);
		Vector3d negcom = new Vector3d(com);
			negcom.scale(-1);
		Matrix4d andback = new Matrix4d();
		andback.setIdentity();
		andback.setTranslation(com);
		Matrix4d move_com_to_origin = new Matrix4d();
		move_com_to_origin.setIdentity();
		move_com_to_origin.setTranslation(negcom);
		
		// Unlike in resize, the spacing matrices matter here: rotating in world units keeps
		// physical lengths when voxels are not cubic. E.g. spacing x 1, y 2 and a grid offset
		// (0,1) from the centre: world (0,2), turned 90 degrees about Z to (-2,0), back in grid
		// (-2,0).
		rotf.mul(andback);
		rotf.mul(world_to_grid);
		rotf.mul(rot);
		rotf.mul(grid_to_world);
		rotf.mul(move_com_to_origin);
	
		// Same chain with the opposite angle, used to undo the step if the model leaves the
		// volume.
		invf.mul(andback);
		invf.mul(world_to_grid);
		invf.mul(inv);
		invf.mul(grid_to_world);
		invf.mul(move_com_to_origin);
		
		
		_trans.mul(rotf,_trans);//do the transform
		
		if (!still_inside()){//if it doesn't still_inside the volume, we've got to correct it (move back towards the volume)
			//inverse transform
			_trans.mul(invf,_trans);
			return;
		}
		//re-voxelize
		_seg.get_bc().clear();
		LTSTools.voxelize(_dms, _seg.get_bc(),true,_trans);
		//re-ray trace
		_renderer3d.apply_transform(rotf);
		//draw to screen
		_seg.new_data(true);
	}
	
	public void translate(Direction dir){
		// Default 1 voxel; unparsable text, including decimals such as 1.5, resets the field to 1.
		int stepsize = 1;
		if (_seg==null) return; //no stuff yet
		// first check the stepsize JTextField
		if(_jtf_stepsize != null){
			try{
				stepsize = Integer.parseInt(_jtf_stepsize.getText());
			} catch (NumberFormatException e){
				_jtf_stepsize.setText(Integer.toString(1));
			}
		}
		translate(dir, stepsize);
	}
	
	/**
	 * Only calls _seg.translate; _trans itself changes only in update. Screen down is +y in mode 0
	 * and +z in modes 1 and 2; any other mode does nothing, and a negative stepsize reverses each
	 * arrow.
	 */
	public void translate(Direction dir, int stepsize){
		if (_seg==null) return; //no stuff yet
		int mode = MasterControl.get_view_factory().get_active_view().get_model().get_view_mode();
		// view mode 0: xy plane, 2: xz plane, 1: yz plane
		if (mode == 0){
			switch (dir){
				case DOWN:_seg.translate(0, 1*stepsize, 0);break;
				case LEFT:_seg.translate(-1*stepsize, 0, 0);break;
				case UP:_seg.translate(0, -1*stepsize, 0);break;
				case RIGHT:_seg.translate(1*stepsize, 0, 0);break;
				case DOWNLEFT:_seg.translate(-1*stepsize, 1*stepsize, 0);break;
				case DOWNRIGHT:_seg.translate(1*stepsize, 1*stepsize, 0);break;
				case UPLEFT:_seg.translate(-1*stepsize, -1*stepsize, 0);break;
				case UPRIGHT:_seg.translate(1*stepsize, -1*stepsize, 0);break;
			}
		} else if (mode == 2){
			switch (dir){
				case DOWN:_seg.translate(0, 0, 1*stepsize);break;
				case LEFT:_seg.translate(-1*stepsize, 0, 0);break;
				case UP:_seg.translate(0, 0, -1*stepsize);break;
				case RIGHT:_seg.translate(1*stepsize, 0, 0);break;
				case DOWNLEFT:_seg.translate(-1*stepsize, 0, 1*stepsize);break;
				case DOWNRIGHT:_seg.translate(1*stepsize, 0, 1*stepsize);break;
				case UPLEFT:_seg.translate(-1*stepsize, 0, -1*stepsize);break;
				case UPRIGHT:_seg.translate(1*stepsize, 0, -1*stepsize);break;
			}
		} else if (mode == 1){
			switch (dir){
				case DOWN:_seg.translate(0, 0, 1*stepsize);break;
				case LEFT:_seg.translate(0, -1*stepsize, 0);break;
				case UP:_seg.translate(0, 0, -1*stepsize);break;
				case RIGHT:_seg.translate(0, 1*stepsize, 0);break;
				case DOWNLEFT:_seg.translate(0, -1*stepsize, 1*stepsize);break;
				case DOWNRIGHT:_seg.translate(0, 1*stepsize, 1*stepsize);break;
				case UPLEFT:_seg.translate(0, -1*stepsize, -1*stepsize);break;
				case UPRIGHT:_seg.translate(0, 1*stepsize, -1*stepsize);break;
			}
		}
	}
	
	private JButton getTranslateButton(final Direction dir){
		Icon icon;
		// The default branch is reached only by a Direction constant not listed here, and it
		// reuses the down arrow.
		switch(dir){
			case DOWN:icon = new ImageIcon("resources/gfx/arrow_down.png");break;
			case LEFT:icon = new ImageIcon("resources/gfx/arrow_left.png");break;
			case UP:icon = new ImageIcon("resources/gfx/arrow_up.png");break;
			case RIGHT:icon = new ImageIcon("resources/gfx/arrow_right.png");break;
			case DOWNLEFT:icon = new ImageIcon("resources/gfx/arrow_downleft.png");break;
			case DOWNRIGHT:icon = new ImageIcon("resources/gfx/arrow_downright.png");break;
			case UPLEFT:icon = new ImageIcon("resources/gfx/arrow_upleft.png");break;
			case UPRIGHT:icon = new ImageIcon("resources/gfx/arrow_upright.png");break;
			default:icon = new ImageIcon("resources/gfx/arrow_down.png");break;
		}
		JButton ret = new JButton(icon);
		ret.setText(null); // text is default, delete it for pure graphical interface
		ret.setPreferredSize(new Dimension(25,25));
		// dir is final so the listener can capture it; each click calls translate(dir), which
		// reads the step-size field again every time.
		ret.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				translate(dir);
			}
		});
		return ret;
	}
}
