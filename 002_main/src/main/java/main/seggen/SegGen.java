package main.seggen;

import gui.LazyInitComponent;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.view2d.Viewport2d;

import misc.AxisAlignedBoundingBox;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.BGImageRenderer2d;

import settings.Settings;

/**
 * Base of the segment generators: a panel of the segmentation tool that writes its result into
 * the segment it was built with. All generators share one bounding box that limits them. The
 * generator observes the image stack and is enabled only while a volume is there.
 */
public abstract class SegGen extends GMPanel implements YObserverWantsAWTThread, LazyInitComponent
{
	/** The box the generators work in; the whole stack unless SegGenBoundingBox sets its own. */
	protected static AxisAlignedBoundingBox _seg_gen_bb = MasterControl.get_is().get_bb();

	/** The segment the generator writes into. */
	protected Segment _seg;

	/** Maps a voxel cube value to the value the generator compares (see init_value_mapping). */
	protected int[] _value_mapping;

	protected SegGen(Segment seg)
	{
		_seg = seg;
		MasterControl.get_is().addObserver(this, "SegGen " + getClass().getSimpleName());
	}

	public static AxisAlignedBoundingBox get_seg_gen_bb()
	{
		return _seg_gen_bb;
	}

	public static void set_seg_gen_bb(AxisAlignedBoundingBox bb)
	{
		_seg_gen_bb = bb;
	}

	/**
	 * Builds _value_mapping over the voxel value range: the identity, or with use_visual the grey
	 * value 0..255 that the 2D views show for a voxel value (the window of the views' ROI
	 * function, computed as BGImageRenderer2d does).
	 */
	protected void init_value_mapping(boolean use_visual)
	{
		ImageStack is = MasterControl.get_is();
		int[] mapping = new int[is.get_voxel_value_range()];
		if (use_visual) {
			BGImageRenderer2d ir = Viewport2d.get_bg_image_renderer();
			int center = (Settings.get_int_option(ir, BGImageRenderer2d.OPT_W_CENTER) - is.get_intercept()) / is.get_slope();
			int width = Settings.get_int_option(ir, BGImageRenderer2d.OPT_W_WIDTH) / is.get_slope();
			int min = center - width / 2;
			int max = center + width / 2;
			for (int v = 0; v < mapping.length; v++) {
				if (v < min)
					mapping[v] = 0;
				else if (v >= max)
					mapping[v] = 255;
				else
					mapping[v] = ((v - min) << 8) / (max - min);
			}
		}
		else {
			for (int v = 0; v < mapping.length; v++)
				mapping[v] = v;
		}
		_value_mapping = mapping;
	}

	/**
	 * Enables the generator while a volume is loaded (stack state 2 or later), disables it while
	 * the stack is empty or loading.
	 */
	protected void check_state()
	{
		setEnabled(MasterControl.get_is().get_state() >= 2);
	}

	public void update(YObservable o, Message m)
	{
		if (gui_created() && (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START
				|| m._type == ImageStack.M_LOADING_END || m._type == ImageStack.M_VC_SET))
			check_state();
	}
}
