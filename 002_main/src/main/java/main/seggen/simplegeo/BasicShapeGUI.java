package main.seggen.simplegeo;

import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * The controls of one simple shape (a tab of SegGenSimpleGeoGUI). The subclass builds them in
 * get_gui and calls init once its sliders exist; init sizes the shape to the loaded volume and is
 * run again whenever a new volume is set.
 */
public abstract class BasicShapeGUI implements YObserverWantsAWTThread
{
	/** The shape edited here. */
	protected BasicShape _sh;

	/** The largest dimension of the volume; the subclasses derive their slider ranges from it. */
	protected int _max;

	public BasicShapeGUI(BasicShape sh)
	{
		_sh = sh;
	}

	/**
	 * Puts the shape at the centre of the volume and lets the subclass set its sliders and start
	 * values (init_shape).
	 */
	protected void init()
	{
		ImageStack is = MasterControl.get_is();
		_max = Math.max(is.get_dim_x(), Math.max(is.get_dim_y(), is.get_dim_z()));
		_sh.set_reference_point(new Point3d(is.get_dim_x() / 2, is.get_dim_y() / 2, is.get_dim_z() / 2));
		init_shape();
		is.addObserver(this, "BasicShapeGUI " + _sh.get_name());
	}

	public BasicShape get_shape()
	{
		return _sh;
	}

	public void update(YObservable yo, Message m)
	{
		if (m._type == ImageStack.M_VC_SET)
			init();
	}

	/** Builds the controls of the shape. */
	public abstract GMPanel get_gui();

	/** Sets slider ranges and start values from _max, and the shape to the start values. */
	protected abstract void init_shape();

	/** Shows the shape's current parameters in the controls. */
	public abstract void update_gui();
}
